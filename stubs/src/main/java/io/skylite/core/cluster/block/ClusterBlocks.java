/* Stand-in for the host node API (no registry serves it): the global blocks of the cluster (levels refused, with a reason). */
package io.skylite.core.cluster.block;

import java.util.Map;

public class ClusterBlocks {
    public static final ClusterBlocks EMPTY = new ClusterBlocks(Map.of());

    private final Map<ClusterBlockLevel, String> global;

    public ClusterBlocks(Map<ClusterBlockLevel, String> global) {
        this.global = Map.copyOf(global);
    }

    public ClusterBlockException globalBlockedException(ClusterBlockLevel level) {
        String reason = global.get(level);
        return reason == null ? null : new ClusterBlockException("blocked by: [" + reason + "]");
    }
}
