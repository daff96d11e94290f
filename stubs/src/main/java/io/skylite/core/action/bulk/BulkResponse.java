/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.bulk;

public class BulkResponse {
    private final BulkItemResponse[] items;

    public BulkResponse(BulkItemResponse[] items) {
        this.items = items;
    }

    public BulkItemResponse[] getItems() {
        return items;
    }

    public boolean hasFailures() {
        for (BulkItemResponse item : items) {
            if (item.isFailed()) return true;
        }
        return false;
    }
}
