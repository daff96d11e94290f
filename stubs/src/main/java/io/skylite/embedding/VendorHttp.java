/* Stand-in for the outside library io.skylite.embedding (no registry serves it): HTTP and JSON plumbing of its providers. */
package io.skylite.embedding;

import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;
import com.azure.identity.DefaultAzureCredentialBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.core.embeddings.EmbeddingException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/** Posts one request, demands status 200 and reads the JSON answer; also fetches Entra tokens. */
final class VendorHttp {

    static final ObjectMapper JSON = new ObjectMapper();

    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Scope of Azure OpenAI and Azure AI Vision tokens. */
    private static final String COGNITIVE_SERVICES_SCOPE = "https://cognitiveservices.azure.com/.default";

    private static volatile TokenCredential entra;

    private VendorHttp() {
    }

    /** 429 and 5xx answers and transport failures are retryable; other statuses are not. */
    static JsonNode post(String vendor, URI uri, Map<String, String> headers, String contentType, byte[] body)
            throws EmbeddingException {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        headers.forEach(request::header);
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new EmbeddingException(vendor + " request failed: " + e.getMessage(), e, true);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new EmbeddingException(vendor + " request interrupted", e, false);
        }
        int status = response.statusCode();
        if (status != 200) {
            String text = response.body() == null ? "" : response.body();
            throw new EmbeddingException(vendor + " returned status " + status + ": "
                    + (text.length() > 200 ? text.substring(0, 200) + "..." : text),
                    null, status == 429 || status >= 500);
        }
        try {
            return JSON.readTree(response.body());
        } catch (IOException e) {
            throw new EmbeddingException(vendor + " returned a body that is not JSON", e, false);
        }
    }

    static byte[] json(Object value) {
        try {
            return JSON.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a non-empty numeric array. */
    static float[] floats(JsonNode array, String vendor) throws EmbeddingException {
        if (array == null || !array.isArray() || array.isEmpty()) {
            throw new EmbeddingException(vendor + " answer holds no embedding vector");
        }
        float[] vector = new float[array.size()];
        for (int i = 0; i < vector.length; i++) {
            if (!array.get(i).isNumber()) {
                throw new EmbeddingException(vendor + " embedding vector holds a non-number");
            }
            vector[i] = array.get(i).floatValue();
        }
        return vector;
    }

    /** Element-wise mean of a text and an image vector of one shared space. */
    static float[] mean(float[] a, float[] b, String vendor) throws EmbeddingException {
        if (a.length != b.length) {
            throw new EmbeddingException(vendor + " text and image vectors differ in length");
        }
        float[] out = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (a[i] + b[i]) / 2f;
        }
        return out;
    }

    /** Removes trailing slashes so paths can be appended. */
    static String base(String endpoint) {
        String trimmed = endpoint.trim();
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** A bearer token of the node's Entra identity (environment, managed identity, CLI, ...). */
    static String entraToken() throws EmbeddingException {
        try {
            TokenCredential credential = entra;
            if (credential == null) {
                synchronized (VendorHttp.class) {
                    if (entra == null) {
                        entra = new DefaultAzureCredentialBuilder().build();
                    }
                    credential = entra;
                }
            }
            return credential.getTokenSync(new TokenRequestContext().addScopes(COGNITIVE_SERVICES_SCOPE)).getToken();
        } catch (RuntimeException e) {
            throw new EmbeddingException("no Azure node identity token: " + e.getMessage(), e, false);
        }
    }
}
