package io.obronor.ingest.content.enrich.vector;

import java.util.Map;
import java.util.Set;

/**
 * Immutable configuration for the embed processor.
 *
 * @param field               Source field containing content
 * @param modelId             Provider-specific model identifier
 * @param providerName        Embedding provider
 * @param dimensions          Target embedding dimensionality
 * @param contentType         Content type
 * @param providerConfig      Provider-specific configuration
 * @param batchSize           Number of texts per batch API call
 * @param onFailureAction     Behavior on provider failure
 * @param blockTypes          Block types to embed in documents
 * @param sourceUriField      Field containing the source URI
 * @param referenceConfig     Reference configuration; defaults to an empty map
 * @param maxImageEmbedBytes  Byte cap for image payloads sent to the provider
 * @param multiVector         Optional multi-vector output configuration; null for per-chunk output
 */
public record EmbedConfig(
        String field,
        String modelId,
        String providerName,
        int dimensions,
        String contentType,
        Map<String, String> providerConfig,
        int batchSize,
        String onFailureAction,
        Set<String> blockTypes,
        String sourceUriField,
        Map<String, String> referenceConfig,
        long maxImageEmbedBytes,
        MultiVectorConfig multiVector
) {
    /**
     * Only dimensions and batchSize are validated. Every other component, including multiVector,
     * may be null; a null multiVector selects per-chunk output.
     */
    public EmbedConfig {
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive");
        }
        if (batchSize <= 0) {
            throw new IllegalArgumentException("batch_size must be positive");
        }
        // Null is replaced with an immutable empty map, so readers never see null here but cannot
        // add entries to the default.
        referenceConfig = referenceConfig != null ? referenceConfig : Map.of();
    }
}
