/* Stand-in for the host node API (no registry serves it): a name that resolves to indices; here each concrete index stands for itself. */
package io.skylite.core.cluster.metadata;

public class IndexAbstraction {
    private final IndexMetadata index;

    public IndexAbstraction(IndexMetadata index) {
        this.index = index;
    }

    public String getName() {
        return index.getIndex();
    }

    public IndexMetadata getWriteIndex() {
        return index;
    }
}
