/* Stand-in for the outside library io.skylite.ontology (no registry serves it): reads one ontology syntax. */
package io.skylite.ontology;

import java.io.IOException;
import java.io.Reader;

/** Parses an ontology from text and hands every concept, with its labels and relations, to a sink. */
public interface OntologyReader {

    /** Reads the whole source; each concept reaches the sink exactly once. */
    void read(Reader source, OntologySink sink) throws IOException;
}
