/* Stand-in for the host node API (no registry serves it): the body of a search: a query (kept as its JSON map), size and ext sections. */
package io.skylite.core.search.builder;

import io.skylite.core.search.SearchExtBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchSourceBuilder {
    private Map<String, Object> query;
    private int size = 10;
    private List<SearchExtBuilder> ext = new ArrayList<>();

    public Map<String, Object> query() {
        return query;
    }

    public SearchSourceBuilder query(Map<String, Object> query) {
        this.query = query;
        return this;
    }

    public int size() {
        return size;
    }

    public SearchSourceBuilder size(int size) {
        this.size = size;
        return this;
    }

    public List<SearchExtBuilder> ext() {
        return ext;
    }

    public SearchSourceBuilder ext(List<SearchExtBuilder> ext) {
        this.ext = new ArrayList<>(ext);
        return this;
    }
}
