/* Stand-in for the outside library io.skylite.embedding (no registry serves it): Azure AI Vision multimodal embeddings. */
package io.skylite.embedding;

import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Azure AI Vision retrieval embeddings, one call per input:
 * {@code POST {endpoint}/computervision/retrieval:vectorizeText?api-version=..&model-version=..} with
 * {@code {"text":".."}}, or {@code ..retrieval:vectorizeImage?..} with the raw image bytes as
 * {@code application/octet-stream}; both answer {@code {"modelVersion":"..","vector":[..]}}. Text and image
 * together give the mean of the two vectors, which share one space. Authenticates with
 * {@code Ocp-Apim-Subscription-Key}, or with an Entra bearer token when no key is given.
 */
public final class AzureVisionEmbeddingProvider implements EmbeddingProvider {

    static final String DEFAULT_API_VERSION = "2024-02-01";
    static final String DEFAULT_MODEL_VERSION = "2023-04-15";

    private final String base;
    private final String query;
    private final int dimensions;
    private final String apiKey;

    public AzureVisionEmbeddingProvider(String endpoint, int dimensions, String apiVersion, String modelVersion,
                                        String apiKey) {
        this.base = VendorHttp.base(endpoint) + "/computervision/retrieval:";
        this.query = "?api-version=" + encode(apiVersion, DEFAULT_API_VERSION)
                + "&model-version=" + encode(modelVersion, DEFAULT_MODEL_VERSION);
        this.dimensions = dimensions;
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    private static String encode(String value, String fallback) {
        return URLEncoder.encode(value == null || value.isBlank() ? fallback : value, StandardCharsets.UTF_8);
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        List<float[]> vectors = new ArrayList<>(inputs.size());
        for (EmbeddingInput input : inputs) {
            float[] text = input.hasText()
                    ? vectorize("vectorizeText", "application/json", VendorHttp.json(Map.of("text", input.getText())))
                    : null;
            float[] image = input.hasImage()
                    ? vectorize("vectorizeImage", "application/octet-stream", input.getImageBytes())
                    : null;
            if (text == null && image == null) {
                throw new EmbeddingException("Azure AI Vision input has neither text nor image");
            }
            vectors.add(text == null ? image : image == null ? text : VendorHttp.mean(text, image, name()));
        }
        return EmbeddingResult.of(vectors);
    }

    private float[] vectorize(String operation, String contentType, byte[] body) throws EmbeddingException {
        Map<String, String> headers = apiKey != null
                ? Map.of("Ocp-Apim-Subscription-Key", apiKey)
                : Map.of("Authorization", "Bearer " + VendorHttp.entraToken());
        return VendorHttp.floats(
                VendorHttp.post(name(), URI.create(base + operation + query), headers, contentType, body).get("vector"),
                name());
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
    public int dimension() {
        return dimensions;
    }

    @Override
    public String name() {
        return "azure_vision";
    }
}
