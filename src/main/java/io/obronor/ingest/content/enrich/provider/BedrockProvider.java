/*
 * Embeds text and images through Amazon Bedrock by sending one InvokeModel request per input.
 * embedInputs checks the region and fetches or builds an SDK client from a bounded cache keyed on
 * the region plus a credential fingerprint. For each input it builds a request body shaped by the
 * model-id prefix and reads the vector back out with JsonPath. Titan text, Titan multimodal and
 * Cohere are told apart by prefix, and unrecognised ids fall back to the Titan text format. Call
 * failures become EmbeddingExceptions that are retryable only when the message points at
 * throttling or unavailability; parse failures are never retryable.
 */
package io.obronor.ingest.content.enrich.provider;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jayway.jsonpath.JsonPath;

import io.obronor.ingest.content.cache.BoundedClientCache;
import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.skylite.embedding.AwsRegion;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * Amazon Bedrock embedding provider. Calls the Bedrock InvokeModel API
 * directly via the AWS SDK; model-family request/response shapes are hand-built.
 *
 * <p>Supported model families:
 * <ul>
 *   <li>{@code amazon.titan-embed-text-*} — Titan Text Embeddings</li>
 *   <li>{@code amazon.titan-embed-image-*} — Titan Multimodal Image Embeddings</li>
 *   <li>{@code cohere.embed-*} — Cohere Embed (text only)</li>
 * </ul>
 */
public class BedrockProvider implements EmbeddingProvider {

    /**
     * The prefixes are matched with startsWith, so any version suffix after them is accepted.
     */
    static final String TITAN_TEXT_PREFIX = "amazon.titan-embed-text";
    static final String TITAN_IMAGE_PREFIX = "amazon.titan-embed-image";
    static final String COHERE_PREFIX = "cohere.embed";

    /**
     * Creates the provider with the production client factory
     * ({@link #buildClient}). Package-private test-visibility instances are
     * built via {@link #BedrockProvider(BiFunction)}.
     */
    public BedrockProvider() {
        this(BedrockProvider::buildClient);
    }

    /**
     * Test-visibility ctor: lets tests inject a factory that returns mock
     * {@link BedrockRuntimeClient}s so the client cache can be exercised
     * without instantiating real HTTP-backed clients.
     */
    BedrockProvider(BiFunction<String, Map<String, String>, BedrockRuntimeClient> clientFactory) {
        // The factory is invoked only on cache misses in getOrCreateClient, never once per
        // request.
        this.clientFactory = clientFactory;
    }

    /**
     * Cache of one {@link BedrockRuntimeClient} per (region + credentials)
     * combination. AWS SDK v2 clients hold a connection pool and own internal
     * threads, so they are reused rather than rebuilt per call.
     *
     * <p>Bounded by {@link BoundedClientCache}. {@link #close()} closes any
     * still-cached client.
     */
    private final BoundedClientCache<BedrockRuntimeClient> clients =
            new BoundedClientCache<>("Bedrock client");

    private final BiFunction<String, Map<String, String>, BedrockRuntimeClient> clientFactory;

    // Connection pool and timeout config for the AWS SDK's underlying Apache HTTP client.
    private static final Duration CONNECTION_TTL = Duration.ofSeconds(60);
    private static final Duration CONNECTION_MAX_IDLE = Duration.ofSeconds(30);
    private static final Duration CONNECTION_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration SOCKET_TIMEOUT = Duration.ofSeconds(60);
    /**
     * The API call timeout bounds the whole call across SDK retries, while the attempt timeout
     * bounds each try. At most two full 60-second attempts fit inside 120 seconds.
     */
    private static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(120);
    private static final Duration API_CALL_ATTEMPT_TIMEOUT = Duration.ofSeconds(60);
    private static final int MAX_CONNECTIONS = 64;

    @Override
    public String name() {
        return "bedrock";
    }

    @Override
    public List<float[]> embed(List<String> contents, String modelId, int dimensions,
                               String contentType, Map<String, String> providerConfig)
            throws EmbeddingException {
        List<EmbeddingInput> inputs = new ArrayList<>();
        for (String text : contents) {
            inputs.add(EmbeddingInput.text(text));
        }
        return embedInputs(inputs, modelId, dimensions, providerConfig);
    }

