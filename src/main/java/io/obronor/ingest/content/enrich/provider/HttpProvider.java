/*
 * Sends embedding requests to a configurable JSON HTTP endpoint and reads the vectors back with a
 * JSONPath. Each public embed method first resolves an EndpointConfig from the per-call provider
 * config and splits the inputs into batches of config.maxBatch. It builds one JSON body per batch,
 * a texts array or an inputs array once images appear, and hands it to post. post authorizes the
 * URI, adds headers and maps failures to EmbeddingException. Each response must hold exactly one
 * entry per input in its batch, and batch results are concatenated in input order. The instance
 * owns its ProviderHttpClient and releases it in close.
 */
package io.obronor.ingest.content.enrich.provider;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jayway.jsonpath.JsonPath;

import io.obronor.ingest.content.source.SourceAccessController;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Generic HTTP embedding provider for a custom endpoint.
 *
 * <p>POSTs a JSON body to the configured endpoint and extracts the vectors
 * from the JSON response with a JSONPath.</p>
 *
 * <p>Config: endpoint, auth_header, response_embedding_path (JSONPath),
 * max_batch_size.</p>
 *
 * <p>Supports image and multimodal inputs via the {@code inputs} array format.
 * When image inputs are present, uses the {@code inputs} array instead of
 * {@code texts}.</p>
 */
public class HttpProvider implements EmbeddingProvider {

    /**
     * Batch size for each POST when the provider config has no max_batch_size.
     */
    private static final int DEFAULT_MAX_BATCH = 50;

    /**
     * Queried on every post rather than once. It may yield null, and that null is passed straight
     * to ProviderEndpoints.authorize.
     */
    private final Supplier<SourceAccessController> sourceAccess;

    /** Transport owned by this provider; closed in {@link #close()}. */
    private final ProviderHttpClient http;

    /** Creates a provider without a source access controller. */
    public HttpProvider() {
        this(() -> null);
    }

    public HttpProvider(Supplier<SourceAccessController> sourceAccess) {
        this(sourceAccess, new ProviderHttpClient());
    }

    /** Creates a provider with the given transport. */
    public HttpProvider(Supplier<SourceAccessController> sourceAccess, ProviderHttpClient http) {
        // A null supplier is replaced by one that returns null, so post can call get() without its
        // own null check.
        this.sourceAccess = sourceAccess == null ? () -> null : sourceAccess;
        this.http = http;
    }

    @Override
    public String name() {
        return "http";
    }

    @Override
    public List<float[]> embed(List<String> contents,
                                String modelId,
                                int dimensions,
                                String contentType,
                                Map<String, String> providerConfig) throws EmbeddingException {

        // Resolved on every call; a missing or empty endpoint throws before any batch is sent.
        EndpointConfig config = resolveConfig(providerConfig);

        // Process in batches if needed
        List<float[]> allEmbeddings = new ArrayList<>();
        // Example: 120 texts with maxBatch 50 give the ranges [0,50), [50,100) and [100,120). That
        // is three POSTs, whose vectors are appended in that order.
        for (int i = 0; i < contents.size(); i += config.maxBatch) {
            List<String> batch = contents.subList(i, Math.min(i + config.maxBatch, contents.size()));
            // Only the texts and modelId go into the body; dimensions and contentType are not
            // sent, and this overload never adds is_query.
            String requestBody = buildTextsRequest(batch, modelId);
            // If any batch throws, the exception propagates and the vectors already collected from
            // earlier batches are dropped.
            allEmbeddings.addAll(callEndpoint(requestBody, config, batch.size()));
        }
        return allEmbeddings;
    }

