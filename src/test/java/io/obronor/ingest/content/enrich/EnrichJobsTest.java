package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.NodeTestCase;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** chunk, embed, topic_drift, rerank_prepare, query_embedding, retrieval_grounding and the host embedding route. */
class EnrichJobsTest extends NodeTestCase {

    private static final int DIMS = 16;
    private static final String INDEX = "enrich-kb";

    private static Map<String, Object> http() {
        return Map.of("endpoint", model() + "/embed");
    }

    /** Each provider against the model stand-in; a pipeline names api_key through api_key_setting. */
    static Stream<Arguments> providers() {
        return Stream.of(
            Arguments.of("openai", "text-embedding-3-small", Map.of("endpoint", model() + "/v1/embeddings", "api_key", "sk-test")),
            Arguments.of("bedrock", "amazon.titan-embed-text-v2:0", Map.of("region", "us-east-1", "access_key", "AKIDTEST", "secret_key", "test")),
            Arguments.of("http", "m", http()),
            Arguments.of("vertex", "text-embedding-005",
                Map.of("endpoint", model(), "gcp_project", "p", "gcp_location", "us-central1", "gcp_access_token", "t")),
            Arguments.of("azure", "deployment", Map.of("endpoint", model(), "api_key", "sk-test")),
            Arguments.of("azure_vision", "v", Map.of("endpoint", model(), "api_key", "sk-test")));
    }

    /** Three documents, each chunked and embedded with the http provider, carrying the fields grounding reads. */
    @BeforeAll
    static void indexCorpus() throws Exception {
        assertEquals(200, call("PUT", "/_ingest/pipeline/enrich-kb", Map.of("processors", List.of(
            Map.of("chunk", Map.of("field", "body", "chunk_size", 40, "overlap", 0)),
            Map.of("embed", Map.of("provider", "http", "model_id", "m", "dimensions", DIMS, "on_failure_action", "fail",
                "provider_config", http()))))).status());
        Map<String, String> bodies = Map.of(
            "apples", "red apples ripen in the orchard and the harvest of apples fills the barns",
            "rockets", "the rocket engine burns fuel to launch the rocket into orbit around the earth",
            "oceans", "ocean waves and tides move over the coral reefs along the sandy coast");
        int position = 0;
        for (Map.Entry<String, String> doc : bodies.entrySet()) {
            Map<String, Object> source = Map.of("body", doc.getValue(), "parent_uri", "s3://docs/" + doc.getKey() + ".pdf",
                "document_title", doc.getKey(), "chunk_position", position++, "total_chunks", 3,
                "preceding_text", "a long passage that came before this chunk in the document");
            assertEquals(201, call("PUT", "/" + INDEX + "/_doc/" + doc.getKey() + "?pipeline=enrich-kb", source).status());
        }
    }

