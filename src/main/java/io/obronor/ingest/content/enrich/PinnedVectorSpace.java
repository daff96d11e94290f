/*
 * Records which embedding provider and model a vector field's mapping is pinned to and rejects a
 * pipeline that would embed with different ones. readFromMapping walks nested properties maps
 * along a dotted path, for example properties.page_images.properties.embedding for
 * "page_images.embedding". It returns null when the path breaks or neither attribute is set.
 * validate then compares the caller's pair, and a null on the field side matches anything.
 */
package io.obronor.ingest.content.enrich;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The vector space a knn_vector field is pinned to: the embedding provider and the embedding
 * model whose vectors it holds, as stored in the field's mapping
 * ({@code embedding_provider} / {@code embedding_model_id}).
 *
 * <p>Embeddings from two different models cannot be searched against each other, so a pipeline
 * that is about to embed is checked against what its target field is pinned to.
 */
public final class PinnedVectorSpace {

    private final String provider;
    private final String modelId;

    PinnedVectorSpace(String provider, String modelId) {
        this.provider = provider;
        this.modelId = modelId;
    }

    /** The provider name the field's vectors came from. */
    public String provider() {
        return provider;
    }

    /** The provider-specific model ID the field's vectors came from. */
    public String modelId() {
        return modelId;
    }

    /**
     * Reads a knn_vector field's pinned vector space out of a mapping, or {@code null} if the mapping
     * does not pin one.
     *
     * @param mappingSource an index mapping as a map —
     *                      {@code {properties={<field path>={...}, ...}}}
     * @param fieldPath     the dotted field path, e.g. {@code "page_images.embedding"}
     */
    @SuppressWarnings("unchecked")
    public static PinnedVectorSpace readFromMapping(Map<String, Object> mappingSource, String fieldPath) {
        if (mappingSource == null || fieldPath == null || fieldPath.isEmpty()) {
            return null;
        }
        Map<String, Object> node = mappingSource;
        // Each segment must sit under a properties map of the current node; a missing or non-map
        // node at any depth returns null rather than throwing.
        for (String segment : fieldPath.split("\\.")) {
            Object properties = node.get("properties");
            if (!(properties instanceof Map)) {
                return null;
            }
            Object next = ((Map<String, Object>) properties).get(segment);
            if (!(next instanceof Map)) {
                return null;
            }
            node = (Map<String, Object>) next;
        }
        Object provider = node.get("embedding_provider");
        Object modelId = node.get("embedding_model_id");
        // One attribute alone still pins; the absent side stays null and is permissive in
        // validate.
        if (provider == null && modelId == null) {
            return null;
        }
        return new PinnedVectorSpace(
            provider == null ? null : provider.toString(),
            modelId == null ? null : modelId.toString());
    }

    /**
     * Throws a clear {@link IllegalArgumentException} if the (provider, modelId) the caller is about
     * to embed with disagrees with what this field is pinned to. An unpinned (null) provider or model
     * on the field's side is treated as permissive — there is nothing to disagree with.
     */
    public void validate(String fieldPath, String callerProvider, String callerModelId) {
        // For example, a field pinned to provider "a" with no model accepts caller ("a","x"), but
        // rejects ("b","x") and also a caller provider of null.
        boolean providerMismatch = this.provider != null && !Objects.equals(this.provider, callerProvider);
        boolean modelMismatch = this.modelId != null && !Objects.equals(this.modelId, callerModelId);
        if (providerMismatch || modelMismatch) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                "Refusing to write embeddings to field '%s': this pipeline embeds with "
                    + "[provider=%s, model_id=%s] but the field is pinned to [provider=%s, model_id=%s]. "
                    + "Mixing vectors from different embedding models in one field makes every search "
                    + "over it meaningless.",
                fieldPath, callerProvider, callerModelId, this.provider, this.modelId));
        }
    }
}
