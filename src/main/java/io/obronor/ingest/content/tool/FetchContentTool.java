/*
 * Resolves a URI to a content reference, reads its bytes under a size limit, extracts text and
 * content blocks, and hands the JSON result to an ActionListener. run checks the uri, reads
 * max_bytes and preserve_image_data through ContentToolParams, resolves the reference, picks the
 * MIME type, reads the bytes with readBounded, then passes them to ContentToolParams.extract and
 * serialises resultMap. Any exception thrown in run goes to listener.onFailure instead of
 * propagating. Factory is a lazily created singleton, and init must give it both registries before
 * create, because each new tool gets whatever registries the factory holds at that moment.
 */
package io.obronor.ingest.content.tool;

import io.obronor.ingest.content.extract.ContentExtractorRegistry;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.obronor.ingest.content.reference.ContentReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tool that fetches a document from a {@code uri} and extracts its text and content blocks.
 *
 * <p>It resolves the {@code uri} to bytes through the {@link ContentReferenceRegistry}, then runs
 * them through the {@link ContentExtractorRegistry}.
 *
 * <p>The MIME type is taken from the explicit {@code mime_type} parameter when supplied, and
 * otherwise detected from the source by the {@link ContentReference}.
 */
@ToolAnnotation("FetchContentTool")
public class FetchContentTool implements Tool {

    /**
     * Returned by getType and by Factory.getDefaultType, and equal to the ToolAnnotation value.
     */
    public static final String TYPE = "FetchContentTool";

    private static final String DEFAULT_NAME = "fetch_content";
    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to fetch a document by URI and extract its text and metadata. Provide a "
            + "'uri' (s3://, gs://, az://, or https://). The MIME type is detected from the source unless you "
            + "set 'mime_type'. Returns the extracted text, structured content blocks, and document metadata "
            + "as JSON. Do not use it when you already hold the bytes - extract_content takes a payload "
            + "directly - and do not use it to read a raster image, which is FindImageRegions.";

    /**
     * Stored under input_schema in the attributes. Only uri is required, and additionalProperties
     * false rejects unknown keys.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "{"
        + "\"type\":\"object\","
        + "\"properties\":{"
        + "\"uri\":{\"type\":\"string\",\"description\":\"Content URI to fetch: s3://, gs://, az://, or https://.\"},"
        + "\"mime_type\":{\"type\":\"string\",\"description\":\"Override the detected MIME type, e.g. application/pdf.\"},"
        + "\"max_bytes\":{\"type\":\"integer\",\"description\":\"Maximum number of bytes to fetch and extract.\"},"
        + "\"preserve_image_data\":{\"type\":\"boolean\",\"description\":\"For images, retain the raw image bytes (base64) "
        + "in the returned block.\"}"
        + "},"
        + "\"required\":[\"uri\"],"
        + "\"additionalProperties\":false"
        + "}";

    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    /**
     * Seeded with input_schema by the constructor. setAttributes replaces the whole map, so a
     * replacement that lacks input_schema drops the schema.
     */
    private Map<String, Object> attributes;

    private final ContentExtractorRegistry extractorRegistry;
    private final ContentReferenceRegistry referenceRegistry;

