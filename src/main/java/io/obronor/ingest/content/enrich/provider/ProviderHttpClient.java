/*
 * Posts JSON to provider endpoints through one pooled Apache HttpClient 5 classic client that each
 * instance owns until close. The constructor fixes the connect and read timeouts, the pool limits,
 * and turns off redirects. post builds the request; execute reads the body through a
 * MaxBytesInputStream capped at maxResponseBytes and decodes it with the declared charset. A body
 * over the cap raises ResponseTooLargeException instead of being cut short, and any 3xx or non-2xx
 * status comes back as an ordinary Response.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.reference.MaxBytesInputStream;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Small synchronous HTTP client shared by the enrichment providers.
 *
 * <p>It enforces connect and response timeouts, and a response-size cap that fails the call
 * rather than truncating the body.
 */
public final class ProviderHttpClient implements Closeable {

    /** Default cap on a provider response body (16 MiB). */
    public static final long DEFAULT_MAX_RESPONSE_BYTES = 16L * 1024 * 1024;

    /** Default time to establish a connection to the provider endpoint. */
    public static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** Default time to wait for a complete provider response. */
    public static final Duration DEFAULT_RESPONSE_TIMEOUT = Duration.ofSeconds(120);

    /**
     * A provider response that exceeded the size cap. Thrown instead of a bare {@link IOException}
     * so callers can tell "the configured limit was hit" from "the connection failed".
     */
    public static final class ResponseTooLargeException extends IOException {
        /**
         * The constructor is package-private, so only code in this package creates the exception.
         */
        ResponseTooLargeException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** An HTTP response: status code and the fully read body text. */
    public record Response(int status, String body) {
    }

    /**
     * One client and connection pool serve every call for the lifetime of the instance and are
     * released only by close.
     */
    private final CloseableHttpClient client;
    /**
     * The value is not range-checked; it is used only as the stream limit and as the threshold in
     * the bytesRead comparison.
     */
    private final long maxResponseBytes;

    /** Creates a client with {@link #DEFAULT_CONNECT_TIMEOUT} / {@link #DEFAULT_RESPONSE_TIMEOUT} / {@link #DEFAULT_MAX_RESPONSE_BYTES}. */
    public ProviderHttpClient() {
        this(DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT, DEFAULT_MAX_RESPONSE_BYTES);
    }

    /**
     * Creates a client with explicit timeouts and a response-body cap.
     *
     * @param connectTimeout   maximum time to establish a connection
     * @param responseTimeout  maximum time to wait for a response
     * @param maxResponseBytes maximum response-body size in bytes; a larger response fails the call
     */
    public ProviderHttpClient(Duration connectTimeout, Duration responseTimeout, long maxResponseBytes) {
        // The socket timeout limits how long a single blocking read may wait. A slow but steady
        // body can therefore take longer in total than responseTimeout.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
            .setConnectTimeout(Timeout.of(connectTimeout))
            .setSocketTimeout(Timeout.of(responseTimeout))
            // Recycle pooled connections periodically and re-validate an idle connection before
            // reusing it, so a long-lived client does not fail on a half-closed socket.
            .setTimeToLive(TimeValue.ofSeconds(60))
            .setValidateAfterInactivity(TimeValue.ofSeconds(10))
            .build();
        // At most 32 concurrent calls go to one host and port, and 64 overall; further callers
        // wait for a lease.
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
            .setDefaultConnectionConfig(connectionConfig)
            .setMaxConnTotal(64)
            .setMaxConnPerRoute(32)
            .build();
        // connectTimeout is reused as the connection request timeout, which limits how long a
        // caller waits for a pooled connection when all leases are busy.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(Timeout.of(connectTimeout))
            .setResponseTimeout(Timeout.of(responseTimeout))
            // Do not follow redirects: ProviderEndpoints.authorize() admits only the configured
            // URL, so a 3xx to another host would bypass that check if the client chased it.
            // Return the 3xx to the caller instead.
            .setRedirectsEnabled(false)
            .build();
        // Redirect handling is removed at the builder level as well as by the request flag, so a
        // 3xx always reaches the caller as a Response.
        this.client = HttpClients.custom()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig)
            .disableRedirectHandling()
            .build();
        this.maxResponseBytes = maxResponseBytes;
    }

    /**
     * Posts a JSON body and returns the status and response text.
     *
     * @param endpoint fully qualified endpoint URI
     * @param headers  request headers (e.g. cloud auth header)
     * @param body     the JSON request body
     * @return the response; callers decide how to treat non-2xx statuses
     * @throws IOException on transport failure, or if the response exceeds the size cap
     */
    public Response post(URI endpoint, Map<String, String> headers, String body) throws IOException {
        // No scheme or host checks happen here; those rules live in ProviderEndpoints.
        HttpPost post = new HttpPost(endpoint);
        // headers must be non-null. setHeader replaces an earlier header with the same name, so of
        // two keys differing only in case the later one wins.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            post.setHeader(header.getKey(), header.getValue());
        }
        // The APPLICATION_JSON content type carries UTF-8, so the body is sent as UTF-8 JSON.
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return execute(post);
    }

    /**
     * Reads the response body up to {@link #maxResponseBytes}, cancelling the request when the
     * stream is closed before its end.
     *
     * @throws ResponseTooLargeException if the body exceeds the configured cap
     * @throws IOException               if the transport fails mid-read
     */
    private Response execute(HttpPost post) throws IOException {
        // Closing the response releases the connection, either back to the pool or discarded after
        // a cancel.
        try (CloseableHttpResponse response = client.execute(post)) {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                // A response with no entity, such as a 204, yields its status with an empty body.
                return new Response(response.getCode(), "");
            }
            // The close callback cancels the in-flight request when the stream is closed before
            // EOF, so crossing the cap tears the connection down.
            byte[] bytes;
            // The callback cancels only when the stream closes before EOF, so a fully read
            // response leaves its connection reusable.
            try (MaxBytesInputStream in = new MaxBytesInputStream(entity.getContent(), maxResponseBytes,
                "provider response body", reachedEnd -> { if (reachedEnd == false) { post.cancel(); } })) {
                try {
                    // With the 16 MiB default, a failure after 16 MiB plus one byte has been read
                    // becomes ResponseTooLargeException, while a failure after 10 MiB is rethrown
                    // as the plain IOException.
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    // Convert a read failure past the cap into a typed signal so callers can
                    // distinguish "limit hit" from a transport error.
                    if (in.bytesRead() > maxResponseBytes) {
                        throw new ResponseTooLargeException("provider response body exceeds the maximum of ["
                            + maxResponseBytes + " bytes]", e);
                    }
                    throw e;
                }
            }
            // The charset is taken from the entity after the body has been read; decoding happens
            // only once the whole body has been read under the cap.
            Charset charset = charsetOf(entity);
            return new Response(response.getCode(), new String(bytes, charset));
        }
    }

    /** The entity's declared charset, defaulting to UTF-8. */
    private static Charset charsetOf(HttpEntity entity) {
        try {
            // For example, "application/json; charset=ISO-8859-1" decodes as ISO-8859-1, while
            // "application/json" with no charset falls through to UTF-8.
            ContentType contentType = ContentType.parseLenient(entity.getContentType());
            if (contentType != null && contentType.getCharset() != null) {
                return contentType.getCharset();
            }
        } catch (RuntimeException ignore) {
            // An unparseable Content-Type is not worth failing the call over.
        }
        return StandardCharsets.UTF_8;
    }

    @Override
    public void close() throws IOException {
        // Closing shuts the client and its pool for every caller that shares this instance.
        client.close();
    }
}
