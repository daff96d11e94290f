/*
 * Runs Claude inference on Bedrock by turning each input into a hand-built Messages API JSON body,
 * sending it with one InvokeModel call per input, and reading back the first text block, or a
 * clamped score for rerank. infer checks the region, gets a BedrockRuntimeClient from a cache
 * keyed by region and credential fingerprint, then walks the inputs in order through invokeModel,
 * buildRequestBody and parseResponse. The client cache is the only shared state; it lives as long
 * as the provider, and close() releases every cached client. validate is a separate, stricter
 * check of region, model and task that infer does not repeat.
 */
package io.obronor.ingest.content.enrich.inference;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jayway.jsonpath.JsonPath;

import io.obronor.ingest.content.cache.BoundedClientCache;
import io.obronor.ingest.content.cache.CredentialFingerprint;
import io.skylite.embedding.AwsRegion;
import io.skylite.embedding.BedrockCredentials;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.ApiCallAttemptTimeoutException;
import software.amazon.awssdk.core.exception.ApiCallTimeoutException;
import software.amazon.awssdk.core.exception.SdkServiceException;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

/**
 * AWS Bedrock inference provider using the Claude Messages API.
 * <p>
 * Sends images and/or text to Claude models via the Bedrock {@code InvokeModel}
 * API. Builds structured Messages API request bodies with base64-encoded images,
 * text prompts, system prompts, a fixed {@code anthropic_version} and a
 * configurable {@code max_tokens}.
 * <p>
 * Supports the following task types:
 * <ul>
 *   <li>{@code ocr} — OCR via image input</li>
 *   <li>{@code caption} — image captioning</li>
 *   <li>{@code rerank} — text relevance scoring; response is parsed to a
 *       decimal score in [0.0, 1.0]</li>
 *   <li>{@code summarize} — text summarization</li>
 *   <li>{@code classify} — text or image classification</li>
 *   <li>{@code extract_layout} — layout extraction from documents/images</li>
 * </ul>
 * <p>
 * Credentials are resolved from the provider config by {@link BedrockCredentials}.
 *
 * <h3>Config keys:</h3>
 * <ul>
 *   <li>{@code region} — AWS region (required)</li>
 *   <li>{@code prompt} — system prompt override (optional, per-task defaults)</li>
 *   <li>{@code max_tokens} — maximum response tokens (default: 4096)</li>
 * </ul>
 */
public class BedrockInferenceProvider implements InferenceProvider {

    /**
     * Checked only by validate; infer accepts any task string, and only ocr, caption and rerank
     * have their own default system prompt, while the rest get the generic one in
     * resolveSystemPrompt.
     */
    private static final Set<String> SUPPORTED_TASKS = Set.of(
            "ocr", "caption", "rerank", "summarize", "classify", "extract_layout");

    /**
     * Used when provider_config has no max_tokens entry or an empty one.
     */
    private static final int MAX_TOKENS_DEFAULT = 4096;

    /**
     * Sent as the system prompt, not as user content; the image itself goes in the user message
     * built by buildRequestBody.
     */
    private static final String DEFAULT_OCR_PROMPT =
            "Extract all visible text from this image. " +
            "Return only the extracted text, preserving the original layout and reading order as closely as possible. " +
            "Do not add commentary or formatting instructions.";

    private static final String DEFAULT_CAPTION_PROMPT =
            "Describe this image in detail. " +
            "Focus on the main subjects, setting, colors, and any text visible in the image.";

    /**
     * Asks for a bare number so that parseRerankResponse can take the first numeric token from the
     * reply.
     */
    private static final String DEFAULT_RERANK_SYSTEM_PROMPT =
            "You are a relevance scoring assistant. " +
            "Given a query and a passage, respond with ONLY a decimal number between 0.0 and 1.0 " +
            "representing how relevant the passage is to the query. " +
            "Do not include any other text.";

