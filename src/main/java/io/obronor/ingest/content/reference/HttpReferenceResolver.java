package io.obronor.ingest.content.reference;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Instant;
import java.util.Map;

/**
 * HTTP(S) reference resolver for content URIs using the {@code http://} and {@code https://}
 * schemes. The URI itself is the endpoint; the registry has already authorized it.
 *
 * <p>{@link #resolve} issues a GET and reads only the response headers (a HEAD is not used, since a
 * presigned URL is signed for GET alone): {@code Content-Type} (default octet-stream),
 * {@code Content-Length} (-1 if absent), {@code ETag} and {@code Last-Modified}. The body is opened
 * lazily by a second GET on each {@link ContentReference#openStream()}.
 *
 * <p>Redirects are not followed, since only the original URI was authorized. The size cap is
 * {@code max_reference_bytes} from the reference config (default 250MB), checked against the
 * declared length and again while the body is read; a body read also has a wall-clock deadline.
 */
public class HttpReferenceResolver implements ContentReferenceResolver {

    private static final long DEFAULT_MAX_REFERENCE_BYTES = 250L * 1024 * 1024; // 250MB
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 60_000;
    /** Absolute wall-clock ceiling for one body read. See {@link DeadlineInputStream}. */
    private static final int READ_DEADLINE_SECONDS = 300;

    @Override
    public boolean supports(String scheme) {
        return "http".equals(scheme) || "https".equals(scheme);
    }

    @Override
    public ContentReference resolve(URI uri, Map<String, String> config) throws IOException {
        long maxBytes = resolveMaxBytes(config);
        HttpURLConnection conn = connect(uri);
        try {
            long contentLength = conn.getContentLengthLong();
            checkSize(contentLength, maxBytes, uri);
            String contentType = conn.getContentType();
            ContentReference.Builder builder = ContentReference.builder(uri, () -> openBody(uri, maxBytes))
                .contentType(contentType != null ? contentType : "application/octet-stream")
                .contentLength(contentLength);
            String etag = conn.getHeaderField("ETag");
            if (etag != null) {
                builder.metadata("etag", etag);
            }
            long lastModified = conn.getLastModified();
            if (lastModified > 0) {
                builder.metadata("last_modified", Instant.ofEpochMilli(lastModified).toString());
            }
            return builder.build();
        } finally {
            // Only the headers were wanted: drop the connection without reading the body.
            conn.disconnect();
        }
    }

    private InputStream openBody(URI uri, long maxBytes) throws IOException {
        HttpURLConnection conn = connect(uri);
        try {
            // The resource may have changed since resolve.
            checkSize(conn.getContentLengthLong(), maxBytes, uri);
            InputStream body = new DeadlineInputStream(conn.getInputStream(), READ_DEADLINE_SECONDS,
                "HTTP reference body [" + RedactedUrl.of(uri) + "]");
            return new MaxBytesInputStream(body, maxBytes, "HTTP reference body [" + RedactedUrl.of(uri) + "]",
                // A body read to its end leaves the connection reusable; otherwise drop it.
                reachedEnd -> { if (reachedEnd == false) { conn.disconnect(); } });
        } catch (IOException | RuntimeException e) {
            conn.disconnect();
            throw e;
        }
    }

    /** Sends a GET and returns the connection once a 2xx status is in; anything else throws. */
    private static HttpURLConnection connect(URI uri) throws IOException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) uri.toURL().openConnection();
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid HTTP reference URI [" + RedactedUrl.of(uri) + "]", e);
        }
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(false);
        int status;
        try {
            status = conn.getResponseCode();
        } catch (IOException e) {
            conn.disconnect();
            throw new IOException("HTTP request failed for [" + RedactedUrl.of(uri) + "]: " + e.getMessage(), e);
        }
        if (status >= 200 && status < 300) {
            return conn;
        }
        conn.disconnect();
        if (status >= 300 && status < 400) {
            throw new IOException("HTTP redirect (status " + status + ") for [" + RedactedUrl.of(uri)
                + "]; redirects are not followed");
        }
        if (status == 404) {
            throw new IOException("HTTP object not found: [" + RedactedUrl.of(uri) + "]");
        }
        throw new IOException("HTTP request for [" + RedactedUrl.of(uri) + "] failed (status=" + status + ")");
    }

    private static void checkSize(long contentLength, long maxBytes, URI uri) throws IOException {
        if (contentLength != -1 && contentLength > maxBytes) {
            throw new IOException("HTTP content size [" + contentLength + " bytes] exceeds max_reference_bytes ["
                + maxBytes + " bytes]. URI: [" + RedactedUrl.of(uri) + "]");
        }
    }

    private static long resolveMaxBytes(Map<String, String> config) {
        String value = config == null ? null : config.get("max_reference_bytes");
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_MAX_REFERENCE_BYTES;
    }

    @Override
    public void close() {
        // HttpURLConnection keeps no client of its own to release.
    }
}
