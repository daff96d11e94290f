/* Stand-in for the outside library io.skylite.ontology (no registry serves it): receives parsed concepts. */
package io.skylite.ontology;

import java.util.List;
import java.util.Map;

/** Receives the concepts an {@link OntologyReader} parsed. */
public interface OntologySink {

    /** One complete concept: every label and relation the source gave it. */
    void concept(Concept concept);

    /**
     * A parsed concept. {@code label} may be null when the source names none; {@code relations}
     * maps a short predicate name to the ids of the target concepts.
     */
    record Concept(long id, String iri, String label, List<String> altLabels, Map<String, List<Long>> relations) {}
}
