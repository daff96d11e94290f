package io.obronor.ingest.content.reference;

import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;

import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.obronor.ingest.content.source.SourceAccessController;
import io.skylite.SpecialPermission;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * GCS/GS reference resolver.
 *
 * <p>Resolves {@code gs://bucket/object} URIs to {@link ContentReference} instances.
 * Supports metadata-only mode — the reference is a pointer; bytes are read lazily
 * through the reference's stream supplier.
 *
 * <p>Uses the Google Cloud Storage Java SDK. Authentication defaults to
 * Application Default Credentials (ADC). Client caching avoids reconstructing
 * credentials on every resolve.
 *
 * <p>Object bytes are never cached by this resolver; {@code max_reference_bytes}
 * caps the accepted object size.
 */
public class GcsReferenceResolver implements ContentReferenceResolver {

    /**
     * 250 MiB, which is 262,144,000 bytes.
     */
    private static final long DEFAULT_MAX_REFERENCE_BYTES = 250L * 1024 * 1024;
    private static final long DEFAULT_PRESIGN_DURATION_MINUTES = 60;

    private final Map<String, String> defaultConfig;
    private final ConcurrentHashMap<String, Storage> clients = new ConcurrentHashMap<>();
    /** Source-access policy consulted to authorize an override {@code endpoint}. */
    private final Supplier<SourceAccessController> sourceAccess;

    /**
     * @param defaultConfig Resolver-level config:
     *                      {@code anonymous}, {@code credentials_json}, {@code project_id},
     *                      {@code endpoint}, {@code gcs_client}, {@code max_reference_bytes},
     *                      {@code presign_duration_minutes}.
     *                      Per-request config overrides take precedence over these defaults.
     */
    public GcsReferenceResolver(Map<String, String> defaultConfig) {
        this(defaultConfig, () -> null);
    }

    public GcsReferenceResolver(Map<String, String> defaultConfig, Supplier<SourceAccessController> sourceAccess) {
        this.defaultConfig = defaultConfig;
        this.sourceAccess = sourceAccess;
    }

    @Override
    public boolean supports(String scheme) {
        // Both "gs" and "gcs" schemes map to the same resolver.
        return "gs".equals(scheme) || "gcs".equals(scheme);
    }

    @Override
    public boolean supportsMetadataOnly() {
        return true;
    }

    @Override
    public URL presignGetObject(URI uri, Map<String, String> config) throws IOException {
        BucketAndObject parsed = parseGcsUri(uri);

        // Merge resolver default config with per-request overrides
        Map<String, String> mergedConfig = mergeConfig(config);
        authorizeEndpointOverride(mergedConfig);

        // Anonymous public bucket — return the canonical public URL directly
        if ("true".equalsIgnoreCase(mergedConfig.get("anonymous"))) {
            try {
                // Anonymous mode returns the plain public URL without signing or contacting GCS.
                // It works only for objects that are publicly readable. The URI constructor
                // percent-encodes the decoded object name, so a space, '?', '#' or '%' stays in the path.
                return new URL(new URI("https", "storage.googleapis.com",
                        "/" + parsed.bucket() + "/" + parsed.object(), null).toASCIIString());
            } catch (MalformedURLException | URISyntaxException e) {
                throw new IOException("Failed to construct public GCS URL for [" + uri + "]", e);
            }
        }

        String clientName = mergedConfig.getOrDefault("gcs_client", "default");
        Storage storage = getOrCreateClient(clientName, mergedConfig);

        // A missing or non-numeric presign_duration_minutes keeps the 60 minute default.
        long durationMinutes = DEFAULT_PRESIGN_DURATION_MINUTES;
        String durationStr = mergedConfig.get("presign_duration_minutes");
        if (durationStr != null) {
            try {
                durationMinutes = Long.parseLong(durationStr);
            } catch (NumberFormatException ignored) {
            }
        }

        final long finalDuration = durationMinutes;
        try {
            return doPrivileged(() -> storage.signUrl(
                    BlobInfo
                            .newBuilder(BlobId.of(parsed.bucket(), parsed.object()))
                            .build(),
                    finalDuration,
                    TimeUnit.MINUTES,
                    Storage.SignUrlOption.withV4Signature()
            ));
        } catch (StorageException e) {
            throw new IOException("Failed to generate signed URL for [" + uri + "]: " + e.getMessage(), e);
        }
    }

    @Override
    public ContentReference resolve(URI uri, Map<String, String> config) throws IOException {
        BucketAndObject parsed = parseGcsUri(uri);

        // Merge resolver default config with per-request overrides
        Map<String, String> mergedConfig = mergeConfig(config);
        authorizeEndpointOverride(mergedConfig);

        String clientName = mergedConfig.getOrDefault("gcs_client", "default");
        Storage storage = getOrCreateClient(clientName, mergedConfig);

        // Fetch blob metadata (privileged — SDK opens HTTP sockets internally)
        Blob blob;
        try {
            blob = doPrivilegedIOException(() ->
                    storage.get(BlobId.of(parsed.bucket(), parsed.object())));
        } catch (StorageException e) {
            throw new IOException(
                    "GCS metadata error for [" + uri + "]: " + e.getMessage()
                            + " (code=" + e.getCode() + ")", e);
        }

        // storage.get returns null for a missing object. The exists() test also covers a blob that
        // reports itself as gone.
        if (blob == null || Boolean.FALSE.equals(blob.exists())) {
            throw new IOException("GCS object not found: [" + uri
                    + "] bucket=[" + parsed.bucket() + "] object=[" + parsed.object() + "]");
        }

        // Extract metadata from the blob — no prefetch of bytes
        String contentType = blob.getContentType() != null ? blob.getContentType() : "application/octet-stream";
        long contentLength = blob.getSize() != null ? blob.getSize() : ContentReference.UNKNOWN_CONTENT_LENGTH;
        // Per-request config can only lower the cap, never raise it, because the smaller of the
        // resolver default and the merged value wins. For example, a default of 100 MiB with a
        // request asking for 500 MiB still caps at 100 MiB. An unparseable value on either side
        // counts as 250 MiB.
        long maxBytes = Math.min(resolveMaxBytes(defaultConfig), resolveMaxBytes(mergedConfig));

        // Eager size cap — check against max_reference_bytes before returning the reference
        if (contentLength != ContentReference.UNKNOWN_CONTENT_LENGTH && contentLength > maxBytes) {
            throw new IOException(
                    "GCS object size [" + contentLength + " bytes] exceeds max_reference_bytes [" + maxBytes
                            + " bytes]. URI: [" + uri + "]");
        }

        // No bytes are downloaded during resolve(); the supplier opens a ReadChannel when invoked.
        ContentReference.Builder builder = ContentReference.builder(uri,
                        () -> openReadStream(storage, parsed, uri, maxBytes))
                .contentType(contentType)
                .contentLength(contentLength);

        // Include commonly useful blob-level metadata
        if (blob.getEtag() != null) {
            builder.metadata("etag", blob.getEtag());
        }
        if (blob.getGeneration() != null) {
            builder.metadata("generation", String.valueOf(blob.getGeneration()));
        }
        if (blob.getUpdateTime() != null) {
            // The update time is epoch milliseconds, rendered as an ISO-8601 UTC instant.
            builder.metadata("last_modified", Instant.ofEpochMilli(blob.getUpdateTime()).toString());
        }

        return builder.build();
    }

    /**
     * Opens a GCS read stream, fetching the blob and opening its {@link ReadChannel}
     * inside a privileged block.
     *
     * @param storage    The GCS storage client
     * @param parsed     Parsed bucket/object coordinates
     * @param uri        Original reference URI (for error messages)
     * @param maxBytes   Maximum allowed object size in bytes
     * @return An InputStream that reads from GCS via {@link Channels#newInputStream}
     * @throws IOException If the object is missing, exceeds {@code maxBytes}, or cannot be read
     */
    private InputStream openReadStream(Storage storage, BucketAndObject parsed, URI uri, long maxBytes) throws IOException {
        try {
            return doPrivilegedIOException(() -> {
                // Re-check blob availability — object may have vanished since resolve()
                Blob blob = storage.get(BlobId.of(parsed.bucket(), parsed.object()));
                // The object is fetched again when the stream opens, because the reference can be
                // read long after resolve() returned.
                if (blob == null || Boolean.FALSE.equals(blob.exists())) {
                    throw new IOException("GCS object not found during read: [" + uri
                            + "] bucket=[" + parsed.bucket() + "] object=[" + parsed.object() + "]");
                }
                // Re-check size guard — the object may have been replaced between resolve() and read
                long size = blob.getSize() != null ? blob.getSize() : -1L;
                // The same cap is applied again here, so a replacement object that grew past the
                // limit is refused at read time.
                if (size != -1L && size > maxBytes) {
                    throw new IOException(
                            "GCS object size [" + size + " bytes] exceeds max_reference_bytes ["
                                    + maxBytes + " bytes]. URI: [" + uri + "]");
                }
                // Bytes are streamed from the ReadChannel on demand, and the caller owns closing
                // the returned stream.
                ReadChannel reader = blob.reader();
                return Channels.newInputStream(reader);
            });
        } catch (StorageException e) {
            throw new IOException(
                    "GCS read error for [" + uri + "]: " + e.getMessage()
                            + " (code=" + e.getCode() + ")", e);
        }
    }

    @Override
    public void close() {
        // Cached clients are closed and dropped, so a later resolve builds new ones.
        clients.values().forEach(GcsReferenceResolver::closeQuietly);
        clients.clear();
    }

    // ── Internal helpers ────────────────────────────────────────────────────────

    /**
     * Merges resolver default config with per-request overrides. A per-request
     * endpoint must come with its own credential source from the same request.
     */
    private Map<String, String> mergeConfig(Map<String, String> config) {
        // The defaults are copied, so the shared defaultConfig map is never mutated. Request
        // values replace defaults on key collision.
        Map<String, String> mergedConfig = new HashMap<>(defaultConfig);
        mergedConfig.putAll(config);
        String endpoint = config.get("endpoint");
        // This checks the raw request map, not the merged one. If a request changes the endpoint
        // without naming anonymous or credentials_json, Application Default Credentials would
        // otherwise be sent to that endpoint. An endpoint equal to the resolver default passes
        // unchanged.
        if (notEmpty(endpoint) && !endpoint.equals(defaultConfig.get("endpoint"))
                && "default".equals(credentialSource(config))) {
            throw new IllegalArgumentException(
                    "Per-request [endpoint] requires [anonymous] or [credentials_json] in the same request");
        }
        return mergedConfig;
    }

    /** Endpoint-override authorization (see {@link EndpointOverride}), before any client is built. */
    private void authorizeEndpointOverride(Map<String, String> mergedConfig) {
        String source = credentialSource(mergedConfig);
        EndpointOverride.authorize(mergedConfig,
                EndpointOverride.credentials("anonymous".equals(source), "json".equals(source)), sourceAccess, "GCS");
    }

    /**
     * Parses a URI of the form {@code gs://bucket/object} into its components.
     */
    static BucketAndObject parseGcsUri(URI uri) {
        // java.net.URI leaves the host null when the bucket is not a valid hostname, for example
        // one with an underscore, so such buckets are rejected here.
        String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid GCS URI [" + uri + "]: missing bucket. Expected format: gs://bucket/object");
        }
        String bucket = host;

        String path = uri.getPath();
        // A path of only "/" has no object, so it is rejected before the slash is stripped.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            throw new IllegalArgumentException(
                    "Invalid GCS URI [" + uri + "]: missing object name. Expected format: gs://bucket/object");
        }
        // Strip leading '/' in object name
        String object = path.startsWith("/") ? path.substring(1) : path;
        if (object.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid GCS URI [" + uri + "]: empty object name after normalization");
        }

        return new BucketAndObject(bucket, object);
    }

    private static long resolveMaxBytes(Map<String, String> config) {
        String value = config.get("max_reference_bytes");
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return DEFAULT_MAX_REFERENCE_BYTES;
            }
        }
        return DEFAULT_MAX_REFERENCE_BYTES;
    }

    /** Cache key combines client name, project, endpoint, credential source and a fingerprint of credentials_json. */
    private static String cacheKey(String clientName, Map<String, String> config) {
        String project = config.getOrDefault("project_id", "");
        String endpoint = config.getOrDefault("endpoint", "");
        String source = credentialSource(config);
        // Credential source is part of the key, so anonymous, json and default clients for the
        // same name, project and endpoint are never shared; the fingerprint keeps two different
        // credentials_json values apart without putting the secret in the key.
        return clientName + ":" + project + ":" + endpoint + ":" + source + ":"
                + CredentialFingerprint.of(config.get("credentials_json"));
    }

    private Storage getOrCreateClient(String clientName, Map<String, String> config) throws IOException {
        String key = cacheKey(clientName, config);
        Storage existing = clients.get(key);
        if (existing != null) {
            return existing;
        }
        Storage built = doPrivilegedIOException(() -> buildStorage(config));
        // Two threads can both miss and build a client. putIfAbsent keeps the first one stored,
        // and the loser's client is closed, so every caller for a key gets the same instance.
        Storage prev = clients.putIfAbsent(key, built);
        if (prev != null) {
            closeQuietly(built);
        }
        return prev != null ? prev : built;
    }

    private static void closeQuietly(Storage storage) {
        try {
            storage.close();
        } catch (Exception ignored) {
            // A client that fails to close is dropped all the same.
        }
    }

    private static Storage buildStorage(Map<String, String> config) throws IOException {
        StorageOptions.Builder builder = StorageOptions.newBuilder();

        String project = config.get("project_id");
        if (project != null && !project.isEmpty()) {
            builder.setProjectId(project);
        }
        String endpoint = config.get("endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            builder.setHost(endpoint);
        }

        builder.setCredentials(buildCredentials(config));
        return builder.build().getService();
    }

    /**
     * Extracts the credential source from config for cache keying.
     */
    static String credentialSource(Map<String, String> config) {
        // anonymous=true takes precedence over credentials_json when both are set.
        if ("true".equalsIgnoreCase(config.get("anonymous"))) {
            return "anonymous";
        }
        if (notEmpty(config.get("credentials_json"))) {
            return "json";
        }
        return "default";
    }

    /**
     * Builds the appropriate credentials based on config.
     */
    static Credentials buildCredentials(Map<String, String> config) throws IOException {
        return switch (credentialSource(config)) {
            case "anonymous" -> NoCredentials.getInstance();
            case "json" -> GoogleCredentials.fromStream(
                    new ByteArrayInputStream(config.get("credentials_json").getBytes(StandardCharsets.UTF_8)));
            // This covers the default source, which is anything neither anonymous nor carrying
            // credentials_json.
            default -> GoogleCredentials.getApplicationDefault();
        };
    }

    /** Null-safe non-empty check. */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * Wraps a {@link PrivilegedAction} with SpecialPermission check + doPrivileged,
     * since the GCS SDK opens HTTP sockets internally.
     */
    private static <T> T doPrivileged(PrivilegedAction<T> operation) {
        // The caller's SpecialPermission is checked before privileges are elevated for SDK network
        // access.
        SpecialPermission.check();
        return AccessController.doPrivileged(operation);
    }

    /**
     * Wraps a {@link PrivilegedExceptionAction} with SpecialPermission check + doPrivileged.
     * Unwraps {@link PrivilegedActionException} back to the original checked IOException.
     */
    private static <T> T doPrivilegedIOException(PrivilegedExceptionAction<T> operation) throws IOException {
        SpecialPermission.check();
        try {
            return AccessController.doPrivileged(operation);
        } catch (PrivilegedActionException e) {
            throw (IOException) e.getCause();
        }
    }

    // ── Value types ─────────────────────────────────────────────────────────────

    record BucketAndObject(String bucket, String object) {}
}
