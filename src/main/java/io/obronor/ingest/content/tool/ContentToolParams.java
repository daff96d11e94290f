package io.obronor.ingest.content.tool;

import io.obronor.ingest.content.extract.ContentBlock;
import io.obronor.ingest.content.extract.ContentExtractor;
import io.obronor.ingest.content.extract.ContentExtractorRegistry;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.obronor.ingest.content.extract.ExtractionContext;
import io.obronor.ingest.content.extract.ExtractionException;
import io.skylite.core.xcontent.MediaTypeRegistry;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared parameter names and helpers for the content tools: parameter parsing,
 * extraction from inline bytes, and the result shape handed back to the model.
 */
final class ContentToolParams {

    /** Inline text content. */
    static final String CONTENT = "content";
    /** The text extracted from a document. */
    static final String TEXT = "text";
    /** The MIME type of the supplied bytes. */
    static final String MIME_TYPE = "mime_type";
    /** Extraction ceiling in bytes. */
    static final String MAX_BYTES = "max_bytes";
    /** Whether extraction keeps image data. */
    static final String PRESERVE_IMAGE_DATA = "preserve_image_data";
    /** Optional source URI. */
    static final String URI = "uri";

    static final String DEFAULT_TEXT_MIME = "text/plain";
    /** Default extraction ceiling (100 MiB). */
    static final long DEFAULT_MAX_BYTES = 1024L * 1024L * 100L;

    private ContentToolParams() {
    }

    static String get(Map<String, String> params, String key) {
        // A null map is treated like a missing key.
        return params == null ? null : params.get(key);
    }

    static boolean present(String v) {
        // Blank strings count as absent.
        return v != null && v.isBlank() == false;
    }

    /**
     * Trims first, so " 42 " gives 42. Non-numeric or overflowing input such as "abc" or
     * "99999999999999999999" returns dflt without any error. Negative numbers pass through
     * unchanged.
     */
    static long longOr(Map<String, String> params, String key, long dflt) {
        String v = get(params, key);
        if (present(v) == false) {
            return dflt;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException ignored) {
            return dflt;
        }
    }

    static boolean boolOr(Map<String, String> params, String key, boolean dflt) {
        String v = get(params, key);
        // The value is trimmed. Any present value other than "true", ignoring case, gives false
        // rather than dflt, so "yes" with dflt true yields false.
        return present(v) ? Boolean.parseBoolean(v.trim()) : dflt;
    }

    /**
     * Extract {@code bytes} into structured blocks with the extractor registered
     * for {@code mimeType}.
     */
    static ExtractedContent extract(ContentExtractorRegistry registry, byte[] bytes, String mimeType,
                                    long maxBytes, boolean preserveImageData) throws ExtractionException {
        // No extractor options are passed, so the lookup depends on the MIME type alone.
        ContentExtractor extractor = registry.getExtractor(mimeType, Collections.emptyMap());
        ExtractionContext context = ExtractionContext.builder(mimeType)
            .maxBytes(maxBytes)
            .preserveImageData(preserveImageData)
            .build();
        // The bytes are already in memory. maxBytes reaches the extractor only through the
        // context.
        try (InputStream stream = new ByteArrayInputStream(bytes)) {
            return extractor.extract(stream, context);
        } catch (IOException e) {
            throw new ExtractionException("Failed to close in-memory content stream", e);
        }
    }

    /**
     * The one shape a tool hands back to the model: the joined text, the block
     * structure and the document metadata, after any {@code extra} entries.
     */
    static Map<String, Object> resultMap(String mimeType, ExtractedContent extracted, Map<String, Object> extra) {
        // extra goes in first, so mime_type, text, block_count, blocks and metadata overwrite any
        // same-named keys it carries.
        Map<String, Object> out = new LinkedHashMap<>();
        if (extra != null) {
            out.putAll(extra);
        }
        out.put(MIME_TYPE, mimeType);

        List<ContentBlock> blocks = extracted.getBlocks();
        StringBuilder text = new StringBuilder();
        // Blocks with null or empty text are skipped and the rest are joined by a blank line, so
        // ["a", "", "b"] gives "a\n\nb". block_count still counts every block.
        for (ContentBlock block : blocks) {
            if (block.getText() != null && block.getText().isEmpty() == false) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(block.getText());
            }
        }

        out.put(TEXT, text.toString());
        out.put("block_count", blocks.size());
        // blocks is null if toMap has no "blocks" key. metadata defaults to an empty map.
        Map<String, Object> contentMap = extracted.toMap();
        out.put("blocks", contentMap.get("blocks"));
        out.put("metadata", contentMap.getOrDefault("metadata", Collections.emptyMap()));
        return out;
    }

    /** Renders a result map as the JSON string a tool returns. */
    static String json(Map<String, Object> map) {
        // Wraps IOException unchecked so tool code need not declare it.
        try (XContentBuilder builder = MediaTypeRegistry.JSON.contentBuilder()) {
            builder.map(map);
            return builder.toString();
        } catch (IOException e) {
            throw new UncheckedIOException("failed to serialize content tool response", e);
        }
    }
}
