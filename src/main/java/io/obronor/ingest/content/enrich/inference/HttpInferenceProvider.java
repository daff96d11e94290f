/*
 * Sends a whole batch of inputs to a configured HTTP endpoint as one JSON POST and maps the JSON
 * reply back to one output per input. infer resolves the per-call config, builds the body with
 * buildRequest, authorizes and posts it in callEndpoint, then hands the reply to parseResponse
 * along with the input count. The endpoint is checked against the access controller from the
 * supplier on every call, just before the request is sent. Output objects are read loosely:
 * missing or wrongly typed fields fall back to null, zero or empty values instead of failing, but
 * the number of outputs must equal the number of inputs.
 */
package io.obronor.ingest.content.enrich.inference;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.jayway.jsonpath.JsonPath;

import io.obronor.ingest.content.enrich.provider.ProviderEndpoints;
import io.obronor.ingest.content.enrich.provider.ProviderHttpClient;
import io.obronor.ingest.content.enrich.provider.ResponseSnippet;
import io.obronor.ingest.content.source.SourceAccessController;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Generic HTTP inference provider for custom model servers.
 * <p>
 * Sends a generic JSON request with the following structure:
 * <pre>
 * {
 *   "inputs": [
 *     {
 *       "text": "passage text",            // optional
 *       "image": "base64...",             // optional
 *       "image_mime_type": "image/png",    // present if image is present
 *       "prompt": "per-request prompt"     // optional
 *     }
 *   ],
 *   "task_type": "ocr",
 *   "model": "model-id"
 * }
 * </pre>
 *
 * <h3>Response parsing:</h3>
 * Uses a JSONPath expression from config to locate the outputs array within
 * the response body. Optional {@code text}, {@code boxes}, {@code confidence}
 * and {@code regions} fields of each output object are mapped if present.
 *
 * <h3>Config keys:</h3>
 * <ul>
 *   <li>{@code endpoint} — the inference endpoint URL (required)</li>
 *   <li>{@code response_text_path} — JSONPath from response root to the outputs array,
 *       inclusive of the array (default: {@code $.outputs})</li>
 *   <li>{@code auth_header} — optional Authorization header value
 *       (e.g. {@code Bearer ...})</li>
 * </ul>
 */
public class HttpInferenceProvider implements InferenceProvider {

    /**
     * Queried on each call, so the controller in effect at call time is used; the default supplier
     * returns null.
     */
    private final Supplier<SourceAccessController> sourceAccess;
    /**
     * A single client is reused across calls and closed by close().
     */
    private final ProviderHttpClient http;

    /** Constructor without a source access controller. */
    public HttpInferenceProvider() {
        this(() -> null);
    }

    public HttpInferenceProvider(Supplier<SourceAccessController> sourceAccess) {
        this(sourceAccess, new ProviderHttpClient());
    }

    public HttpInferenceProvider(Supplier<SourceAccessController> sourceAccess, ProviderHttpClient http) {
        // A null supplier is replaced by one that returns null, so callEndpoint can call get()
        // without a null check.
        this.sourceAccess = sourceAccess != null ? sourceAccess : () -> null;
        this.http = http;
    }

    @Override
    public String name() {
        return "http";
    }

    @Override
    public InferenceResult infer(List<InferenceInput> inputs, String modelId,
                                 String taskType, Map<String, String> providerConfig)
            throws InferenceException {
        // Resolved on every call; nothing from provider_config is kept between calls.
        EndpointConfig config = resolveConfig(providerConfig);

        // Build the request body
        String requestBody = buildRequest(inputs, modelId, taskType);

        // Call the endpoint
        String responseBody = callEndpoint(requestBody, config);

        // Parse the response
        return parseResponse(responseBody, config.responseTextPath, inputs.size());
    }

