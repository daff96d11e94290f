package io.obronor.ingest.content.reference;

import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.obronor.ingest.content.source.SourceAccessController;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.GetObjectPresignRequest;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

/**
 * S3 reference resolver for content URIs using the {@code s3://} scheme.
 *
 * <p>URI format: {@code s3://bucket/key/path}
 *
 * <p>Reference config is merged with resolver-level defaults (reference config takes
 * precedence). Configurable keys:
 * <ul>
 *   <li>{@code region} — AWS region (e.g., "us-east-1")</li>
 *   <li>{@code endpoint} — Custom endpoint override (e.g., MinIO, LocalStack)</li>
 *   <li>{@code access_key} — Explicit AWS access key (requires {@code secret_key})</li>
 *   <li>{@code secret_key} — Explicit AWS secret key</li>
 *   <li>{@code session_token} — Optional session token for temporary credentials</li>
 *   <li>{@code max_reference_bytes} — Max content length per reference (default: 250MB)</li>
 *   <li>{@code presign_duration_minutes} — Pre-signed URL validity in minutes
 *       (range 1-60, default 60). Invalid values fall back to the default; values outside
 *       [1, 60] are clamped.</li>
 * </ul>
 *
 * <p>When {@code anonymous: true} is set, a {@link AnonymousCredentialsProvider}
 * is used instead of the default chain, and {@link #presignGetObject} generates
 * a public HTTPS URL ({@code https://{bucket}.s3.{region}.amazonaws.com/{key}})
 * without any signature.
 *
 * <p>The S3 client uses path-style addressing only when a custom {@code endpoint} is set;
 * the presigner always uses path-style addressing.
 *
 * <p>S3 clients and presigners are cached by connection-affecting config and shared across
 * calls. The caches are bounded; evicted entries are closed, and all remaining entries are
 * closed on {@link #close()}.
 */
public class S3ReferenceResolver implements ContentReferenceResolver {

    /**
     * Used only by the cache helpers, for trace and debug messages about building and evicting SDK
     * objects.
     */
    private static final Logger logger = LogManager.getLogger(S3ReferenceResolver.class);

    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes; resolveMaxBytes returns it when max_reference_bytes
     * is absent or does not parse as a long.
     */
    private static final long DEFAULT_MAX_REFERENCE_BYTES = 250L * 1024 * 1024; // 250MB
    /**
     * Equal to the upper bound, so a missing or unparseable value yields the longest window
     * presignDurationMinutes allows.
     */
    private static final long DEFAULT_PRESIGN_DURATION_MINUTES = 60;
    /**
     * Lower and upper clamp bounds applied in presignDurationMinutes; package-private so tests can
     * refer to them.
     */
    static final long MIN_PRESIGN_DURATION_MINUTES = 1;
    static final long MAX_PRESIGN_DURATION_MINUTES = 60;

