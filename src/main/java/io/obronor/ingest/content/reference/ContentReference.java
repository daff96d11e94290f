package io.obronor.ingest.content.reference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents image content located by a URI reference.
 * This class provides a uniform interface for accessing image data from various sources
 * (HTTP URLs, S3, file system, etc.) without requiring the caller to understand the
 * underlying source or protocol.
 *
 * <p> The URI is treated as an opaque locator and can represent:</p>
 * <ul>
 *   <li>{@code http://} or {@code https://} - HTTP/HTTPS URLs</li>
 *   <li>{@code s3://} - AWS S3 objects</li>
 *   <li>{@code file://} - Local file system</li>
 *   <li>{@code az://} or {@code azure://} - Azure Blob Storage</li>
 * </ul>
 *
 * <p> Streams are lazily opened on each {@link #openStream()} call. Callers must close
 * each stream after use to avoid resource leaks. Streams are not cached, pooled, or reused.</p>
 *
 * <p> This class is immutable and holds no persistent resources.</p>
 *
 * @see ContentReferenceResolver
 */
public final class ContentReference {

    /**
     * Sentinel value indicating content length is not known.
     */
    public static final long UNKNOWN_CONTENT_LENGTH = -1L;

    private final URI uri;
    private final String contentType;
    private final long contentLength;
    /**
     * Copied and wrapped in the constructor, so later builder.metadata calls cannot change a built
     * reference.
     */
    private final Map<String, Object> metadata;
    private final StreamSupplier streamSupplier;

    /**
     * Private constructor used by the builder.
     */
    private ContentReference(Builder builder) {
        this.uri = builder.uri;
        this.contentType = builder.contentType;
        this.contentLength = builder.contentLength;
        // A defensive copy is needed because the builder's map stays mutable after build().
        this.metadata = Collections.unmodifiableMap(new HashMap<>(builder.metadata));
        // Not invoked here. Every stream is opened on demand by openStream.
        this.streamSupplier = builder.streamSupplier;
    }

    /**
     * Returns the original URI identifying this content.
     * This is the opaque locator provided when the reference was created.
     *
     * @return the source URI, never null
     */
    public URI uri() {
        return uri;
    }

    /**
     * Returns the MIME type of the content if known at resolve time.
     * May be null if the content type was not determined.
     * Callers should use Tika or similar to detect content type if needed.
     *
     * @return the MIME type (e.g., "image/jpeg", "image/png") or null if unknown
     */
    public String contentType() {
        return contentType;
    }

    /**
     * Returns the content length in bytes if known at resolve time.
     * Returns {@value #UNKNOWN_CONTENT_LENGTH} if the length is not known
     * (e.g., for streaming sources or chunked transfers).
     *
     * @return the content length in bytes, or {@value #UNKNOWN_CONTENT_LENGTH} if unknown
     */
    public long contentLength() {
        return contentLength;
    }

    /**
     * Returns optional metadata from the resolution source.
     * The contents vary by source type (e.g., HTTP headers, S3 object metadata).
     *
     * <p> Common keys may include:</p>
     * <ul>
     *   <li>{@code etag} - ETag for cache validation</li>
     *   <li>{@code last_modified} - Last modification time</li>
     *   <li>{@code s3_bucket} - S3 bucket name</li>
     *   <li>{@code s3_key} - S3 object key</li>
     * </ul>
     *
     * @return an immutable map of metadata values, never null but may be empty
     */
    public Map<String, Object> metadata() {
        return metadata;
    }

    /**
     * Opens a lazily initialized input stream to the content.
     * Each call creates a new stream; streams are not cached or reused.
     * The caller must close the returned stream after use.
     *
     * @return an InputStream for reading the content bytes
     * @throws IOException if an I/O error occurs while opening the stream
     */
    public InputStream openStream() throws IOException {
        // Delegates on every call, so each call may reach the backend again and may fail
        // differently from the first resolve.
        return streamSupplier.openStream();
    }

    /**
     * Creates a new builder for constructing a ContentReference.
     *
     * @param uri the URI identifying the content source
     * @param streamSupplier a supplier that lazily creates input streams
     * @return a new builder instance
     */
    public static Builder builder(URI uri, StreamSupplier streamSupplier) {
        return new Builder(uri, streamSupplier);
    }

    /**
     * Functional interface for lazily creating input streams.
     * Implementations should open a new stream to the source each time
     * {@link #openStream()} is called.
     *
     * <p> This interface is intentionally minimal to allow flexibility in
     * stream creation while maintaining the contract that streams are
     * opened on demand rather than cached.</p>
     */
    @FunctionalInterface
    public interface StreamSupplier {
        /**
         * Opens a new input stream to the content source.
         *
         * @return a freshly opened input stream
         * @throws IOException if an I/O error occurs while opening the stream
         */
        InputStream openStream() throws IOException;
    }

    /**
     * Builder for constructing {@link ContentReference} instances.
     * Provides a fluent API for setting optional fields.
     */
    public static final class Builder {
        private final URI uri;
        private final StreamSupplier streamSupplier;
        /**
         * Defaults to octet-stream. An explicit contentType(null) replaces this default, which is
         * why contentType() may return null.
         */
        private String contentType = "application/octet-stream";
        /**
         * Stays -1 unless the resolver sets a length.
         */
        private long contentLength = UNKNOWN_CONTENT_LENGTH;
        private final Map<String, Object> metadata = new HashMap<>();

        /**
         * uri and streamSupplier are checked here so that uri() and openStream() never hit null on
         * a built reference.
         */
        private Builder(URI uri, StreamSupplier streamSupplier) {
            if (uri == null) {
                throw new IllegalArgumentException("uri must not be null");
            }
            if (streamSupplier == null) {
                throw new IllegalArgumentException("streamSupplier must not be null");
            }
            this.uri = uri;
            this.streamSupplier = streamSupplier;
        }

        /**
         * Sets the content type (MIME type).
         *
         * @param contentType the MIME type, or null if unknown
         * @return this builder for method chaining
         */
        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Sets the content length in bytes.
         *
         * @param contentLength the length in bytes, or {@value UNKNOWN_CONTENT_LENGTH} if unknown
         * @return this builder for method chaining
         */
        public Builder contentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        /**
         * Adds a metadata entry.
         *
         * @param key the metadata key
         * @param value the metadata value
         * @return this builder for method chaining
         */
        public Builder metadata(String key, Object value) {
            this.metadata.put(key, value);
            return this;
        }

        /**
         * Builds the ContentReference instance.
         *
         * @return a new immutable ContentReference
         */
        public ContentReference build() {
            return new ContentReference(this);
        }
    }
}