    // HTTP client configuration
    private static final Duration CONNECTION_TTL = Duration.ofSeconds(60);
    /**
     * Pooled connections idle for 30 s are evicted, and no connection is kept past the 60 s
     * time-to-live even while in use.
     */
    private static final Duration CONNECTION_MAX_IDLE = Duration.ofSeconds(30);
    private static final Duration CONNECTION_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Equal to the 120 s per-attempt timeout, so reading a single response may use the whole
     * attempt budget before the socket gives up.
     */
    private static final Duration SOCKET_TIMEOUT = Duration.ofSeconds(120);
    /**
     * Total wall-clock budget for an InvokeModel call, retries included, so a single
     * stuck LLM call can't hang a processor thread indefinitely.
     */
    static final Duration API_CALL_TIMEOUT = Duration.ofSeconds(180);
    /** Per-attempt timeout. */
    static final Duration API_CALL_ATTEMPT_TIMEOUT = Duration.ofSeconds(120);
    /**
     * The cap applies per client; each cache entry builds its own client and so its own pool of up
     * to 64 connections.
     */
    private static final int MAX_CONNECTIONS = 64;

    /**
     * Bedrock Runtime clients are cached per (region + credentials),
     * see {@link BoundedClientCache}.
     */
    private final BoundedClientCache<BedrockRuntimeClient> clients =
            new BoundedClientCache<>("Bedrock inference client");
    /**
     * Called with the region and the full provider_config, and only on a cache miss in
     * getOrCreateClient.
     */
    private final BiFunction<String, Map<String, String>, BedrockRuntimeClient> clientFactory;

    /** Production constructor — clients built via the AWS SDK. */
    public BedrockInferenceProvider() {
        // Delegates to buildClient, which resolves credentials and applies the pool and timeout
        // settings above.
        this(BedrockInferenceProvider::buildClient);
    }

    /** Test seam — inject a client factory. */
    BedrockInferenceProvider(BiFunction<String, Map<String, String>, BedrockRuntimeClient> clientFactory) {
        // Lets callers supply how a client is built; the cache still wraps it, so the factory runs
        // once per region and credential key.
        this.clientFactory = clientFactory;
    }

    @Override
    public String name() {
        return "bedrock";
    }

    @Override
    public InferenceResult infer(List<InferenceInput> inputs, String modelId, String taskType,
                                 Map<String, String> providerConfig) throws InferenceException {
        // Both null and empty regions fail here, before any client is built or cached, because
        // infer may be called with a config that never went through validate.
        String region = providerConfig.get("region");
        if (region == null || region.isEmpty()) {
            throw new InferenceException("Bedrock inference provider requires [region] in provider_config");
        }
        if (!AwsRegion.isValid(region)) {
            throw new InferenceException("Bedrock inference provider " + AwsRegion.message());
        }

        // Built or reused before the loop, so one client serves every input in the batch.
        BedrockRuntimeClient client = getOrCreateClient(region, providerConfig);

        try {
            List<InferenceOutput> outputs = new ArrayList<>();
            // Inputs run one after another, each as a separate InvokeModel call; the first failure
            // aborts the batch and discards outputs already collected, so a returned result always
            // has one output per input in input order.
            for (InferenceInput input : inputs) {
                outputs.add(invokeModel(client, input, modelId, taskType, providerConfig));
            }
            return new InferenceResult(outputs);
        } catch (InferenceException e) {
            // Rethrown unchanged so the retryable flag chosen in invokeModel or parseResponse is
            // kept.
            throw e;
        } catch (Exception e) {
            // Reached by exceptions that invokeModel lets through unwrapped. A configuration error,
            // for example a NumberFormatException from a non-numeric max_tokens in
            // buildRequestBody, is not retryable; anything else is.
            throw new InferenceException("Failed to call Bedrock inference API", e,
                    !(e instanceof IllegalArgumentException));
        }
    }

