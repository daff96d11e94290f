package io.obronor.ingest.content.enrich;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ingest processor that links a document's text to the concepts of an imported vocabulary. It
 * finds the vocabulary's labels and alternative labels in the text (case-insensitively, word by
 * word, longest match first) and writes the concepts it found.
 *
 * <p>The text at {@code field} is a string, or a list of strings or of blocks carrying
 * {@code text} (such as content_extract's blocks), read one after another. An absent field leaves
 * the document untouched. The target gets one entry per linked concept, in order of first mention:
 * {@code {id, iri, label, count}}.
 *
 * <p>Example pipeline configuration:
 * <pre>{@code
 * {
 *   "concept_link": {
 *     "vocabulary": "animals",
 *     "field": "extracted.blocks",
 *     "target_field": "concepts"
 *   }
 * }
 * }</pre>
 */
public final class ConceptLinkProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "concept_link";

    private final ConceptGazetteers gazetteers;
    private final String vocabulary;
    private final String field;
    private final String targetField;

    ConceptLinkProcessor(String tag, String description, ConceptGazetteers gazetteers, String vocabulary, String field, String targetField) {
        super(tag, description);
        this.gazetteers = gazetteers;
        this.vocabulary = vocabulary;
        this.field = field;
        this.targetField = targetField;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        if (!document.hasField(field)) {
            return document;
        }
        StringBuilder text = new StringBuilder();
        appendText(document.getFieldValue(field, Object.class), text);
        // The gazetteer is looked up per document, so a re-imported vocabulary is seen at once.
        Map<ConceptGazetteers.Concept, Integer> linked = gazetteers.get(vocabulary).link(text.toString());
        List<Map<String, Object>> concepts = new ArrayList<>();
        linked.forEach((concept, count) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", concept.id());
            entry.put("iri", concept.iri());
            entry.put("label", concept.label());
            entry.put("count", count);
            concepts.add(entry);
        });
        document.setFieldValue(targetField, concepts);
        return document;
    }

    /** Strings are taken as they are, blocks by their text; a separator keeps labels from joining across pieces. */
    private static void appendText(Object value, StringBuilder text) {
        if (value instanceof String s) {
            text.append(s).append('\n');
        } else if (value instanceof Map<?, ?> block && block.get("text") instanceof String s) {
            text.append(s).append('\n');
        } else if (value instanceof List<?> list) {
            list.forEach(item -> appendText(item, text));
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static final class Factory implements AbstractProcessor.Factory<ConceptLinkProcessor> {

        private final ConceptGazetteers gazetteers;

        public Factory(ConceptGazetteers gazetteers) {
            this.gazetteers = gazetteers;
        }

        @Override
        public ConceptLinkProcessor create(
                Map<String, AbstractProcessor.Factory<?>> processorFactories,
                String tag,
                String description,
                Map<String, Object> config
        ) throws Exception {
            // The vocabulary is the index an ontology import wrote; it is read on first use, not here.
            String vocabulary = ConfigurationUtils.readStringProperty(TYPE, tag, config, "vocabulary");
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "extracted.blocks");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "concepts");
            return new ConceptLinkProcessor(tag, description, gazetteers, vocabulary, field, targetField);
        }
    }
}
