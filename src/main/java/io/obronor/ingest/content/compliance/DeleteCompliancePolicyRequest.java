/*
 * Carries the name of the compliance policy to delete; validate refuses a null or empty name, and
 * the stream constructor and writeTo move the acknowledged-request fields followed by the name.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.core.action.clustermanager.AcknowledgedRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

/** Delete a named compliance policy from {@link CompliancePolicyMetadata}. */
public class DeleteCompliancePolicyRequest extends AcknowledgedRequest<DeleteCompliancePolicyRequest> {

    /**
     * Written with the required-string call, so it must be non-null whenever the request is sent.
     */
    private final String name;

    public DeleteCompliancePolicyRequest(final String name) {
        this.name = name;
    }

    public DeleteCompliancePolicyRequest(final StreamInput in) throws IOException {
        // Field order must match writeTo: superclass fields, then the name.
        super(in);
        this.name = in.readString();
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(name);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // An empty string is treated like a missing name and gives the same single error message.
        if (name == null || name.isEmpty()) {
            e = ValidateActions.addValidationError("compliance policy name is required", e);
        }
        return e;
    }

    public String name() {
        return name;
    }
}
