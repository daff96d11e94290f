/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.admin.indices.exists;

public class IndicesExistsResponse {
    private final boolean exists;

    public IndicesExistsResponse(boolean exists) {
        this.exists = exists;
    }

    public boolean isExists() {
        return exists;
    }
}
