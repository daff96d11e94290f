/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.action.search;

import io.skylite.core.action.ActionResponse;
import io.skylite.core.search.SearchHits;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;

public class SearchResponse extends ActionResponse implements ToXContentObject {
    private final SearchHits hits;
    private final long tookMillis;

    public SearchResponse(SearchHits hits, long tookMillis) {
        this.hits = hits;
        this.tookMillis = tookMillis;
    }

    public SearchHits getHits() {
        return hits;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        // timed_out is always false and _shards is left out, unlike the host response.
        builder.startObject().field("took", tookMillis).field("timed_out", false);
        hits.toXContent(builder, params);
        return builder.endObject();
    }
}