    @Override
    public void validate(String modelId, String taskType, Map<String, String> providerConfig) {
        // Only presence and syntax are checked here; whether the endpoint may be reached is
        // decided later by ProviderEndpoints.authorize, at call time.
        if (providerConfig.get("endpoint") == null) {
            throw new IllegalArgumentException(
                    "HTTP inference provider requires [endpoint] in provider_config");
        }
        ProviderEndpoints.validateSyntax(providerConfig);
    }

    @Override
    public void close() {
        // An IOException from closing the HTTP client is swallowed, so close() never throws it.
        try {
            http.close();
        } catch (IOException ignored) {
            // close failures are ignored
        }
    }

    // ---- Request building ----

    /**
     * Build the standard request JSON body.
     */
    private String buildRequest(List<InferenceInput> inputs, String modelId, String taskType) {
        StringBuilder sb = new StringBuilder();
        // Example: two inputs with task ocr and model m give
        // {"inputs":[{...},{...}],"task_type":"ocr","model":"m"}.
        sb.append("{\"inputs\":[");

        for (int i = 0; i < inputs.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(buildSingleInput(inputs.get(i)));
        }

        sb.append("],\"task_type\":\"").append(escapeJson(taskType)).append("\"");
        // The model key is left out entirely when modelId is null or empty.
        if (modelId != null && !modelId.isEmpty()) {
            sb.append(",\"model\":\"").append(escapeJson(modelId)).append("\"");
        }
        sb.append("}");

        return sb.toString();
    }

    private String buildSingleInput(InferenceInput input) {
        StringBuilder sb = new StringBuilder("{");
        // Fields are written in the order text, image, image_mime_type, prompt; this flag and the
        // hasImage check decide where commas go. An input with none of them is sent as {}.
        boolean hasField = false;

        if (input.hasText()) {
            sb.append("\"text\":\"").append(escapeJson(input.getText())).append("\"");
            hasField = true;
        }

        if (input.hasImage()) {
            if (hasField) sb.append(",");
            // Base64 output needs no JSON escaping; the mime type always follows the image and is
            // never sent without it.
            sb.append("\"image\":\"").append(Base64.getEncoder().encodeToString(input.getImageData())).append("\"");
            sb.append(",\"image_mime_type\":\"").append(escapeJson(input.getImageMimeType())).append("\"");
        }

        if (input.hasPrompt()) {
            if (hasField || input.hasImage()) sb.append(",");
            sb.append("\"prompt\":\"").append(escapeJson(input.getPrompt())).append("\"");
        }

        sb.append("}");
        return sb.toString();
    }

    /** Minimal JSON string escaping. */
    private static String escapeJson(String s) {
        // Jackson escapes the quote, the backslash and every control character below 0x20.
        return new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }

    // ---- HTTP call ----

    private String callEndpoint(String requestBody, EndpointConfig config) throws InferenceException {
        // SSRF guard: authorize the configured endpoint before any outbound call.
        URI endpoint = ProviderEndpoints.authorize(sourceAccess.get(), config.endpoint, "endpoint");

        // Headers are built only after authorize has accepted the endpoint, so a refused endpoint
        // sends nothing; Authorization is added only for a non-empty auth_header.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (config.authHeader != null && !config.authHeader.isEmpty()) {
            headers.put("Authorization", config.authHeader);
        }

        ProviderHttpClient.Response response;
        // The oversized-response catch comes first so that case is reported as non-retryable,
        // while any other IOException, such as a connection failure, is retryable.
        try {
            response = http.post(endpoint, headers, requestBody);
        } catch (ProviderHttpClient.ResponseTooLargeException e) {
            // Oversized response — not retryable.
            throw new InferenceException("Failed to call HTTP inference endpoint: " + e.getMessage(),
                    e, false);
        } catch (IOException e) {
            throw new InferenceException("Failed to call HTTP inference endpoint", e, true);
        }

