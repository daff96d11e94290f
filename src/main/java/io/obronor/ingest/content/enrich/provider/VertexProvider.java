/*
 * Adapts the sky-lite VertexEmbeddingProvider to the shared-library provider base class. validate
 * checks project, location, model, dimension and content type, and then the endpoint.
 * buildDelegate constructs the library provider from the same config keys, and cacheKey decides
 * when an already built delegate can be reused. configuredEndpoint and usesNodeIdentity tell the
 * inherited endpoint checks which URL to examine and whether no static token is set.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.source.SourceAccessController;
import io.skylite.embedding.VertexEmbeddingProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Vertex AI embedding provider backed by the sky-lite {@link VertexEmbeddingProvider}.
 *
 * <p>Without {@code provider_config.gcp_access_token} the provider uses the node's own identity;
 * with it, that static token is used. Vertex requires a project, a location and a model.
 *
 * <p>Text-only models serve only {@code content_type=text}, while models whose id contains
 * {@code multimodalembedding} serve any content type. The delegate is cached per
 * (project/location/model/dimensions/endpoint/credential).
 */
public final class VertexProvider extends AbstractSharedLibEmbeddingProvider {

    /**
     * These key names must match what users put in provider_config; the same constants are read by
     * validate, buildDelegate and cacheKey.
     */
    static final String GCP_PROJECT = "gcp_project";
    static final String GCP_LOCATION = "gcp_location";
    static final String ENDPOINT = "endpoint";
    static final String GCP_ACCESS_TOKEN = "gcp_access_token";
    /** Model-id substring identifying Vertex's multimodal embedding family. */
    static final String MULTIMODAL_FAMILY = "multimodalembedding";

    /** Creates a provider without a source access controller. */
    public VertexProvider() {
        super();
    }

    /** Creates a provider that admits endpoints through the supplied source access controller. */
    public VertexProvider(Supplier<SourceAccessController> sourceAccessSupplier) {
        super(sourceAccessSupplier);
    }

    @Override
    protected String configuredEndpoint(Map<String, String> providerConfig) {
        // Returns null when no custom endpoint is configured.
        return providerConfig.get(ENDPOINT);
    }

    @Override
    protected boolean usesNodeIdentity(Map<String, String> providerConfig) {
        // A blank token counts as absent, so node identity is reported whenever no usable static
        // token is set.
        String staticToken = providerConfig.get(GCP_ACCESS_TOKEN);
        return staticToken == null || staticToken.isBlank();
    }

    @Override
    public String name() {
        return "vertex";
    }

    @Override
    public int maxBatchSize() {
        return 250;
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType, Map<String, String> providerConfig) {
        // Project and location are checked before the model, so a config missing both reports the
        // project first.
        requireNonBlank(providerConfig, GCP_PROJECT);
        requireNonBlank(providerConfig, GCP_LOCATION);
        // Only a null or empty model id is rejected here; a whitespace-only id passes this check.
        if (modelId == null || modelId.isEmpty()) {
            throw new IllegalArgumentException("Vertex provider requires a model_id");
        }
        if (dimensions <= 0) {
            throw new IllegalArgumentException("Vertex provider requires a positive dimension");
        }
        // The substring match is case-sensitive and can match anywhere in the id;
        // "multimodalembedding@001" counts as multimodal, "text-embedding-005" does not.
        boolean multimodal = modelId.contains(MULTIMODAL_FAMILY);
        // A null contentType also fails for a text-only model, because "text".equals(null) is
        // false.
        if (!multimodal && !"text".equals(contentType)) {
            throw new IllegalArgumentException("Vertex model [" + modelId
                + "] is text-only; use a multimodalembedding model for content_type [" + contentType + "]");
        }
        // The endpoint is checked last, only after the model and content-type rules pass.
        checkEndpoint(providerConfig, false);
    }

    @Override
    protected io.skylite.core.embeddings.EmbeddingProvider buildDelegate(String modelId, int dimensions,
            Map<String, String> providerConfig) throws EmbeddingException {
        String project = required(providerConfig, GCP_PROJECT);
        String location = required(providerConfig, GCP_LOCATION);
        // The endpoint and the token may each be null and are passed to the library unchanged.
        String endpoint = providerConfig.get(ENDPOINT);
        String staticToken = providerConfig.get(GCP_ACCESS_TOKEN);
        try {
            return new VertexEmbeddingProvider(project, location, modelId, dimensions, endpoint, staticToken);
        } catch (io.skylite.core.embeddings.EmbeddingException e) {
            throw new EmbeddingException("failed to initialize Vertex provider: "
                + e.getMessage(), e, false);
        }
    }

    @Override
    protected String cacheKey(String modelId, int dimensions, Map<String, String> providerConfig) {
        // Six parts are joined with "|". Project p, location us-central1, model m, 768 dimensions
        // and no endpoint give "p|us-central1|m|768||" followed by the credentialKey result.
        return String.join("|",
            providerConfig.getOrDefault(GCP_PROJECT, ""),
            providerConfig.getOrDefault(GCP_LOCATION, ""),
            modelId == null ? "" : modelId,
            Integer.toString(dimensions),
            providerConfig.getOrDefault(ENDPOINT, ""),
            credentialKey(providerConfig.get(GCP_ACCESS_TOKEN), "static", "adc"));
    }

    /**
     * A blank value counts as missing, and the error names the missing key.
     */
    private static void requireNonBlank(Map<String, String> providerConfig, String key) {
        String value = providerConfig.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Vertex provider requires [" + key + "] in provider_config");
        }
    }
}