    @Override
    public List<float[]> embedInputs(List<EmbeddingInput> inputs,
                                     String modelId,
                                     int dimensions,
                                     Map<String, String> providerConfig) throws EmbeddingException {

        // Check if any inputs have images - if so, use the inputs format; otherwise use texts format
        boolean hasImage = inputs.stream().anyMatch(EmbeddingInput::hasImage);

        // The format is decided once for the whole call. With no image anywhere, every batch uses
        // the texts format through embed; a single image switches every batch to the inputs
        // format, including batches that hold only text.
        if (!hasImage) {
            // Text-only path - use existing texts format
            List<String> texts = new ArrayList<>();
            for (EmbeddingInput input : inputs) {
                texts.add(input.getText());
            }
            return embed(texts, modelId, dimensions, "text", providerConfig);
        }

        // Multimodal path - use inputs format
        EndpointConfig config = resolveConfig(providerConfig);

        List<float[]> allEmbeddings = new ArrayList<>();
        // Batching mirrors embed, so the same maxBatch example applies, and results stay
        // index-aligned with inputs.
        for (int i = 0; i < inputs.size(); i += config.maxBatch) {
            List<EmbeddingInput> batch = inputs.subList(i, Math.min(i + config.maxBatch, inputs.size()));
            // This overload passes no provider config to the builder, so is_query is never sent on
            // this path.
            String requestBody = buildInputsRequest(batch, modelId);
            allEmbeddings.addAll(callEndpoint(requestBody, config, batch.size()));
        }
        return allEmbeddings;
    }

    @Override
    public List<List<float[]>> embedInputsMultiVector(List<EmbeddingInput> inputs,
                                                       String modelId,
                                                       int dimensions,
                                                       Map<String, String> providerConfig) throws EmbeddingException {
        // Uses the dedicated `multi_vector_endpoint` when configured. Each batch's
        // body sends either {"texts":[...]} (text-only) or {"inputs":[...]} (when
        // any input carries an image).
        EndpointConfig config = resolveConfig(providerConfig, true);

        // Pre-sized to the number of inputs, since each input yields exactly one token matrix.
        List<List<float[]>> all = new ArrayList<>(inputs.size());
        // Unlike embedInputs, the body format is chosen separately for each batch here.
        for (int i = 0; i < inputs.size(); i += config.maxBatch) {
            List<EmbeddingInput> batch = inputs.subList(i, Math.min(i + config.maxBatch, inputs.size()));
            boolean hasImage = false;
            // The scan stops at the first image. Inputs before it must have text, but inputs after
            // it are not checked, so an input with neither text nor image after an image is sent
            // as {}.
            for (EmbeddingInput input : batch) {
                if (input.hasImage()) {
                    hasImage = true;
                    break;
                }
                if (!input.hasText()) {
                    throw new EmbeddingException(
                        "multi-vector HTTP embed requires text or image inputs");
                }
            }
            // Both builders receive providerConfig here, so an is_query flag in it is included in
            // the body.
            String requestBody = hasImage
                ? buildInputsRequest(batch, modelId, providerConfig)
                : buildTextsRequest(
                    batch.stream().map(EmbeddingInput::getText).collect(
                        Collectors.toList()), modelId, providerConfig);
            // callEndpointMultiVector checks that the response has one token matrix per input in
            // this batch.
            all.addAll(callEndpointMultiVector(requestBody, config, batch.size()));
        }
        return all;
    }

    private List<float[]> callEndpoint(String requestBody, EndpointConfig config, int expectedCount)
            throws EmbeddingException {

        // expectedCount is the batch size, so a response with a different number of vectors fails
        // the whole batch.
        String body = post(requestBody, config, "HTTP embedding endpoint");
        return parseEmbeddings(body, config.responsePath, expectedCount);
    }

    private List<List<float[]>> callEndpointMultiVector(String requestBody, EndpointConfig config,
                                                        int expectedCount) throws EmbeddingException {
        // Shares post with the single-vector path, so authorization, headers and status handling
        // are identical; only parsing differs.
        String body = post(requestBody, config, "HTTP multi-vector embedding endpoint");
        return parseMultiVectorEmbeddings(body, config.responsePath, expectedCount);
    }

