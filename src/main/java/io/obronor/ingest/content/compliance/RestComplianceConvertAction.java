package io.obronor.ingest.content.compliance;

import io.skylite.compliance.ComplianceException;
import io.skylite.compliance.PresidioImport;
import io.skylite.compliance.RedactionMode;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * A stateless <b>Presidio → {@code compliance} processor config</b> converter.
 * {@code POST /_plugins/_compliance/_convert/presidio} takes a Presidio recognizer document and
 * returns {@code {"detectors":[…], "skipped":[…]}}. The detectors can be used as the
 * {@code detectors} of a {@code compliance} processor.
 *
 * <p>It does <i>not</i> apply the conversion to any index or create a pipeline: the result
 * is returned for the caller to apply.
 */
public class RestComplianceConvertAction extends BaseRestHandler {

    @Override
    public String getName() {
        // Handler name reported by the REST layer for this endpoint.
        return "compliance_convert_presidio_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
            new RestHandler.Route(RestRequest.Method.POST, "/_plugins/_compliance/_convert/presidio")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(final RestRequest request, final NodeClient client) throws IOException {
        // Resolve and validate every parameter before returning the consumer, so a malformed
        // request fails up front.
        String modeWire = request.param("mode", RedactionMode.MASK.toWire());
        RedactionMode mode;
        try {
            mode = RedactionMode.fromWire(modeWire);
        } catch (IllegalArgumentException e) {
            // Rethrown with a message naming the rejected value.
            throw new IllegalArgumentException("unknown redaction mode '" + modeWire + "'");
        }
        if (!request.hasContent()) {
            throw new IllegalArgumentException("request body must be a Presidio recognizer document");
        }
        Map<String, Object> doc;
        try (XContentParser parser = request.contentParser()) {
            // The whole body is parsed before the consumer is returned, so malformed JSON fails
            // before any response is started.
            doc = parser.map();
        }
        PresidioImport.ImportResult result;
        try {
            result = PresidioImport.importRecognizers(doc, mode);
        } catch (ComplianceException e) {
            // Import failures surface as argument errors carrying the engine's message.
            throw new IllegalArgumentException(e.getMessage());
        }
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            // Rules are emitted unchanged, so they can be used directly as the detectors list of a
            // compliance processor.
            builder.field("detectors", result.rules());
            builder.field("skipped", result.skipped());
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        };
    }
}
