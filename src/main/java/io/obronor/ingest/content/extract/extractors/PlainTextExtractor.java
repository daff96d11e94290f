/*
 * Decodes a stream as UTF-8 into a single "text" content block, with the content type and decoded
 * length as document metadata. supports accepts the listed JSON and XML types and any text/ type
 * once parameters are dropped. extract reads the whole stream in chunks and fails once the running
 * count passes the context's limit.
 */
package io.obronor.ingest.content.extract.extractors;

import io.obronor.ingest.content.extract.ContentBlock;
import io.obronor.ingest.content.extract.ContentExtractor;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.obronor.ingest.content.extract.ExtractionContext;
import io.obronor.ingest.content.extract.ExtractionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Extracts text from plain-text MIME types (text/plain, text/markdown, text/csv,
 * application/json, application/xml) by decoding the stream as UTF-8.
 * No external parsing library required.
 */
public class PlainTextExtractor implements ContentExtractor {

    private static final Set<String> SUPPORTED_TYPES = Set.of(
        "text/plain",
        "text/markdown",
        "text/csv",
        "application/json",
        "application/xml",
        "text/xml",
        "text/html"
    );

    @Override
    public boolean supports(String mimeType, Map<String, Object> metadata) {
        if (mimeType == null) return false;
        // Strip charset suffix (e.g. "text/plain; charset=UTF-8" -> "text/plain")
        String normalized = mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        // Any text/ subtype passes the prefix check, so the set only adds coverage through its
        // application/ entries.
        return SUPPORTED_TYPES.contains(normalized) || normalized.startsWith("text/");
    }

    @Override
    public ExtractedContent extract(InputStream stream, ExtractionContext context) throws ExtractionException {
        try {
            StringBuilder sb = new StringBuilder();
            long totalChars = 0;
            long maxBytes = context.getMaxBytes();

            // Closing the reader also closes the caller's stream. Bytes that are not valid UTF-8
            // are replaced with U+FFFD rather than raising an error.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[8192];
                int charsRead;
                while ((charsRead = reader.read(buffer)) != -1) {
                    totalChars += charsRead;
                    // The count is of decoded chars, not raw bytes, and is checked before
                    // appending: with a limit of 10000, reads of 8192 and 2000 chars reach 10192
                    // and fail, so the builder never holds more than the limit.
                    if (totalChars > maxBytes) {
                        throw new ExtractionException(
                            "Content exceeds maximum size of " + maxBytes + " bytes");
                    }
                    sb.append(buffer, 0, charsRead);
                }
            }

            String text = sb.toString();
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("content_type", context.getMimeType());
            // Length in UTF-16 chars of the decoded text.
            metadata.put("content_length", text.length());

            ContentBlock block = ContentBlock.builder("text")
                .text(text)
                .mimeType(context.getMimeType())
                .build();

            return new ExtractedContent(Collections.singletonList(block), metadata);

        } catch (IOException e) {
            // Read and decoding errors are wrapped with the original cause attached.
            throw new ExtractionException("Failed to read text content", e);
        }
    }

    @Override
    public int priority() {
        return -10; // Low priority -- fallback for raw text
    }
}
