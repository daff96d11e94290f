/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;

public abstract class ActionResponse implements Writeable {
    public ActionResponse() {}

    public ActionResponse(StreamInput in) throws IOException {}

    @Override
    public void writeTo(StreamOutput out) throws IOException {}
}
