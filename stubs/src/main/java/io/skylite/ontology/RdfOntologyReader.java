/* Stand-in for the outside library io.skylite.ontology (no registry serves it): reads RDF through rdf4j Rio. */
package io.skylite.ontology;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParseException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.rio.rdfxml.RDFXMLParser;
import org.eclipse.rdf4j.rio.turtle.TurtleParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

/**
 * Reads RDF: RDF/XML when the text opens like XML, otherwise Turtle (which N-Triples is a subset
 * of). The profile says which predicates give a concept's label, which its alternative labels and
 * which its relations (under a short field name). Statements with other predicates, and any whose
 * subject or relation target is not an IRI, are ignored.
 */
public final class RdfOntologyReader implements OntologyReader {

    /**
     * Predicate IRIs read as labels and as alternative labels, and relation predicate IRIs mapped to
     * the short names the concepts carry them under.
     */
    public record Profile(String name, Set<String> labels, Set<String> altLabels, Map<String, String> relations) {}

    /** Base for relative IRIs: the reader is never told where the text came from. */
    private static final String BASE = "urn:x-ontology:";

    private final Profile profile;
    private final ConceptIds ids;

    public RdfOntologyReader(Profile profile, ConceptIds ids) {
        this.profile = profile;
        this.ids = ids;
    }

    @Override
    public void read(Reader source, OntologySink sink) throws IOException {
        BufferedReader text = new BufferedReader(source);
        RDFParser parser = looksLikeXml(text) ? new RDFXMLParser() : new TurtleParser();
        ConceptTable table = new ConceptTable(ids);
        parser.setRDFHandler(new AbstractRDFHandler() {
            @Override
            public void handleStatement(Statement statement) {
                if (statement.getSubject() instanceof IRI subject) {
                    add(table, subject, statement.getPredicate().stringValue(), statement.getObject());
                }
            }
        });
        try {
            parser.parse(text, BASE);
        } catch (RDFParseException | RDFHandlerException e) {
            throw new IllegalArgumentException("could not parse the ontology as RDF: " + e.getMessage(), e);
        }
        table.emitTo(sink);
    }

    private void add(ConceptTable table, IRI subject, String predicate, Value object) {
        if (object instanceof Literal literal) {
            if (profile.labels().contains(predicate)) {
                table.concept(subject.stringValue()).label(literal.getLabel());
            } else if (profile.altLabels().contains(predicate)) {
                table.concept(subject.stringValue()).altLabel(literal.getLabel());
            }
            return;
        }
        String relation = profile.relations().get(predicate);
        if (relation != null && object instanceof IRI target) {
            table.concept(subject.stringValue()).relate(relation, table.concept(target.stringValue()).id);
        }
    }

    /** Peeks at the first non-blank characters: an XML declaration, comment or {@code rdf:RDF} root. */
    private static boolean looksLikeXml(BufferedReader text) throws IOException {
        char[] head = new char[256];
        text.mark(head.length);
        int n = text.read(head, 0, head.length);
        text.reset();
        String start = n <= 0 ? "" : new String(head, 0, n).replace("\uFEFF", "").stripLeading();
        return start.startsWith("<?xml") || start.startsWith("<!") || start.startsWith("<rdf:RDF");
    }
}
