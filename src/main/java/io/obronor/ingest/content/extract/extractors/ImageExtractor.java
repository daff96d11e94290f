/*
 * Reads image metadata with Tika and turns it into one "image" content block plus document-level
 * metadata, without producing text or doing OCR. supports accepts any image/ type after dropping
 * parameters. extract parses either a size-checked in-memory copy of the stream, when the context
 * asks to keep image data, or the stream itself. Width, height, bit depth and entries whose names
 * start with exif:, tiff: or GPS are copied from Tika's metadata into the block, and width and
 * height reach the document metadata only when both parsed as integers.
 */
package io.obronor.ingest.content.extract.extractors;

import io.obronor.ingest.content.extract.ContentBlock;
import io.obronor.ingest.content.extract.ContentExtractor;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.obronor.ingest.content.extract.ExtractionContext;
import io.obronor.ingest.content.extract.ExtractionException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.tika.Tika;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TIFF;

/**
 * Extracts metadata from image files using Apache Tika.
 * <p>
 * Does NOT perform OCR or image content analysis. Extracts:
 * <ul>
 *   <li>Content type and dimensions (from EXIF or TIFF headers)</li>
 *   <li>EXIF metadata if available</li>
 *   <li>Optionally preserves raw image bytes in the content block</li>
 * </ul>
 */
public class ImageExtractor implements ContentExtractor {

    /**
     * Created once per extractor and reused by every extract call.
     */
    private final Tika tika = new Tika();

    @Override
    public boolean supports(String mimeType, Map<String, Object> metadata) {
        if (mimeType == null) return false;
        // Parameters after ';' are dropped and case is folded, so "IMAGE/PNG; q=1" becomes
        // "image/png" and is accepted.
        String normalized = mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        return normalized.startsWith("image/");
    }

    @Override
    public ExtractedContent extract(InputStream stream, ExtractionContext context) throws ExtractionException {
        try {
            byte[] imageBytes = null;
            Metadata tikaMetadata = new Metadata();
            tikaMetadata.set(Metadata.CONTENT_TYPE, context.getMimeType());

            if (context.isPreserveImageData()) {
                // Read bytes for preservation; one byte past the limit tells a larger image from
                // one that fits, so no truncated image is kept as if complete.
                imageBytes = stream.readNBytes((int) Math.min(context.getMaxBytes() + 1, Integer.MAX_VALUE));
                // With a limit of 1000, up to 1001 bytes are read, and getting all 1001 ends
                // extraction with this error.
                if (imageBytes.length > context.getMaxBytes()) {
                    throw new ExtractionException("Image exceeds the maximum of ["
                        + context.getMaxBytes() + " bytes] and cannot be preserved");
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
                // Tika parses the buffered copy because the original stream has already been
                // consumed; the buffer length is passed as Tika's text limit.
                tika.parseToString(bais, tikaMetadata, imageBytes.length);
            } else {
                // Without preservation the stream goes straight to Tika, with the limit capped so
                // it fits in an int.
                tika.parseToString(stream, tikaMetadata, (int) Math.min(context.getMaxBytes(), Integer.MAX_VALUE));
            }

            // Build image metadata
            Map<String, Object> imageMetadata = new HashMap<>();
            imageMetadata.put("content_type", context.getMimeType());

            String width = tikaMetadata.get(TIFF.IMAGE_WIDTH);
            if (width != null) {
                // A width Tika reports in a non-integer form is left out rather than failing the
                // extraction; height below follows the same rule.
                try { imageMetadata.put("width", Integer.parseInt(width)); } catch (NumberFormatException ignored) {}
            }
            String height = tikaMetadata.get(TIFF.IMAGE_LENGTH);
            if (height != null) {
                try { imageMetadata.put("height", Integer.parseInt(height)); } catch (NumberFormatException ignored) {}
            }

            String bitsPerSample = tikaMetadata.get(TIFF.BITS_PER_SAMPLE);
            if (bitsPerSample != null) imageMetadata.put("bits_per_sample", bitsPerSample);

            // EXIF metadata
            Map<String, String> exif = new HashMap<>();
            for (String name : tikaMetadata.names()) {
                // Prefix matching is case-sensitive, and the nested exif map is only attached when
                // at least one name matched.
                if (name.startsWith("exif:") || name.startsWith("tiff:") ||
                    name.startsWith("GPS")) {
                    exif.put(name, tikaMetadata.get(name));
                }
            }
            if (!exif.isEmpty()) imageMetadata.put("exif", exif);

            // Build content block
            ContentBlock.Builder blockBuilder = ContentBlock.builder("image")
                .mimeType(context.getMimeType())
                .metadata(imageMetadata);

            if (imageBytes != null) {
                blockBuilder.data(imageBytes);
            }

            ContentBlock block = blockBuilder.build();

            // Document metadata
            Map<String, Object> docMetadata = new HashMap<>();
            docMetadata.put("content_type", context.getMimeType());
            // Both dimensions must have parsed; a lone width or height stays only in the block
            // metadata.
            if (imageMetadata.containsKey("width") && imageMetadata.containsKey("height")) {
                docMetadata.put("width", imageMetadata.get("width"));
                docMetadata.put("height", imageMetadata.get("height"));
            }

            return new ExtractedContent(Collections.singletonList(block), docMetadata);

        } catch (ExtractionException e) {
            // Rethrown as is so the size-limit error keeps its own message instead of being
            // wrapped by the generic handler below.
            throw e;
        } catch (Exception e) {
            throw new ExtractionException(
                "Image metadata extraction failed for MIME type [" + context.getMimeType() + "]", e);
        }
    }

    @Override
    public int priority() {
        // Returns 10, the same value TikaExtractor uses, and above PlainTextExtractor's -10.
        return 10;
    }
}
