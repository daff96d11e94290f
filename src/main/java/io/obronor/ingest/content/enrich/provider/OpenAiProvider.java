/*
 * Embeds text batches through the OpenAI Embeddings API. embed reads api_key from the per-call
 * provider config and picks the endpoint, either the default constant or a configured override
 * that goes through ProviderEndpoints.authorize. It then sends batches of up to 100 texts to
 * callApi, which builds the JSON body, POSTs it with a bearer token and parses data[*].embedding
 * in parseEmbeddings. Only text is handled: the interface defaults for embedInputs and
 * supportsImages stay in force. The instance owns its ProviderHttpClient and closes it in close.
 */
package io.obronor.ingest.content.enrich.provider;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jayway.jsonpath.JsonPath;

import io.obronor.ingest.content.source.SourceAccessController;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * OpenAI embedding provider using the Embeddings API.
 *
 * <p>The API key is read from {@code api_key} in the provider config. The
 * optional {@code endpoint} override defaults to
 * {@code https://api.openai.com/v1/embeddings}.</p>
 */
public class OpenAiProvider implements EmbeddingProvider {

    private static final String DEFAULT_ENDPOINT = "https://api.openai.com/v1/embeddings";
    /**
     * Fixed size; unlike HttpProvider, the batch size cannot be changed from the provider config.
     */
    private static final int MAX_BATCH = 100;

    private final Supplier<SourceAccessController> sourceAccess;

    /** Transport owned by this provider; closed in {@link #close()}. */
    private final ProviderHttpClient http;

    /** Creates a provider without a source access controller. */
    public OpenAiProvider() {
        // A supplier that returns null, passed on to authorize when an endpoint override is
        // configured.
        this(() -> null);
    }

    public OpenAiProvider(Supplier<SourceAccessController> sourceAccess) {
        this(sourceAccess, new ProviderHttpClient());
    }

    /** Creates a provider with the given transport. */
    public OpenAiProvider(Supplier<SourceAccessController> sourceAccess, ProviderHttpClient http) {
        // A null supplier is replaced by one that returns null, so embed can call get() directly.
        this.sourceAccess = sourceAccess == null ? () -> null : sourceAccess;
        this.http = http;
    }

    @Override
    public String name() {
        return "openai";
    }

    @Override
    public List<float[]> embed(List<String> contents,
                                String modelId,
                                int dimensions,
                                String contentType,
                                Map<String, String> providerConfig) throws EmbeddingException {

        // The API key comes from the provider config.
        String apiKey = providerConfig.get("api_key");

        // An empty key counts as missing, and the check runs before any endpoint is resolved or
        // request sent.
        if (apiKey == null || apiKey.isEmpty()) {
            throw new EmbeddingException(
                "OpenAI API key not configured. Name the node setting that holds it in provider_config [api_key_setting].");
        }

        String configured = providerConfig.get("endpoint");
        // The default endpoint is used as is; only a configured override is passed to
        // ProviderEndpoints.authorize.
        URI endpoint = configured == null ? URI.create(DEFAULT_ENDPOINT)
            : ProviderEndpoints.authorize(sourceAccess.get(), configured, "endpoint");

        // Process in batches
        List<float[]> allEmbeddings = new ArrayList<>();
        // Example: 250 texts give batches of 100, 100 and 50, and their vectors are appended in
        // batch order.
        for (int i = 0; i < contents.size(); i += MAX_BATCH) {
            List<String> batch = contents.subList(i, Math.min(i + MAX_BATCH, contents.size()));
            // The endpoint and key are resolved once per embed call, so every batch goes to the
            // same URI.
            allEmbeddings.addAll(callApi(batch, modelId, dimensions, apiKey, endpoint));
        }
        return allEmbeddings;
    }

    private List<float[]> callApi(List<String> batch, String modelId, int dimensions,
                                   String apiKey, URI endpoint) throws EmbeddingException {

        // Build JSON request body manually
        String inputJson = batch.stream()
            .map(s -> "\"" + escapeJson(s) + "\"")
            .collect(Collectors.joining(",", "[", "]"));

        // Example: model m, texts ["a"] and dimensions 256 give
        // {"model":"m","input":["a"],"dimensions":256}. validate rejects dimensions of zero or
        // less, but embed itself does not check them.
        String requestBody = "{\"model\":\"" + escapeJson(modelId) + "\""
            + ",\"input\":" + inputJson
            + ",\"dimensions\":" + dimensions
            + "}";

        ProviderHttpClient.Response response;
        try {
            response = http.post(endpoint,
                Map.of("Authorization", "Bearer " + apiKey, "Content-Type", "application/json"),
                requestBody);
        } catch (ProviderHttpClient.ResponseTooLargeException e) {
            // Oversized responses are non-retryable, while any other IOException is retryable.
            throw new EmbeddingException(
                "Failed to call OpenAI embedding API: " + e.getMessage(), e, false);
        } catch (IOException e) {
            throw new EmbeddingException("Failed to call OpenAI embedding API", e, true);
        }

        if (response.status() != 200) {
            // 429 and any status of 500 or above are retryable; every other non-200 status is not.
            boolean retryable = response.status() == 429 || response.status() >= 500;
            throw new EmbeddingException(
                "OpenAI API returned status " + response.status() + ": "
                    + ResponseSnippet.of(response.body()), retryable);
        }

        // The expected count is this batch's size, not the total input count.
        return parseEmbeddings(response.body(), batch.size());
    }

    private List<float[]> parseEmbeddings(String responseBody, int expectedCount) throws EmbeddingException {
        try {
            // Extract embeddings using JSONPath: $.data[*].embedding
            List<List<Number>> rawEmbeddings = JsonPath.read(responseBody, "$.data[*].embedding");

            // Vectors are taken in the order of the data array and must number exactly as many as
            // the batch.
            if (rawEmbeddings.size() != expectedCount) {
                throw new EmbeddingException(
                    "Expected " + expectedCount + " embeddings, got " + rawEmbeddings.size());
            }

            List<float[]> embeddings = new ArrayList<>();
            for (List<Number> raw : rawEmbeddings) {
                // Each number is narrowed to float; an empty embedding gives a zero-length vector.
                float[] vector = new float[raw.size()];
                for (int i = 0; i < raw.size(); i++) {
                    vector[i] = raw.get(i).floatValue();
                }
                embeddings.add(vector);
            }
            return embeddings;
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, such as malformed JSON, a missing data path or non-numeric
            // values, becomes a non-retryable parse error.
            throw new EmbeddingException("Failed to parse OpenAI response", e, false);
        }
    }

    @Override
    public int maxBatchSize() {
        return MAX_BATCH;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType,
                         Map<String, String> providerConfig) {
        // Checks presence only; an empty key passes here but fails in embed.
        if (providerConfig.get("api_key") == null) {
            throw new IllegalArgumentException("OpenAI provider requires [api_key] in provider_config");
        }
        if (dimensions <= 0) {
            throw new IllegalArgumentException(
                "OpenAI provider requires a positive [dimensions], got [" + dimensions + "]");
        }
        // A null content type is rejected as well, since "text".equals(null) is false.
        if (!"text".equals(contentType)) {
            throw new IllegalArgumentException(
                "OpenAI provider only supports content_type [text], got [" + contentType + "]");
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
