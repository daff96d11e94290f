/* Stand-in for the host node API (no registry serves it): a response with a body of bytes. */
package org.opensearch.rest;

import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;

import java.nio.charset.StandardCharsets;

/**
 * Holds status, type and bytes; builder bodies are labelled JSON, where OpenSearch uses the
 * builder's type.
 */
public class BytesRestResponse extends RestResponse {
    private final RestStatus status;
    private final String contentType;
    private final byte[] content;

    public BytesRestResponse(RestStatus status, XContentBuilder builder) {
        this(status, "application/json; charset=UTF-8", builder.toBytes());
    }

    public BytesRestResponse(RestStatus status, String contentType, String content) {
        this(status, contentType, content.getBytes(StandardCharsets.UTF_8));
    }

    public BytesRestResponse(RestStatus status, String contentType, byte[] content) {
        this.status = status;
        this.contentType = contentType;
        this.content = content;
    }

    @Override
    public RestStatus status() {
        return status;
    }

    @Override
    public String contentType() {
        return contentType;
    }

    @Override
    public byte[] content() {
        return content;
    }
}