    @Override
    public List<float[]> embedInputs(List<EmbeddingInput> inputs, String modelId, int dimensions,
                                     Map<String, String> providerConfig) throws EmbeddingException {
        String region = providerConfig.get("region");
        // An empty region is rejected here as well as a null one, before any client is looked up.
        if (region == null || region.isEmpty()) {
            throw new EmbeddingException("Bedrock provider requires [region] in provider_config");
        }
        if (!AwsRegion.isValid(region)) {
            throw new EmbeddingException("Bedrock provider " + AwsRegion.message());
        }

        // Bedrock InvokeModel API processes one input at a time.
        // Send each input sequentially, collect results.
        BedrockRuntimeClient client = getOrCreateClient(region, providerConfig);
        try {
            List<float[]> results = new ArrayList<>();
            // Results keep the input order. If any input fails, the vectors already fetched are
            // dropped and the whole call throws.
            for (EmbeddingInput input : inputs) {
                results.add(invokeModel(client, input, modelId, dimensions));
            }
            return results;
        } catch (EmbeddingException e) {
            // An EmbeddingException is rethrown as is, keeping its own retry flag. Only other
            // exceptions are wrapped, and they are marked retryable.
            throw e;
        } catch (Exception e) {
            throw new EmbeddingException("Failed to call Bedrock embedding API", e, true);
        }
    }

    @Override
    public int maxBatchSize() {
        return 1; // Bedrock InvokeModel API processes one input per call
    }

    @Override
    public boolean supportsImages() {
        return true;
    }

    @Override
    public void validate(String modelId, int dimensions, String contentType,
                         Map<String, String> providerConfig) {
        // Only null is rejected here, so an empty region goes on to AwsRegion.validate.
        // embedInputs repeats the region check at call time.
        if (providerConfig.get("region") == null) {
            throw new IllegalArgumentException("Bedrock provider requires [region] in provider_config");
        }
        // No AWS credentials are needed to validate the region.
        AwsRegion.validate(providerConfig.get("region"));
        if (modelId == null || modelId.isEmpty()) {
            throw new IllegalArgumentException("Bedrock provider requires a model_id");
        }

        // Titan Multimodal only supports 1024 dimensions
        if (isTitanImage(modelId) && dimensions != 1024) {
            throw new IllegalArgumentException(
                    "Titan Multimodal (amazon.titan-embed-image-v1) only supports 1024 dimensions, got [" + dimensions + "]");
        }

        // Image content types are only valid with Titan Multimodal
        if (!isTitanImage(modelId) && !"text".equals(contentType)) {
            throw new IllegalArgumentException(
                    "Bedrock model [" + modelId + "] only supports content_type [text], got [" + contentType + "]");
        }
    }

    /**
     * Builds the model-specific request JSON, calls InvokeModel, and parses the response.
     */
    private float[] invokeModel(BedrockRuntimeClient client, EmbeddingInput input,
                                String modelId, int dimensions) throws EmbeddingException {
        String requestBody = buildRequestBody(input, modelId, dimensions);

        try {
            InvokeModelRequest request = InvokeModelRequest.builder()
                    .modelId(modelId)
                    .contentType("application/json")
                    .accept("application/json")
                    .body(SdkBytes.fromUtf8String(requestBody))
                    .build();

            InvokeModelResponse response = client.invokeModel(request);
            String responseJson = response.body().asUtf8String();

            return parseEmbedding(responseJson, modelId);

        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            // Retryability is judged from the exception message text; see isRetryable.
            boolean retryable = isRetryable(e);
            throw new EmbeddingException(
                    "Bedrock InvokeModel failed for model [" + modelId + "]: " + e.getMessage(),
                    e, retryable);
        }
    }

