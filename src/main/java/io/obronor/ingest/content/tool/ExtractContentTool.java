/*
 * Takes text handed over as a parameter, encodes it as UTF-8, rejects it when it is over
 * max_bytes, and runs it through the extractor registry, with the MIME type falling back to
 * text/plain. The extracted result, plus an optional trimmed uri and the byte count, is turned
 * into JSON and passed to the listener. The Factory is a lazily built singleton that holds the
 * registry given to init and passes it to every tool it creates.
 */
package io.obronor.ingest.content.tool;

import io.obronor.ingest.content.extract.ContentExtractorRegistry;
import io.obronor.ingest.content.extract.ExtractedContent;
import io.skylite.common.action.ActionListener;
import io.skylite.ml.common.engine.tools.Tool;
import io.skylite.ml.common.engine.tools.ToolAnnotation;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A tool that extracts text and content blocks from content handed to it directly.
 *
 * <p>It runs the {@code content} payload through the {@link ContentExtractorRegistry}, as
 * {@link FetchContentTool} does for fetched bytes, without resolving any URI. The MIME type is
 * the {@code mime_type} parameter, {@code text/plain} when absent.
 */
@ToolAnnotation("ExtractContentTool")
public class ExtractContentTool implements Tool {

    public static final String TYPE = "ExtractContentTool";

    private static final String DEFAULT_NAME = "extract_content";
    private static final String DEFAULT_DESCRIPTION =
        "Use this tool to extract text and metadata from content you already hold. Provide the payload as "
            + "'content' and its 'mime_type' (default text/plain). Returns the extracted text, structured content "
            + "blocks, and document metadata as JSON. Do not use it to fetch a document by URI - fetch_content "
            + "does that.";

    /**
     * The schema is kept as a JSON string under the input_schema attribute. Only content is
     * required, and additionalProperties false rejects any parameter not listed here.
     */
    private static final String DEFAULT_INPUT_SCHEMA = "{"
        + "\"type\":\"object\","
        + "\"properties\":{"
        + "\"content\":{\"type\":\"string\",\"description\":\"The content to extract from.\"},"
        + "\"mime_type\":{\"type\":\"string\",\"description\":\"MIME type of the content, e.g. text/html. Default text/plain.\"},"
        + "\"max_bytes\":{\"type\":\"integer\",\"description\":\"Maximum number of bytes to extract.\"},"
        + "\"preserve_image_data\":{\"type\":\"boolean\",\"description\":\"For images, retain the raw image bytes (base64) "
        + "in the returned block.\"},"
        + "\"uri\":{\"type\":\"string\",\"description\":\"Optional source URI of the content, echoed in the result.\"}"
        + "},"
        + "\"required\":[\"content\"],"
        + "\"additionalProperties\":false"
        + "}";

    private String name = DEFAULT_NAME;
    private String description = DEFAULT_DESCRIPTION;
    private Map<String, Object> attributes;

    private final ContentExtractorRegistry extractorRegistry;

    public ExtractContentTool(ContentExtractorRegistry extractorRegistry) {
        this.extractorRegistry = extractorRegistry;
        // Attributes start as a mutable map that holds the schema; setAttributes replaces the
        // whole map, so a map without input_schema drops the schema.
        this.attributes = new HashMap<>();
        this.attributes.put("input_schema", DEFAULT_INPUT_SCHEMA);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getVersion() {
        // No version is reported, matching the factory's default version.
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
        // Only content is checked here; mime_type, max_bytes and the other parameters are read,
        // with defaults, in run.
        return ContentToolParams.present(ContentToolParams.get(parameters, ContentToolParams.CONTENT));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void run(Map<String, String> parameters, ActionListener<T> listener) {
        try {
            String content = ContentToolParams.get(parameters, ContentToolParams.CONTENT);
            // run repeats the check, so a missing or blank content fails with
            // IllegalArgumentException even when validate was not called first.
            if (ContentToolParams.present(content) == false) {
                listener.onFailure(new IllegalArgumentException("extract_content requires a non-blank 'content'"));
                return;
            }
            String mimeType = ContentToolParams.get(parameters, ContentToolParams.MIME_TYPE);
            if (ContentToolParams.present(mimeType) == false) {
                mimeType = ContentToolParams.DEFAULT_TEXT_MIME;
            }
            long maxBytes = ContentToolParams.longOr(parameters, ContentToolParams.MAX_BYTES, ContentToolParams.DEFAULT_MAX_BYTES);
            boolean preserveImageData = ContentToolParams.boolOr(parameters, ContentToolParams.PRESERVE_IMAGE_DATA, false);
            // The limit counts UTF-8 bytes, not characters: "aéb" is 3 characters but 4 bytes, so
            // it fails when max_bytes is 3.
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // Content over the limit is rejected, never truncated.
            if (bytes.length > maxBytes) {
                listener.onFailure(new IllegalArgumentException(
                    "content of [" + bytes.length + "] bytes exceeds max_bytes [" + maxBytes + "]"));
                return;
            }

            // Insertion order is kept, so uri, when given, comes before content_length in what is
            // passed to resultMap.
            Map<String, Object> extra = new LinkedHashMap<>();
            String uri = ContentToolParams.get(parameters, ContentToolParams.URI);
            if (ContentToolParams.present(uri)) {
                extra.put(ContentToolParams.URI, uri.trim());
            }
            // The recorded length is the UTF-8 byte count, stored as a Long.
            extra.put("content_length", (long) bytes.length);
            // maxBytes is passed on as well, so the extraction step gets the same limit that was
            // just checked.
            ExtractedContent extracted = ContentToolParams.extract(extractorRegistry, bytes, mimeType, maxBytes, preserveImageData);
            listener.onResponse((T) ContentToolParams.json(ContentToolParams.resultMap(mimeType, extracted, extra)));
        } catch (Exception e) {
            listener.onFailure(e);
        }
    }

    public static class Factory implements Tool.Factory<ExtractContentTool> {

        private ContentExtractorRegistry extractorRegistry;

        /**
         * volatile lets the unlocked first check in getInstance see a fully built Factory;
         * creation itself happens under the class lock.
         */
        private static volatile Factory INSTANCE;

        private Factory() {}

        public static Factory getInstance() {
            if (INSTANCE != null) {
                return INSTANCE;
            }
            synchronized (ExtractContentTool.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Factory();
                }
                return INSTANCE;
            }
        }

        /** init must run before create; until then create builds tools whose registry is null. */
        public void init(ContentExtractorRegistry extractorRegistry) {
            this.extractorRegistry = extractorRegistry;
        }

        @Override
        public ExtractContentTool create(Map<String, Object> params) {
            // params are ignored; every tool shares the one registry that init set.
            return new ExtractContentTool(extractorRegistry);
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
            // Unlike the constructor's mutable map, these defaults are an immutable map.
            return Map.of("input_schema", DEFAULT_INPUT_SCHEMA);
        }
    }
}
