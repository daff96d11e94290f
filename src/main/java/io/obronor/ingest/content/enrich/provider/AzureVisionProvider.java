/*
 * Adapter for Azure AI Vision that accepts text and image inputs and reports a batch size of one.
 * validate checks the endpoint and the dimension. buildDelegate creates the vendor client on a
 * cache miss, and cacheKey covers every config value that client is built from. modelId plays no
 * part in building or keying, so two model ids with the same config share one delegate. As with
 * the text provider, a missing or blank api_key selects node identity, which adds the HTTPS
 * endpoint rule.
 */
package io.obronor.ingest.content.enrich.provider;

import io.obronor.ingest.content.source.SourceAccessController;
import io.skylite.embedding.AzureVisionEmbeddingProvider;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Azure AI Vision (multimodal) image and text embeddings via the skylite-core vendor
 * wire-format class {@link AzureVisionEmbeddingProvider}.
 *
 * <p>Required provider_config keys:
 * <ul>
 *   <li>{@code endpoint} - Azure AI Vision resource URL</li>
 * </ul>
 *
 * <p>Optional provider_config keys:
 * <ul>
 *   <li>{@code api_version}</li>
 *   <li>{@code model_version}</li>
 *   <li>{@code api_key} - omit to use the node identity via the vendor class</li>
 * </ul>
 *
 * <p>{@code modelId} is not used to build the delegate.
 */
public final class AzureVisionProvider extends AbstractSharedLibEmbeddingProvider {

    static final String ENDPOINT = "endpoint";
    static final String API_VERSION = "api_version";
    static final String MODEL_VERSION = "model_version";
    static final String API_KEY = "api_key";

    public AzureVisionProvider() {}
    public AzureVisionProvider(Supplier<SourceAccessController> sourceAccess) {
        super(sourceAccess);
    }

    @Override
    protected String configuredEndpoint(Map<String, String> providerConfig) {
        return providerConfig.get(ENDPOINT);
    }

    @Override
    protected boolean usesNodeIdentity(Map<String, String> providerConfig) {
        String apiKey = providerConfig.get(API_KEY);
        // The same blank-means-absent rule as credentialKey keeps the auth path and the cache
        // entry in step.
        return apiKey == null || apiKey.isBlank();
    }

    @Override
    public String name() {
        return "azure_vision";
    }

    @Override
    public int maxBatchSize() {
        return 1;
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType, Map<String, String> providerConfig) {
        // contentType is never checked, unlike in the text provider, so any content type passes
        // validation.
        requireNonBlank(providerConfig, ENDPOINT);
        if (dimensions <= 0) {
            throw new IllegalArgumentException("Azure Vision provider requires a positive dimension");
        }
        // Authorization is deferred to embed time. Validation only parses the endpoint and applies
        // the HTTPS rule.
        checkEndpoint(providerConfig, false);
    }

    @Override
    protected io.skylite.core.embeddings.EmbeddingProvider buildDelegate(String modelId, int dimensions,
                                                    Map<String, String> providerConfig) throws EmbeddingException {
        String endpoint = required(providerConfig, ENDPOINT);
        String apiVersion = providerConfig.get(API_VERSION);
        String modelVersion = providerConfig.get(MODEL_VERSION);
        String apiKey = providerConfig.get(API_KEY);
        // Optional values go to the vendor class as given, including nulls. dimensions is the only
        // non-config input.
        return new AzureVisionEmbeddingProvider(endpoint, dimensions, apiVersion, modelVersion, apiKey);
    }

    @Override
    protected String cacheKey(String modelId, int dimensions, Map<String, String> providerConfig) {
        // Example: endpoint E, 512 dimensions, model_version V, no api_version and an api key give
        // "E|512||V|key|" followed by the key's fingerprint.
        return String.join("|",
                providerConfig.getOrDefault(ENDPOINT, ""),
                Integer.toString(dimensions),
                providerConfig.getOrDefault(API_VERSION, ""),
                providerConfig.getOrDefault(MODEL_VERSION, ""),
                credentialKey(providerConfig.get(API_KEY), "key", "entra"));
    }

    private static void requireNonBlank(Map<String, String> providerConfig, String key) {
        String value = providerConfig.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Azure Vision provider requires [" + key + "] in provider_config");
        }
    }
}
