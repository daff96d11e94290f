/* Stand-in for the host node API (no registry serves it): a change to the cluster state, applied by ClusterService one task at a time. */
package io.skylite.core.cluster;

import io.skylite.core.cluster.state.ClusterState;

public abstract class ClusterStateUpdateTask {
    public abstract ClusterState execute(ClusterState currentState) throws Exception;

    public abstract void onFailure(String source, Exception e);

    public void clusterStateProcessed(String source, ClusterState oldState, ClusterState newState) {
    }
}
