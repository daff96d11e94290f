/*
 * Checks that the shared node serves a plugin route, since the frameworks list comes back
 * non-empty, and that an ingest pipeline runs on the host. It stores a pipeline with one
 * rerank_prepare processor, then simulates it on a document with a title and two chunks.
 */
package io.obronor.ingest.content;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class NodeStartTest extends NodeTestCase {

    @Test
    void servesAPluginRouteAndRunsAPipelineThroughTheHost() throws Exception {
        Reply frameworks = call("GET", "/_plugins/_compliance/frameworks", null);
        assertEquals(200, frameworks.status());
        assertFalse(((List<?>) frameworks.body().get("frameworks")).isEmpty());

        assertEquals(200, call("PUT", "/_ingest/pipeline/prepare", Map.of("processors", List.of(Map.of("rerank_prepare", Map.of())))).status());
        Reply simulated = call("POST", "/_ingest/pipeline/prepare/_simulate", Map.of("docs", List.of(Map.of("_source",
            Map.of("title", "T", "chunks", List.of(Map.of("text", "a"), Map.of("text", "b")))))));
        assertEquals(200, simulated.status());
        @SuppressWarnings("unchecked")
        Map<String, Object> doc = (Map<String, Object>) ((Map<String, Object>) ((List<?>) simulated.body().get("docs")).get(0)).get("doc");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> chunks = (List<Map<String, Object>>) ((Map<String, Object>) doc.get("_source")).get("chunks");
        // The simulated source shows the processor's work: the second chunk has chunk_position 1,
        // and the first carries the title "T" as document_title.
        assertEquals(1, chunks.get(1).get("chunk_position"));
        assertEquals("T", chunks.get(0).get("document_title"));
    }
}
