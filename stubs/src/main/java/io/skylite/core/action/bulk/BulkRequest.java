/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.bulk;

import io.skylite.core.action.index.IndexRequest;

import java.util.ArrayList;
import java.util.List;

public class BulkRequest {
    private final List<IndexRequest> requests = new ArrayList<>();

    public BulkRequest add(IndexRequest request) {
        requests.add(request);
        return this;
    }

    public List<IndexRequest> requests() {
        return requests;
    }
}
