/* Stand-in for the host node API io.skylite.core.embeddings (no registry serves it): per-call embedding settings. */
package io.skylite.core.embeddings;

import java.util.Map;

/** Model, output dimensions, content type and provider config of one embedding call. */
public record EmbeddingRequest(String modelId, int dimensions, String contentType, Map<String, String> providerConfig) {

    public EmbeddingRequest {
        providerConfig = providerConfig == null ? Map.of() : providerConfig;
    }
}
