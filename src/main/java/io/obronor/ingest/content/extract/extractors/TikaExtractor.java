/*
 * Runs Tika over rich document formats to pull out their full text and a few document properties.
 * supports matches a fixed list of PDF, Office, RTF, EPUB and HTML types, plus any Office Open XML
 * subtype, after folding case and dropping parameters. extract passes the declared MIME type to
 * Tika as a hint, copies title, creator, language and page count into the document metadata when
 * present, and wraps the text in a single "text" block, or returns no blocks when the text is
 * empty.
 */
package io.obronor.ingest.content.extract.extractors;

import io.obronor.ingest.content.extract.ContentBlock;
import io.obronor.ingest.content.extract.ContentExtractor;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.obronor.ingest.content.extract.ExtractionContext;
import io.obronor.ingest.content.extract.ExtractionException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * Extracts text content and metadata from rich document formats using Apache Tika.
 * <p>
 * Supports PDF, Word, Excel, PowerPoint, RTF, EPUB, and other document formats.
 * Uses Tika's auto-detection and parsing capabilities. Extracts:
 * <ul>
 *   <li>Full text content</li>
 *   <li>Document metadata (title, author, language, page count)</li>
 * </ul>
 */
public class TikaExtractor implements ContentExtractor {

    private static final Set<String> SUPPORTED_TYPES = Set.of(
        "application/pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .docx
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xlsx
        "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .pptx
        "application/msword", // .doc
        "application/vnd.ms-excel", // .xls
        "application/vnd.ms-powerpoint", // .ppt
        "application/rtf",
        "application/epub+zip",
        "text/html",
        "application/xhtml+xml"
    );

    private final Tika tika = new Tika();

    @Override
    public boolean supports(String mimeType, Map<String, Object> metadata) {
        if (mimeType == null) return false;
        String normalized = mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        // text/html is accepted by PlainTextExtractor too, which declares a lower priority.
        return SUPPORTED_TYPES.contains(normalized) ||
               // Catch any Office Open XML variants
               normalized.startsWith("application/vnd.openxmlformats-officedocument.");
    }

    @Override
    public ExtractedContent extract(InputStream stream, ExtractionContext context) throws ExtractionException {
        try {
            // Use Tika's parser with metadata capture
            Metadata tikaMetadata = new Metadata();
            tikaMetadata.set(Metadata.CONTENT_TYPE, context.getMimeType());

            // Tika stops collecting text after this many characters and returns what it has, so a
            // long document is shortened rather than rejected; the limit counts characters, not
            // bytes.
            String text = tika.parseToString(stream, tikaMetadata, (int) context.getMaxBytes());

            // Build document metadata
            Map<String, Object> docMetadata = new HashMap<>();
            docMetadata.put("content_type", context.getMimeType());

            String title = tikaMetadata.get(TikaCoreProperties.TITLE);
            // Empty values are skipped so the metadata only carries keys with content; creator and
            // language below follow the same rule.
            if (title != null && !title.isEmpty()) {
                docMetadata.put("title", title);
            }

            // The creator property is stored under the key "author".
            String author = tikaMetadata.get(TikaCoreProperties.CREATOR);
            if (author != null && !author.isEmpty()) {
                docMetadata.put("author", author);
            }

            String language = tikaMetadata.get(TikaCoreProperties.LANGUAGE);
            if (language != null && !language.isEmpty()) {
                docMetadata.put("language", language);
            }

            // Page count (varies by format)
            String pageCount = tikaMetadata.get("xmpTPg:NPages");
            // The XMP paging key is tried first and meta:page-count only when it is absent; a
            // non-numeric value leaves page_count out.
            if (pageCount == null) {
                pageCount = tikaMetadata.get("meta:page-count");
            }
            if (pageCount != null) {
                try {
                    docMetadata.put("page_count", Integer.parseInt(pageCount));
                } catch (NumberFormatException ignored) {}
            }

            // Counts characters of the possibly shortened text, so it never exceeds the limit
            // passed to Tika.
            docMetadata.put("content_length", text.length());

            // Build content block
            List<ContentBlock> blocks = new ArrayList<>();
            // An empty result still returns the metadata, paired with an empty block list.
            if (!text.isEmpty()) {
                blocks.add(ContentBlock.builder("text")
                    .text(text)
                    .mimeType(context.getMimeType())
                    .build());
            }

            return new ExtractedContent(blocks, docMetadata);

        } catch (IOException | TikaException e) {
            // Only I/O and Tika parse errors are wrapped; runtime exceptions from a parser
            // propagate unchanged.
            throw new ExtractionException(
                "Tika extraction failed for MIME type [" + context.getMimeType() + "]", e);
        }
    }

    @Override
    public int priority() {
        // Returns 10, equal to ImageExtractor and above PlainTextExtractor's -10.
        return 10;
    }
}
