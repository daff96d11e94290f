/*
 * Runs policy deletion on the cluster-manager node. The request is routed there, checkBlock
 * refuses it while a global metadata-write block is in place, and otherwise
 * clusterManagerOperation passes the name to CompliancePolicyService.deletePolicy. The boolean the
 * service reports is wrapped in an AcknowledgedResponse, and read rebuilds that response from a
 * stream when it arrives from another node.
 */
package io.obronor.ingest.content.compliance;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.clustermanager.AcknowledgedResponse;
import io.skylite.core.action.support.clustermanager.TransportClusterManagerNodeAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.block.ClusterBlockLevel;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

/** Cluster-manager: deletes the named policy through {@link CompliancePolicyService}. */
public class TransportDeleteCompliancePolicyAction
        extends TransportClusterManagerNodeAction<DeleteCompliancePolicyRequest, AcknowledgedResponse> {

    private final CompliancePolicyService policyService;

    @Inject
    public TransportDeleteCompliancePolicyAction(TransportService transportService, ClusterService clusterService,
                                                 ThreadPool threadPool, ActionFilters actionFilters,
                                                 IndexNameExpressionResolver indexNameExpressionResolver,
                                                 CompliancePolicyService policyService) {
        // DeleteCompliancePolicyRequest::new reads requests from a stream when they are forwarded
        // to the cluster manager.
        super(DeleteCompliancePolicyAction.NAME, transportService, clusterService, threadPool,
                actionFilters, DeleteCompliancePolicyRequest::new, indexNameExpressionResolver);
        this.policyService = policyService;
    }

    @Override
    protected String executor() {
        // "same" runs clusterManagerOperation on the thread that delivers it instead of handing it
        // to a named pool.
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(DeleteCompliancePolicyRequest request, ClusterState state,
                                           ActionListener<AcknowledgedResponse> listener) {
        // Service failures go straight to listener.onFailure. Success is reported only when the
        // service calls back, not when this method returns.
        policyService.deletePolicy(request.name(),
                ActionListener.wrap(ok -> listener.onResponse(new AcknowledgedResponse(ok)), listener::onFailure));
    }

    @Override
    protected ClusterBlockException checkBlock(DeleteCompliancePolicyRequest request, ClusterState state) {
        // Returns null when no such block exists, which lets the operation proceed. Deleting
        // changes cluster metadata, so METADATA_WRITE is the level checked.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