    @Override
    public void validate(String modelId, String taskType, Map<String, String> providerConfig) {
        // Unlike infer, this path reports problems with IllegalArgumentException; a null region is
        // caught here, and any other value is checked by AwsRegion.validate.
        String region = providerConfig.get("region");
        if (region == null) {
            throw new IllegalArgumentException(
                    "Bedrock inference provider requires [region] in provider_config");
        }

        AwsRegion.validate(region);

        // Checked only here; infer passes modelId to InvokeModel as given.
        if (modelId == null || modelId.isEmpty()) {
            throw new IllegalArgumentException(
                    "Bedrock inference provider requires a model_id");
        }

        if (!SUPPORTED_TASKS.contains(taskType)) {
            throw new IllegalArgumentException(
                    "Unsupported task type [" + taskType + "]. Supported: " + SUPPORTED_TASKS);
        }
    }

    private InferenceOutput invokeModel(BedrockRuntimeClient client, InferenceInput input,
                                         String modelId, String taskType,
                                         Map<String, String> providerConfig) throws InferenceException {
        // Built outside the try, so a failure while building the body is not wrapped here and
        // escapes to infer's catch-all.
        String requestBody = buildRequestBody(input, taskType, providerConfig);

        try {
            InvokeModelRequest request = InvokeModelRequest.builder()
                    .modelId(modelId)
                    .contentType("application/json")
                    .accept("application/json")
                    .body(SdkBytes.fromUtf8String(requestBody))
                    .build();

            // Blocking call, bounded by the 180 s total and 120 s per-attempt timeouts set in
            // buildClient.
            InvokeModelResponse response = client.invokeModel(request);
            String responseJson = response.body().asUtf8String();

            // parseResponse may throw InferenceException, which the next catch passes through
            // unchanged so its non-retryable flag is kept.
            return parseResponse(responseJson, taskType);

        } catch (InferenceException e) {
            throw e;
        } catch (Exception e) {
            // Retryability is decided by isRetryable; any other failure is reported as
            // non-retryable.
            boolean retryable = isRetryable(e);
            throw new InferenceException(
                    "Bedrock InvokeModel failed for model [" + modelId + "] task [" + taskType + "]: " + e.getMessage(),
                    e, retryable);
        }
    }

    /**
     * Build the Claude Messages API request body.
     * <p>
     * Constructs a JSON body with:
     * <ul>
     *   <li>{@code anthropic_version} — API version string</li>
     *   <li>{@code max_tokens} — maximum response length</li>
     *   <li>{@code system} — task-specific system prompt or user override</li>
     *   <li>{@code messages} — array with user message containing content blocks
     *       (image as base64, text, or both)</li>
     * </ul>
     */
    String buildRequestBody(InferenceInput input, String taskType, Map<String, String> providerConfig) {
        // Resolved per input, so inputs in one batch that carry their own prompts get different
        // system prompts.
        String systemPrompt = resolveSystemPrompt(input, taskType, providerConfig);
        int maxTokens = resolveMaxTokens(providerConfig);

        // Build content blocks for the user message
        StringBuilder sb = new StringBuilder();
        // Every string value taken from the input or config goes through escapeJson; base64 data
        // needs no escaping because its alphabet has no quote or backslash.
        sb.append("{\"anthropic_version\":\"bedrock-2023-05-31\",");
        sb.append("\"max_tokens\":").append(maxTokens).append(",");
        sb.append("\"system\":\"").append(escapeJson(systemPrompt)).append("\",");
        sb.append("\"messages\":[{\"role\":\"user\",\"content\":[");

        // Tracks whether a block was already written so the comma between the image and text
        // blocks lands correctly; the image always comes before the text.
        boolean hasContent = false;

        // Image content block (base64)
        if (input.hasImage()) {
            String mediaType = input.getImageMimeType();
            String base64 = Base64.getEncoder().encodeToString(input.getImageData());
            sb.append("{\"type\":\"image\",\"source\":{\"type\":\"base64\",\"media_type\":\"");
            sb.append(escapeJson(mediaType));
            sb.append("\",\"data\":\"").append(base64).append("\"}}");
            hasContent = true;
        }

        // Text content block
        if (input.hasText()) {
            if (hasContent) sb.append(",");
            sb.append("{\"type\":\"text\",\"text\":\"").append(escapeJson(input.getText())).append("\"}");
            hasContent = true;
        }

        // If neither image nor text, send prompt as text
        if (!hasContent && input.hasPrompt()) {
            sb.append("{\"type\":\"text\",\"text\":\"").append(escapeJson(input.getPrompt())).append("\"}");
        }

        // Closes the content array, the user message, the messages array and the root object, in
        // that order.
        sb.append("]}]}");

        return sb.toString();
    }