        // Only 200 counts as success, so 201 or 204 also fail. Example: 503 or 429 is retryable,
        // while 404 or a 3xx redirect is not. The message carries a snippet of the response body.
        if (response.status() != 200) {
            // Retryable: 429, 5xx. Non-retryable: 4xx (except 429).
            boolean retryable = response.status() == 429 || response.status() >= 500;
            throw new InferenceException(
                    "HTTP inference endpoint returned status " + response.status()
                            + ": " + ResponseSnippet.of(response.body()),
                    retryable);
        }

        return response.body();
    }

    // ---- Response parsing ----

    /**
     * Parse the response body using JSONPath.
     * The JSONPath expression locates the outputs array within the response root.
     * Each output object in the array is mapped to an {@link InferenceOutput}.
     */
    InferenceResult parseResponse(String responseBody, String jsonPath, int expectedCount)
            throws InferenceException {
        try {
            // Read the outputs array using JSONPath
            List<Map<String, Object>> rawOutputs = JsonPath.read(responseBody, jsonPath);

            // Outputs are matched to inputs only by position, so a count mismatch, such as 3
            // inputs and 2 outputs, fails the whole batch.
            if (rawOutputs.size() != expectedCount) {
                throw new InferenceException(
                        "Expected " + expectedCount + " outputs, got " + rawOutputs.size());
            }

            List<InferenceOutput> outputs = new ArrayList<>();
            for (Map<String, Object> raw : rawOutputs) {
                // A missing or non-string text becomes null rather than an error.
                String text = raw.get("text") instanceof String s ? s : null;

                Float confidence = null;
                if (raw.get("confidence") instanceof Number n) {
                    confidence = n.floatValue();
                }

                List<InferenceOutput.BoundingBox> boxes = parseBoundingBoxes(raw.get("boxes"));
                List<InferenceOutput.Region> regions = parseRegions(raw.get("regions"));

                // Regions take precedence: when any region parses, the output holds only the
                // segments, and the text, boxes and confidence of that object are dropped.
                if (!regions.isEmpty()) {
                    outputs.add(InferenceOutput.ofSegments(regions));
                } else {
                    outputs.add(InferenceOutput.of(text, boxes, confidence, null));
                }
            }

            return new InferenceResult(outputs);

        } catch (InferenceException e) {
            throw e;
        } catch (Exception e) {
            // Catches JsonPath errors for a missing path and ClassCastException when the path
            // points at something other than an array of objects, reporting all of them as
            // non-retryable with the path in the message.
            throw new InferenceException(
                    "Failed to parse inference response using JSONPath [" + jsonPath + "]", e, false);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<InferenceOutput.BoundingBox> parseBoundingBoxes(Object boxesObj) {
        // Anything other than a non-empty list yields an empty list; items that are not objects
        // are skipped.
        if (!(boxesObj instanceof List<?> rawList) || rawList.isEmpty()) {
            return List.of();
        }
        List<InferenceOutput.BoundingBox> boxes = new ArrayList<>();
        for (Object item : rawList) {
            if (item instanceof Map<?, ?> m) {
                Map<String, Object> boxMap = (Map<String, Object>) m;
                // Missing or non-numeric fields default to 0 and a missing text to "", so a
                // malformed box still appears, with zero geometry.
                String text = boxMap.get("text") instanceof String s ? s : "";
                double x = boxMap.get("x") instanceof Number n ? n.doubleValue() : 0;
                double y = boxMap.get("y") instanceof Number n ? n.doubleValue() : 0;
                double width = boxMap.get("width") instanceof Number n ? n.doubleValue() : 0;
                double height = boxMap.get("height") instanceof Number n ? n.doubleValue() : 0;
                double conf = boxMap.get("confidence") instanceof Number n ? n.doubleValue() : 0;
                boxes.add(new InferenceOutput.BoundingBox(text, x, y, width, height, conf));
            }
        }
        // A list holding no object items gives the same empty immutable list as having no boxes at
        // all.
        return boxes.isEmpty() ? List.of() : boxes;
    }

    @SuppressWarnings("unchecked")
    private static List<InferenceOutput.Region> parseRegions(Object regionsObj) {
        if (!(regionsObj instanceof List<?> rawList) || rawList.isEmpty()) {
            return List.of();
        }
        List<InferenceOutput.Region> regions = new ArrayList<>();
        for (Object item : rawList) {
            if (item instanceof Map<?, ?> m) {
                Map<String, Object> r = (Map<String, Object>) m;
                String label = r.get("label") instanceof String s ? s : "";
                double score = r.get("score") instanceof Number n ? n.doubleValue() : 0;

                List<double[]> polygon = parsePolygon(r.get("polygon"));

                // Derive x,y,width,height from polygon if not provided directly
                double x = 0, y = 0, w = 0, h = 0;
                // Explicit coordinates win only when x is a number; y, width and height then
                // default to 0 one by one, and the polygon is not used for them.
                if (r.get("x") instanceof Number) {
                    x = ((Number) r.get("x")).doubleValue();
                    y = r.get("y") instanceof Number n ? n.doubleValue() : 0;
                    w = r.get("width") instanceof Number n ? n.doubleValue() : 0;
                    h = r.get("height") instanceof Number n ? n.doubleValue() : 0;
                } else if (!polygon.isEmpty()) {
                    // Starting the maxima at -Double.MAX_VALUE, not Double.MIN_VALUE (the smallest
                    // positive double), keeps negative coordinates correct.
                    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
                    double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
                    for (double[] p : polygon) {
                        minX = Math.min(minX, p[0]); minY = Math.min(minY, p[1]);
                        maxX = Math.max(maxX, p[0]); maxY = Math.max(maxY, p[1]);
                    }
                    // Example: polygon [[1,2],[4,2],[4,6]] gives x=1, y=2, w=3, h=4.
                    x = minX; y = minY; w = maxX - minX; h = maxY - minY;
                }

                // Without area_fraction, the area falls back to w*h in the same units as the
                // coordinates, 12 for the polygon example above; with neither a numeric x nor a
                // polygon, every value stays 0.
                double area = r.get("area_fraction") instanceof Number n
                        ? n.doubleValue() : w * h;
                regions.add(new InferenceOutput.Region(label, score, polygon, x, y, w, h, area));
            }
        }
        return regions.isEmpty() ? List.of() : regions;
    }

    @SuppressWarnings("unchecked")
    private static List<double[]> parsePolygon(Object polygonObj) {
        if (!(polygonObj instanceof List<?> pts) || pts.isEmpty()) {
            return List.of();
        }
        List<double[]> polygon = new ArrayList<>();
        for (Object pt : pts) {
            // A point needs at least two numeric entries; extra entries are ignored, and malformed
            // points are skipped without failing the region.
            if (pt instanceof List<?> pair && pair.size() >= 2
                    && pair.get(0) instanceof Number && pair.get(1) instanceof Number) {
                polygon.add(new double[]{
                    ((Number) pair.get(0)).doubleValue(),
                    ((Number) pair.get(1)).doubleValue()
                });
            }
        }
        return polygon.isEmpty() ? List.of() : polygon;
    }

    // ---- Configuration ----

    private static EndpointConfig resolveConfig(Map<String, String> providerConfig)
            throws InferenceException {
        String endpoint = providerConfig.get("endpoint");
        // Unlike validate, this also rejects an empty endpoint.
        if (endpoint == null || endpoint.isEmpty()) {
            throw new InferenceException(
                    "HTTP inference provider requires [endpoint] in provider_config");
        }
        // getOrDefault applies $.outputs only when the key is absent, so an explicitly empty value
        // is passed to JsonPath as it is.
        String responseTextPath = providerConfig.getOrDefault("response_text_path", "$.outputs");
        String authHeader = providerConfig.get("auth_header");

        return new EndpointConfig(endpoint, responseTextPath, authHeader);
    }

    /**
     * Built fresh on each infer call from provider_config and passed to callEndpoint and
     * parseResponse.
     */
    private record EndpointConfig(String endpoint, String responseTextPath, String authHeader) {
    }
}
