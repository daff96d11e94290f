/*
 * Carries one document through the content ingest action: the REST handler builds it from the
 * multipart body, validate lists whatever is missing among index, pipeline and binary bytes, and
 * the stream constructor rebuilds it in the same field order that writeTo writes. The getters feed
 * the transport action, which places the bytes and their content type into ingest metadata before
 * running the pipeline.
 */
package io.obronor.ingest.content.action;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.bytes.BytesArray;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Map;

/**
 * One document to ingest: the JSON source from the multipart root part and the binary part with its
 * content type, which the pipeline's {@code content_extract} processor reads in {@code stream} mode.
 */
public class ContentIngestRequest extends ActionRequest {

    /**
     * Index is written with the required-string call, so it must be non-null whenever the request
     * is sent; id, pipeline and binaryContentType use the optional-string calls and may be null.
     */
    private final String index;
    private final String id;
    private final String pipeline;
    private final Map<String, Object> source;
    /**
     * The raw bytes of the binary part; they are sent as one byte array and come back wrapped in a
     * BytesArray.
     */
    private final BytesReference binaryContent;
    private final String binaryContentType;

    public ContentIngestRequest(String index, String id, String pipeline, Map<String, Object> source,
                                BytesReference binaryContent, String binaryContentType) {
        this.index = index;
        this.id = id;
        this.pipeline = pipeline;
        this.source = source;
        this.binaryContent = binaryContent;
        this.binaryContentType = binaryContentType;
    }

    @SuppressWarnings("unchecked")
    public ContentIngestRequest(StreamInput in) throws IOException {
        // Reads in exactly the order writeTo writes (superclass fields, index, id, pipeline,
        // source, bytes, content type); moving one read shifts every field after it.
        super(in);
        this.index = in.readString();
        this.id = in.readOptionalString();
        this.pipeline = in.readOptionalString();
        // The source is sent as a generic value, so this cast only restores the map type that
        // writeTo wrote.
        this.source = (Map<String, Object>) in.readGenericValue();
        this.binaryContent = new BytesArray(in.readByteArray());
        this.binaryContentType = in.readOptionalString();
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(index);
        out.writeOptionalString(id);
        out.writeOptionalString(pipeline);
        out.writeGenericValue(source);
        // The reference is flattened into one array, matching the single readByteArray on the
        // reading side.
        out.writeByteArray(BytesReference.toBytes(binaryContent));
        out.writeOptionalString(binaryContentType);
    }

    @Override
    public ActionRequestValidationException validate() {
        // Errors accumulate into one exception, so a request with an empty index and no pipeline
        // reports both messages; null means every check passed.
        ActionRequestValidationException e = null;
        if (index == null || index.isEmpty()) {
            e = ValidateActions.addValidationError("index is required", e);
        }
        if (pipeline == null || pipeline.isEmpty()) {
            e = ValidateActions.addValidationError("[pipeline] is required: the binary part only reaches a pipeline", e);
        }
        // A null or zero-length part is refused, since the pipeline would have no bytes to extract
        // from.
        if (binaryContent == null || binaryContent.length() == 0) {
            e = ValidateActions.addValidationError("a binary part is required", e);
        }
        return e;
    }

    public String index() {
        return index;
    }

    public String id() {
        return id;
    }

    public String pipeline() {
        return pipeline;
    }

    public Map<String, Object> source() {
        return source;
    }

    public BytesReference binaryContent() {
        return binaryContent;
    }

    public String binaryContentType() {
        return binaryContentType;
    }
}
