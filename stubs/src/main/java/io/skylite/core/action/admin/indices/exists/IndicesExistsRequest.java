/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.admin.indices.exists;

public class IndicesExistsRequest {
    private final String[] indices;

    public IndicesExistsRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }
}
