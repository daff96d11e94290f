/*
 * Splits extracted content into the chunk list that embed and rerank_prepare read. Each text block
 * is cut into pieces of at most chunk_size characters that end at word boundaries, and each piece
 * after the first repeats up to overlap characters of its predecessor, starting at a word. Image and
 * other non-text blocks pass through as one chunk each. Every chunk is a fresh mutable copy of its
 * block, so the block's type, MIME type and metadata travel with it, and the list is mutable for
 * the processors that follow. A named provider is checked exactly as embed checks it.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.provider.EmbeddingProviderRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ingest processor that splits content blocks into chunks.
 *
 * <p><b>Configuration:</b></p>
 * <ul>
 *   <li><code>field</code>: list of content blocks, or a plain string (default: "extracted.blocks")</li>
 *   <li><code>target_field</code>: field receiving the chunk list (default: "chunks")</li>
 *   <li><code>chunk_size</code>: maximum characters per text chunk (default: 1000)</li>
 *   <li><code>overlap</code>: characters a text chunk repeats from the previous one (default: 100)</li>
 *   <li><code>provider</code>, <code>model_id</code>, <code>dimensions</code>, <code>provider_config</code>:
 *       optional; validated as the embed processor validates them</li>
 * </ul>
 */
public final class ChunkProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "chunk";

    private final String field;
    private final String targetField;
    private final int chunkSize;
    private final int overlap;

    ChunkProcessor(String tag, String description, String field, String targetField, int chunkSize, int overlap) {
        super(tag, description);
        this.field = field;
        this.targetField = targetField;
        this.chunkSize = chunkSize;
        this.overlap = overlap;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        Object fieldValue = document.getFieldValue(field, Object.class);
        List<?> blocks;
        if (fieldValue instanceof String text) {
            // A plain string is chunked as one text block.
            blocks = List.of(Map.of("type", "text", "text", text));
        } else if (fieldValue instanceof List<?> list) {
            blocks = list;
        } else {
            throw new IllegalArgumentException("field [" + field + "] must be a list of blocks or a string, got "
                + (fieldValue == null ? "null" : fieldValue.getClass()));
        }

        List<Map<String, Object>> chunks = new ArrayList<>();
        for (Object item : blocks) {
            if (!(item instanceof Map<?, ?> block)) {
                throw new IllegalArgumentException("field [" + field + "] holds a block that is not an object");
            }
            // Blocks carrying image data, or no text, pass through whole; a text block yields one
            // chunk per piece, and an empty one yields none.
            if (block.get("image_data") != null || !(block.get("text") instanceof String text)) {
                chunks.add(copy(block));
                continue;
            }
            for (String piece : split(text, chunkSize, overlap)) {
                Map<String, Object> chunk = copy(block);
                chunk.put("text", piece);
                chunks.add(chunk);
            }
        }
        document.setFieldValue(targetField, chunks);
        return document;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<?, ?> block) {
        return new HashMap<>((Map<String, Object>) block);
    }

    /**
     * Cuts text into pieces of at most size characters. A piece ends before the last whitespace
     * within reach that lies past the previous piece's end; without one, the text is cut at size.
     * The next piece starts at the first word that begins within overlap characters before the end
     * of the previous one, or right after it when no word does. For example, "aaa bbb ccc" with size
     * 7 and overlap 3 gives "aaa bbb" and "bbb ccc".
     */
    static List<String> split(String text, int size, int overlap) {
        List<String> pieces = new ArrayList<>();
        int length = text.stripTrailing().length();
        int start = 0;
        int previousEnd = 0;
        while (true) {
            while (start < length && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            if (start >= length) {
                return pieces;
            }
            int end = Math.min(start + size, length);
            if (end < length) {
                int cut = end;
                while (cut > start && !Character.isWhitespace(text.charAt(cut))) {
                    cut--;
                }
                // A cut at or before the previous end would give a piece made only of overlap.
                if (cut > Math.max(start, previousEnd)) {
                    end = cut;
                }
            }
            pieces.add(text.substring(start, end).strip());
            if (end >= length) {
                return pieces;
            }
            previousEnd = end;
            int next = Math.max(end - overlap, start + 1);
            while (next < end && !Character.isWhitespace(text.charAt(next - 1))) {
                next++;
            }
            start = next;
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** Factory for creating ChunkProcessor instances. */
    public static final class Factory implements AbstractProcessor.Factory<ChunkProcessor> {

        /** The shared provider registry, against which a named provider is checked. */
        private final EmbeddingProviderRegistry providerRegistry;

        public Factory(EmbeddingProviderRegistry providerRegistry) {
            this.providerRegistry = providerRegistry;
        }

        @Override
        public ChunkProcessor create(Map<String, AbstractProcessor.Factory<?>> processorFactories,
                                     String tag, String description, Map<String, Object> config) throws Exception {
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "extracted.blocks");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "chunks");
            int chunkSize = ConfigurationUtils.readIntProperty(TYPE, tag, config, "chunk_size", 1000);
            int overlap = ConfigurationUtils.readIntProperty(TYPE, tag, config, "overlap", 100);
            if (chunkSize <= 0) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, "chunk_size", "must be positive");
            }
            if (overlap < 0 || overlap >= chunkSize) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, "overlap",
                    "must be at least 0 and less than chunk_size");
            }
            // A named provider goes through the embed factory, so it meets exactly embed's checks.
            if (config.containsKey("provider")) {
                Map<String, Object> providerKeys = new HashMap<>();
                for (String key : List.of("provider", "model_id", "dimensions", "provider_config")) {
                    if (config.containsKey(key)) {
                        providerKeys.put(key, config.remove(key));
                    }
                }
                new EmbeddingProcessor.Factory(providerRegistry, null)
                    .create(processorFactories, tag, description, providerKeys);
            }
            return new ChunkProcessor(tag, description, field, targetField, chunkSize, overlap);
        }
    }
}
