package io.obronor.ingest.content.reference;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobProperties;
import com.azure.storage.blob.models.BlobStorageException;
import com.azure.storage.common.StorageSharedKeyCredential;

import io.obronor.ingest.content.cache.BoundedClientCache;
import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.obronor.ingest.content.source.SourceAccessController;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

public class AzureReferenceResolver implements ContentReferenceResolver {

    /**
     * 250 × 1024 × 1024 = 262,144,000 bytes. Used when max_reference_bytes is absent or does not
     * parse as a long.
     */
    private static final long DEFAULT_MAX_REFERENCE_BYTES = 250L * 1024 * 1024;
    private static final String BLOB_SUFFIX = ".blob.core.windows.net";

    /**
     * The local development storage account that a {@code UseDevelopmentStorage=true}
     * connection string resolves to.
     */
    static final String DEVELOPMENT_STORAGE_ACCOUNT = "devstoreaccount1";

    /**
     * Request config is copied over these defaults, so any key in the request wins.
     */
    private final Map<String, String> defaultConfig;
    /**
     * buildServiceClient in production; the package-private constructors accept a different
     * builder.
     */
    private final ServiceClientBuilder serviceClientBuilder;
    /**
     * Looked up through the supplier each time an endpoint override is authorized, not once at
     * construction.
     */
    private final Supplier<SourceAccessController> sourceAccess;

    /**
     * Constructor.
     *
     * @param defaultConfig Default resolver settings
     */
    public AzureReferenceResolver(Map<String, String> defaultConfig) {
        this(defaultConfig, AzureReferenceResolver::buildServiceClient);
    }

    /**
     * Constructor with an explicit source-access controller accessor, used to authorize
     * endpoint overrides.
     *
     * @param defaultConfig         Default resolver settings
     * @param sourceAccess          the plugin's source-access controller accessor
     */
    public AzureReferenceResolver(Map<String, String> defaultConfig, Supplier<SourceAccessController> sourceAccess) {
        this(defaultConfig, AzureReferenceResolver::buildServiceClient, sourceAccess);
    }

    AzureReferenceResolver(Map<String, String> defaultConfig, ServiceClientBuilder serviceClientBuilder) {
        // Supplies a null controller to EndpointOverride.authorize.
        this(defaultConfig, serviceClientBuilder, () -> null);
    }

    AzureReferenceResolver(
        Map<String, String> defaultConfig,
        ServiceClientBuilder serviceClientBuilder,
        Supplier<SourceAccessController> sourceAccess
    ) {
        this.defaultConfig = defaultConfig;
        this.serviceClientBuilder = serviceClientBuilder;
        this.sourceAccess = sourceAccess;
    }

    /**
     * Authorizes an endpoint override before any client is built or URL signed: the endpoint
     * decides where the credential goes.
     */
    private void authorizeEndpointOverride(Map<String, String> mergedConfig) {
        // The two flags passed to credentials are complementary: exactly one is true, depending on
        // whether the merged config selects the anonymous source.
        boolean anonymous = "anonymous".equals(credentialSource(mergedConfig));
        EndpointOverride.authorize(
            mergedConfig,
            EndpointOverride.credentials(anonymous, !anonymous),
            sourceAccess,
            "Azure Blob"
        );
    }

    /**
     * Reports the size of the client cache declared further down.
     */
    int cachedClientCount() {
        return clients.size();
    }

    @Override
    public boolean supports(String scheme) {
        // Compared case-sensitively; the registry lowercases the scheme before asking.
        return "az".equals(scheme) || "azure".equals(scheme);
    }

    @Override
    public boolean supportsMetadataOnly() {
        return true;
    }

    @Override
    public URL presignGetObject(URI uri, Map<String, String> config) throws IOException {
        AccountContainerBlob parsed = parseAzureUri(uri);
        Map<String, String> mergedConfig = new HashMap<>(defaultConfig);
        mergedConfig.putAll(config);
        authorizeEndpointOverride(mergedConfig);

        String base = endpointUrl(parsed.account, mergedConfig) + "/" + parsed.container + "/" + parsed.blob;
        String sas = mergedConfig.get("sas_token");
        if (sas != null && sas.isEmpty() == false) {
            // A leading '?' on the token is stripped so the URL never ends up with "??".
            base = base + "?" + (sas.startsWith("?") ? sas.substring(1) : sas);
        }
        URL blobUrl;
        try {
            blobUrl = new URL(base);
        } catch (MalformedURLException e) {
            throw new IOException("Failed to construct Azure blob URL for [" + RedactedUrl.of(uri) + "]", e);
        }
        // The built URL is passed to DerivedUrlCheck together with the configured endpoint and the
        // Azure Blob host before it is returned.
        return DerivedUrlCheck.requireExpectedEndpoint(
            blobUrl, mergedConfig.get("endpoint"), DerivedUrlCheck.AZURE_BLOB_HOST, "Azure Blob");
    }

