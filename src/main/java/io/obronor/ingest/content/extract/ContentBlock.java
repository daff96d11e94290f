package io.obronor.ingest.content.extract;

import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One structured block of extracted content ("text" or "image").
 * Immutable after construction; built via the nested Builder.
 *
 * The map form is what lands in {@code extracted.blocks}; the enrich processors read
 * {@code type}, {@code text}, {@code image_data} (Base64) and {@code image_mime_type} from it.
 */
public class ContentBlock {

    private final String type;
    private final String text;
    private final String mimeType;
    private final byte[] data;
    private final Map<String, Object> metadata;

    private ContentBlock(Builder builder) {
        this.type = builder.type;
        this.text = builder.text;
        this.mimeType = builder.mimeType;
        this.data = builder.data;
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    /** @return the block text, or null for blocks without text */
    public String getText() {
        return text;
    }

    /**
     * Convert to map for document output.
     * Image blocks carry their MIME type as {@code image_mime_type} and their bytes, when kept,
     * as Base64 {@code image_data}; other blocks carry {@code mime_type}.
     * @return map with "type" and the keys that are set
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        if (text != null) {
            map.put("text", text);
        }
        boolean image = "image".equals(type) || data != null;
        if (mimeType != null) {
            map.put(image ? "image_mime_type" : "mime_type", mimeType);
        }
        if (data != null) {
            map.put("image_data", Base64.getEncoder().encodeToString(data));
        }
        if (!metadata.isEmpty()) {
            map.put("metadata", metadata);
        }
        return map;
    }

    /**
     * Create a new builder for the given block type.
     * @param type the block type ("text" or "image")
     * @return new Builder instance
     */
    public static Builder builder(String type) {
        return new Builder(type);
    }

    public static class Builder {
        private final String type;
        private String text;
        private String mimeType;
        private byte[] data;
        private final Map<String, Object> metadata = new HashMap<>();

        private Builder(String type) {
            this.type = type;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata.putAll(metadata);
            return this;
        }

        public Builder data(byte[] data) {
            this.data = data;
            return this;
        }

        public ContentBlock build() {
            return new ContentBlock(this);
        }
    }
}