    public FetchContentTool(ContentExtractorRegistry extractorRegistry, ContentReferenceRegistry referenceRegistry) {
        this.extractorRegistry = extractorRegistry;
        this.referenceRegistry = referenceRegistry;
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Override
    public boolean validate(Map<String, String> parameters) {
        // Checks only uri. The optional parameters are parsed, and can fail, only when run
        // executes.
        return ContentToolParams.present(ContentToolParams.get(parameters, ContentToolParams.URI));
    }

    @Override
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            String rawUri = ContentToolParams.get(parameters, ContentToolParams.URI);
            // run repeats the uri check because a caller may invoke it without calling validate
            // first.
            if (ContentToolParams.present(rawUri) == false) {
                listener.onFailure(new IllegalArgumentException("fetch_content requires a non-blank 'uri'"));
                return;
            }
            // The value is trimmed before parsing. A malformed URI makes URI.create throw
            // IllegalArgumentException, which the catch below sends to onFailure.
            URI uri = URI.create(rawUri.trim());
            // The default is 100 MiB. The same limit is passed on to extraction.
            long maxBytes = ContentToolParams.longOr(parameters, ContentToolParams.MAX_BYTES, ContentToolParams.DEFAULT_MAX_BYTES);
            boolean preserveImageData = ContentToolParams.boolOr(parameters, ContentToolParams.PRESERVE_IMAGE_DATA, false);

            // The reference is resolved before any bytes are read, so its contentType can act as
            // the MIME fallback.
            ContentReference reference = referenceRegistry.resolve(uri, Collections.emptyMap());
            String mimeType = ContentToolParams.get(parameters, ContentToolParams.MIME_TYPE);
            // An explicit mime_type takes priority. The reference's detected type is used only
            // when ContentToolParams.present rejects the parameter.
            if (ContentToolParams.present(mimeType) == false) {
                mimeType = reference.contentType();
            }
            byte[] bytes = readBounded(reference, maxBytes, uri);

            // Insertion order keeps uri ahead of content_length in the result.
            Map<String, Object> extra = new LinkedHashMap<>();
            extra.put(ContentToolParams.URI, uri.toString());
            // The cast stores the length as a Long, not an Integer.
            extra.put("content_length", (long) bytes.length);
            ExtractedContent content = ContentToolParams.extract(extractorRegistry, bytes, mimeType, maxBytes, preserveImageData);
            // Unchecked cast: the listener receives the JSON produced by ContentToolParams.json as
            // its T.
            listener.onResponse((T) ContentToolParams.json(ContentToolParams.resultMap(mimeType, content, extra)));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    /** Reads up to {@code maxBytes}, then one more byte to detect content that is over the limit. */
    private static byte[] readBounded(ContentReference reference, long maxBytes, URI uri) throws Exception {
        // Java arrays are int-indexed, so the cap is clamped. For example, maxBytes 5000000000
        // gives a cap of 2147483647. A negative maxBytes makes readNBytes throw
        // IllegalArgumentException.
        int cap = (int) Math.min(maxBytes, Integer.MAX_VALUE);
        // try-with-resources closes the stream even when the over-limit exception is thrown.
        try (InputStream in = reference.openStream()) {
            byte[] bytes = in.readNBytes(cap);
            // One extra read detects data past the cap. With maxBytes 10, a 10-byte source returns
            // -1 here and passes, while an 11-byte source throws.
            if (in.read() != -1) {
                throw new IllegalArgumentException("Content at [" + uri + "] exceeds max_bytes [" + maxBytes + "]");
            }
            return bytes;
        }
    }

    public static class Factory implements Tool.Factory<FetchContentTool> {

        private ContentExtractorRegistry extractorRegistry;
        private ContentReferenceRegistry referenceRegistry;

        /**
         * volatile lets the unsynchronised first check in getInstance see a fully constructed
         * Factory.
         */
        private static volatile Factory INSTANCE;

        private Factory() {}

        /**
         * Double-checked locking: the lock is taken only while INSTANCE is still null.
         */
        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (FetchContentTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /**
         * Must run before create. Until it does, created tools hold null registries.
         */
        public void init(ContentExtractorRegistry extractorRegistry, ContentReferenceRegistry referenceRegistry) {
            this.extractorRegistry = extractorRegistry;
            this.referenceRegistry = referenceRegistry;
        }

        @Override
        public FetchContentTool create(Map<String, Object> params) {
            // params is ignored. Every tool gets the registries passed to the most recent init.
            return new FetchContentTool(extractorRegistry, referenceRegistry);
        }

        @Override
        public String getDefaultType() {
            return TYPE;
        }

        @Override
        public String getDefaultVersion() {
            return null;
        }

        @Override
        public String getDefaultDescription() {
            return DEFAULT_DESCRIPTION;
        }

        @Override
        public Map<String, Object> getDefaultAttributes() {
            // Returns an immutable map, unlike the mutable HashMap each tool builds for itself.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
