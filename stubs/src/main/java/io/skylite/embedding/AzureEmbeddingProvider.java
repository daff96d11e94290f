/* Stand-in for the outside library io.skylite.embedding (no registry serves it): Azure OpenAI text embeddings. */
package io.skylite.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Azure OpenAI embeddings: {@code POST {endpoint}/openai/deployments/{deployment}/embeddings?api-version=..}
 * with {@code {"input":[..],"dimensions":N}}, answered by {@code {"data":[{"index":i,"embedding":[..]}]}}.
 * Authenticates with the {@code api-key} header, or with an Entra bearer token when no key is given.
 */
public final class AzureEmbeddingProvider implements EmbeddingProvider {

    static final String DEFAULT_API_VERSION = "2024-10-21";

    private final URI uri;
    private final int dimensions;
    private final String apiKey;

    public AzureEmbeddingProvider(String endpoint, String deployment, int dimensions, String apiVersion, String apiKey) {
        this.uri = URI.create(VendorHttp.base(endpoint) + "/openai/deployments/"
                + URLEncoder.encode(deployment, StandardCharsets.UTF_8) + "/embeddings?api-version="
                + URLEncoder.encode(apiVersion == null || apiVersion.isBlank() ? DEFAULT_API_VERSION : apiVersion,
                        StandardCharsets.UTF_8));
        this.dimensions = dimensions;
        this.apiKey = apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        List<String> texts = new ArrayList<>(inputs.size());
        for (EmbeddingInput input : inputs) {
            if (!input.hasText() || input.hasImage()) {
                throw new EmbeddingException("Azure OpenAI embeddings take text only");
            }
            texts.add(input.getText());
        }
        if (texts.isEmpty()) {
            return EmbeddingResult.of(List.of());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("input", texts);
        body.put("dimensions", dimensions);
        Map<String, String> headers = apiKey != null
                ? Map.of("api-key", apiKey)
                : Map.of("Authorization", "Bearer " + VendorHttp.entraToken());
        JsonNode data = VendorHttp.post(name(), uri, headers, "application/json", VendorHttp.json(body)).path("data");
        if (!data.isArray() || data.size() != texts.size()) {
            throw new EmbeddingException("Azure OpenAI returned " + data.size() + " embeddings for " + texts.size() + " inputs");
        }
        // Entries are placed by their index, falling back to their position.
        float[][] vectors = new float[texts.size()][];
        for (int i = 0; i < data.size(); i++) {
            JsonNode entry = data.get(i);
            int index = entry.path("index").asInt(i);
            if (index < 0 || index >= vectors.length || vectors[index] != null) {
                throw new EmbeddingException("Azure OpenAI returned a bad embedding index [" + index + "]");
            }
            vectors[index] = VendorHttp.floats(entry.get("embedding"), name());
        }
        return EmbeddingResult.of(Arrays.asList(vectors));
    }

    @Override
    public int maxBatchSize() {
        return 16;
    }

    @Override
    public int dimension() {
        return dimensions;
    }

    @Override
    public String name() {
        return "azure";
    }
}
