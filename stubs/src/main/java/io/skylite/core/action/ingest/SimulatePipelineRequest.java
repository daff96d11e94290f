/* Stand-in for the host node API (no registry serves it): a pipeline definition and documents to run through it, as JSON. */
package io.skylite.core.action.ingest;

import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesReference;

public class SimulatePipelineRequest {
    private final BytesReference source;
    private final XContentType xContentType;
    private String id;

    public SimulatePipelineRequest(BytesReference source, XContentType xContentType) {
        this.source = source;
        this.xContentType = xContentType;
    }

    public BytesReference getSource() {
        return source;
    }

    /** The stored pipeline to simulate when the body names none. */
    public String getId() {
        return id;
    }

    public SimulatePipelineRequest setId(String id) {
        this.id = id;
        return this;
    }
}
