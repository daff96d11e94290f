/*
 * Maps the compliance policy REST routes onto three transport actions. PUT parses the body into a
 * CompliancePolicyDefinition and sends PutCompliancePolicyAction, DELETE sends
 * DeleteCompliancePolicyAction, and every GET sends GetCompliancePolicyAction. Each returned
 * consumer executes through the NodeClient and hands the result to a RestToXContentListener, which
 * renders the response or the failure on the channel.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.List;

import org.opensearch.rest.BaseRestHandler;
import org.opensearch.rest.action.RestToXContentListener;

/**
 * CRUD for declarative compliance policies. Cluster-manager-routed (the
 * cluster-manager node action does the actual write).
 *
 *   PUT    /_plugins/_compliance/policies/{name}   body = CompliancePolicyDefinition
 *   GET    /_plugins/_compliance/policies          (all)
 *   GET    /_plugins/_compliance/policies/{name}
 *   DELETE /_plugins/_compliance/policies/{name}
 */
public class RestCompliancePolicyAction extends BaseRestHandler {

    private static final String BASE = "/_plugins/_compliance/policies";

    @Override
    public String getName() {
        return "compliance_policy_action";
    }

    @Override
    public List<RestHandler.Route> routes() {
        return List.of(
                new RestHandler.Route(RestRequest.Method.PUT, BASE + "/{name}"),
                new RestHandler.Route(RestRequest.Method.GET, BASE + "/{name}"),
                new RestHandler.Route(RestRequest.Method.GET, BASE),
                new RestHandler.Route(RestRequest.Method.DELETE, BASE + "/{name}")
        );
    }

    @Override
    protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
        // Taken from the path. It is null only on the bare GET route, since every other route
        // carries {name}.
        String name = request.param("name");
        if (request.method() == RestRequest.Method.PUT) {
            CompliancePolicyDefinition definition;
            // The body is parsed while the request is prepared, so malformed policy JSON fails
            // before any transport action is sent.
            try (XContentParser parser = request.contentParser()) {
                definition = CompliancePolicyDefinition.fromXContent(parser);
            }
            PutCompliancePolicyRequest put = new PutCompliancePolicyRequest(name, definition);
            return channel -> client.execute(PutCompliancePolicyAction.INSTANCE, put, new RestToXContentListener<>(channel));
        }
        // DELETE reads no body; only the name from the path is sent.
        if (request.method() == RestRequest.Method.DELETE) {
            DeleteCompliancePolicyRequest del = new DeleteCompliancePolicyRequest(name);
            return channel -> client.execute(DeleteCompliancePolicyAction.INSTANCE, del, new RestToXContentListener<>(channel));
        }
        // Reached for both GET routes, because routes() registers no methods other than PUT, GET
        // and DELETE.
        GetCompliancePolicyRequest get = new GetCompliancePolicyRequest(name); // name may be null (list-all)
        return channel -> client.execute(GetCompliancePolicyAction.INSTANCE, get, new RestToXContentListener<>(channel));
    }
}
