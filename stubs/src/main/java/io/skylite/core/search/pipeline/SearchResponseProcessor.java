/* Stand-in for the host node API (no registry serves it): changes a search response before it is returned. */
package io.skylite.core.search.pipeline;

import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.search.SearchRequest;

public interface SearchResponseProcessor extends SearchProcessor {
    SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception;
}
