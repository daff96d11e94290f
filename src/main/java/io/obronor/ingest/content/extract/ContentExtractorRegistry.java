package io.obronor.ingest.content.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Registry for content extractors.
 * Discovers extractors via Java SPI and provides selection by MIME type.
 *
 * Selection priority:
 * 1. Highest priority() value wins
 * 2. First matching extractor if tied
 *
 * Thread-safe: registry is immutable after construction.
 */
public class ContentExtractorRegistry {

    private final List<ContentExtractor> extractors;

    /**
     * Create registry with extractors discovered via ServiceLoader.
     * Extractors are sorted by priority (descending) for selection preference.
     */
    public ContentExtractorRegistry() {
        this(loadExtractorsFromSPI());
    }

    /**
     * Create registry with explicit extractor list.
     * @param extractors the extractors to use
     */
    public ContentExtractorRegistry(List<ContentExtractor> extractors) {
        // Sort by priority descending (highest first)
        List<ContentExtractor> sorted = new ArrayList<>(extractors);
        sorted.sort(Comparator.comparingInt(ContentExtractor::priority).reversed());
        this.extractors = Collections.unmodifiableList(sorted);
    }

    /**
     * Get extractor for MIME type.
     * Returns the first extractor (by priority) that supports the type.
     *
     * @param mimeType MIME type to extract
     * @param metadata Additional content metadata
     * @return extractor that can handle the content
     * @throws IllegalArgumentException if no extractor supports the MIME type
     */
    public ContentExtractor getExtractor(String mimeType, Map<String, Object> metadata) {
        for (ContentExtractor extractor : extractors) {
            if (extractor.supports(mimeType, metadata)) {
                return extractor;
            }
        }
        throw new IllegalArgumentException(
            "No content extractor available for MIME type [" + mimeType + "]. " +
            "Registered extractors: " + extractors.size()
        );
    }

    /**
     * Check if any extractor supports the given MIME type.
     * @param mimeType MIME type to check
     * @param metadata Additional content metadata
     * @return true if at least one extractor supports the type
     */
    public boolean hasExtractor(String mimeType, Map<String, Object> metadata) {
        for (ContentExtractor extractor : extractors) {
            if (extractor.supports(mimeType, metadata)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get all registered extractors (read-only).
     * @return unmodifiable list of extractors sorted by priority (descending)
     */
    public List<ContentExtractor> getExtractors() {
        return extractors;
    }

    /**
     * Load extractors from Java SPI.
     * Looks for META-INF/services/io.obronor.ingest.content.extract.ContentExtractor.
     */
    private static List<ContentExtractor> loadExtractorsFromSPI() {
        List<ContentExtractor> loaded = new ArrayList<>();
        ServiceLoader<ContentExtractor> loader = ServiceLoader.load(
            ContentExtractor.class,
            ContentExtractorRegistry.class.getClassLoader()
        );
        for (ContentExtractor extractor : loader) {
            loaded.add(extractor);
        }
        return loaded;
    }
}
