/*
 * Turns a multipart/related POST into a content ingest request: it checks the content type, splits
 * the body on its boundary, takes the first JSON part as the document source and the first other
 * part as the binary content, then reads index, id and pipeline from the URL parameters. Nothing
 * executes until the returned consumer runs against the channel, and the response goes back
 * through an XContent listener.
 */
package io.obronor.ingest.content.action;

import io.obronor.ingest.content.extract.MultipartRelatedParser;
import io.skylite.common.xcontent.XContentType;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * {@code POST /{index}/_ingest?pipeline=<id>[&id=<doc id>]} with a {@code multipart/related} body: the
 * JSON part is the document source, the first other part is the binary content handed to the pipeline.
 */
public class RestContentIngestAction extends BaseRestHandler {

    @Override
    public String getName() {
        return "content_ingest_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(new RestHandler.Route(RestRequest.Method.POST, "/{index}/_ingest"));
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        String contentType = request.contentType();
        // The check is case-insensitive and by prefix, so parameters after the media type, such as
        // the boundary, are allowed; a missing header fails the same way.
        if (contentType == null || contentType.toLowerCase(Locale.ROOT).startsWith("multipart/related") == false) {
            throw new IllegalArgumentException("content ingest requires Content-Type: multipart/related, got [" + contentType + "]");
        }
        List<MultipartRelatedParser.Part> parts =
            MultipartRelatedParser.parse(request.content(), MultipartRelatedParser.extractBoundary(contentType));
        // Stays empty unless a JSON part is read, so a body with no JSON part is ingested with an
        // empty source.
        Map<String, Object> source = Map.of();
        MultipartRelatedParser.Part binary = null;
        for (MultipartRelatedParser.Part part : parts) {
            String type = part.getContentType();
            // Only a JSON part met while the source is still empty is parsed; a later JSON part
            // falls through and becomes the binary part if none has been chosen yet.
            if (source.isEmpty() && type != null && type.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                try (XContentParser parser = XContentType.JSON.xContent().createParser(
                        request.getXContentRegistry(), LoggingDeprecationHandler.INSTANCE, BytesReference.toBytes(part.getBody()))) {
                    source = parser.map();
                }
            } else if (binary == null) {
                // Only the first non-JSON part is kept; any further parts are ignored.
                binary = part;
            }
        }
        if (binary == null) {
            throw new IllegalArgumentException("multipart body has no binary part");
        }
        // Missing id or pipeline parameters arrive as null; validation then rejects the missing
        // pipeline, and the transport action generates an id.
        ContentIngestRequest ingest = new ContentIngestRequest(request.param("index"), request.param("id"),
            request.param("pipeline"), source, binary.getBody(), binary.getContentType());
        return channel -> client.execute(ContentIngestAction.INSTANCE, ingest, new RestToXContentListener<>(channel));
    }
}