    @Override
    public ContentReference resolve(URI uri, Map<String, String> config) throws IOException {
        // Resolution makes one metadata call to learn the content type, size, etag and
        // last-modified time. The blob body itself is only read when the reference's stream is
        // opened.
        AccountContainerBlob parsed = parseAzureUri(uri);

        Map<String, String> mergedConfig = new HashMap<>(defaultConfig);
        mergedConfig.putAll(config);
        authorizeEndpointOverride(mergedConfig);

        // The cache lookup also runs the connection-string account check, because cacheKey
        // performs it on both hits and misses.
        BlobServiceClient serviceClient = getOrCreateClient(parsed.account, mergedConfig);
        BlobContainerClient containerClient = serviceClient.getBlobContainerClient(parsed.container);
        BlobClient blobClient = containerClient.getBlobClient(parsed.blob);

        BlobProperties props;
        try {
            // callIOException lets BlobStorageException, a runtime exception, through unchanged so
            // its status code can be inspected here.
            props = callIOException(blobClient::getProperties);
        } catch (BlobStorageException e) {
            // A 404 gets a not-found message naming the container and blob; every other status is
            // reported together with its code.
            if (e.getStatusCode() == 404) {
                throw new IOException(
                    "Azure blob not found: [" + RedactedUrl.of(uri) + "]" +
                        " container=[" + parsed.container + "]" +
                        " blob=[" + parsed.blob + "]",
                    e
                );
            }
            throw new IOException(
                "Azure metadata error for [" + RedactedUrl.of(uri) + "]: " + e.getMessage() +
                    " (status=" + e.getStatusCode() + ")",
                e
            );
        }

        String contentType = props.getContentType() != null ? props.getContentType() : "application/octet-stream";
        long contentLength = props.getBlobSize();
        long maxBytes = resolveMaxBytes(mergedConfig);

        // A blob exactly maxBytes long is allowed; only a strictly larger one is refused.
        if (contentLength > maxBytes) {
            throw new IOException(
                "Azure blob size [" + contentLength + " bytes] exceeds max_reference_bytes [" +
                    maxBytes + " bytes]. URI: [" + RedactedUrl.of(uri) + "]"
            );
        }

        // The stream is opened lazily through the supplier, and each open repeats the size check
        // against the same cap.
        ContentReference.Builder builder = ContentReference.builder(
                uri,
                () -> openReadStream(blobClient, uri, maxBytes)
            )
            .contentType(contentType)
            .contentLength(contentLength);

        // The etag and last_modified entries are added only when the service returned them.
        if (props.getETag() != null) {
            builder.metadata("etag", props.getETag());
        }
        if (props.getLastModified() != null) {
            builder.metadata("last_modified", props.getLastModified().toString());
        }

        return builder.build();
    }

    /**
     * Reads the blob size again at open time because the stream supplier can run well after
     * resolve. A blob that has grown past the cap since then is refused before any bytes are read.
     */
    private InputStream openReadStream(BlobClient blobClient, URI uri, long maxBytes) throws IOException {
        try {
            return callIOException(() -> {
                long size = blobClient.getProperties().getBlobSize();
                if (size > maxBytes) {
                    throw new IOException(
                        "Azure blob size [" + size + " bytes] exceeds max_reference_bytes [" +
                            maxBytes + " bytes]. URI: [" + RedactedUrl.of(uri) + "]"
                    );
                }
                return blobClient.openInputStream();
            });
        } catch (BlobStorageException e) {
            throw new IOException(
                "Azure read error for [" + RedactedUrl.of(uri) + "]: " + e.getMessage() +
                    " (status=" + e.getStatusCode() + ")",
                e
            );
        }
    }

    @Override
    public void close() {
        // Releases the cached service clients.
        clients.close();
    }