    /**
     * Resolve the system prompt: per-input prompt overrides provider config prompt,
     * which overrides the task-specific default.
     */
    private String resolveSystemPrompt(InferenceInput input, String taskType,
                                        Map<String, String> providerConfig) {
        // The per-input prompt wins over the config and the defaults; for example, an ocr input
        // with a prompt never uses DEFAULT_OCR_PROMPT.
        if (input.hasPrompt()) {
            return input.getPrompt();
        }

        String configPrompt = providerConfig.get("prompt");
        // An empty config prompt counts as unset and falls through to the task default.
        if (configPrompt != null && !configPrompt.isEmpty()) {
            return configPrompt;
        }

        return switch (taskType) {
            case "ocr" -> DEFAULT_OCR_PROMPT;
            case "caption" -> DEFAULT_CAPTION_PROMPT;
            case "rerank" -> DEFAULT_RERANK_SYSTEM_PROMPT;
            // Used for summarize, classify, extract_layout and any task not listed above.
            default -> "Analyze the provided content and respond concisely.";
        };
    }

    private int resolveMaxTokens(Map<String, String> providerConfig) {
        String maxTokensStr = providerConfig.get("max_tokens");
        if (maxTokensStr != null && !maxTokensStr.isEmpty()) {
            // No range check is made; a non-numeric value throws NumberFormatException out of
            // buildRequestBody.
            return Integer.parseInt(maxTokensStr);
        }
        return MAX_TOKENS_DEFAULT;
    }

    /**
     * Parse the Claude Messages API response and extract the text content.
     * <p>
     * Claude returns a response with a {@code content} array containing
     * objects with {@code type: "text"} and a {@code text} field. We extract
     * the first text block. For {@code rerank} tasks, the text is additionally
     * parsed as a decimal score.
     *
     * @param responseJson the raw JSON response from Bedrock
     * @param taskType the task type (used for rerank-specific score parsing)
     * @return an InferenceOutput with the extracted text and/or score
     */
    InferenceOutput parseResponse(String responseJson, String taskType) throws InferenceException {
        try {
            // A response without a content field makes JsonPath throw, and the outer catch turns
            // that into a non-retryable parse failure.
            List<Map<String, Object>> content = JsonPath.read(responseJson, "$.content");
            if (content.isEmpty()) {
                throw new InferenceException("Empty content array in Claude response");
            }

            // Find the first text content block
            String text = null;
            // Non-text blocks are skipped and only the first text block is kept; any later text
            // blocks are ignored.
            for (Map<String, Object> block : content) {
                if ("text".equals(block.get("type"))) {
                    text = (String) block.get("text");
                    break;
                }
            }

            if (text == null) {
                throw new InferenceException("No text content block in Claude response");
            }

            // For rerank tasks, parse the text as a relevance score
            if ("rerank".equals(taskType)) {
                // Rerank replies produce a score output instead of text.
                return parseRerankResponse(text);
            }

            return InferenceOutput.ofText(text);

        } catch (InferenceException e) {
            throw e;
        } catch (Exception e) {
            throw new InferenceException("Failed to parse Bedrock Claude response", e, false);
        }
    }

