package io.obronor.ingest.content.extract;

import java.io.InputStream;
import java.util.Map;

/**
 * SPI interface for content extraction from binary formats.
 * Implementations are discovered via Java ServiceLoader.
 *
 * Resource files:
 * - META-INF/services/io.obronor.ingest.content.extract.ContentExtractor
 */
public interface ContentExtractor {

    /**
     * Check if this extractor supports the given MIME type.
     *
     * @param mimeType MIME type (e.g., "application/pdf", "text/html")
     * @param metadata Additional metadata about the content
     * @return true if this extractor can handle the content
     */
    boolean supports(String mimeType, Map<String, Object> metadata);

    /**
     * Extract structured content blocks from input stream.
     *
     * @param stream Input stream containing binary content
     * @param context Extraction context (max bytes, preserve options)
     * @return Extracted content with blocks and metadata
     * @throws ExtractionException if extraction fails
     */
    ExtractedContent extract(InputStream stream, ExtractionContext context) throws ExtractionException;

    /**
     * Priority for extractor selection (higher = preferred).
     * When multiple extractors support a MIME type, the one with highest priority is used.
     *
     * @return priority value (default: 0)
     */
    default int priority() {
        return 0;
    }
}
