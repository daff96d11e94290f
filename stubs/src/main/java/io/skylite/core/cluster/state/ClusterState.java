/* Stand-in for the host node API (no registry serves it): an immutable snapshot of metadata and blocks. */
package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.Metadata;

public class ClusterState {
    public static final ClusterState EMPTY_STATE = new ClusterState(Metadata.EMPTY, ClusterBlocks.EMPTY);

    private final Metadata metadata;
    private final ClusterBlocks blocks;

    private ClusterState(Metadata metadata, ClusterBlocks blocks) {
        this.metadata = metadata;
        this.blocks = blocks;
    }

    public Metadata metadata() {
        return metadata;
    }

    public ClusterBlocks blocks() {
        return blocks;
    }

    public static Builder builder(ClusterState state) {
        return new Builder(state);
    }

    public static class Builder {
            private Metadata metadata;
        private ClusterBlocks blocks;

        Builder(ClusterState state) {
            metadata = state.metadata;
            blocks = state.blocks;
        }

        public Builder metadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder metadata(Metadata.Builder metadata) {
            return metadata(metadata.build());
        }

        public ClusterState build() {
            return new ClusterState(metadata, blocks);
        }
    }
}