    static AccountContainerBlob parseAzureUri(URI uri) {
        String account = uri.getHost();
        if (account == null || account.isEmpty()) {
            throw new IllegalArgumentException(
                "Invalid Azure URI [" + RedactedUrl.of(uri) + "]: missing account. " +
                    "Expected format: az://account/container/blob"
            );
        }

        String path = uri.getPath();
        if (path == null || path.isEmpty() || "/".equals(path)) {
            throw new IllegalArgumentException(
                "Invalid Azure URI [" + RedactedUrl.of(uri) + "]: missing container and blob. " +
                    "Expected format: az://account/container/blob"
            );
        }

        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        int firstSlash = trimmed.indexOf('/');
        if (firstSlash < 0 || firstSlash == trimmed.length() - 1) {
            throw new IllegalArgumentException(
                "Invalid Azure URI [" + RedactedUrl.of(uri) + "]: missing blob name. " +
                    "Expected format: az://account/container/blob"
            );
        }

        String container = trimmed.substring(0, firstSlash);
        String blob = trimmed.substring(firstSlash + 1);
        if (container.isEmpty() || blob.isEmpty()) {
            throw new IllegalArgumentException(
                "Invalid Azure URI [" + RedactedUrl.of(uri) + "]: empty container or blob after normalization"
            );
        }

        return new AccountContainerBlob(account, container, blob);
    }

    /**
     * An explicit endpoint wins, with one trailing slash removed. Otherwise the default
     * virtual-hosted blob endpoint is built from the account name.
     */
    private static String endpointUrl(String account, Map<String, String> config) {
        String endpoint = config.get("endpoint");
        if (endpoint != null && endpoint.isEmpty() == false) {
            // Trim trailing slash for consistency
            return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }
        return "https://" + account + BLOB_SUFFIX;
    }

    private static long resolveMaxBytes(Map<String, String> config) {
        // A value that does not parse falls back to the default, and any parsed value is used
        // exactly as given.
        String value = config.get("max_reference_bytes");
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return DEFAULT_MAX_REFERENCE_BYTES;
    }

    /**
     * The key has the form account|source|endpoint|fingerprint. For account acct with an
     * account_key and no endpoint it is "acct|account_key||" followed by the fingerprint.
     */
    static String cacheKey(String account, Map<String, String> config) {
        String source = credentialSource(config);
        // A connection string for the wrong account must be refused before its client is built
        // or reused from the cache; cacheKey runs on both a cache hit and a miss.
        if ("connection_string".equals(source)) {
            requireConnectionStringAccount(account, config.get("connection_string"));
        }
        StringBuilder suffix = new StringBuilder();
        suffix.append(source)
            .append('|').append(config.getOrDefault("endpoint", ""))
            // The credential material itself never goes into the key; a fingerprint keeps
            // clients with different secrets apart.
            .append('|')
            .append(CredentialFingerprint.of(
                config.get("connection_string"), config.get("account_key"), config.get("sas_token")));
        return String.join("|", account, suffix.toString());
    }

    /**
     * Refuses a connection string that names a different account than the URI it resolves.
     *
     * <p>The account is taken from the string's own AccountName, UseDevelopmentStorage or
     * BlobEndpoint. If no account can be established, the request fails.
     *
     * @throws IllegalArgumentException when the connection string names no account or names a
     *         different one
     */
    private static void requireConnectionStringAccount(String uriAccount, String connectionString) {
        // Fails when the string names no account at all, not only when it names the wrong one.
        String named = connectionStringAccount(connectionString);
        if (named == null) {
            throw new IllegalArgumentException(
                "Azure [connection_string] does not name a storage account (AccountName, " +
                    "BlobEndpoint or UseDevelopmentStorage) that can be checked against URI account [" +
                    uriAccount + "]"
            );
        }
        // Account names are compared case-insensitively.
        if (named.equalsIgnoreCase(uriAccount) == false) {
            throw new IllegalArgumentException(
                "Azure [connection_string] is for storage account [" + named + "] but the URI names " +
                    "storage account [" + uriAccount + "]; a connection string may only be used for its own account"
            );
        }
    }

