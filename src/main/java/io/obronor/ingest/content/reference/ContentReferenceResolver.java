package io.obronor.ingest.content.reference;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

/**
 * Interface for resolving URI-based content references.
 * Implementations provide access to content stored in various backends
 * (HTTP, S3, filesystem, Azure Blob Storage, etc.) based on URI schemes.
 */
public interface ContentReferenceResolver extends Closeable {

    /**
     * Check if this resolver supports the given URI scheme.
     *
     * @param scheme the URI scheme (e.g., "http", "https", "s3", "file", "az")
     * @return true if this resolver can handle URIs with this scheme
     */
    boolean supports(String scheme);

    /**
     * Resolve a URI and return lazily-streamable content.
     *
     * @param uri the URI identifying the content (e.g., s3://bucket/key.jpg)
     * @param config scheme-specific configuration
     * @return resolved content reference
     * @throws IOException if the content cannot be resolved
     */
    ContentReference resolve(URI uri, Map<String, String> config) throws IOException;

    /**
     * Whether this resolver supports metadata-only references (no image bytes).
     *
     * @return true if metadata-only injection is supported
     */
    default boolean supportsMetadataOnly() {
        // Defaults to false. Resolvers must opt in explicitly.
        return false;
    }

    /**
     * Generate a presigned (time-limited, pre-authenticated) URL for the object
     * identified by {@code uri}. The returned URL allows direct retrieval of the
     * object without further authentication.
     *
     * <p>Implementations that do not support presigned URL generation return
     * {@code null} (the default).</p>
     *
     * @param uri    the URI identifying the object
     * @param config scheme-specific configuration (overrides defaults)
     * @return a presigned URL, or {@code null} if presigned URLs are not
     *         supported for this scheme
     * @throws IOException if the presign operation fails
     */
    default URL presignGetObject(URI uri, Map<String, String> config) throws IOException {
        // Defaults to null. ContentReferenceRegistry.presignGetObject passes this null on to its
        // caller unchanged.
        return null;
    }
}
