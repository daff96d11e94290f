/* Stand-in for the host node API (no registry serves it): the node is its own cluster manager, so the operation runs on the current state after the block check. */
package io.skylite.core.action.support.clustermanager;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionFilters;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.block.ClusterBlockException;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.tasks.Task;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.transport.TransportService;

import java.io.IOException;

public abstract class TransportClusterManagerNodeAction<Request extends ActionRequest, Response extends ActionResponse>
    extends TransportAction<Request, Response> {

    protected final ClusterService clusterService;
    protected final ThreadPool threadPool;

    protected TransportClusterManagerNodeAction(String actionName, TransportService transportService, ClusterService clusterService,
                                                ThreadPool threadPool, ActionFilters actionFilters,
                                                Writeable.Reader<Request> requestReader, IndexNameExpressionResolver resolver) {
        super(actionName);
        this.clusterService = clusterService;
        this.threadPool = threadPool;
    }

    protected abstract String executor();

    protected abstract Response read(StreamInput in) throws IOException;

    protected abstract void clusterManagerOperation(Request request, ClusterState state, ActionListener<Response> listener)
        throws Exception;

    protected abstract ClusterBlockException checkBlock(Request request, ClusterState state);

    @Override
    protected void doExecute(Task task, Request request, ActionListener<Response> listener) {
        // Runs on the caller's thread against the current state: executor() is not used and any
        // block fails at once, while the host class forks to the executor, forwards to the elected
        // manager and retries on retryable blocks.
        ClusterState state = clusterService.state();
        ClusterBlockException blocked = checkBlock(request, state);
        if (blocked != null) {
            listener.onFailure(blocked);
            return;
        }
        try {
            clusterManagerOperation(request, state, listener);
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }
}