    /**
     * Authorizes the endpoint against the source access policy and POSTs the body,
     * mapping transport failures and non-200 statuses onto {@link EmbeddingException}.
     */
    private String post(String requestBody, EndpointConfig config, String what) throws EmbeddingException {
        // Authorization runs on every POST. It receives the config key the URI came from, either
        // endpoint or multi_vector_endpoint.
        URI endpoint = ProviderEndpoints.authorize(sourceAccess.get(), config.endpoint, config.endpointKey);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // An empty auth_header is treated like a missing one. The value is sent as the whole
        // Authorization header, so it must include any scheme prefix.
        if (config.authHeader != null && !config.authHeader.isEmpty()) {
            headers.put("Authorization", config.authHeader);
        }

        ProviderHttpClient.Response response;
        try {
            response = http.post(endpoint, headers, requestBody);
        } catch (ProviderHttpClient.ResponseTooLargeException e) {
            throw new EmbeddingException("Failed to call " + what + ": " + e.getMessage(), e, false);
        } catch (IOException e) {
            throw new EmbeddingException("Failed to call " + what, e, true);
        }
        if (response.status() != 200) {
            // 429 and any status of 500 or above are retryable. All other statuses are
            // non-retryable failures, including other 2xx codes such as 201.
            boolean retryable = response.status() == 429 || response.status() >= 500;
            throw new EmbeddingException(what + " returned status " + response.status() + ": "
                + ResponseSnippet.of(response.body()), retryable);
        }

        return response.body();
    }

    private static String buildTextsRequest(List<String> texts, String modelId) {
        // A null config means no is_query field.
        return buildTextsRequest(texts, modelId, null);
    }

    private static String buildTextsRequest(List<String> texts, String modelId,
                                             Map<String, String> providerConfig) {
        // Build JSON with texts array + optional model field
        String textsJson = texts.stream()
            .map(s -> "\"" + escapeJson(s) + "\"")
            .collect(Collectors.joining(",", "[", "]"));
        // Example: texts ["a","b"], model m and is_query=TRUE give
        // {"texts":["a","b"],"model":"m","is_query":true}.
        String requestBody = "{\"texts\":" + textsJson;
        // The model field is omitted when modelId is null or empty.
        if (modelId != null && !modelId.isEmpty()) {
            requestBody += ",\"model\":\"" + escapeJson(modelId) + "\"";
        }
        // is_query matches "true" case-insensitively; any other value, or a missing key, leaves
        // the field out.
        if (providerConfig != null && "true".equalsIgnoreCase(providerConfig.getOrDefault("is_query", ""))) {
            requestBody += ",\"is_query\":true";
        }
        requestBody += "}";
        return requestBody;
    }

    /**
     * Builds a request body using the {@code inputs} array format for
     * multimodal and image embedding.
     *
     * <pre>{@code
     * {
     *   "inputs": [
     *     {"text": "some text", "image": "base64...", "image_mime_type": "image/png"},
     *     ...
     *   ]
     * }
     * }</pre>
     */
    private static String buildInputsRequest(List<EmbeddingInput> inputs, String modelId) {
        // With a null config, no is_query field is written.
        return buildInputsRequest(inputs, modelId, null);
    }

    private static String buildInputsRequest(List<EmbeddingInput> inputs, String modelId,
                                              Map<String, String> providerConfig) {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"inputs\":[");

        // Commas are written before every element except the first, so the array stays valid for
        // any size, including [] for an empty batch.
        for (int i = 0; i < inputs.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(buildSingleInput(inputs.get(i)));
        }

