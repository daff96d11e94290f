/* Stand-in for the host node API (no registry serves it): the outcome of one bulk item. */
package io.skylite.core.action.bulk;

public class BulkItemResponse {
    private final String index;
    private final String id;
    private final String failureMessage;

    public BulkItemResponse(String index, String id, String failureMessage) {
        this.index = index;
        this.id = id;
        this.failureMessage = failureMessage;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public boolean isFailed() {
        return failureMessage != null;
    }

    public String getFailureMessage() {
        return failureMessage;
    }
}
