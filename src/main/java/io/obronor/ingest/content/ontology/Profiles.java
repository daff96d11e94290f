package io.obronor.ingest.content.ontology;

import io.skylite.ontology.RdfOntologyReader;

import java.util.Map;
import java.util.Set;

/**
 * The RDF reading profiles an import can name. A profile says which predicates give a concept's
 * label and alternative labels, and which relations become {@code graph_edge} fields, under the
 * short names used as field names.
 *
 * <ul>
 *   <li>{@code skos} (the default): {@code skos:prefLabel}; {@code skos:altLabel} and
 *       {@code skos:hiddenLabel}; {@code broader}, {@code narrower}, {@code related}.</li>
 *   <li>{@code owl}: {@code rdfs:label}; {@code skos:altLabel}; {@code rdfs:subClassOf} as
 *       {@code subclass_of}.</li>
 * </ul>
 */
final class Profiles {

    private static final String SKOS = "http://www.w3.org/2004/02/skos/core#";
    private static final String RDFS = "http://www.w3.org/2000/01/rdf-schema#";

    static final RdfOntologyReader.Profile SKOS_PROFILE = new RdfOntologyReader.Profile(
        "skos",
        Set.of(SKOS + "prefLabel"),
        Set.of(SKOS + "altLabel", SKOS + "hiddenLabel"),
        Map.of(SKOS + "broader", "broader", SKOS + "narrower", "narrower", SKOS + "related", "related")
    );

    static final RdfOntologyReader.Profile OWL_PROFILE = new RdfOntologyReader.Profile(
        "owl",
        Set.of(RDFS + "label"),
        Set.of(SKOS + "altLabel"),
        Map.of(RDFS + "subClassOf", "subclass_of")
    );

    private Profiles() {}

    /** The named profile; null means {@code skos}. */
    static RdfOntologyReader.Profile of(String name) {
        if (name == null || name.equals("skos")) {
            return SKOS_PROFILE;
        }
        if (name.equals("owl")) {
            return OWL_PROFILE;
        }
        throw new IllegalArgumentException("unknown ontology [profile] [" + name + "]; known profiles are [skos, owl]");
    }
}