    /**
     * Builds the JSON request body for the given model family.
     */
    String buildRequestBody(EmbeddingInput input, String modelId, int dimensions) {
        // Prefixes are checked in this order. A model id that matches none of them, or a null id,
        // gets the Titan text body.
        if (isTitanText(modelId)) {
            return buildTitanTextRequest(input.getText(), dimensions);
        }
        if (isTitanImage(modelId)) {
            // Only the multimodal body carries image bytes. The other formats read getText and
            // ignore any image on the input.
            return buildTitanImageRequest(input);
        }
        if (isCohere(modelId)) {
            return buildCohereRequest(input.getText());
        }
        // Default to Titan text format for unknown text models
        return buildTitanTextRequest(input.getText(), dimensions);
    }

    private String buildTitanTextRequest(String text, int dimensions) {
        // Example: text hi with 256 dimensions gives
        // {"inputText":"hi","dimensions":256,"normalize":true}.
        return "{\"inputText\":\"" + escapeJson(text) + "\",\"dimensions\":" + dimensions + ",\"normalize\":true}";
    }

    private String buildTitanImageRequest(EmbeddingInput input) {
        StringBuilder sb = new StringBuilder("{");
        // hasField places a comma only when both fields are present. An input with neither text
        // nor image yields {}.
        boolean hasField = false;
        if (input.hasText()) {
            sb.append("\"inputText\":\"").append(escapeJson(input.getText())).append("\"");
            hasField = true;
        }
        if (input.hasImage()) {
            if (hasField) {
                sb.append(",");
            }
            // The image bytes are sent as standard Base64. The MIME type is not part of this body.
            String base64Image = Base64.getEncoder().encodeToString(input.getImageData());
            sb.append("\"inputImage\":\"").append(base64Image).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

    private String buildCohereRequest(String text) {
        // The single text goes into a one-element texts array. input_type and truncate are the
        // same on every call.
        return "{\"texts\":[\"" + escapeJson(text) + "\"],\"input_type\":\"search_document\",\"truncate\":\"END\"}";
    }

    /**
     * Parses the embedding vector from the Bedrock response using JsonPath.
     */
    float[] parseEmbedding(String responseJson, String modelId) throws EmbeddingException {
        try {
            // Cohere returns a list of vectors, and only the first is kept because each request
            // carries one text. Every other family is read from a single embedding array.
            if (isCohere(modelId)) {
                @SuppressWarnings("unchecked")
                List<List<Number>> embeddings = JsonPath.read(responseJson, "$.embeddings");
                if (embeddings.isEmpty()) {
                    // Thrown directly and passed through by the catch below, so it keeps its
                    // default retry setting instead of being wrapped.
                    throw new EmbeddingException("Empty embeddings array in Cohere response");
                }
                return toFloatArray(embeddings.get(0));
            } else {
                // Titan response: { "embedding": [0.1, 0.2, ...] }
                @SuppressWarnings("unchecked")
                List<Number> embedding = JsonPath.read(responseJson, "$.embedding");
                return toFloatArray(embedding);
            }
        } catch (EmbeddingException e) {
            throw e;
        } catch (Exception e) {
            // Marked non-retryable, unlike call failures in invokeModel.
            throw new EmbeddingException(
                    "Failed to parse Bedrock response for model [" + modelId + "]", e, false);
        }
    }

    private float[] toFloatArray(List<Number> numbers) {
        float[] vec = new float[numbers.size()];
        for (int i = 0; i < numbers.size(); i++) {
            // floatValue narrows each JSON number, so precision beyond a float is lost.
            vec[i] = numbers.get(i).floatValue();
        }
        return vec;
    }

    /**
     * Creates (or returns the cached) Bedrock client for the given region and
     * credentials. AWS SDK v2 clients are thread-safe and hold a connection
     * pool, so one is shared across callers.
     *
     * <p>The cache is bounded — see {@link BoundedClientCache}.
     *
     * <p>Package-private for tests so the cache-hit path can be exercised
     * without instantiating real network clients.
     */
    BedrockRuntimeClient getOrCreateClient(String region, Map<String, String> providerConfig) {
        // A cache hit returns the existing client even if other provider_config keys have changed,
        // because only the region and credentials enter the key.
        return clients.getOrBuild(cacheKey(region, providerConfig),
                () -> clientFactory.apply(region, providerConfig));
    }

    /** Visible for testing. */
    int cachedClientCount() {
        return clients.size();
    }

    /**
     * Production client factory: builds a connection-pooled, timeout-bounded
     * {@link BedrockRuntimeClient}. Split out so tests can substitute a mock
     * factory that returns mock clients and verify cache behaviour without
     * needing real AWS creds or a real HTTP client.
     */
    private static BedrockRuntimeClient buildClient(String region, Map<String, String> providerConfig) {
        AwsCredentialsProvider credentialsProvider = buildCredentials(providerConfig);
        // The credentials provider is fixed when the client is built. New credentials reach
        // Bedrock only through a new cache key and therefore a new client.
        return BedrockRuntimeClient.builder()
                .region(Region.of(region))
                .credentialsProvider(credentialsProvider)
                .httpClientBuilder(ApacheHttpClient.builder()
                        .connectionTimeToLive(CONNECTION_TTL)
                        .connectionMaxIdleTime(CONNECTION_MAX_IDLE)
                        .tcpKeepAlive(true)
                        .maxConnections(MAX_CONNECTIONS)
                        .connectionTimeout(CONNECTION_TIMEOUT)
                        .socketTimeout(SOCKET_TIMEOUT))
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .apiCallTimeout(API_CALL_TIMEOUT)
                        .apiCallAttemptTimeout(API_CALL_ATTEMPT_TIMEOUT)
                        .build())
                .build();
    }

    /**
     * Client cache key: the region plus a fingerprint of the configured
     * credentials, so rotated credentials force a client rebuild.
     */
    static String cacheKey(String region, Map<String, String> providerConfig) {
        // Reads the same three keys as buildCredentials, so every credential input to a client is
        // part of its key. Absent keys are passed to the fingerprint as null.
        String accessKey = providerConfig.get("access_key");
        String secretKey = providerConfig.get("secret_key");
        String sessionToken = providerConfig.get("session_token");
        // Example: region us-east-1 with keys A, S and no token gives "us-east-1|" followed by the
        // fingerprint of (A, S, null).
        return region + "|" + CredentialFingerprint.of(accessKey, secretKey, sessionToken);
    }

    /** Closes every cached Bedrock client (SDK clients hold connection pools
     * + internal threads). */
    @Override
    public void close() {
        clients.close();
    }

    /**
     * Builds the credentials provider from provider_config, or falls back to the default chain.
     */
    public static AwsCredentialsProvider buildCredentials(Map<String, String> providerConfig) {
        String accessKey = providerConfig.get("access_key");
        String secretKey = providerConfig.get("secret_key");
        String sessionToken = providerConfig.get("session_token");

        // Static credentials need both a non-empty access key and a non-empty secret key. A
        // session token alone, or only one of the keys, falls through to the default chain.
        if (accessKey != null && !accessKey.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
            if (sessionToken != null && !sessionToken.isEmpty()) {
                return StaticCredentialsProvider.create(
                        AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
            }
            return StaticCredentialsProvider.create(
                    AwsBasicCredentials.create(accessKey, secretKey));
        }

        // Fall back to the default credentials chain (env vars, instance profile, etc.)
        return DefaultCredentialsProvider.builder().build();
    }

    static boolean isTitanText(String modelId) {
        return modelId != null && modelId.startsWith(TITAN_TEXT_PREFIX);
    }

    static boolean isTitanImage(String modelId) {
        return modelId != null && modelId.startsWith(TITAN_IMAGE_PREFIX);
    }

    static boolean isCohere(String modelId) {
        return modelId != null && modelId.startsWith(COHERE_PREFIX);
    }

    private static boolean isRetryable(Exception e) {
        // Matching is on substrings of the message, so a null message, or a throttling error
        // worded differently, is treated as non-retryable.
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        return msg.contains("ThrottlingException")
                || msg.contains("ServiceUnavailable")
                || msg.contains("TooManyRequestsException");
    }

    private static String escapeJson(String s) {
        // Jackson escapes the quote, the backslash and every control character below 0x20.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }
}
