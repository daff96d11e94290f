package io.obronor.ingest.content.compliance;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

/** Create or replace a named compliance policy. Response: {@code AcknowledgedResponse}. */
public class PutCompliancePolicyAction extends ActionType<AcknowledgedResponse> {

    /** Shared instance. */
    public static final PutCompliancePolicyAction INSTANCE = new PutCompliancePolicyAction();
    /**
     * Transport action name; it must be identical on every node that registers this action.
     */
    public static final String NAME = "cluster:admin/compliance/policy/put";

    private PutCompliancePolicyAction() {
        super(NAME, AcknowledgedResponse::new);
    }
}
