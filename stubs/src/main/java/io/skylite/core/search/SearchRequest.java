/* Stand-in for the host node API (no registry serves it): the indices to search and the search body. */
package io.skylite.core.search;

import io.skylite.core.search.builder.SearchSourceBuilder;

public class SearchRequest {
    private String[] indices;
    private SearchSourceBuilder source;

    public SearchRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public SearchSourceBuilder source() {
        return source;
    }

    public SearchRequest source(SearchSourceBuilder source) {
        this.source = source;
        return this;
    }
}
