package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.ontology.OntologyImportRequest;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.client.Client;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchHits;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gazetteers behind {@code concept_link}, one per vocabulary index, each built on first use by
 * reading every concept document of that index through the client. The ontology import drops a
 * vocabulary's entry with {@link #invalidate(String)} once it has landed, so the next document
 * linked against it sees the new concepts.
 *
 * <p>Loading blocks the calling thread until the search returns.</p>
 */
public final class ConceptGazetteers {

    /** The most concept documents one vocabulary is read with; as many as an import writes by default. */
    static final int MAX_CONCEPTS = OntologyImportRequest.DEFAULT_MAX_CONCEPTS;

    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}]+");

    private final Map<String, Gazetteer> byVocabulary = new ConcurrentHashMap<>();
    private volatile Client client;

    public ConceptGazetteers() {}

    /** Hands over the node client; until then no gazetteer can be loaded. */
    public void init(Client client) {
        this.client = client;
    }

    /** The gazetteer for this vocabulary index, loaded if it is not cached. */
    public Gazetteer get(String vocabulary) {
        return byVocabulary.computeIfAbsent(vocabulary, this::load);
    }

    /** Drops the cached gazetteer of this vocabulary index, if any. */
    public void invalidate(String vocabulary) {
        byVocabulary.remove(vocabulary);
    }

    private Gazetteer load(String vocabulary) {
        Client current = client;
        if (current == null) {
            throw new IllegalStateException("concept gazetteers are not initialised with a client yet");
        }
        SearchResponse response = current.search(new SearchRequest(vocabulary).source(new SearchSourceBuilder().size(MAX_CONCEPTS)))
            .actionGet();
        SearchHits hits = response.getHits();
        if (hits.getTotalHits() > hits.getHits().length) {
            throw new IllegalStateException("vocabulary [" + vocabulary + "] holds more than [" + MAX_CONCEPTS + "] concepts");
        }
        Gazetteer gazetteer = new Gazetteer();
        for (SearchHit hit : hits.getHits()) {
            Map<String, Object> source = hit.getSourceAsMap();
            if (source == null || source.get("id") instanceof Number == false) {
                continue;
            }
            Object label = source.get("label");
            Concept concept = new Concept(((Number) source.get("id")).longValue(), (String) source.get("iri"), (String) label);
            if (label != null) {
                gazetteer.add(label.toString(), concept);
            }
            if (source.get("alt_labels") instanceof List<?> altLabels) {
                for (Object altLabel : altLabels) {
                    gazetteer.add(String.valueOf(altLabel), concept);
                }
            }
        }
        return gazetteer;
    }

    /** A concept as the vocabulary index holds it. */
    public record Concept(long id, String iri, String label) {}

    /**
     * Labels and alternative labels, compared as lower-cased word sequences, mapped to the concepts
     * that carry them. Filled once while loading, then only read.
     */
    public static final class Gazetteer {

        private final Map<String, List<Concept>> byPhrase = new HashMap<>();
        private int maxWords;

        void add(String label, Concept concept) {
            List<String> words = words(label);
            if (words.isEmpty()) {
                return;
            }
            List<Concept> concepts = byPhrase.computeIfAbsent(String.join(" ", words), p -> new ArrayList<>());
            if (concepts.contains(concept) == false) {
                concepts.add(concept);
            }
            maxWords = Math.max(maxWords, words.size());
        }

        /**
         * The concepts named in the text, in order of first mention, with how often each is named.
         * At each word the longest label that matches wins, and matches do not overlap; a label
         * several concepts share links all of them. A label is never matched across a line break.
         */
        public Map<Concept, Integer> link(String text) {
            Map<Concept, Integer> linked = new LinkedHashMap<>();
            for (String line : text.split("\n")) {
                List<String> words = words(line);
                int i = 0;
                while (i < words.size()) {
                    int matched = 0;
                    for (int n = Math.min(maxWords, words.size() - i); n > 0 && matched == 0; n--) {
                        List<Concept> concepts = byPhrase.get(String.join(" ", words.subList(i, i + n)));
                        if (concepts != null) {
                            concepts.forEach(c -> linked.merge(c, 1, Integer::sum));
                            matched = n;
                        }
                    }
                    i += Math.max(matched, 1);
                }
            }
            return linked;
        }

        private static List<String> words(String text) {
            List<String> words = new ArrayList<>();
            Matcher m = TOKEN.matcher(text);
            while (m.find()) {
                words.add(m.group().toLowerCase(Locale.ROOT));
            }
            return words;
        }
    }
}
