/*
 * Tests the ontology import REST endpoint and the concept_link ingest processor end to end,
 * against the node that NodeTestCase provides. Each test serves a file through serve() and posts
 * its URI to /_plugins/_ontology/<vocabulary>/_import through importOk or assertRefused. It then
 * reads the concept index back through concepts() or doc(), or runs concept_link through the
 * simulate pipeline API. concepts() keys the documents by label, so relations can be compared as
 * lists of the target concepts' ids. Each test uses its own vocabulary name, so no test reads
 * another test's concepts.
 */
package io.obronor.ingest.content.ontology;

import io.obronor.ingest.content.NodeTestCase;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The ontology import route and the concept_link processor that reads what it writes. */
class OntologyJobsTest extends NodeTestCase {

    /**
     * Holds four concepts. The relations are animal narrower dog and cat (2), dog broader animal
     * (1), guide broader dog and related cat (2), and cat broader animal (1), which gives the 6
     * relations over 3 predicates that the first test expects. prefLabel and altLabel become
     * labels, not relations.
     */
    private static final String TURTLE = """
        @prefix skos: <http://www.w3.org/2004/02/skos/core#> .
        @prefix ex: <http://example.org/> .
        ex:animal skos:prefLabel "animal" ; skos:narrower ex:dog, ex:cat .
        ex:dog skos:prefLabel "dog" ; skos:altLabel "hound" ; skos:broader ex:animal .
        ex:guide skos:prefLabel "guide dog" ; skos:broader ex:dog ; skos:related ex:cat .
        ex:cat skos:prefLabel "cat" ; skos:broader ex:animal .
        """;

    @Test
    void rdfImportWritesOneDocumentPerConceptWithLabelsAndRelations() throws Exception {
        Map<String, Object> response = importOk("onto-rdf", Map.of("uri", serve("skos.ttl", bytes(TURTLE))));
        assertEquals(4, response.get("concepts"));
        assertEquals(6, response.get("relations"));
        assertEquals(3, response.get("predicates"));
        Map<String, Map<String, Object>> byLabel = concepts("onto-rdf");
        Map<String, Object> dog = byLabel.get("dog");
        assertEquals("http://example.org/dog", dog.get("iri"));
        assertEquals(List.of("hound"), dog.get("alt_labels"));
        // A relation holds concept ids: the target's own document is found under that id.
        Map<String, Object> animal = doc("onto-rdf", ((Number) ((List<?>) dog.get("broader")).get(0)).longValue());
        assertEquals("animal", animal.get("label"));
        // The two are dog and cat, both listed as narrower in the animal statement.
        assertEquals(2, ((List<?>) animal.get("narrower")).size());
        // The related link is written only on the side that states it: guide dog holds exactly
        // [cat's id].
        assertEquals(List.of(byLabel.get("cat").get("id")), byLabel.get("guide dog").get("related"));
    }

    @Test
    void rdfXmlIsReadWithTheOwlProfile() throws Exception {
        String xml = """
            <?xml version="1.0"?>
            <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:rdfs="http://www.w3.org/2000/01/rdf-schema#">
              <rdf:Description rdf:about="http://example.org/Oak"><rdfs:label>oak</rdfs:label>
                <rdfs:subClassOf rdf:resource="http://example.org/Tree"/></rdf:Description>
              <rdf:Description rdf:about="http://example.org/Tree"><rdfs:label>tree</rdfs:label></rdf:Description>
            </rdf:RDF>
            """;
        Map<String, Object> response = importOk("onto-owl", Map.of("uri", serve("trees.rdf", bytes(xml)), "profile", "owl"));
        assertEquals(2, response.get("concepts"));
        Map<String, Map<String, Object>> byLabel = concepts("onto-owl");
        // With the owl profile, rdfs:label gives the label and rdfs:subClassOf gives subclass_of,
        // which holds the id of tree.
        assertEquals(List.of(byLabel.get("tree").get("id")), byLabel.get("oak").get("subclass_of"));
    }

    @Test
    void edgeListImportReadsDelimitedPairsUnderOnePredicate() throws Exception {
        // The expected 4 concepts (wheel, car, door, vehicle) and 3 relations show how lines are
        // read. The # line and the blank line are skipped. The spaces around "door " are trimmed,
        // so car is not counted twice. The third field on the last line is dropped.
        String edges = "# part,whole\nwheel,car\n\ndoor , car\ncar,vehicle,ignored\n";
        Map<String, Object> response = importOk("onto-edges", Map.of("uri", serve("parts.csv", bytes(edges)),
            "format", "edge_list", "delimiter", ",", "predicate", "part_of"));
        assertEquals(4, response.get("concepts"));
        assertEquals(3, response.get("relations"));
        Map<String, Map<String, Object>> byLabel = concepts("onto-edges");
        assertEquals(List.of(byLabel.get("car").get("id")), byLabel.get("door").get("part_of"));
        assertEquals(List.of(byLabel.get("vehicle").get("id")), byLabel.get("car").get("part_of"));
        // An edge list carries no IRIs, so a concept's iri is its label as written.
        assertEquals("wheel", byLabel.get("wheel").get("iri"));
    }