    // AWS region names are lowercase alphanumeric with hyphens (e.g., us-east-1, eu-west-2). Bound
    // the length so it cannot produce a pathologically large host; reject anything else outright.
    static final Pattern REGION_PATTERN = Pattern.compile("^[a-z0-9-]{1,32}$");
    // A bucket is addressed via its public virtual-hosted URL (https://{bucket}.s3.{region}.amazonaws.com),
    // so the name must be DNS-compatible or the derived host is malformed. Accept only 3-63 chars of
    // lowercase alnum, dots and hyphens, starting and ending with alnum; ".." is rejected separately.
    static final Pattern BUCKET_HOST_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]$");

    /** Resolver-level configuration defaults. */
    private final Map<String, String> defaultConfig;

    /**
     * Source-access policy consulted to authorize an override {@code endpoint}. Defaults to a
     * supplier returning {@code null}.
     */
    private final Supplier<SourceAccessController> sourceAccess;

    /** Endpoint-override authorization (see {@link EndpointOverride}). */
    private void authorizeEndpointOverride(Map<String, String> mergedConfig) {
        // Same test as the anonymous branch and buildCredentialsProvider: a case-insensitive
        // "true" enables it, while null or any other text does not.
        boolean anonymous = "true".equalsIgnoreCase(mergedConfig.get("anonymous"));
        String accessKey = mergedConfig.get("access_key"), secretKey = mergedConfig.get("secret_key");
        // Static keys count only when both are non-empty, the same condition
        // buildCredentialsProvider uses to pick StaticCredentialsProvider; session_token plays no
        // part here.
        boolean staticKeys = accessKey != null && !accessKey.isEmpty() && secretKey != null && !secretKey.isEmpty();
        // The supplier itself is passed on, not its result, so the policy is looked up at each
        // authorization; a rejection propagates out of presignGetObject or resolve before any
        // client or presigner is built.
        EndpointOverride.authorize(mergedConfig, EndpointOverride.credentials(anonymous, staticKeys), sourceAccess, "S3");
    }

    /** Maximum cached SDK clients per resolver. Bounds memory when resources/credentials churn. */
    static final int MAX_CACHED_CLIENTS = 64;

    /** Cached S3 clients keyed by client name + connection-affecting config. */
    private final ConcurrentHashMap<String, S3Client> clients = new ConcurrentHashMap<>();

    /** Cached presigners keyed by client name + connection-affecting config. */
    private final ConcurrentHashMap<String, S3Presigner> presigners = new ConcurrentHashMap<>();

    /**
     * Insertion order of the caches, for bounded eviction by insertion order. Stale (already-evicted /
     * cleared) entries are skipped at evict time. See {@link #getOrBuild}.
     */
    private final Queue<Map.Entry<String, S3Client>> clientEvictionOrder = new ConcurrentLinkedQueue<>();

    /**
     * Parallel to clientEvictionOrder for the presigner cache, with the same stale-entry rules in
     * enforceCap.
     */
    private final Queue<Map.Entry<String, S3Presigner>> presignerEvictionOrder = new ConcurrentLinkedQueue<>();

    public S3ReferenceResolver(Map<String, String> defaultConfig) {
        // The supplier always yields null, so no SourceAccessController is supplied to endpoint
        // authorization.
        this(defaultConfig, () -> null);
    }

    public S3ReferenceResolver(final Map<String, String> defaultConfig,
                               final Supplier<SourceAccessController> sourceAccess) {
        // The map is kept by reference, not copied, so later changes by the caller show up in
        // subsequent merges; this class only reads it, copying it into a new HashMap per call.
        this.defaultConfig = defaultConfig;
        this.sourceAccess = sourceAccess;
    }

    /** Number of currently cached S3 clients (for tests / diagnostics). */
    int cachedClientCount() {
        // ConcurrentHashMap.size() is only a snapshot while other threads insert or evict.
        return clients.size();
    }

    /** Number of currently cached S3 presigners (for tests / diagnostics). */
    int cachedPresignerCount() {
        return presigners.size();
    }

    @Override
    public boolean supports(String scheme) {
        // Exact, case-sensitive match, so "S3" is not supported.
        return "s3".equals(scheme);
    }

    @Override
    public boolean supportsMetadataOnly() {
        // resolve fetches only HeadObject metadata up front and defers the body download to the
        // returned supplier.
        return true;
    }

    /**
     * Resolve the pre-signed URL validity in minutes from the merged reference config. Defaults to
     * {@value #DEFAULT_PRESIGN_DURATION_MINUTES}; an unparseable value falls back to the default;
     * a value outside the allowed range is clamped to it.
     */
    static long presignDurationMinutes(Map<String, String> config) {
        // Worked cases: absent gives 60; "abc" gives 60; " 15 " trims to 15; "90" clamps to 60;
        // "0" or "-5" clamps to 1.
        String raw = config.get("presign_duration_minutes");
        long minutes = DEFAULT_PRESIGN_DURATION_MINUTES;
        if (raw != null) {
            try {
                // trim() lets padded values such as " 30 " parse instead of falling back to the
                // default.
                minutes = Long.parseLong(raw.trim());
            } catch (NumberFormatException e) {
                minutes = DEFAULT_PRESIGN_DURATION_MINUTES;
            }
        }
        // Math.min caps the value at the maximum first, then Math.max lifts it to the minimum, so
        // the result always lies in [1, 60].
        return Math.max(MIN_PRESIGN_DURATION_MINUTES, Math.min(MAX_PRESIGN_DURATION_MINUTES, minutes));
    }

    /**
     * Returns a pre-signed S3 URL for authenticated objects, or a direct public URL
     * when {@code anonymous: true} is configured.
     */
    @Override
    public URL presignGetObject(URI uri, Map<String, String> config) throws IOException {
        // Throws IllegalArgumentException, not IOException, for a missing bucket or key, before
        // any config is read.
        BucketAndKey parsed = parseS3Uri(uri);

        Map<String, String> mergedConfig = new HashMap<>(defaultConfig);
        // putAll after copying the defaults makes every per-reference key win over the
        // resolver-level value with the same name.
        mergedConfig.putAll(config);
        // Validate the region before it is used to construct a host; fail closed on malformed value.
        validateRegion(mergedConfig.get("region"));
        // Authorize any endpoint override before it is used; this also covers the anonymous branch below.
        authorizeEndpointOverride(mergedConfig);

        // Anonymous mode: construct and return a direct public HTTPS URL without any signature.
        if ("true".equalsIgnoreCase(mergedConfig.get("anonymous"))) {
            // The region comes from the merged config, so a resolver-level default region also
            // satisfies this requirement.
            String region = mergedConfig.get("region");
            if (region == null || region.isEmpty()) {
                throw new IOException(
                    "anonymous S3 access requires [region] in reference_config to construct the public URL. " +
                    "URI: [" + RedactedUrl.of(uri) + "]"
                );
            }
            // Validate the bucket is a DNS-compatible name before it becomes the {bucket} host label.
            validateBucketForHostName(parsed.bucket);
            URL publicUrl;
            try {
                // The URI constructor percent-encodes the decoded key, so a space, '?', '#' or '%'
                // stays in the path.
                publicUrl = new URL(new URI(
                    "https", parsed.bucket + ".s3." + region + ".amazonaws.com", "/" + parsed.key, null
                ).toASCIIString());
            } catch (MalformedURLException | URISyntaxException e) {
                throw new IOException(
                    "Failed to construct public S3 URL for [" + RedactedUrl.of(uri) + "]", e);
            }
            // Backstop: reject the URL if its final host is not the expected S3 host.
            return DerivedUrlCheck.requireExpectedEndpoint(publicUrl, null, DerivedUrlCheck.AWS_S3_HOST, "S3");
        }

        // Authenticated mode: generate a pre-signed GET URL
        String clientName = mergedConfig.getOrDefault("s3_client", "default");
        // The presigner comes from the shared cache, so it is built only on the first request for
        // a given client name and connection config.
        S3Presigner presigner = getOrCreatePresigner(clientName, mergedConfig);

        // Already clamped to [1, 60], so Duration.ofMinutes always gets a positive value.
        long presignMinutes = presignDurationMinutes(mergedConfig);
        try {
            GetObjectPresignRequest presignRequest = GetObjectPresignRequest.builder()
                    .signatureDuration(Duration.ofMinutes(presignMinutes))
                    .getObjectRequest(GetObjectRequest.builder()
                            .bucket(parsed.bucket)
                            .key(parsed.key)
                            .build())
                    .build();
            // The SDK presigner computes the signature locally from the credentials provider
            // chosen in buildCredentialsProvider.
            PresignedGetObjectRequest presigned = presigner.presignGetObject(presignRequest);
            // Backstop: check the signed URL's host against the configured endpoint or the AWS S3 host.
            return DerivedUrlCheck.requireExpectedEndpoint(presigned.url(), mergedConfig.get("endpoint"),
                DerivedUrlCheck.AWS_S3_HOST, "S3");
        } catch (S3Exception e) {
            // Only S3Exception is wrapped here; the error details message is appended to the
            // redacted URI.
            throw new IOException(
                    "Failed to generate pre-signed URL for [" + RedactedUrl.of(uri) + "]: "
                            + e.awsErrorDetails().errorMessage(), e);
        }
    }

    /**
     * Reads object metadata with HeadObject and enforces {@code max_reference_bytes} against the
     * reported size. The body is opened lazily with GetObject, which checks the limit again against
     * the GetObject content length.
     */
    @Override
    public ContentReference resolve(URI uri, Map<String, String> config) throws IOException {
        BucketAndKey bucketAndKey = parseS3Uri(uri);

        // Merge resolver-level defaults with reference-level config (reference takes precedence)
        Map<String, String> mergedConfig = new HashMap<>(defaultConfig);
        mergedConfig.putAll(config);
        // Validate the region here too; resolve() must not depend on a caller having validated it.
        validateRegion(mergedConfig.get("region"));
        // Endpoint-override authorization for the GetObject path (see presignGetObject).
        authorizeEndpointOverride(mergedConfig);

        String clientName = mergedConfig.getOrDefault("s3_client", "default");
        // This client serves only the HeadObject call; the body supplier below fetches a client
        // from the cache again when it runs.
        S3Client s3 = getOrCreateClient(clientName, mergedConfig);

        // HeadObject to get metadata without downloading the body
        HeadObjectRequest headRequest = HeadObjectRequest.builder()
                .bucket(bucketAndKey.bucket)
                .key(bucketAndKey.key)
                .build();

        HeadObjectResponse headResponse;
        try {
            // NoSuchKeyException is a subclass of S3Exception, so it must be caught first to get
            // the not-found message instead of the generic one.
            headResponse = s3.headObject(headRequest);
        } catch (NoSuchKeyException e) {
            throw new IOException("S3 object not found: [" + RedactedUrl.of(uri)
                    + "] bucket=[" + bucketAndKey.bucket + "] key=[" + bucketAndKey.key + "]", e);
        } catch (S3Exception e) {
            throw new IOException("S3 HeadObject error for [" + RedactedUrl.of(uri)
                    + "]: " + e.awsErrorDetails().errorMessage()
                    + " (status=" + e.statusCode() + ")", e);
        }

        // A missing content type falls back to the generic binary type.
        String contentType = headResponse.contentType() != null
                ? headResponse.contentType()
                : "application/octet-stream";
        // -1 marks an unknown length; the check below then skips it, and only the GetObject check
        // can enforce the limit.
        long contentLength = headResponse.contentLength() != null
                ? headResponse.contentLength()
                : ContentReference.UNKNOWN_CONTENT_LENGTH;

        // Enforce per-reference size limit
        long maxBytes = resolveMaxBytes(mergedConfig);
        // Strict comparison: with the 262,144,000-byte default, an object of exactly that size
        // passes, while one of 262,144,001 bytes throws before any body is downloaded.
        if (contentLength != ContentReference.UNKNOWN_CONTENT_LENGTH && contentLength > maxBytes) {
            throw new IOException(
                    "S3 object size [" + contentLength + " bytes] exceeds max_reference_bytes [" +
                    maxBytes + " bytes]. URI: [" + RedactedUrl.of(uri) + "]"
            );
        }

        // Open the body lazily through a supplier, using the cached client
        // The supplier looks up the client through the cache when it runs, so eviction or close()
        // between resolve and opening the body leads to a new client rather than reusing a closed
        // one. Each run issues a new GetObject.
        ContentReference.Builder builder = ContentReference.builder(uri, () -> openGetObjectStream(
            getOrCreateClient(clientName, mergedConfig), bucketAndKey, uri, maxBytes))
                .contentType(contentType)
                .contentLength(contentLength);

        // Each metadata entry is added only when HeadObject reported it; last_modified is the
        // ISO-8601 text from Instant.toString().
        if (headResponse.eTag() != null) {
            builder.metadata("etag", headResponse.eTag());
        }
        if (headResponse.lastModified() != null) {
            builder.metadata("last_modified", headResponse.lastModified().toString());
        }
        if (headResponse.versionId() != null) {
            builder.metadata("version_id", headResponse.versionId());
        }

        return builder.build();
    }

    private InputStream openGetObjectStream(S3Client s3, BucketAndKey parsed, URI uri,
                                            long maxBytes) throws IOException {
        // Same bucket and key as the earlier HeadObject, with no version or ETag condition
        // attached.
        GetObjectRequest getRequest = GetObjectRequest.builder()
            .bucket(parsed.bucket)
            .key(parsed.key)
            .build();

        try {
            // The response stream holds the HTTP connection from the client's pool, so whoever
            // receives it must close it.
            ResponseInputStream<GetObjectResponse> responseStream = s3.getObject(getRequest);
            Long getContentLength = responseStream.response().contentLength();
            // This second check covers objects that changed size after HeadObject and objects for
            // which HeadObject reported no length.
            if (getContentLength != null && getContentLength > maxBytes) {
                // Closed before throwing so the pooled connection is released, since the caller
                // never receives this stream.
                responseStream.close();
                throw new IOException(
                    "S3 GetObject content size [" + getContentLength + " bytes] exceeds " +
                    "max_reference_bytes [" + maxBytes + " bytes]. URI: [" + RedactedUrl.of(uri) + "]"
                );
            }
            // Ownership of the open stream passes to the caller here.
            return responseStream;
        } catch (NoSuchKeyException e) {
            // Same not-found handling as the HeadObject path, but raised when the body is opened,
            // which may be long after resolve returned.
            throw new IOException("S3 object not found during GetObject: ["
                    + RedactedUrl.of(uri) + "] bucket=[" + parsed.bucket + "] key=[" + parsed.key + "]", e);
        } catch (S3Exception e) {
            throw new IOException("S3 GetObject error for [" + RedactedUrl.of(uri)
                    + "]: " + e.awsErrorDetails().errorMessage()
                    + " (status=" + e.statusCode() + ")", e);
        }
    }

    @Override
    public void close() throws IOException {
        // Close every cached client and presigner even if one throws. Collect the first failure and
        // attach any later one as suppressed so nothing is silently swallowed.
        IOException first = null;
        // Each close runs in its own try, so one failing client does not stop the rest or the
        // presigners from being closed.
        for (Map.Entry<String, S3Client> entry : clients.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                IOException wrapped = new IOException("Failed to close S3 client [" + entry.getKey() + "]", e);
                if (first == null) {
                    first = wrapped;
                } else {
                    first.addSuppressed(wrapped);
                }
            }
        }
        // Both the map and its queue are cleared together, so no leftover queue entry can later
        // point enforceCap at an instance that is already closed.
        clients.clear();
        clientEvictionOrder.clear();
        for (Map.Entry<String, S3Presigner> entry : presigners.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                IOException wrapped = new IOException("Failed to close S3 presigner [" + entry.getKey() + "]", e);
                if (first == null) {
                    first = wrapped;
                } else {
                    first.addSuppressed(wrapped);
                }
            }
        }
        presigners.clear();
        presignerEvictionOrder.clear();
        // Throws only after every close has been attempted; the first failure carries the later
        // ones as suppressed exceptions.
        if (first != null) {
            throw first;
        }
    }

    // ── Internal helpers ──

    record BucketAndKey(String bucket, String key) {}

    /**
     * Parse an S3 URI into bucket and key. Bucket is always the URI host; key is the
     * URI path, with the leading root slash trimmed. The key is otherwise opaque — any
     * path shape is allowed. An empty bucket or empty key is rejected as an invalid
     * reference.
     *
     * <p>URI validation contract:
     * <ul>
     *   <li>Bucket extracted from URI host (e.g., {@code s3://my-bucket/path} → {@code my-bucket})</li>
     *   <li>Key extracted by trimming the single leading root slash from the URI path</li>
     *   <li>A URI without a host or without a key is rejected</li>
     *   <li>Example: {@code s3://my-bucket/logs/app.log} → bucket={@code my-bucket} key={@code logs/app.log}</li>
     * </ul>
     */
    static BucketAndKey parseS3Uri(URI uri) {
        String bucket = uri.getHost();
        if (bucket == null || bucket.isEmpty()) {
            throw new IllegalArgumentException(
                "Invalid S3 URI [" + RedactedUrl.of(uri) + "]: missing bucket. " +
                "Expected format: s3://bucket/key"
            );
        }

        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            throw new IllegalArgumentException(
                "Invalid S3 URI [" + RedactedUrl.of(uri) + "]: missing object key. " +
                "Expected format: s3://bucket/key"
            );
        }

        // Trim leading slash for S3 key (keys don't have leading slashes)
        String key = path.startsWith("/") ? path.substring(1) : path;
        if (key.isEmpty()) {
            throw new IllegalArgumentException(
                "Invalid S3 URI [" + RedactedUrl.of(uri) + "]: empty object key after normalization"
            );
        }

        return new BucketAndKey(bucket, key);
    }

    /**
     * Validate {@code region} is a well-formed AWS region name before it is used to construct a host.
     * Anything that does not match {@link #REGION_PATTERN} is rejected so a malformed region fails
     * closed at the resolver boundary. A null/empty region is allowed (the SDK's default region
     * chain applies). Package-private so the boundary behavior is unit-testable.
     */
    static void validateRegion(String region) {
        // Empty is treated like absent, matching buildClient and buildPresigner, which also skip
        // setting a region in that case.
        if (region == null || region.isEmpty()) return;
        // Examples: us-east-1 passes; US-EAST-1 fails on uppercase; us.east-1 fails on the dot; 33
        // or more characters fail on length.
        if (!REGION_PATTERN.matcher(region).matches()) {
            throw new IllegalArgumentException(
                "S3 [region] is not a valid AWS region name; it must match " + REGION_PATTERN.pattern()
            );
        }
    }

    /**
     * Validate a bucket name before it is used as the {@code {bucket}} host label of a derived public
     * URL. In {@code anonymous} mode the public URL is built as {@code https://{bucket}.s3.{region}...},
     * so a non-DNS bucket name (e.g. one containing uppercase, {@code _}, or {@code ..}) would produce a
     * malformed host. Package-private so the boundary behavior is unit-testable.
     */
    static void validateBucketForHostName(String bucket) {
        // Examples: my-bucket passes; ab fails the 3-character minimum; My-Bucket fails on
        // uppercase; my..bucket matches the pattern but is caught by the contains check.
        if (bucket == null
                || !BUCKET_HOST_PATTERN.matcher(bucket).matches()
                || bucket.contains("..")) {
            throw new IllegalArgumentException(
                "S3 bucket name is not DNS-compatible and cannot be addressed as a public object host; "
                    + "it must match " + BUCKET_HOST_PATTERN.pattern()
            );
        }
    }

    /**
     * Resolve the max bytes limit from config, falling back to the default.
     */
    private static long resolveMaxBytes(Map<String, String> config) {
        // Unlike presign_duration_minutes, the value is not trimmed, so " 1000" does not parse and
        // falls back to 262,144,000.
        String maxBytesStr = config.get("max_reference_bytes");
        if (maxBytesStr != null) {
            try {
                return Long.parseLong(maxBytesStr);
            } catch (NumberFormatException e) {
                // Fall through to default
            }
        }
        return DEFAULT_MAX_REFERENCE_BYTES;
    }

    /**
     * Cache key covering every config field that affects client/presigner construction. Includes endpoint
     * and anonymous mode beyond region/credentials so differing endpoints/modes can't collide. The raw
     * {@code access_key}/{@code secret_key}/{@code session_token} never appear verbatim; only their
     * {@link CredentialFingerprint} does.
     */
    static String cacheKey(String clientName, Map<String, String> config) {
        // Absent fields become empty strings, so a missing region and an empty region share a
        // cache entry.
        final String region = config.getOrDefault("region", "");
        // The raw text is used, so "true" and "TRUE" make separate entries even though both enable
        // anonymous mode.
        final String anonymous = config.getOrDefault("anonymous", "");
        final String endpoint = config.getOrDefault("endpoint", "");
        final String credentialFingerprint = CredentialFingerprint.of(
            config.getOrDefault("access_key", ""),
            config.getOrDefault("secret_key", ""),
            config.getOrDefault("session_token", "")
        );
        // Example: client default, region us-east-1, no anonymous or endpoint setting gives
        // "default|us-east-1|||" followed by the fingerprint. max_reference_bytes and
        // presign_duration_minutes are left out because they do not affect construction.
        return String.join("|", clientName, region, anonymous, endpoint, credentialFingerprint);
    }

    private S3Client getOrCreateClient(String clientName, Map<String, String> config) {
        final String key = cacheKey(clientName, config);
        // The builder lambda captures the caller's merged config and runs only on a cache miss.
        return getOrBuild(clients, clientEvictionOrder, key, () -> buildClient(config), "client");
    }

    private S3Presigner getOrCreatePresigner(String clientName, Map<String, String> config) {
        final String key = cacheKey(clientName, config);
        return getOrBuild(presigners, presignerEvictionOrder, key, () -> buildPresigner(config), "presigner");
    }

    /**
     * Returns the cached value for {@code key}, or builds/inserts one with {@code builder} and
     * enforces the {@link #MAX_CACHED_CLIENTS} bound by evicting (and closing) the oldest entry.
     * Package-private + generic over {@link AutoCloseable} so eviction is unit-testable without the SDK.
     */
    static <V extends AutoCloseable> V getOrBuild(
        ConcurrentHashMap<String, V> cache,
        Queue<Map.Entry<String, V>> evictionOrder,
        String key,
        Supplier<V> builder,
        String kind
    ) {
        // Plain get first, so cache hits skip computeIfAbsent and its per-bin locking.
        V existing = cache.get(key);
        if (existing != null) return existing;

        // Single-element array so the lambda can report whether this particular call built the
        // value.
        boolean[] created = {false};
        // computeIfAbsent runs the builder at most once per key even when threads race; if the
        // builder throws, nothing is stored and the exception reaches the caller.
        V value = cache.computeIfAbsent(key, k -> {
            created[0] = true;
            return builder.get();
        });
        // Only the thread that built the value enqueues it, so each inserted instance appears once
        // in the eviction queue.
        if (created[0]) {
            logger.trace("Built new S3 {} for cache key [{}] (cached {} total)", kind, key, cache.size());
            evictionOrder.add(Map.entry(key, value));
            // Example: inserting the 65th distinct key makes size 65 > 64, so the oldest queued
            // entry is removed and closed, bringing size back to 64.
            enforceCap(cache, evictionOrder, kind);
        }
        return value;
    }

    /**
     * Bound {@code cache} at {@link #MAX_CACHED_CLIENTS} by repeatedly polling the eviction queue.
     * {@code remove(key, value)} is conditional so a stale queue entry cannot evict a newer instance
     * under the same cache key. An empty queue with a still-oversize cache just stops.
     */
    static <V extends AutoCloseable> void enforceCap(ConcurrentHashMap<String, V> cache,
                                                     Queue<Map.Entry<String, V>> evictionOrder,
                                                     String kind) {
        // Loops because stale queue entries may be polled without shrinking the cache.
        while (cache.size() > MAX_CACHED_CLIENTS) {
            Map.Entry<String, V> eldest = evictionOrder.poll();
            if (eldest == null) {
                break;
            }
            // Two-argument remove succeeds only if the key still maps to this exact instance;
            // otherwise the polled entry is simply dropped.
            if (cache.remove(eldest.getKey(), eldest.getValue())) {
                logger.debug("Evicting stale S3 {} for cache key [{}] to bound cache at {}",
                    kind, eldest.getKey(), MAX_CACHED_CLIENTS);
                // The instance is already out of the map, so later lookups build a new one instead
                // of getting the closed one.
                closeQuietly(eldest.getValue(), kind, eldest.getKey());
            }
        }
    }

    private static void closeQuietly(AutoCloseable closeable, String kind, String key) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Close failures during eviction are logged at debug level only and are not rethrown.
            logger.debug(() -> "Failed to close evicted S3 " + kind + " for cache key [" + key + "]", e);
        }
    }

    private static S3Presigner buildPresigner(Map<String, String> config) {
        S3Presigner.Builder builder = S3Presigner.builder();

        String region = config.get("region");
        if (region != null && !region.isEmpty()) {
            // Backstop: validate here too.
            validateRegion(region);
            // Region is set only when provided; otherwise the SDK resolves it through its own
            // default chain.
            builder.region(Region.of(region));
        }

        String endpoint = config.get("endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            // URI.create throws IllegalArgumentException for an endpoint string that is not a
            // valid URI.
            builder.endpointOverride(URI.create(endpoint));
        }

        // Always use path-style addressing for presigned URLs
        builder.serviceConfiguration(S3Configuration.builder()
                .pathStyleAccessEnabled(true)
                .build());

        // Same credential choice as the client, so a presigner and a client under one cache key
        // sign with the same identity.
        builder.credentialsProvider(buildCredentialsProvider(config));

        return builder.build();
    }

    private static S3Client buildClient(Map<String, String> config) {
        S3ClientBuilder builder = S3Client.builder();

        String region = config.get("region");
        if (region != null && !region.isEmpty()) {
            // Backstop: validate here too.
            validateRegion(region);
            builder.region(Region.of(region));
        }

        String endpoint = config.get("endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            builder.endpointOverride(URI.create(endpoint));
            // Use path-style addressing for custom endpoints (MinIO, LocalStack).
            builder.forcePathStyle(true);
        }

        builder.credentialsProvider(buildCredentialsProvider(config));

        // Apache HTTP client with persistent connection pooling.
        builder.httpClientBuilder(ApacheHttpClient.builder()
                // Maximum lifetime of a pooled connection
                .connectionTimeToLive(Duration.ofSeconds(60))
                // Evict connections that have been idle for 30 seconds
                .connectionMaxIdleTime(Duration.ofSeconds(30))
                // TCP-level keep-alive
                .tcpKeepAlive(true)
                // Connection establishment timeout
                .connectionTimeout(Duration.ofSeconds(10))
                // Socket-level timeout for reads/writes
                .socketTimeout(Duration.ofSeconds(60))
        );

        return builder.build();
    }

    static AwsCredentialsProvider buildCredentialsProvider(Map<String, String> config) {
        // Anonymous access overrides explicit keys.
        if ("true".equalsIgnoreCase(config.get("anonymous"))) {
            // Checked first, so anonymous mode ignores access_key, secret_key and session_token
            // even when they are set.
            return AnonymousCredentialsProvider.create();
        }

        // If explicit credentials are provided, use them
        String accessKey = config.get("access_key");
        String secretKey = config.get("secret_key");
        // Example: access_key set with an empty secret_key falls through to the default chain;
        // with both keys set, a non-empty session_token selects session credentials and otherwise
        // basic credentials.
        if (accessKey != null && !accessKey.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
            String sessionToken = config.get("session_token");
            if (sessionToken != null && !sessionToken.isEmpty()) {
                return StaticCredentialsProvider.create(
                        AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
            }
            return StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessKey, secretKey));
        }

        // Default credentials provider chain
        return DefaultCredentialsProvider.builder().build();
    }

}
