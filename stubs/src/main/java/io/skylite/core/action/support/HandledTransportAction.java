/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.support;

import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.transport.TransportService;

public abstract class HandledTransportAction<Request extends ActionRequest, Response extends ActionResponse>
    extends TransportAction<Request, Response> {

    protected HandledTransportAction(String actionName, TransportService transportService, ActionFilters actionFilters,
                                     Writeable.Reader<Request> requestReader) {
        // All but the name is ignored; the host class registers a transport handler here.
        super(actionName);
    }

    protected HandledTransportAction(String actionName, TransportService transportService, ActionFilters actionFilters,
                                     Writeable.Reader<Request> requestReader, String executor) {
        super(actionName);
    }
}
