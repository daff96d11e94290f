/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.admin.indices.refresh;

public class RefreshRequest {
    private final String[] indices;

    public RefreshRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }
}
