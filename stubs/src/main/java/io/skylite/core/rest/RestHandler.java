/* Stand-in for the host node API (no registry serves it): a handler for the REST routes it names. */
package io.skylite.core.rest;

import io.skylite.core.client.node.NodeClient;
import org.opensearch.rest.RestChannel;

import java.util.List;

public interface RestHandler {
    void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception;

    default List<Route> routes() {
        return List.of();
    }

    class Route {
        private final RestRequest.Method method;
        private final String path;

        public Route(RestRequest.Method method, String path) {
            this.method = method;
            this.path = path;
        }

        public RestRequest.Method getMethod() {
            return method;
        }

        public String getPath() {
            return path;
        }
    }
}