    @Test
    void chunkSplitsALongTextIntoBoundedPieces() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) text.append("word").append(i).append(' ');
        Map<String, Object> doc = simulate(List.of(Map.of("chunk", Map.of("field", "body", "chunk_size", 50, "overlap", 10))),
            Map.of("body", text.toString())).get(0);
        List<Map<String, Object>> chunks = at(doc, "chunks");
        assertTrue(chunks.size() >= 4, chunks::toString);
        for (Map<String, Object> chunk : chunks) {
            assertTrue(((String) chunk.get("text")).length() <= 50, chunk::toString);
            assertEquals("text", chunk.get("type"));
        }
        assertTrue(((String) chunks.get(0).get("text")).startsWith("word0 "));
        assertTrue(((String) chunks.get(chunks.size() - 1).get("text")).endsWith("word29"));
        // Overlap: the second chunk repeats the last word of the first.
        String first = (String) chunks.get(0).get("text");
        assertTrue(((String) chunks.get(1).get("text")).startsWith(first.substring(first.lastIndexOf(' ') + 1)));
    }

    @ParameterizedTest
    @MethodSource("providers")
    void embedWritesAVectorOfTheConfiguredSizeOnEachChunk(String provider, String model, Map<String, Object> config) throws Exception {
        Map<String, Object> providerConfig = new HashMap<>(config);
        if (providerConfig.remove("api_key") != null) providerConfig.put("api_key_setting", "test.embedding.api_key");
        Map<String, Object> doc = simulate(List.of(Map.of("embed", Map.of("provider", provider, "model_id", model,
                "dimensions", DIMS, "on_failure_action", "fail", "provider_config", providerConfig))),
            Map.of("chunks", List.of(Map.of("text", "red\fapples"), Map.of("text", "rocket launch")))).get(0); // a form feed, as PDF text holds
        List<Map<String, Object>> chunks = at(doc, "chunks");
        for (Map<String, Object> chunk : chunks) assertEquals(DIMS, ((List<?>) chunk.get("embedding")).size(), chunk::toString);
        assertNotEquals(chunks.get(0).get("embedding"), chunks.get(1).get("embedding"));
    }

    @Test
    void embedRefusesAnImageBesideTextForATextOnlyProvider() throws Exception {
        Reply reply = call("POST", "/_ingest/pipeline/_simulate", Map.of("pipeline", Map.of("processors", List.of(Map.of("embed",
                Map.of("provider", "openai", "model_id", "m", "dimensions", DIMS, "on_failure_action", "fail",
                    "provider_config", Map.of("endpoint", model() + "/v1/embeddings", "api_key_setting", "test.embedding.api_key"))))),
            "docs", List.of(Map.of("_source", Map.of("chunks", List.of(Map.of("text", "red square",
                "image_data", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}))))))));
        String error = String.valueOf(EnrichJobsTest.<List<Map<String, Object>>>at(reply.body(), "docs").get(0).get("error"));
        assertTrue(error.contains("does not support image or multimodal inputs"), error);
    }

    @Test
    void embedWritesOneMultiVectorOfAllTokens() throws Exception {
        Map<String, Object> doc = simulate(List.of(Map.of("embed", Map.of("provider", "http", "model_id", "m", "dimensions", DIMS,
                "on_failure_action", "fail", "output", Map.of("format", "multi_vector"),
                "provider_config", Map.of("endpoint", model() + "/embed", "multi_vector_endpoint", model() + "/embed/multi")))),
            Map.of("chunks", List.of(Map.of("text", "alpha beta gamma"), Map.of("text", "delta")))).get(0);
        ByteBuffer wire = ByteBuffer.wrap(Base64.getDecoder().decode((String) doc.get("embeddings"))).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wire.get());
        wire.get();
        assertEquals(4, wire.getInt(), "one vector per word");
        assertEquals(DIMS, wire.getInt());
        List<Map<String, Object>> chunks = at(doc, "chunks");
        assertNull(chunks.get(0).get("embedding"), "chunk vectors are cleared by default");
    }

    @Test
    void refusesUnknownProvidersAndRawOrUnsetKeys() throws Exception {
        assertRefused("/_ingest/pipeline/enrich-bad", Map.of("processors", List.of(Map.of("embed",
            Map.of("provider", "nope", "model_id", "m")))), "Unknown embedding provider [nope]");
        assertRefused("/_search/pipeline/enrich-bad", Map.of("request_processors", List.of(Map.of("query_embedding",
            Map.of("provider", "nope", "model_id", "m", "vector_field", "v")))), "Unknown embedding provider [nope]");
        assertRefused("/_ingest/pipeline/enrich-bad", Map.of("processors", List.of(Map.of("embed", Map.of("provider", "openai",
            "model_id", "m", "provider_config", Map.of("api_key", "sk-raw"))))), "[api_key_setting]");
        assertRefused("/_ingest/pipeline/enrich-bad", Map.of("processors", List.of(Map.of("embed", Map.of("provider", "openai",
            "model_id", "m", "provider_config", Map.of("api_key_setting", "no.such.key"))))), "[no.such.key]");
    }

    @Test
    void topicDriftScoresOnAndOffGoalTextsApart() throws Exception {
        List<Map<String, Object>> docs = simulate(List.of(Map.of("topic_drift", Map.of("goal", "harvest red apples in the orchard",
                "provider", "http", "model_id", "m", "dimensions", 256, "provider_config", http()))),
            Map.of("analysis", "we harvest red apples in the orchard"), Map.of("analysis", "rocket engines burn liquid fuel"));
        Map<String, Object> near = at(docs.get(0), "drift");
        Map<String, Object> far = at(docs.get(1), "drift");
        assertTrue(((Number) near.get("score")).doubleValue() < 0.2, near::toString);
        assertTrue(((Number) far.get("score")).doubleValue() > 0.8, far::toString);
        assertEquals("on_track", near.get("verdict"));
        assertNull(near.get("corrective"));
        assertEquals(true, far.get("needs_intervention"));
        assertEquals(List.of("harvest red apples in the orchard"), far.get("corrective"));
    }

    @Test
    void rerankPrepareAddsPositionsAndScores() throws Exception {
        Map<String, Object> doc = simulate(List.of(Map.of("rerank_prepare", Map.of())), Map.of("title", "T", "url", "https://x/d",
            "chunks", List.of(Map.of("text", "a"), Map.of("text", "b"), Map.of("text", "c")))).get(0);
        List<Map<String, Object>> chunks = at(doc, "chunks");
        for (int i = 0; i < 3; i++) {
            assertEquals(i, chunks.get(i).get("chunk_position"));
            assertEquals(3, chunks.get(i).get("total_chunks"));
            assertEquals("https://x/d", chunks.get(i).get("document_url"));
            assertEquals(Math.exp(-1.5 * i), ((Number) chunks.get(i).get("position_score")).doubleValue(), 1e-6);
        }
    }

    @Test
    void queryEmbeddingRanksIndexedChunksBySimilarityToTheQueryText() throws Exception {
        assertEquals(200, call("PUT", "/_search/pipeline/enrich-knn", Map.of("request_processors", List.of(Map.of("query_embedding",
            Map.of("provider", "http", "model_id", "m", "dimensions", DIMS, "provider_config", http(),
                "vector_field", "chunks.embedding", "k", 3))))).status());
        for (String[] query : new String[][] {{"launch a rocket into orbit", "rockets"}, {"apples in the orchard", "apples"}}) {
            Reply reply = call("POST", "/" + INDEX + "/_search?search_pipeline=enrich-knn",
                Map.of("ext", Map.of("query_embedding", Map.of("text", query[0]))));
            assertEquals(200, reply.status(), reply.body()::toString);
            List<Map<String, Object>> hits = at(reply.body(), "hits", "hits");
            assertEquals(3, hits.size());
            assertEquals(query[1], hits.get(0).get("_id"));
            double top = ((Number) hits.get(0).get("_score")).doubleValue();
            assertTrue(top > ((Number) hits.get(1).get("_score")).doubleValue()
                && ((Number) hits.get(1).get("_score")).doubleValue() >= ((Number) hits.get(2).get("_score")).doubleValue(), hits::toString);
        }
    }

    @Test
    void retrievalGroundingAddsProvenanceAndChunkContext() throws Exception {
        assertEquals(200, call("PUT", "/_search/pipeline/enrich-ground", Map.of("response_processors", List.of(
            Map.of("retrieval_grounding", Map.of("context_snippet_chars", 12))))).status());
        Reply reply = call("POST", "/" + INDEX + "/_search?search_pipeline=enrich-ground", Map.of());
        assertEquals(200, reply.status(), reply.body()::toString);
        List<Map<String, Object>> hits = at(reply.body(), "hits", "hits");
        assertEquals(3, hits.size());
        for (Map<String, Object> hit : hits) {
            Map<String, Object> grounding = at(hit, "_source", "_grounding");
            assertEquals("s3://docs/" + hit.get("_id") + ".pdf", at(grounding, "source_provenance", "parent_uri"));
            assertEquals(hit.get("_id"), at(grounding, "source_provenance", "document_title"));
            assertEquals((Object) at(hit, "_source", "chunk_position"), at(grounding, "chunk_context", "position"));
            assertEquals(3, (Object) at(grounding, "chunk_context", "total_chunks"));
            assertEquals("a long passa", at(grounding, "chunk_context", "preceding_text"));
            assertFalse(grounding.containsKey("spatial_context"));
        }
    }

    @ParameterizedTest
    @MethodSource("providers")
    void hostRouteEmbedsThroughEachContributedProvider(String provider, String model, Map<String, Object> config) throws Exception {
        Reply reply = call("POST", "/_embeddings/" + provider, Map.of("model_id", model, "dimensions", DIMS,
            "provider_config", config, "inputs", List.of(Map.of("text", "red apples"), Map.of("text", "rocket launch"))));
        assertEquals(200, reply.status(), reply.body()::toString);
        assertEquals(provider, reply.body().get("provider"));
        List<List<Number>> vectors = at(reply.body(), "embeddings");
        assertEquals(2, vectors.size());
        assertTrue(vectors.get(0).size() >= DIMS);
        assertNotEquals(vectors.get(0), vectors.get(1));
    }

    /** Runs the processors over the sources through the node's simulate route; returns each result's source. */
    @SafeVarargs
    private static List<Map<String, Object>> simulate(List<Map<String, Object>> processors, Map<String, Object>... sources) throws Exception {
        List<Object> docs = new ArrayList<>();
        for (Map<String, Object> source : sources) docs.add(Map.of("_source", source));
        Reply reply = call("POST", "/_ingest/pipeline/_simulate", Map.of("pipeline", Map.of("processors", processors), "docs", docs));
        assertEquals(200, reply.status(), reply.body()::toString);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> result : EnrichJobsTest.<List<Map<String, Object>>>at(reply.body(), "docs")) {
            assertNull(result.get("error"), result::toString);
            out.add(at(result, "doc", "_source"));
        }
        return out;
    }

    private static void assertRefused(String path, Map<String, Object> definition, String reason) throws Exception {
        Reply reply = call("PUT", path, definition);
        assertEquals(400, reply.status(), reply.body()::toString);
        assertTrue(EnrichJobsTest.<String>at(reply.body(), "error", "reason").contains(reason), reply.body()::toString);
    }

    @SuppressWarnings("unchecked")
    private static <T> T at(Object node, String... path) {
        for (String key : path) node = ((Map<String, Object>) node).get(key);
        return (T) node;
    }
}
