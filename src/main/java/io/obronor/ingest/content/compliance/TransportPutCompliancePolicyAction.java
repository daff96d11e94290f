/*
 * Stores a compliance policy on the cluster-manager node. The request is routed there, refused by
 * checkBlock under a global metadata-write block, and otherwise handed to
 * CompliancePolicyService.putPolicy with its name and parsed definition. The service's boolean
 * result becomes an AcknowledgedResponse, which read can rebuild from a stream when the answer
 * comes back from another node.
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

/** Cluster-manager: stores the named policy through {@link CompliancePolicyService}. */
public class TransportPutCompliancePolicyAction
        extends TransportClusterManagerNodeAction<PutCompliancePolicyRequest, AcknowledgedResponse> {

    private final CompliancePolicyService policyService;

    @Inject
    public TransportPutCompliancePolicyAction(TransportService transportService, ClusterService clusterService,
                                              ThreadPool threadPool, ActionFilters actionFilters,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              CompliancePolicyService policyService) {
        // PutCompliancePolicyRequest::new reads requests from a stream when they are forwarded to
        // the cluster manager.
        super(PutCompliancePolicyAction.NAME, transportService, clusterService, threadPool,
                actionFilters, PutCompliancePolicyRequest::new, indexNameExpressionResolver);
        this.policyService = policyService;
    }

    @Override
    protected String executor() {
        // "same" runs clusterManagerOperation on the thread that delivers it rather than on a
        // named pool.
        return "same";
    }

    @Override
    protected AcknowledgedResponse read(StreamInput in) throws IOException {
        return new AcknowledgedResponse(in);
    }

    @Override
    protected void clusterManagerOperation(PutCompliancePolicyRequest request, ClusterState state,
                                           ActionListener<AcknowledgedResponse> listener) {
        // The name and definition go to the service as the request holds them, and failures pass
        // through to listener.onFailure unchanged.
        policyService.putPolicy(request.name(), request.definition(),
                ActionListener.wrap(ok -> listener.onResponse(new AcknowledgedResponse(ok)), listener::onFailure));
    }

    @Override
    protected ClusterBlockException checkBlock(PutCompliancePolicyRequest request, ClusterState state) {
        // Storing a policy writes cluster metadata, so any global METADATA_WRITE block stops it; a
        // null result lets the write proceed.
        return state.blocks().globalBlockedException(ClusterBlockLevel.METADATA_WRITE);
    }
}
