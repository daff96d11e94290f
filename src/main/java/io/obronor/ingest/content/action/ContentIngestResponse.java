/*
 * Reports the outcome of one content ingest: the transport action fills in the index, id and a
 * result string, and the REST listener renders them as an object with _index, _id and result
 * fields.
 */
package io.obronor.ingest.content.action;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

/** Where the ingested document landed, and whether it was created, updated or dropped by the pipeline. */
public class ContentIngestResponse extends ActionResponse implements ToXContentObject {

    private final String index;
    private final String id;
    /**
     * Either "noop" when the pipeline dropped the document, or the result the index call reported.
     */
    private final String result;

    public ContentIngestResponse(String index, String id, String result) {
        this.index = index;
        this.id = id;
        this.result = result;
    }

    public ContentIngestResponse(StreamInput in) throws IOException {
        super(in);
        // Reads the three strings in the order writeTo writes them; all use the required-string
        // calls, so none may be null when sent.
        this.index = in.readString();
        this.id = in.readString();
        this.result = in.readString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(index);
        out.writeString(id);
        out.writeString(result);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        return builder.startObject().field("_index", index).field("_id", id).field("result", result).endObject();
    }
}
