/* Stand-in for the outside library io.skylite.embedding (no registry serves it): Vertex AI embeddings. */
package io.skylite.embedding;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.auth.oauth2.GoogleCredentials;
import io.skylite.core.embeddings.EmbeddingException;
import io.skylite.core.embeddings.EmbeddingInput;
import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.embeddings.EmbeddingResult;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vertex AI embeddings through the publisher model's {@code :predict} method:
 * {@code POST {endpoint}/v1/projects/{p}/locations/{loc}/publishers/google/models/{model}:predict}, the endpoint
 * defaulting to {@code https://{loc}-aiplatform.googleapis.com}.
 * <ul>
 *   <li>Text models: {@code {"instances":[{"content":".."}],"parameters":{"outputDimensionality":N}}}, answered by
 *       {@code {"predictions":[{"embeddings":{"values":[..]}}]}}; the whole batch goes in one call.</li>
 *   <li>{@code multimodalembedding} models: one call per input with
 *       {@code {"instances":[{"text":"..","image":{"bytesBase64Encoded":".."}}],"parameters":{"dimension":N}}},
 *       answered by {@code {"predictions":[{"textEmbedding":[..],"imageEmbedding":[..]}]}}; text and image together
 *       give the mean of the two vectors, which share one space.</li>
 * </ul>
 * Authenticates with the static bearer token, or with the node's application default credentials.
 */
public final class VertexEmbeddingProvider implements EmbeddingProvider {

    private static final String SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    private final URI uri;
    private final String modelId;
    private final int dimensions;
    private final boolean multimodal;
    private final String staticToken;
    private final GoogleCredentials credentials;

    public VertexEmbeddingProvider(String project, String location, String modelId, int dimensions, String endpoint,
                                   String staticToken) throws EmbeddingException {
        String base = endpoint == null || endpoint.isBlank()
                ? "https://" + location + "-aiplatform.googleapis.com" : VendorHttp.base(endpoint);
        this.uri = URI.create(base + "/v1/projects/" + project + "/locations/" + location
                + "/publishers/google/models/" + modelId + ":predict");
        this.modelId = modelId;
        this.dimensions = dimensions;
        this.multimodal = modelId.contains("multimodalembedding");
        this.staticToken = staticToken == null || staticToken.isBlank() ? null : staticToken;
        try {
            this.credentials = this.staticToken != null ? null
                    : GoogleCredentials.getApplicationDefault().createScoped(SCOPE);
        } catch (IOException e) {
            throw new EmbeddingException("no Google application default credentials: " + e.getMessage(), e, false);
        }
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException {
        if (inputs.isEmpty()) {
            return EmbeddingResult.of(List.of());
        }
        List<float[]> vectors = new ArrayList<>(inputs.size());
        if (!multimodal) {
            List<Map<String, Object>> instances = new ArrayList<>(inputs.size());
            for (EmbeddingInput input : inputs) {
                if (!input.hasText() || input.hasImage()) {
                    throw new EmbeddingException("Vertex model [" + modelId + "] embeds text only");
                }
                instances.add(Map.of("content", input.getText()));
            }
            JsonNode predictions = predict(instances, Map.of("outputDimensionality", dimensions), inputs.size());
            for (JsonNode prediction : predictions) {
                vectors.add(VendorHttp.floats(prediction.path("embeddings").get("values"), name()));
            }
            return EmbeddingResult.of(vectors);
        }
        for (EmbeddingInput input : inputs) {
            Map<String, Object> instance = new LinkedHashMap<>();
            if (input.hasText()) {
                instance.put("text", input.getText());
            }
            if (input.hasImage()) {
                instance.put("image", Map.of("bytesBase64Encoded", Base64.getEncoder().encodeToString(input.getImageBytes())));
            }
            if (instance.isEmpty()) {
                throw new EmbeddingException("Vertex input has neither text nor image");
            }
            JsonNode prediction = predict(List.of(instance), Map.of("dimension", dimensions), 1).get(0);
            float[] text = input.hasText() ? VendorHttp.floats(prediction.get("textEmbedding"), name()) : null;
            float[] image = input.hasImage() ? VendorHttp.floats(prediction.get("imageEmbedding"), name()) : null;
            vectors.add(text == null ? image : image == null ? text : VendorHttp.mean(text, image, name()));
        }
        return EmbeddingResult.of(vectors);
    }

    private JsonNode predict(List<Map<String, Object>> instances, Map<String, Object> parameters, int expected)
            throws EmbeddingException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("instances", instances);
        body.put("parameters", parameters);
        JsonNode predictions = VendorHttp.post(name(), uri, Map.of("Authorization", "Bearer " + token()),
                "application/json", VendorHttp.json(body)).path("predictions");
        if (!predictions.isArray() || predictions.size() != expected) {
            throw new EmbeddingException("Vertex returned " + predictions.size() + " predictions for " + expected + " inputs");
        }
        return predictions;
    }

    private String token() throws EmbeddingException {
        if (staticToken != null) {
            return staticToken;
        }
        try {
            credentials.refreshIfExpired();
            return credentials.getAccessToken().getTokenValue();
        } catch (IOException e) {
            throw new EmbeddingException("could not refresh Google credentials: " + e.getMessage(), e, true);
        }
    }

    @Override
    public int maxBatchSize() {
        return 250;
    }

    @Override
    public boolean supportsImages() {
        return multimodal;
    }

    @Override
    public int dimension() {
        return dimensions;
    }

    @Override
    public String modelId() {
        return modelId;
    }

    @Override
    public String name() {
        return "vertex";
    }
}
