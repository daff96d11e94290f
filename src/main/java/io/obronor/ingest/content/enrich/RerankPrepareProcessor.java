package io.obronor.ingest.content.enrich;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.util.List;
import java.util.Map;

/**
 * Ingest processor that prepares a list of retrieval chunks for reranking by
 * adding document-level and position metadata to each chunk.
 *
 * <p>The processor reads a list of chunk maps from the configured {@code field},
 * enriches each chunk with standardized fields, and optionally appends a
 * position score based on the chunk's position in the list. The score decays
 * exponentially from {@code 1.0} (first chunk) towards {@code exp(-3)} (last chunk).
 *
 * <p>After processing, every chunk will carry:
 * <ul>
 *   <li>{@code chunk_position} &mdash; zero-based index in the list</li>
 *   <li>{@code total_chunks} &mdash; total number of chunks in the list</li>
 *   <li>{@code document_title} &mdash; copied from the document-level field
 *       when that field holds a string</li>
 *   <li>{@code document_url} &mdash; copied from the document-level field
 *       when that field holds a string</li>
 *   <li>{@code position_score} &mdash; (optional) exponential decay position score
 *       in {@code (0.0, 1.0]}</li>
 * </ul>
 *
 * <p>It does not itself call any reranking service.
 *
 * <p>Example pipeline configuration:
 * <pre>{@code
 * {
 *   "rerank_prepare": {
 *     "field": "chunks",
 *     "document_title_field": "title",
 *     "document_url_field": "url",
 *     "include_position_score": true
 *   }
 * }
 * }</pre>
 */
public final class RerankPrepareProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "rerank_prepare";

    private final String field;
    private final String documentTitleField;
    private final String documentUrlField;
    private final boolean includePositionScore;

    RerankPrepareProcessor(
            String tag,
            String description,
            String field,
            String documentTitleField,
            String documentUrlField,
            boolean includePositionScore
    ) {
        super(tag, description);
        this.field = field;
        this.documentTitleField = documentTitleField;
        this.documentUrlField = documentUrlField;
        this.includePositionScore = includePositionScore;
    }

    /**
     * Enriches each chunk in the configured list with position and
     * document-level metadata.
     *
     * @param document the ingest document containing the chunk list
     * @return the same document, mutated with enriched chunks
     * @throws IllegalArgumentException if the configured field is absent or is
     *         not a list
     */
    @SuppressWarnings("unchecked")
    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // A null value fails the list check below and is reported as "got null".
        Object fieldValue = document.getFieldValue(field, Object.class);

        if (!(fieldValue instanceof List<?>)) {
            throw new IllegalArgumentException(
                    "field [" + field + "] must be a list of chunks, got "
                            + (fieldValue == null ? "null" : fieldValue.getClass())
            );
        }

        // The cast checks no elements. A non-map element fails when it is reached, after the
        // chunks before it have already been changed.
        List<Map<String, Object>> chunks = (List<Map<String, Object>>) fieldValue;
        // An empty list is returned unchanged, and no document metadata is read.
        if (chunks.isEmpty()) {
            return document;
        }

        // Read document-level metadata once for the whole list.
        String title = readOptionalStringField(document, documentTitleField);
        // Title and URL are read once per document. A non-string value is dropped, not converted.
        String url = readOptionalStringField(document, documentUrlField);

        int totalChunks = chunks.size();

        for (int i = 0; i < totalChunks; i++) {
            Map<String, Object> chunk = chunks.get(i);

            // Document-level metadata overwrites any value already on the chunk.
            if (title != null) {
                chunk.put("document_title", title);
            }
            if (url != null) {
                chunk.put("document_url", url);
            }

            // Positions are zero-based, and every chunk gets the same total.
            chunk.put("chunk_position", i);
            chunk.put("total_chunks", totalChunks);

            if (includePositionScore) {
                // Example with 5 chunks: positions 0 to 4 score 1.0, 0.472, 0.223, 0.105 and
                // 0.0498.
                chunk.put("position_score", computePositionScore(i, totalChunks));
            }
        }

        // Write back the mutated list.
        document.setFieldValue(field, chunks);
        return document;
    }

    /**
     * Computes an exponentially decaying position score in {@code (0.0, 1.0]}.
     *
     * <p>Score at position {@code p} out of {@code total}: {@code exp(-3 * p / (total - 1))}.
     * For single-element lists, returns {@code 1.0}.
     */
    static double computePositionScore(int position, int total) {
        // Guards total - 1 against zero; a list of one gets the full score of 1.0.
        if (total <= 1) return 1.0;
        // Normalises the position to [0, 1], so the last chunk always scores exp(-3) ≈ 0.0498
        // whatever the list length.
        double normalized = (double) position / (total - 1);
        return Math.exp(-3.0 * normalized);
    }

    private static String readOptionalStringField(IngestDocument document, String fieldName) {
        // A null or empty field name turns that metadata field off.
        if (fieldName == null || fieldName.isEmpty()) {
            return null;
        }
        try {
            Object value = document.getFieldValue(fieldName, Object.class);
            // A present but non-string value is treated as absent.
            return value instanceof String ? (String) value : null;
        } catch (IllegalArgumentException ignored) {
            // Field absent on this document.
            return null;
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getField() { return field; }
    public String getDocumentTitleField() { return documentTitleField; }
    public String getDocumentUrlField() { return documentUrlField; }
    public boolean isIncludePositionScore() { return includePositionScore; }

    /**
     * Factory for constructing {@link RerankPrepareProcessor} instances from
     * pipeline configuration maps.
     */
    public static final class Factory implements AbstractProcessor.Factory<RerankPrepareProcessor> {
        @Override
        public RerankPrepareProcessor create(
                Map<String, AbstractProcessor.Factory<?>> processorFactories,
                String tag,
                String description,
                Map<String, Object> config
        ) throws Exception {
            // Every setting is optional; the defaults match the example configuration.
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "chunks");
            String documentTitleField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "document_title_field", "title");
            String documentUrlField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "document_url_field", "url");
            boolean includePositionScore = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "include_position_score", true);
            return new RerankPrepareProcessor(tag, description, field, documentTitleField, documentUrlField, includePositionScore);
        }
    }
}