        sb.append("]");
        // Same optional model and is_query rules as the texts format.
        if (modelId != null && !modelId.isEmpty()) {
            sb.append(",\"model\":\"").append(escapeJson(modelId)).append("\"");
        }
        if (providerConfig != null && "true".equalsIgnoreCase(providerConfig.getOrDefault("is_query", ""))) {
            sb.append(",\"is_query\":true");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Builds a single input object for the {@code inputs} array.
     *
     * @param input the embedding input
     * @return the JSON string for this input
     */
    private static String buildSingleInput(EmbeddingInput input) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // hasField records whether a comma must come before the image field; an input with neither
        // text nor image produces {}.
        boolean hasField = false;

        if (input.hasText()) {
            sb.append("\"text\":\"").append(escapeJson(input.getText())).append("\"");
            hasField = true;
        }

        if (input.hasImage()) {
            if (hasField) {
                sb.append(",");
            }
            // The image bytes are written without escaping, because the standard Base64 alphabet
            // holds no characters that JSON requires escaping.
            String base64 = Base64.getEncoder().encodeToString(input.getImageData());
            sb.append("\"image\":\"").append(base64).append("\"");
            sb.append(",\"image_mime_type\":\"").append(escapeJson(input.getImageMimeType())).append("\"");
        }

        sb.append("}");
        return sb.toString();
    }

    private static EndpointConfig resolveConfig(Map<String, String> providerConfig) throws EmbeddingException {
        return resolveConfig(providerConfig, false);
    }

    /**
     * Resolves endpoint settings. For {@code multiVector}, prefers the dedicated
     * {@code multi_vector_endpoint} when it is set.
     */
    private static EndpointConfig resolveConfig(Map<String, String> providerConfig, boolean multiVector)
            throws EmbeddingException {
        // endpointKey starts as "endpoint" and changes only when the multi-vector override is
        // used, so authorization can refer to the right config key.
        String endpoint = providerConfig.get("endpoint");
        // The config key the endpoint came from.
        String endpointKey = "endpoint";
        if (multiVector) {
            String multiVectorEndpoint = providerConfig.get("multi_vector_endpoint");
            // An empty multi_vector_endpoint falls back to endpoint, the same as a missing one.
            if (multiVectorEndpoint != null && !multiVectorEndpoint.isEmpty()) {
                endpoint = multiVectorEndpoint;
                endpointKey = "multi_vector_endpoint";
            }
        }
        if (endpoint == null || endpoint.isEmpty()) {
            throw new EmbeddingException("HTTP provider requires [endpoint] in provider_config");
        }

        // The default path $.embeddings expects a top-level embeddings array holding one vector
        // per input.
        String responsePath = providerConfig.getOrDefault("response_embedding_path", "$.embeddings");
        String authHeader = providerConfig.get("auth_header");
        int maxBatch = DEFAULT_MAX_BATCH;
        String maxBatchStr = providerConfig.get("max_batch_size");
        if (maxBatchStr != null) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
            // reaches the caller without being wrapped in an EmbeddingException.
            maxBatch = Integer.parseInt(maxBatchStr);
        }

