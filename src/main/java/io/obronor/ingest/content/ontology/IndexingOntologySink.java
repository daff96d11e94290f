package io.obronor.ingest.content.ontology;

import io.skylite.ontology.OntologySink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns parsed concepts into vocabulary documents and hands them to a {@link BatchWriter} in
 * batches of {@code batchSize}; {@link #flush()} writes the rest. Each new predicate is announced
 * to the writer before the first document carrying it is buffered, so its field is mapped before
 * anything is written to it.
 *
 * <p>A document's id is the concept's derived id, so importing the same ontology again overwrites
 * the same documents. The import fails once more than {@code maxConcepts} concepts arrive; batches
 * written before that stay written.</p>
 */
public class IndexingOntologySink implements OntologySink {

    /** Receives the sink's output; implementations report failures unchecked. */
    public interface BatchWriter {
        /** Called once per distinct predicate, before any document carrying it is written. */
        void ensurePredicate(String predicate);

        void write(List<Document> batch);
    }

    /**
     * One concept document: {@code id} (long), {@code iri}, {@code label}, {@code alt_labels} and one
     * field per predicate listing the ids of the related concepts.
     */
    public record Document(String id, Map<String, Object> source) {}

    private final int batchSize;
    private final int maxConcepts;
    private final BatchWriter writer;
    private final Set<String> predicates = new HashSet<>();
    private final List<Document> buffer = new ArrayList<>();
    private long concepts;
    private long relations;

    public IndexingOntologySink(int batchSize, int maxConcepts, BatchWriter writer) {
        this.batchSize = batchSize;
        this.maxConcepts = maxConcepts;
        this.writer = writer;
    }

    @Override
    public void concept(Concept concept) {
        if (++concepts > maxConcepts) {
            throw new IllegalArgumentException("the ontology holds more than [max_concepts] = [" + maxConcepts + "] concepts");
        }
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("id", concept.id());
        source.put("iri", concept.iri());
        source.put("label", concept.label());
        source.put("alt_labels", concept.altLabels());
        for (Map.Entry<String, List<Long>> relation : concept.relations().entrySet()) {
            if (predicates.add(relation.getKey())) {
                writer.ensurePredicate(relation.getKey());
            }
            relations += relation.getValue().size();
            source.put(relation.getKey(), relation.getValue());
        }
        buffer.add(new Document(Long.toString(concept.id()), source));
        if (buffer.size() >= batchSize) {
            flush();
        }
    }

    /** Writes whatever is buffered. */
    public void flush() {
        if (buffer.isEmpty()) {
            return;
        }
        List<Document> batch = List.copyOf(buffer);
        buffer.clear();
        writer.write(batch);
    }

    public long concepts() {
        return concepts;
    }

    public long relations() {
        return relations;
    }

    public int predicates() {
        return predicates.size();
    }
}
