/* Stand-in for the host node API (no registry serves it): prepares a request, then hands the channel to what it prepared. */
package org.opensearch.rest;

import io.skylite.core.client.node.NodeClient;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.rest.RestRequest;

import java.io.IOException;

public abstract class BaseRestHandler implements RestHandler {

    public abstract String getName();

    protected abstract RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException;

    @Override
    public final void handleRequest(RestRequest request, RestChannel channel, NodeClient client) throws Exception {
        prepareRequest(request, client).accept(channel);
    }

    @FunctionalInterface
    protected interface RestChannelConsumer {
        void accept(RestChannel channel) throws Exception;
    }
}
