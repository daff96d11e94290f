package io.obronor.ingest.content.compliance;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Fetch one named compliance policy, or all of them when the name is null. */
public class GetCompliancePolicyRequest extends ActionRequest {

    private final String name;

    public GetCompliancePolicyRequest(final String name) {
        this.name = name;
    }

    public GetCompliancePolicyRequest(final StreamInput in) throws IOException {
        super(in);
        this.name = in.readOptionalString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeOptionalString(name);
    }

    @Override
    public ActionRequestValidationException validate() {
        // A null name is the list-all request, so there is nothing to reject.
        return null;
    }

    public String name() {
        return name;
    }
}
