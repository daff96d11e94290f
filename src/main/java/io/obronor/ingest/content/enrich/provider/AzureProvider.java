/*
 * Adapter for Azure OpenAI text embeddings, built on the shared-library base. validate checks the
 * endpoint, the deployment, the dimension and that content is text only. buildDelegate creates the
 * vendor client on a cache miss, and cacheKey folds in every config value that client is built
 * from. The deployment comes from provider_config when set and from modelId otherwise. Validation,
 * building and the key all use that same resolution, so they always agree. A missing or blank
 * api_key selects node-identity auth, which makes the base class require HTTPS.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.source.SourceAccessController;
import io.skylite.embedding.AzureEmbeddingProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Azure OpenAI text embeddings via the skylite-core vendor wire-format class
 * {@link AzureEmbeddingProvider}.
 *
 * <p>Required provider_config keys (passed through to the vendor class at build time):
 * <ul>
 *   <li>{@code endpoint} - Azure resource URL</li>
 *   <li>{@code deployment} - deployment name to call (overrides {@code modelId})</li>
 * </ul>
 *
 * <p>Optional provider_config keys:
 * <ul>
 *   <li>{@code api_version}</li>
 *   <li>{@code api_key} - omit to use the node identity via the vendor class</li>
 * </ul>
 *
 * <p>Limitations: text embeddings only. Max batch size 16.
 */
public final class AzureProvider extends AbstractSharedLibEmbeddingProvider {

    static final String ENDPOINT = "endpoint";
    static final String DEPLOYMENT = "deployment";
    static final String API_VERSION = "api_version";
    static final String API_KEY = "api_key";

    public AzureProvider() {}

    public AzureProvider(Supplier<SourceAccessController> sourceAccess) {
        super(sourceAccess);
    }

    @Override
    protected String configuredEndpoint(Map<String, String> providerConfig) {
        // Returning the endpoint switches on the base class's parse, HTTPS and access checks for
        // this provider.
        return providerConfig.get(ENDPOINT);
    }

    @Override
    protected boolean usesNodeIdentity(Map<String, String> providerConfig) {
        String apiKey = providerConfig.get(API_KEY);
        // Blank counts as absent here, as it does in credentialKey. A whitespace-only api_key
        // therefore both takes the node-identity path and lands in the "entra" cache entry.
        return apiKey == null || apiKey.isBlank();
    }

    @Override
    public String name() {
        return "azure";
    }

    @Override
    public int maxBatchSize() {
        return 16;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType, Map<String, String> providerConfig) {
        requireNonBlank(providerConfig, ENDPOINT);
        // Uses the same resolution as buildDelegate and cacheKey, so anything that passes here
        // also resolves to a deployment when the delegate is built.
        String deployment = resolveDeployment(modelId, providerConfig);
        if (deployment == null || deployment.isBlank()) {
            throw new IllegalArgumentException(
                    "Azure provider requires a model_id or [" + DEPLOYMENT + "] in provider_config");
        }
        if (dimensions <= 0) {
            throw new IllegalArgumentException("Azure provider requires a positive dimension");
        }
        // This is an exact match, so a null contentType or any other value, such as "image", is
        // rejected.
        if (!"text".equals(contentType)) {
            throw new IllegalArgumentException(
                    "Azure OpenAI embeddings are text-only; content_type ["
                            + contentType + "] is not supported (use azure_vision for images)");
        }
        // Runs last and without access authorization, so at validation time only the parse and
        // HTTPS rules apply.
        checkEndpoint(providerConfig, false);
    }

    @Override
    protected io.skylite.core.embeddings.EmbeddingProvider buildDelegate(String modelId, int dimensions,
                                                    Map<String, String> providerConfig) throws EmbeddingException {
        // required trims the endpoint while cacheKey uses the raw value. Endpoints that differ
        // only in surrounding spaces therefore get separate cache entries that hold identical
        // clients.
        String endpoint = required(providerConfig, ENDPOINT);
        String deployment = resolveDeployment(modelId, providerConfig);
        if (deployment == null || deployment.isBlank()) {
            throw new EmbeddingException(
                    "Azure provider requires a model_id or [" + DEPLOYMENT + "] in provider_config");
        }
        String apiVersion = providerConfig.get(API_VERSION);
        String apiKey = providerConfig.get(API_KEY);

        // Optional values are passed through as given, including nulls.
        return new AzureEmbeddingProvider(endpoint, deployment, dimensions, apiVersion, apiKey);
    }

    @Override
    protected String cacheKey(String modelId, int dimensions, Map<String, String> providerConfig) {
        // Example: endpoint E, deployment "d", 256 dimensions, and no api_version or api_key
        // produce "E|d|256||entra".
        return String.join("|",
                providerConfig.getOrDefault(ENDPOINT, ""),
                emptyIfNull(resolveDeployment(modelId, providerConfig)),
                Integer.toString(dimensions),
                providerConfig.getOrDefault(API_VERSION, ""),
                // Static key carries a fingerprint of its value so a rotated key
                // forces a rebuild (see AbstractSharedLibEmbeddingProvider#credentialKey).
                // Absence signals node-identity auth.
                credentialKey(providerConfig.get(API_KEY), "key", "entra"));
    }

    /** {@code deployment} in provider_config wins over the generic {@code modelId}. */
    private static String resolveDeployment(String modelId, Map<String, String> providerConfig) {
        // Example: deployment " prod " with modelId "m" resolves to "prod". A blank deployment
        // with modelId "m" gives "m". When both are absent the result is null, and both callers
        // reject it.
        String deployment = providerConfig.get(DEPLOYMENT);
        if (deployment != null && !deployment.isBlank()) {
            return deployment.trim();
        }
        return modelId;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static void requireNonBlank(Map<String, String> providerConfig, String key) {
        String value = providerConfig.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Azure provider requires [" + key + "] in provider_config");
        }
    }
}
