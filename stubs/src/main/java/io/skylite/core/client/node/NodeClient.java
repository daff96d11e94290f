/* Stand-in for the host node API (no registry serves it): the client of the local node; actions run through the transport actions registered with it. */
package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.client.Client;

import java.util.Map;

public abstract class NodeClient implements Client {
    private volatile Map<String, TransportAction<?, ?>> actions = Map.of();

    public void initialize(Map<String, TransportAction<?, ?>> actions) {
        this.actions = Map.copyOf(actions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <Request extends ActionRequest, Response extends ActionResponse> void execute(ActionType<Response> action, Request request,
                                                                                        ActionListener<Response> listener) {
        TransportAction<Request, Response> transport = (TransportAction<Request, Response>) actions.get(action.name());
        // An unregistered action fails the listener here; the host client throws the
        // IllegalStateException to the caller instead.
        if (transport == null) {
            listener.onFailure(new IllegalStateException("failed to find action [" + action.name() + "] to execute"));
            return;
        }
        transport.execute(request, listener);
    }
}