    /**
     * The storage account a connection string's own material points at, or {@code null} when it
     * names none that can be established.
     */
    static String connectionStringAccount(String connectionString) {
        // Splits on ';' and divides each part at its first '=', so values that themselves contain
        // '=' stay whole. Parts with no '=' or an empty name are skipped, key names match
        // case-insensitively, and a repeated key keeps its last value.
        String accountName = null;
        String blobEndpoint = null;
        boolean developmentStorage = false;
        for (String part : connectionString.split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if ("AccountName".equalsIgnoreCase(name)) {
                accountName = value;
            } else if ("BlobEndpoint".equalsIgnoreCase(name)) {
                blobEndpoint = value;
            } else if ("UseDevelopmentStorage".equalsIgnoreCase(name)) {
                developmentStorage = "true".equalsIgnoreCase(value);
            }
        }
        // An explicit AccountName wins, then the development account, then the endpoint.
        if (notEmpty(accountName)) {
            return accountName;
        }
        if (developmentStorage) {
            return DEVELOPMENT_STORAGE_ACCOUNT;
        }
        if (notEmpty(blobEndpoint)) {
            try {
                URI endpoint = new URI(blobEndpoint);
                String host = endpoint.getHost();
                // Virtual-hosted form: the account is the leading host label.
                if (host != null && host.contains(".blob.")) {
                    // For a host such as acct.blob.core.windows.net, the account is everything
                    // before the first dot: acct.
                    return host.substring(0, host.indexOf('.'));
                }
                // Path-style form: the account is the first path segment.
                String path = endpoint.getPath();
                if (path != null) {
                    // A path of /acct/ yields acct. An endpoint with neither a .blob. host nor a
                    // path segment falls through to null.
                    for (String segment : path.split("/")) {
                        if (segment.isEmpty() == false) {
                            return segment;
                        }
                    }
                }
            } catch (URISyntaxException e) {
                // Not a parseable endpoint: no establishable account.
                return null;
            }
        }
        return null;
    }

    /**
     * One cache per resolver instance, closed with the resolver.
     */
    private final BoundedClientCache<BlobServiceClient> clients =
        new BoundedClientCache<>("Azure blob service client");

    /**
     * The key is computed first, so the account check can throw before any client is built or
     * reused. The builder runs only on a cache miss.
     */
    private BlobServiceClient getOrCreateClient(String account, Map<String, String> config) {
        return clients.getOrBuild(
            cacheKey(account, config),
            () -> serviceClientBuilder.build(account, config)
        );
    }

    /** Test seam: the production client load path. */
    BlobServiceClient clientFor(String account, Map<String, String> config) {
        return getOrCreateClient(account, config);
    }

    /**
     * Uses the same credential precedence as credentialSource, so a client is always built for the
     * source that its cache key records.
     */
    private static BlobServiceClient buildServiceClient(String account, Map<String, String> config) {
        BlobServiceClientBuilder builder = new BlobServiceClientBuilder();

        switch (credentialSource(config)) {
            case "connection_string" -> {
                // The connection string carries its own endpoint, so [endpoint] is not consulted here.
                builder.connectionString(config.get("connection_string"));
            }
            // The shared-key credential pairs the URI's account name with the configured key.
            case "account_key" -> {
                StorageSharedKeyCredential credential =
                    new StorageSharedKeyCredential(account, config.get("account_key"));
                builder.endpoint(endpointUrl(account, config)).credential(credential);
            }
            case "sas" -> {
                builder.endpoint(endpointUrl(account, config)).sasToken(config.get("sas_token"));
            }
            // Anonymous access uses just the endpoint, with no credential attached.
            default -> {
                builder.endpoint(endpointUrl(account, config));
            }
        }

        return builder.buildClient();
    }

    /**
     * Empty strings count as absent. When both account_key and sas_token are set, the result is
     * "account_key" and the SAS token is not used for the client.
     */
    static String credentialSource(Map<String, String> config) {
        if (notEmpty(config.get("connection_string"))) return "connection_string";
        if (notEmpty(config.get("account_key"))) return "account_key";
        if (notEmpty(config.get("sas_token"))) return "sas";
        return "anonymous";
    }

    private static boolean notEmpty(String s) {
        return s != null && s.isEmpty() == false;
    }

    /**
     * IOException and runtime exceptions, including BlobStorageException, propagate unchanged; any
     * other checked exception is wrapped in an IOException.
     */
    private static <T> T callIOException(Callable<T> operation) throws IOException {
        try {
            return operation.call();
        } catch (IOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    record AccountContainerBlob(String account, String container, String blob) {}

    @FunctionalInterface
    interface ServiceClientBuilder {
        BlobServiceClient build(String account, Map<String, String> config);
    }
}
