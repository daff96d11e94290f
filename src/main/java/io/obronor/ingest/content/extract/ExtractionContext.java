package io.obronor.ingest.content.extract;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Extraction context with limits and preferences.
 * Immutable after construction; built via the nested Builder.
 */
public class ExtractionContext {

    private final String mimeType;
    private final long maxBytes;
    private final boolean preserveImageData;
    private final Map<String, Object> metadata;

    private ExtractionContext(Builder builder) {
        this.mimeType = builder.mimeType;
        this.maxBytes = builder.maxBytes;
        this.preserveImageData = builder.preserveImageData;
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
    }

    /** @return the MIME type of the content being extracted */
    public String getMimeType() {
        return mimeType;
    }

    /** @return the maximum number of bytes to read from the content stream */
    public long getMaxBytes() {
        return maxBytes;
    }

    /** @return whether image data should be preserved in extracted content */
    public boolean isPreserveImageData() {
        return preserveImageData;
    }

    /** @return unmodifiable map of additional context metadata */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Create a new builder for the given MIME type.
     * @param mimeType the MIME type of the content to extract
     * @return new Builder instance
     */
    public static Builder builder(String mimeType) {
        return new Builder(mimeType);
    }

    public static class Builder {
        private final String mimeType;
        private long maxBytes = 104_857_600L;  // 100MB default
        private boolean preserveImageData = false;
        private final Map<String, Object> metadata = new HashMap<>();

        private Builder(String mimeType) {
            this.mimeType = mimeType;
        }

        public Builder maxBytes(long maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public Builder preserveImageData(boolean preserveImageData) {
            this.preserveImageData = preserveImageData;
            return this;
        }

        public Builder metadata(String key, Object value) {
            metadata.put(key, value);
            return this;
        }

        public ExtractionContext build() {
            return new ExtractionContext(this);
        }
    }
}