    @Test
    void aRerunOverwritesRatherThanDuplicates() throws Exception {
        // A batch_size of 3 under 4 concepts makes the import write in more than one batch.
        Map<String, Object> body = Map.of("uri", serve("rerun.ttl", bytes(TURTLE)), "batch_size", 3);
        importOk("onto-rerun", body);
        importOk("onto-rerun", body);
        // Four documents, not eight, after two runs: each concept is written again under the same
        // id.
        assertEquals(4, concepts("onto-rerun").size());
    }

    @Test
    void badRequestsAreRefusedBeforeAnIndexIsCreated() throws Exception {
        String uri = serve("bad.ttl", bytes(TURTLE));
        // Each request below is refused with 400. The reason is matched as a substring, so only a
        // fragment is given.
        assertRefused("onto-bad", Map.of("format", "rdf"), 400, "[uri] is required");
        assertRefused("onto-bad", Map.of("uri", uri, "format", "edge_list"), 400, "[predicate] is required");
        assertRefused("onto-bad", Map.of("uri", uri, "format", "edge_list", "predicate", "p", "delimiter", "::"), 400, "single character");
        assertRefused("onto-bad", Map.of("uri", uri, "profile", "dc"), 400, "unknown ontology [profile] [dc]");
        assertRefused("onto-bad", Map.of("uri", uri, "graph", "x"), 400, "unknown ontology import parameter [graph]");
        assertRefused("onto-bad", Map.of("uri", "ftp://127.0.0.1/x.ttl"), 400, "scheme [ftp]");
        // The search answers 404 only if none of the refused imports created the onto-bad index.
        assertEquals(404, call("POST", "/onto-bad/_search", Map.of()).status(), "no index was created");
    }

    @Test
    void importsThatCannotBeFetchedOrReadFailAndSayWhy() throws Exception {
        // TURTLE holds 4 concepts, one more than the limit of 3.
        assertRefused("onto-unread", Map.of("uri", serve("big.ttl", bytes(TURTLE)), "max_concepts", 3), 400, "more than [max_concepts] = [3]");
        assertRefused("onto-unread", Map.of("uri", serve("broken.tsv", bytes("a\tb\nlonely\n")), "format", "edge_list", "predicate", "p"),
            400, "line [2]");
        // "<a> <b> ." has two terms, not the three a triple needs.
        assertRefused("onto-unread", Map.of("uri", serve("broken.ttl", bytes("<a> <b> ."))), 400, "could not parse the ontology as RDF");
        // Keeps the served host and port but names a file that was never served.
        String missing = serve("big.ttl", bytes(TURTLE)).replace("big.ttl", "missing.ttl");
        assertRefused("onto-unread", Map.of("uri", missing), 500, "HTTP object not found");
        assertRefused("onto-unread", Map.of("uri", missing.replace("127.0.0.1", "localhost")), 403, "content-source access policy");
    }

    @Test
    void conceptLinkLinksTheConceptsNamedInATextLongestLabelFirst() throws Exception {
        importOk("onto-link", Map.of("uri", serve("link.ttl", bytes(TURTLE))));
        // With no field given, the processor reads extracted.blocks. "Hound" matches the
        // alternative label of dog regardless of case. "guide dog" in block 1 is taken whole, so
        // its "dog" is not counted again. "guide" ending block 2 and "DOG" opening block 3 do not
        // join into guide dog. "cats" does not match cat. That leaves dog 2 and guide dog 1.
        Map<String, Object> blocks = Map.of("extracted", Map.of("blocks",
            List.of(Map.of("text", "A Hound met a guide dog"), Map.of("text", "and a guide"), Map.of("text", "DOG. No cats."))));
        // The second document has no extracted field, and its title must come back unchanged.
        List<Map<String, Object>> docs = simulate(Map.of("vocabulary", "onto-link"), blocks, Map.of("title", "untouched"));
        List<Map<String, Object>> linked = (List<Map<String, Object>>) docs.get(0).get("concepts");
        assertEquals(List.of("dog", "guide dog"), linked.stream().map(c -> c.get("label")).toList(), linked::toString);
        assertEquals(2, linked.get(0).get("count"), "the alternative label and the label both name dog");
        assertEquals(1, linked.get(1).get("count"), "guide dog is not also counted as dog, nor matched across two blocks");
        assertEquals("http://example.org/guide", linked.get(1).get("iri"));
        assertFalse(docs.get(1).containsKey("concepts"), "a document without the field is left as it is");
    }

