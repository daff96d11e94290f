/* Stand-in for the host node API (no registry serves it): a document to index, optionally through an ingest pipeline. */
package io.skylite.core.action.index;

import java.util.LinkedHashMap;
import java.util.Map;

public class IndexRequest {
    private String index;
    private String id;
    private Map<String, Object> source = new LinkedHashMap<>();
    private String pipeline;

    public IndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public String id() {
        return id;
    }

    public IndexRequest id(String id) {
        this.id = id;
        return this;
    }

    public IndexRequest source(Map<String, ?> source) {
        this.source = new LinkedHashMap<>(source);
        return this;
    }

    /**
     * Returns the stored map, so edits reach the request; the host parses a new copy per call.
     */
    public Map<String, Object> sourceAsMap() {
        return source;
    }

    public String getPipeline() {
        return pipeline;
    }

    public IndexRequest setPipeline(String pipeline) {
        this.pipeline = pipeline;
        return this;
    }
}
