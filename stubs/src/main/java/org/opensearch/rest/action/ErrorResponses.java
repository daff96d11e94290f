/* Stand-in for the host node API (no registry serves it): maps an exception to its REST status and an error body. */
package org.opensearch.rest.action;

import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.xcontent.XContentFactory;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;
import org.opensearch.rest.BytesRestResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Strips execution, completion and unchecked-IO wrappers, then answers with the cause's type and
 * message as JSON under its own status, 400 for bad arguments or validation, else 500.
 */
public final class ErrorResponses {
    private ErrorResponses() {}

    public static RestStatus status(Throwable e) {
        if (e instanceof SkyliteStatusException s) return s.status();
        if (e instanceof IllegalArgumentException || e instanceof ActionRequestValidationException) return RestStatus.BAD_REQUEST;
        return RestStatus.INTERNAL_SERVER_ERROR;
    }

    public static Throwable unwrap(Throwable e) {
        while ((e instanceof ExecutionException || e instanceof CompletionException || e instanceof UncheckedIOException)
            && e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    public static BytesRestResponse of(Throwable e) {
        e = unwrap(e);
        RestStatus status = status(e);
        try {
            XContentBuilder b = XContentFactory.jsonBuilder().startObject().startObject("error")
                .field("type", e.getClass().getSimpleName()).field("reason", String.valueOf(e.getMessage()))
                .endObject().field("status", status.getStatus()).endObject();
            return new BytesRestResponse(status, b);
        } catch (IOException io) {
            throw new UncheckedIOException(io);
        }
    }
}
