/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.index;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public class IndexResponse extends ActionResponse implements ToXContentObject {
    private final String index;
    private final String id;
    private final String result;

    public IndexResponse(String index, String id, String result) {
        this.index = index;
        this.id = id;
        this.result = result;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    /** "created", "updated" or "noop" (dropped by the pipeline). */
    public String getResult() {
        return result;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // Writes only three fields; the host response also gives version, shards and sequence
        // numbers.
        return builder.startObject().field("_index", index).field("_id", id).field("result", result).endObject();
    }
}
