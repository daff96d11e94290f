/*
 * Serves a read-only JSON view of the compliance framework catalog held by ComplianceFrameworks,
 * either every entry or the one whose id is in the path. The id lookup runs while the request is
 * prepared, so an unknown id fails with ResourceNotFoundException before any response is built.
 * The returned consumer then writes the body and sends it with status OK.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.ResourceNotFoundException;
import io.skylite.compliance.ComplianceFrameworks;
import io.skylite.compliance.OscalFramework;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.BytesRestResponse;

/**
 * {@code GET /_plugins/_compliance/frameworks} — returns the OSCAL framework
 * catalogs. {@code GET .../frameworks/{id}} narrows to one framework.
 */
public class RestComplianceFrameworkAction extends BaseRestHandler {

    private static final String BASE = "/_plugins/_compliance/frameworks";

    @Override
    public String getName() {
        return "compliance_frameworks_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.GET, BASE),
                new RestHandler.Route(RestRequest.Method.GET, BASE + "/{id}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Null on the bare BASE route, which selects the whole catalog, and set only on the /{id}
        // route.
        String id = request.param("id");
        final OscalFramework single;
        if (id != null) {
            single = ComplianceFrameworks.get(id);
            if (single == null) {
                throw new ResourceNotFoundException("unknown compliance framework [" + id + "]");
            }
        } else {
            single = null;
        }

        // Both cases share one shape, {"frameworks": [...]}, so a single-id request still yields
        // an array holding exactly one object.
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.startArray("frameworks");
            if (single != null) {
                single.toXContent(builder, ToXContent.EMPTY_PARAMS);
            } else {
                // Entries are written in the order all() returns them, and an empty catalog gives
                // an empty array.
                for (OscalFramework f : ComplianceFrameworks.all()) {
                    f.toXContent(builder, ToXContent.EMPTY_PARAMS);
                }
            }
            builder.endArray();
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        };
    }
}
