/*
 * Holds an ordered, unmodifiable list of resolvers and dispatches each URI to the first resolver
 * that supports its lowercased scheme. Before dispatching, it validates the URI and runs the
 * optional source-access check. Alongside resolve and presign it offers a size-bounded read into
 * memory, and it closes all resolvers together. The controller can be replaced after construction,
 * and calls made afterwards use the new one.
 */
package io.obronor.ingest.content.reference;

import io.obronor.ingest.content.source.SourceAccessController;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Routes URI resolution to the appropriate {@link ContentReferenceResolver} by scheme.
 *
 * <p>The registry iterates over its resolvers in order and delegates to the first one
 * whose {@link ContentReferenceResolver#supports(String)} returns {@code true}.
 */
public class ContentReferenceRegistry implements Closeable {

    /**
     * Wraps the caller's list without copying it; the order of the list decides which resolver
     * wins a scheme.
     */
    private final List<ContentReferenceResolver> resolvers;
    /**
     * volatile so that a controller set on one thread is seen by resolve and presign calls on
     * other threads.
     */
    private volatile SourceAccessController sourceAccessController;

    /**
     * Constructor.
     *
     * @param resolvers The list of resolvers to route to. Order matters: the first
     *                  resolver that supports a given scheme wins.
     */
    public ContentReferenceRegistry(List<ContentReferenceResolver> resolvers) {
        this(resolvers, null);
    }

    /**
     * Constructor with source access control.
     *
     * @param resolvers            The list of resolvers to route to.
     * @param sourceAccessController The source access controller, or {@code null} to skip checks.
     */
    public ContentReferenceRegistry(List<ContentReferenceResolver> resolvers, SourceAccessController sourceAccessController) {
        this.resolvers = Collections.unmodifiableList(resolvers);
        this.sourceAccessController = sourceAccessController;
    }

    /**
     * Set the source access controller after construction.
     *
     * @param controller The source access controller, or {@code null} to disable checks.
     */
    public void setSourceAccessController(SourceAccessController controller) {
        this.sourceAccessController = controller;
    }

    /**
     * Resolve a URI into a content reference.
     *
     * @param uri    The URI identifying the content source.
     * @param config Per-request configuration passed through to the matched resolver.
     * @return A content reference describing the resolved content.
     * @throws IOException              if resolution fails.
     * @throws IllegalArgumentException if the URI is null or has no scheme, or if no
     *                                  registered resolver supports the URI's scheme.
     */
    public ContentReference resolve(URI uri, Map<String, String> config) throws IOException {
        // The scheme is validated before authorization, and authorization runs before any
        // resolver, so a URI that is denied never reaches a resolver.
        String scheme = validateAndNormalizeScheme(uri);
        authorizeSource(uri);

        for (ContentReferenceResolver resolver : resolvers) {
            if (resolver.supports(scheme)) {
                return resolver.resolve(uri, config);
            }
        }

        // The message lists the resolvers' class names rather than the schemes they accept.
        throw new IllegalArgumentException(
            "No content reference resolver available for URI scheme [" + scheme
                + "]. Supported schemes: " + resolverClassNames()
                + ". URI: [" + RedactedUrl.of(uri) + "]"
        );
    }

    /**
     * Check whether a scheme is supported by any registered resolver.
     *
     * @param scheme The URI scheme to check (will be lowercased before matching).
     * @return {@code true} if at least one resolver supports the scheme.
     */
    public boolean supports(String scheme) {
        // A null scheme returns false here, whereas resolve throws for a URI with no scheme.
        if (scheme == null) {
            return false;
        }
        String normalized = scheme.toLowerCase(Locale.ROOT);
        for (ContentReferenceResolver resolver : resolvers) {
            if (resolver.supports(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generate a presigned URL for the given URI using the matching resolver.
     *
     * @param uri    The URI identifying the object.
     * @param config Per-request configuration passed through to the matched resolver.
     * @return The URL produced by the matched resolver, or {@code null} if no
     *         registered resolver supports the URI's scheme.
     * @throws IOException              if presigning fails.
     * @throws IllegalArgumentException if the URI is null or has no scheme.
     */
    public URL presignGetObject(URI uri, Map<String, String> config) throws IOException {
        // Authorization still runs first. Unlike resolve, an unsupported scheme returns null
        // instead of throwing.
        String scheme = validateAndNormalizeScheme(uri);
        authorizeSource(uri);

        for (ContentReferenceResolver resolver : resolvers) {
            if (resolver.supports(scheme)) {
                return resolver.presignGetObject(uri, config);
            }
        }

        return null;
    }

    /**
     * Reads the referenced content into memory, refusing anything larger than {@code maxBytes}.
     */
    public FetchedImage fetchImageBytes(URI uri, Map<String, String> config, long maxBytes) throws IOException {
        // The read cap is an int; fail fast instead of silently truncating maxBytes.
        if (maxBytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("maxBytes must be <= Integer.MAX_VALUE");
        }
        ContentReference ref = resolve(uri, config);
        final byte[] imageBytes;

        // Read up to maxBytes, then probe for one more byte; if there is one, the source
        // is larger than allowed and is rejected.
        try (InputStream stream = ref.openStream()) {
            // Example with maxBytes 1024: a 1024-byte source is read whole and the probe returns
            // -1, so it is accepted. A 1025-byte source fills 1024 bytes, the probe sees one more
            // byte, and it is rejected. readNBytes throws on a negative length.
            imageBytes = stream.readNBytes((int) maxBytes);

            if (stream.read() != -1) {
                throw new IllegalArgumentException(
                    "Image at [" + RedactedUrl.of(uri) + "] exceeds maximum size [" + maxBytes + " bytes]"
                );
            }
        }

        // The content type comes from the resolved reference and falls back to
        // application/octet-stream when it is null.
        String mimeType = ref.contentType();
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }

        return new FetchedImage(imageBytes, mimeType);
    }

    public record FetchedImage(byte[] data, String mimeType) {}

    /**
     * Return an unmodifiable view of the registered resolvers.
     */
    public List<ContentReferenceResolver> getResolvers() {
        // The same unmodifiable view that was built in the constructor.
        return resolvers;
    }

    @Override
    public void close() throws IOException {
        // Tries to close every resolver even when some fail. The first IOException is thrown, with
        // any later ones attached to it as suppressed.
        IOException first = null;
        for (ContentReferenceResolver resolver : resolvers) {
            try {
                resolver.close();
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                } else {
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /**
     * Check the source allow-list for the given URI. No-op if the controller
     * is {@code null}.
     */
    private void authorizeSource(URI uri) {
        if (sourceAccessController != null) {
            sourceAccessController.authorize(uri);
        }
    }

    private static String validateAndNormalizeScheme(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI must not be null");
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("URI must have a scheme: [" + RedactedUrl.of(uri) + "]");
        }
        // Locale.ROOT keeps lowercasing independent of the default locale, so "AZ" always becomes
        // "az".
        return scheme.toLowerCase(Locale.ROOT);
    }

    private String resolverClassNames() {
        // Produces a form such as "[AzureReferenceResolver, OtherResolver]", with ", " between
        // names.
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (ContentReferenceResolver resolver : resolvers) {
            if (!first) {
                sb.append(", ");
            }
            sb.append(resolver.getClass().getSimpleName());
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }
}
