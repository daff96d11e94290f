/*
 * Answers policy reads from the cluster state held by the node that receives the request, with no
 * hop to the cluster manager. A named request returns that one policy or fails with
 * ResourceNotFoundException. A request without a name returns every stored policy.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.ResourceNotFoundException;
import io.skylite.common.action.ActionListener;
import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.support.HandledTransportAction;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.tasks.Task;
import io.skylite.core.transport.TransportService;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads policies from cluster-state {@link CompliancePolicyMetadata} (all, or one). */
public class TransportGetCompliancePolicyAction
        extends HandledTransportAction<GetCompliancePolicyRequest, GetCompliancePolicyResponse> {

    private final ClusterService clusterService;

    @Inject
    public TransportGetCompliancePolicyAction(TransportService transportService, ActionFilters actionFilters,
                                              ClusterService clusterService) {
        super(GetCompliancePolicyAction.NAME, transportService, actionFilters, GetCompliancePolicyRequest::new);
        this.clusterService = clusterService;
    }

    @Override
    protected void doExecute(Task task, GetCompliancePolicyRequest request,
                             ActionListener<GetCompliancePolicyResponse> listener) {
        // The custom entry is null when the state holds no CompliancePolicyMetadata, and both
        // branches below handle that case.
        CompliancePolicyMetadata metadata =
                (CompliancePolicyMetadata) clusterService.state().metadata().custom(CompliancePolicyMetadata.TYPE);
        // The LinkedHashMap keeps the order in which getPolicies yields the policies.
        Map<String, CompliancePolicyDefinition> result = new LinkedHashMap<>();
        if (request.name() != null) {
            // With no metadata, a named lookup fails the same way as an unknown name.
            CompliancePolicyDefinition def = metadata == null ? null : metadata.getPolicy(request.name());
            if (def == null) {
                listener.onFailure(new ResourceNotFoundException("compliance policy [" + request.name() + "] not found"));
                return;
            }
            result.put(request.name(), def);
        } else if (metadata != null) {
            result.putAll(metadata.getPolicies());
        }
        listener.onResponse(new GetCompliancePolicyResponse(result));
    }
}
