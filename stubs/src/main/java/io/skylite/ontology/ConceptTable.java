/* Stand-in for the outside library io.skylite.ontology (no registry serves it): gathers a concept's statements. */
package io.skylite.ontology;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the statements about each concept, in whatever order the source gives them, so that
 * every concept can be emitted once and complete.
 */
final class ConceptTable {

    private final ConceptIds ids;
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    ConceptTable(ConceptIds ids) {
        this.ids = ids;
    }

    /** The entry for this key, created on first sight. */
    Entry concept(String key) {
        return entries.computeIfAbsent(key, k -> new Entry(ids.id(k), k));
    }

    /** Emits every concept in the order it was first seen. */
    void emitTo(OntologySink sink) {
        for (Entry entry : entries.values()) {
            entry.altLabels.remove(entry.label);
            Map<String, List<Long>> relations = new LinkedHashMap<>();
            entry.relations.forEach((predicate, targets) -> relations.put(predicate, List.copyOf(targets)));
            sink.concept(new OntologySink.Concept(entry.id, entry.iri, entry.label, List.copyOf(entry.altLabels), relations));
        }
    }

    static final class Entry {
        final long id;
        final String iri;
        String label;
        final Set<String> altLabels = new LinkedHashSet<>();
        final Map<String, Set<Long>> relations = new LinkedHashMap<>();

        Entry(long id, String iri) {
            this.id = id;
            this.iri = iri;
        }

        /** The first label is the concept's label; any further one counts as an alternative. */
        void label(String text) {
            if (label == null) {
                label = text;
            } else {
                altLabels.add(text);
            }
        }

        void altLabel(String text) {
            altLabels.add(text);
        }

        void relate(String predicate, long target) {
            relations.computeIfAbsent(predicate, p -> new LinkedHashSet<>()).add(target);
        }
    }
}
