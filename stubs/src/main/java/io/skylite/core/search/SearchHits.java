/* Stand-in for the host node API (no registry serves it): the hits of a search; getHits returns the live array. */
package io.skylite.core.search;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public class SearchHits implements ToXContent {
    private final SearchHit[] hits;
    private final long totalHits;

    public SearchHits(SearchHit[] hits, long totalHits) {
        this.hits = hits;
        this.totalHits = totalHits;
    }

    public SearchHit[] getHits() {
        return hits;
    }

    public long getTotalHits() {
        return totalHits;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        float max = Float.NaN;
        for (SearchHit h : hits) max = Float.isNaN(max) ? h.getScore() : Math.max(max, h.getScore());
        builder.startObject("hits");
        builder.startObject("total").field("value", totalHits).field("relation", "eq").endObject();
        builder.field("max_score", Float.isNaN(max) ? null : max);
        builder.startArray("hits");
        for (SearchHit h : hits) h.toXContent(builder, params);
        builder.endArray();
        return builder.endObject();
    }
}
