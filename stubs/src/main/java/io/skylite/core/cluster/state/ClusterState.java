/* Stand-in for the host node API (no registry serves it): an immutable snapshot of metadata and blocks. */
package io.skylite.core.cluster.state;

import io.skylite.core.cluster.block.ClusterBlocks;
import io.skylite.core.cluster.metadata.Metadata;

public class ClusterState {
    public static final ClusterState EMPTY_STATE = new ClusterState(0, Metadata.EMPTY, ClusterBlocks.EMPTY);

    private final long version;
    private final Metadata metadata;
    private final ClusterBlocks blocks;

    private ClusterState(long version, Metadata metadata, ClusterBlocks blocks) {
        this.version = version;
        this.metadata = metadata;
        this.blocks = blocks;
    }

    public long version() {
        return version;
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
        private final long version;
        private Metadata metadata;
        private ClusterBlocks blocks;

        Builder(ClusterState state) {
            version = state.version + 1;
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

        public Builder blocks(ClusterBlocks blocks) {
            this.blocks = blocks;
            return this;
        }

        public ClusterState build() {
            return new ClusterState(version, metadata, blocks);
        }
    }
}
