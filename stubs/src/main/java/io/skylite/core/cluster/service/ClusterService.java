/* Stand-in for the host node API (no registry serves it): holds the current cluster state and applies update tasks synchronously, one at a time. */
package io.skylite.core.cluster.service;

import io.skylite.core.cluster.ClusterStateUpdateTask;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.Settings;

public class ClusterService {
    private final Settings settings;
    private final ClusterSettings clusterSettings;
    private volatile ClusterState state = ClusterState.EMPTY_STATE;

    public ClusterService(Settings settings, ClusterSettings clusterSettings) {
        this.settings = settings;
        this.clusterSettings = clusterSettings;
    }

    public ClusterState state() {
        return state;
    }

    public Settings getSettings() {
        return settings;
    }

    public ClusterSettings getClusterSettings() {
        return clusterSettings;
    }

    public synchronized void submitStateUpdateTask(String source, ClusterStateUpdateTask task) {
        ClusterState previous = state;
        ClusterState next;
        try {
            next = task.execute(previous);
        } catch (Exception e) {
            task.onFailure(source, e);
            return;
        }
        state = next;
        task.clusterStateProcessed(source, previous, next);
    }
}
