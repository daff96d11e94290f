/*
 * Declares the action type for fetching the named compliance policies under a cluster admin name.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.core.action.ActionType;

/** Fetch the named compliance policies. Response: {@code GetCompliancePolicyResponse}. */
public class GetCompliancePolicyAction extends ActionType<GetCompliancePolicyResponse> {

    /** Shared instance. */
    public static final GetCompliancePolicyAction INSTANCE = new GetCompliancePolicyAction();
    public static final String NAME = "cluster:admin/compliance/policy/get";

    private GetCompliancePolicyAction() {
        // The reader rebuilds a GetCompliancePolicyResponse, so both sides must agree on its
        // stream format.
        super(NAME, GetCompliancePolicyResponse::new);
    }
}
