/* Stand-in for the host node API (no registry serves it): changes a search request before it runs; the async form lets a processor finish off-thread. */
package io.skylite.core.search.pipeline;

import io.skylite.common.action.ActionListener;
import io.skylite.core.search.SearchRequest;

public interface SearchRequestProcessor extends SearchProcessor {
    SearchRequest processRequest(SearchRequest request) throws Exception;

    default void processRequestAsync(SearchRequest request, ActionListener<SearchRequest> listener) {
        try {
            listener.onResponse(processRequest(request));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }
}
