package io.obronor.ingest.content.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Content extracted from binary formats.
 * Contains structured blocks and document metadata.
 *
 * This is a data model, not a registered ingest processor.
 * It serves as the output type for ContentExtractor implementations.
 */
public class ExtractedContent {

    private final List<ContentBlock> blocks;
    private final Map<String, Object> metadata;

    /**
     * Construct extracted content.
     * @param blocks list of content blocks extracted from the source
     * @param metadata document-level metadata (e.g., page_count, generator)
     */
    public ExtractedContent(List<ContentBlock> blocks, Map<String, Object> metadata) {
        this.blocks = Collections.unmodifiableList(new ArrayList<>(blocks));
        this.metadata = Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    /**
     * Construct extracted content with no metadata.
     * @param blocks list of content blocks extracted from the source
     */
    public ExtractedContent(List<ContentBlock> blocks) {
        this(blocks, Collections.emptyMap());
    }

    /** @return unmodifiable list of extracted content blocks */
    public List<ContentBlock> getBlocks() {
        return blocks;
    }

    /** @return unmodifiable map of document-level metadata */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    /**
     * Convert to map for document output.
     * @return map with "blocks" and optionally "metadata" keys
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("blocks", blocks.stream()
            .map(ContentBlock::toMap)
            .collect(Collectors.toList()));
        if (!metadata.isEmpty()) {
            map.put("metadata", metadata);
        }
        return map;
    }
}