        return new EndpointConfig(endpoint, endpointKey, responsePath, authHeader, maxBatch);
    }

    /** Resolved endpoint settings for one embed call. */
    private record EndpointConfig(String endpoint, String endpointKey, String responsePath, String authHeader,
                                  int maxBatch) {
    }

    private List<float[]> parseEmbeddings(String responseBody, String jsonPath, int expectedCount)
            throws EmbeddingException {
        try {
            // Use JSONPath to extract embeddings arrays
            List<List<Number>> rawEmbeddings = JsonPath.read(responseBody, jsonPath);
            // Comparing against the batch size means a response that merges or drops inputs fails
            // here, instead of shifting vectors onto the wrong inputs.
            if (rawEmbeddings.size() != expectedCount) {
                throw new EmbeddingException(
                    "Expected " + expectedCount + " embeddings, got " + rawEmbeddings.size());
            }

            List<float[]> embeddings = new ArrayList<>();
            for (List<Number> raw : rawEmbeddings) {
                embeddings.add(toFloatArray(raw));
            }
            return embeddings;
        } catch (EmbeddingException e) {
            // Rethrown as is, so the count error keeps its own message rather than being rewrapped
            // as a parse failure.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a non-retryable parse error. This covers malformed JSON, a
            // path that is not found, and an element that is not a list of numbers, which surfaces
            // as ClassCastException.
            throw new EmbeddingException(
                "Failed to parse embedding response using JSONPath [" + jsonPath + "]", e, false);
        }
    }

    /**
     * Parses a per-input token matrix: each entry at {@code jsonPath} is itself an
     * array of token vectors. A response where each entry is a single flat vector
     * is the single-vector shape and fails here.
     */
    private List<List<float[]>> parseMultiVectorEmbeddings(String responseBody, String jsonPath, int expectedCount)
            throws EmbeddingException {
        try {
            Object root = JsonPath.read(responseBody, jsonPath);
            // A JSONPath that selects an object or a scalar fails here instead of later with a
            // cast error.
            if (!(root instanceof List<?> perInput)) {
                throw new EmbeddingException(
                    "Multi-vector response at [" + jsonPath + "] must be a JSON array");
            }
            // Same one-entry-per-input rule as the single-vector parser.
            if (perInput.size() != expectedCount) {
                throw new EmbeddingException(
                    "Expected multi-vector embeddings for " + expectedCount + " inputs, got " + perInput.size());
            }
            List<List<float[]>> out = new ArrayList<>(perInput.size());
            for (Object item : perInput) {
                if (!(item instanceof List<?> vectors)) {
                    throw new EmbeddingException("Each multi-vector entry must be an array of vectors");
                }
                // Only the first element is inspected to tell the two shapes apart; an empty entry
                // is accepted and yields an empty token list for that input.
                if (!vectors.isEmpty() && vectors.get(0) instanceof Number) {
                    // A flat numeric array is one vector, i.e. the single-vector wire
                    // shape; emitting it as a 1×D matrix would silently mis-score
                    // instead of failing.
                    throw new EmbeddingException(
                        "Multi-vector response looks like single-vector embeddings. Expected "
                            + "embeddings[i] = [[dim...], [dim...], ...] for token models.");
                }
                List<float[]> tokenVectors = new ArrayList<>(vectors.size());
                for (Object v : vectors) {
                    // Each token vector must be a list. Its elements are not checked here, and a
                    // non-number element surfaces as ClassCastException, which is wrapped below as
                    // a parse failure.
                    if (!(v instanceof List)) {
                        throw new EmbeddingException("Each token vector must be a numeric array");
                    }
                    tokenVectors.add(toFloatArray((List<Number>) v));
                }
                out.add(tokenVectors);
            }
            return out;
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException(
                "Failed to parse multi-vector embedding response using JSONPath [" + jsonPath + "]",
                e, false);
        }
    }

    /**
     * Each number is narrowed to float, so double values lose precision; an empty list gives a
     * zero-length vector.
     */
    private static float[] toFloatArray(List<Number> raw) {
        float[] vector = new float[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            vector[i] = raw.get(i).floatValue();
        }
        return vector;
    }

    @Override
    public int maxBatchSize() {
        // Always reports the default, even when a call's provider config sets a different
        // max_batch_size.
        return DEFAULT_MAX_BATCH;
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType,
                         Map<String, String> providerConfig) {
        // Only the presence of endpoint is checked. An empty string passes here but fails in
        // resolveConfig at call time, and multi_vector_endpoint is not required.
        if (providerConfig.get("endpoint") == null) {
            throw new IllegalArgumentException("HTTP provider requires [endpoint] in provider_config");
        }
        // Syntax check only; the endpoint is authorized at call time.
        ProviderEndpoints.validateSyntax(providerConfig);
    }

    /**
     * Closes the owned transport.
     */
    @Override
    public void close() {
        try {
            // An IOException from the transport is swallowed, so close never throws it.
            http.close();
        } catch (IOException ignored) {
        }
    }

    private static String escapeJson(String s) {
        // Jackson escapes the quote, the backslash and every control character below 0x20.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }
}
