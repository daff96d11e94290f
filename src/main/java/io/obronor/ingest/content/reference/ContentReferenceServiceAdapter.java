package io.obronor.ingest.content.reference;

import io.skylite.core.content.ContentReferenceService;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Bridges {@link ContentReferenceRegistry} to the cross-module
 * {@link ContentReferenceService} SPI.
 *
 * <p>The registry's {@link ContentReferenceRegistry#fetchImageBytes} throws
 * {@link IllegalArgumentException} for unsupported schemes or oversized content;
 * this adapter passes those through unchanged. Callers can check {@link #supports}
 * first to avoid the unsupported-scheme case.
 */
public final class ContentReferenceServiceAdapter implements ContentReferenceService {

    private final ContentReferenceRegistry registry;

    public ContentReferenceServiceAdapter(ContentReferenceRegistry registry) {
        this.registry = registry;
    }

    @Override
    public boolean supports(URI uri) {
        // Null URI or missing scheme gives false instead of an exception, so callers can call this
        // before fetch.
        return uri != null && uri.getScheme() != null && registry.supports(uri.getScheme());
    }

    @Override
    public ResolvedContent fetch(URI uri, long maxBytes) throws IOException {
        ContentReferenceRegistry.FetchedImage fetched =
                registry.fetchImageBytes(uri, Map.of(), maxBytes);
        return new ResolvedContent(fetched.data(), fetched.mimeType());
    }
}