    /**
     * Matches the first unsigned integer or decimal, for example 0.85 in "Score: 0.85" or 7 in
     * "7".
     */
    private static final Pattern SCORE_PATTERN = Pattern.compile("(\\d+\\.\\d+|\\d+)");

    /**
     * Parse a rerank response by extracting a decimal score from text.
     * If parsing fails, throws InferenceException (non-retryable) rather than
     * defaulting to 0.0.
     */
    private InferenceOutput parseRerankResponse(String text) throws InferenceException {
        // find() scans for the first match anywhere in the text, so a reply like "Relevance: 0.85"
        // still yields 0.85.
        Matcher matcher = SCORE_PATTERN.matcher(text.trim());

        if (!matcher.find()) {
            throw new InferenceException(
                    "Failed to parse rerank score from Claude response: [" + text + "]",
                    false);
        }

        try {
            float score = Float.parseFloat(matcher.group(1));
            // Clamp to [0.0, 1.0]
            score = Math.max(0.0f, Math.min(1.0f, score));
            return InferenceOutput.ofScore(score);
        } catch (NumberFormatException e) {
            throw new InferenceException(
                    "Failed to parse rerank score from Claude response: [" + text + "]",
                    e, false);
        }
    }

    // ---- Client management ----

    BedrockRuntimeClient getOrCreateClient(String region, Map<String, String> providerConfig) {
        // The factory call is wrapped in a supplier, so a cache hit builds nothing and the factory
        // runs only for a key with no client yet.
        return clients.getOrBuild(cacheKey(region, providerConfig),
                () -> clientFactory.apply(region, providerConfig));
    }

    int cachedClientCount() {
        // Current number of distinct region-and-credential keys that hold a client.
        return clients.size();
    }

    /**
     * Cache key: region plus a fingerprint of any {@code access_key} / {@code secret_key} /
     * {@code session_token}, so clients are not shared across credentials.
     */
    static String cacheKey(String region, Map<String, String> config) {
        // Example: region us-east-1 with no explicit keys gives "us-east-1|" plus the fingerprint
        // of three nulls, so all configs using default credentials in that region share one
        // client. Other provider_config entries do not affect the key, so a later config with the
        // same key reuses the client built from the first config.
        return region + "|" + CredentialFingerprint.of(
                config.get("access_key"), config.get("secret_key"), config.get("session_token"));
    }

    @Override
    public void close() {
        // Closes every cached client through the cache.
        clients.close();
    }

    private static BedrockRuntimeClient buildClient(String region, Map<String, String> providerConfig) {
        // Credential resolution from the config is left to BedrockCredentials; this runs only on a
        // cache miss.
        AwsCredentialsProvider credentialsProvider = BedrockCredentials.resolve(providerConfig);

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
     * A throttling, 429 or 503 service error or an SDK call timeout is retryable; otherwise a
     * case-insensitive substring test on the message decides: for example, "ThrottlingException:
     * Rate exceeded" lowercases to contain "throttling" and is retryable, while a null message is
     * never retryable.
     */
    private static boolean isRetryable(Exception e) {
        // Retryable: throttling, 429, 503, and the SDK's own call timeouts. The SDK's status code
        // and error code decide first, since its messages need not name the exception.
        if (e instanceof SdkServiceException service
                && (service.isThrottlingException() || service.statusCode() == 503)) {
            return true;
        }
        if (e instanceof ApiCallTimeoutException || e instanceof ApiCallAttemptTimeoutException) {
            return true;
        }
        String msg = e.getMessage();
        if (msg == null) return false;
        String lower = msg.toLowerCase(Locale.ROOT);
        return lower.contains("throttling")
                || lower.contains("serviceunavailable")
                || lower.contains("toomanyrequests");
    }

    /** Minimal JSON string escaping. */
    private static String escapeJson(String s) {
        // Jackson escapes the quote, the backslash and every control character below 0x20.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }
}
