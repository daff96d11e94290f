/* Stand-in for the host node API (no registry serves it): one hit: index, id, score and the source as JSON bytes (parsed on demand, cached). */
package io.skylite.core.search;

import io.skylite.common.xcontent.XContentType;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.xcontent.LoggingDeprecationHandler;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

public class SearchHit implements ToXContentObject {
    private final String index;
    private final String id;
    private float score;
    private BytesReference source;
    private Map<String, Object> sourceAsMap;

    public SearchHit(String index, String id, float score, BytesReference source) {
        this.index = index;
        this.id = id;
        this.score = score;
        this.source = source;
    }

    public String getIndex() {
        return index;
    }

    public String getId() {
        return id;
    }

    public float getScore() {
        return score;
    }

    public void score(float score) {
        this.score = score;
    }

    public SearchHit sourceRef(BytesReference source) {
        this.source = source;
        this.sourceAsMap = null;
        return this;
    }

    /** The source as a mutable map, or null when the hit has no source. */
    public Map<String, Object> getSourceAsMap() {
        if (source == null) return null;
        if (sourceAsMap == null) {
            try (XContentParser p = XContentType.JSON.xContent()
                .createParser(NamedXContentRegistry.EMPTY, LoggingDeprecationHandler.INSTANCE, BytesReference.toBytes(source))) {
                sourceAsMap = p.map();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sourceAsMap;
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
        builder.startObject().field("_index", index).field("_id", id).field("_score", score);
        if (source != null) builder.field("_source", source);
        return builder.endObject();
    }
}
