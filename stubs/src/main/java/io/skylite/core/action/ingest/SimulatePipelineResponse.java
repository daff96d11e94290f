/* Stand-in for the host node API (no registry serves it): one result per simulated document: {"doc": {...}} or {"error": {...}}. */
package io.skylite.core.action.ingest;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class SimulatePipelineResponse extends ActionResponse implements ToXContentObject {
    private final List<Map<String, Object>> results;

    public SimulatePipelineResponse(List<Map<String, Object>> results) {
        this.results = results;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().field("docs", results);
        return builder.endObject();
    }
}
