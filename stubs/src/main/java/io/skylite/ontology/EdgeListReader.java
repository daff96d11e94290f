/* Stand-in for the outside library io.skylite.ontology (no registry serves it): reads "source<delim>target" lines. */
package io.skylite.ontology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Objects;

/**
 * Reads an edge list: one {@code source<delimiter>target} pair per line, every edge under the one
 * predicate given. Each distinct node becomes a concept whose IRI and label are the node name.
 * Blank lines and lines starting with {@code #} are skipped; columns after the second are ignored.
 */
public final class EdgeListReader implements OntologyReader {

    /** Used when no delimiter is given. */
    static final char DEFAULT_DELIMITER = '\t';

    private final String predicate;
    private final ConceptIds ids;
    private final char delimiter;

    public EdgeListReader(String predicate, ConceptIds ids, Character delimiter) {
        this.predicate = Objects.requireNonNull(predicate, "an edge list needs a predicate");
        this.ids = ids;
        this.delimiter = delimiter == null ? DEFAULT_DELIMITER : delimiter;
    }

    @Override
    public void read(Reader source, OntologySink sink) throws IOException {
        BufferedReader lines = new BufferedReader(source);
        ConceptTable table = new ConceptTable(ids);
        String line;
        int number = 0;
        while ((line = lines.readLine()) != null) {
            number++;
            String text = line.strip();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            String[] columns = text.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), 3);
            if (columns.length < 2 || columns[0].isBlank() || columns[1].isBlank()) {
                throw new IllegalArgumentException("edge list line [" + number + "] is not two nodes separated by [" + delimiter + "]");
            }
            ConceptTable.Entry from = node(table, columns[0].strip());
            from.relate(predicate, node(table, columns[1].strip()).id);
        }
        table.emitTo(sink);
    }

    private static ConceptTable.Entry node(ConceptTable table, String name) {
        ConceptTable.Entry entry = table.concept(name);
        if (entry.label == null) {
            entry.label(name);
        }
        return entry;
    }
}