    @Test
    void theNextDocumentAfterAnImportSeesTheNewVocabulary() throws Exception {
        // Reads the text from body and writes the linked concepts to tags instead of the defaults.
        Map<String, Object> config = Map.of("vocabulary", "onto-live", "field", "body", "target_field", "tags");
        Map<String, Object> text = Map.of("body", "spruce and larch");
        // conifer also becomes a concept but never appears in the text, so only spruce is linked.
        importOk("onto-live", Map.of("uri", serve("v1.tsv", bytes("spruce\tconifer\n")), "format", "edge_list", "predicate", "is_a"));
        assertEquals(List.of("spruce"), labels(simulate(config, text).get(0).get("tags")));
        // A second import into the same vocabulary adds larch and keeps spruce. The unchanged
        // processor config sees both without being rebuilt.
        importOk("onto-live", Map.of("uri", serve("v2.tsv", bytes("larch\tconifer\n")), "format", "edge_list", "predicate", "is_a"));
        assertEquals(List.of("spruce", "larch"), labels(simulate(config, text).get(0).get("tags")));
    }

    private static byte[] bytes(String text) {
        // Served files are UTF-8 bytes.
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Fails the test unless the import answers 200 and echoes the vocabulary name. Returns the
     * whole response body, with counts such as concepts and relations.
     */
    private static Map<String, Object> importOk(String vocabulary, Map<String, Object> body) throws Exception {
        Reply reply = call("POST", "/_plugins/_ontology/" + vocabulary + "/_import", body);
        assertEquals(200, reply.status(), reply.body()::toString);
        assertEquals(vocabulary, reply.body().get("vocabulary"));
        return reply.body();
    }

    private static void assertRefused(String vocabulary, Map<String, Object> body, int status, String reason) throws Exception {
        Reply reply = call("POST", "/_plugins/_ontology/" + vocabulary + "/_import", body);
        assertEquals(status, reply.status(), reply::toString);
        // Reads error.reason from the response and checks it contains the expected fragment.
        // String.valueOf turns a missing reason into "null" rather than throwing.
        assertTrue(String.valueOf(((Map<?, ?>) reply.body().get("error")).get("reason")).contains(reason), reply::toString);
    }

    /** Every concept document of the vocabulary, by label, after checking each sits under its own id. */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> concepts(String vocabulary) throws Exception {
        // A size of 100 covers every vocabulary imported here, each at most four concepts.
        Reply reply = call("POST", "/" + vocabulary + "/_search", Map.of("size", 100));
        Map<String, Object> hits = (Map<String, Object>) reply.body().get("hits");
        Map<String, Map<String, Object>> byLabel = new HashMap<>();
        for (Map<String, Object> hit : (List<Map<String, Object>>) hits.get("hits")) {
            Map<String, Object> source = (Map<String, Object>) hit.get("_source");
            // The id in the source is numeric, so it is turned into a string before comparing it
            // with _id.
            assertEquals(hit.get("_id"), String.valueOf(source.get("id")));
            // A label seen twice overwrites the earlier entry. The total check below then fails,
            // because byLabel ends up smaller than the hit count.
            byLabel.put((String) source.get("label"), source);
        }
        // Also fails if the index holds more documents than the search returned.
        assertEquals(byLabel.size(), ((Number) ((Map<String, Object>) hits.get("total")).get("value")).intValue());
        return byLabel;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> doc(String index, long id) throws Exception {
        // A GET carries no body. A missing document fails the 200 check.
        Reply reply = call("GET", "/" + index + "/_doc/" + id, null);
        assertEquals(200, reply.status(), reply.body()::toString);
        return (Map<String, Object>) reply.body().get("_source");
    }

    @SafeVarargs
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> simulate(Map<String, Object> config, Map<String, Object>... sources) throws Exception {
        List<Object> docs = new ArrayList<>();
        // The simulate API takes each document as an object with its fields under _source.
        for (Map<String, Object> source : sources) docs.add(Map.of("_source", source));
        Reply reply = call("POST", "/_ingest/pipeline/_simulate",
            Map.of("pipeline", Map.of("processors", List.of(Map.of("concept_link", config))), "docs", docs));
        assertEquals(200, reply.status(), reply.body()::toString);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> result : (List<Map<String, Object>>) reply.body().get("docs")) {
            // Simulate still answers 200 when a single document fails, so each result is checked
            // for an error of its own.
            assertFalse(result.containsKey("error"), result::toString);
            out.add((Map<String, Object>) ((Map<String, Object>) result.get("doc")).get("_source"));
        }
        return out;
    }

    private static List<?> labels(Object concepts) {
        // Keeps only each linked concept's label, in the order the processor wrote them.
        return ((List<?>) concepts).stream().map(c -> ((Map<?, ?>) c).get("label")).toList();
    }
}
