/*
 * Publishes the governance template catalog from GovernanceTemplates as JSON, in the same way as
 * the framework handler: the optional path id is resolved while the request is prepared, and the
 * returned consumer serializes the result. A failed lookup is raised as ResourceNotFoundException
 * before the channel is touched, so no partial body is ever started. On success the status is OK.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.ResourceNotFoundException;
import io.skylite.compliance.GovernanceTemplate;
import io.skylite.compliance.GovernanceTemplates;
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
 * Exposes the compliance governance blueprints ({@link GovernanceTemplates})
 * over REST.
 * <ul>
 *   <li>{@code GET /_plugins/_compliance/governance} — the catalog.</li>
 *   <li>{@code GET /_plugins/_compliance/governance/{id}} — one template
 *       (404 if unknown).</li>
 * </ul>
 */
public class RestComplianceGovernanceAction extends BaseRestHandler {

    private static final String BASE = "/_plugins/_compliance/governance";

    @Override
    public String getName() {
        return "compliance_governance_action";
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
        // Absent on the catalog route. A present id is never used as a filter; it is only passed
        // to GovernanceTemplates.get, and a null result there means unknown.
        String id = request.param("id");
        final GovernanceTemplate single;
        if (id != null) {
            single = GovernanceTemplates.get(id);
            if (single == null) {
                throw new ResourceNotFoundException("unknown governance blueprint [" + id + "]");
            }
        } else {
            single = null;
        }

        // The "governance" array wraps even a single template, so callers read one response shape
        // for both routes; for example, /governance/x gives {"governance":[{...}]}.
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.startArray("governance");
            if (single != null) {
                single.toXContent(builder, ToXContent.EMPTY_PARAMS);
            } else {
                // Iterates all() in its own order, and an empty catalog yields {"governance":[]}.
                for (GovernanceTemplate t : GovernanceTemplates.all()) {
                    t.toXContent(builder, ToXContent.EMPTY_PARAMS);
                }
            }
            builder.endArray();
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        };
    }
}
