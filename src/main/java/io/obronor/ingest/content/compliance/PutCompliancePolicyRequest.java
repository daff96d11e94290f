package io.obronor.ingest.content.compliance;

import io.skylite.common.action.ActionRequestValidationException;
import io.skylite.common.action.ValidateActions;
import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.action.clustermanager.AcknowledgedRequest;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;
import java.util.Objects;

/**
 * Create or replace a named compliance policy — a {@code (name → definition)} entry
 * stored in {@link CompliancePolicyMetadata}. A pipeline references it by name
 * ({@code {"compliance": {"policy": "<name>"}}}) and resolves it live, so an edit here takes effect
 * without recreating the pipeline.
 */
public class PutCompliancePolicyRequest extends AcknowledgedRequest<PutCompliancePolicyRequest> {

    private final String name;
    private final CompliancePolicyDefinition definition;

    public PutCompliancePolicyRequest(final String name, final CompliancePolicyDefinition definition) {
        this.name = name;
        // A null definition fails at construction. A missing name is left for validate, so it is
        // reported as a validation error.
        this.definition = Objects.requireNonNull(definition);
    }

    public PutCompliancePolicyRequest(final StreamInput in) throws IOException {
        // Field order must match writeTo: superclass fields, then the name, then the definition.
        super(in);
        this.name = in.readString();
        this.definition = new CompliancePolicyDefinition(in);
    }

    @Override
    public void writeTo(final StreamOutput out) throws IOException {
        super.writeTo(out);
        out.writeString(name);
        definition.writeTo(out);
    }

    @Override
    public ActionRequestValidationException validate() {
        ActionRequestValidationException e = null;
        // Only the name is checked here; the definition's contents are not validated by this
        // request.
        if (name == null || name.isEmpty()) {
            e = ValidateActions.addValidationError("compliance policy name is required", e);
        }
        return e;
    }

    public String name() {
        return name;
    }

    public CompliancePolicyDefinition definition() {
        return definition;
    }
}
