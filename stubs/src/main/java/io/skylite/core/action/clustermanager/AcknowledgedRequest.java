/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.clustermanager;

import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;

import java.io.IOException;

public abstract class AcknowledgedRequest<Request extends AcknowledgedRequest<Request>> extends ActionRequest {
    protected AcknowledgedRequest() {}

    protected AcknowledgedRequest(StreamInput in) throws IOException {
        super(in);
    }
}
