/*
 * Declares the action type for removing a named compliance policy, registered under a cluster
 * admin name and answered with a plain acknowledgement.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;

/** Delete a named compliance policy. Response: {@code AcknowledgedResponse}. */
public class DeleteCompliancePolicyAction extends ActionType<AcknowledgedResponse> {

    /** Shared instance. */
    public static final DeleteCompliancePolicyAction INSTANCE = new DeleteCompliancePolicyAction();
    public static final String NAME = "cluster:admin/compliance/policy/delete";

    private DeleteCompliancePolicyAction() {
        // Passes the AcknowledgedResponse constructor as the reader used to rebuild the reply.
        super(NAME, AcknowledgedResponse::new);
    }
}
