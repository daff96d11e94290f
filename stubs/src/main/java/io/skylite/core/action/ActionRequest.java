/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionRequest implements Writeable {
    public ActionRequest() {}

    /**
     * Reads nothing; the host class reads the parent task id.
     */
    public ActionRequest(StreamInput in) throws IOException {}

    public abstract ActionRequestValidationException validate();

    @Override
    public void writeTo(StreamOutput out) throws IOException {}
}
