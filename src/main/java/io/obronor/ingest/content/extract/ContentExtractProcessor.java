/*
 * Runs one ingest step that turns content taken from a document into extracted blocks and writes
 * them as a map into a target field. Factory reads the pipeline config once and picks a byte limit
 * that depends on the input mode, then builds the processor. For each document, execute first gets
 * a MIME type and an input stream: in reference mode it resolves a URI through the reference
 * registry, and in the other modes it reads a document field or the binary bytes held in ingest
 * metadata. It then picks an extractor from the extractor registry by MIME type, runs it, and adds
 * reference details when there are any. In stream mode the binary entries in ingest metadata are
 * removed once the stream has been opened.
 */
package io.obronor.ingest.content.extract;

import io.obronor.ingest.content.reference.ContentReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.logging.DeprecationLogger;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Content extraction ingest processor.
 * Extracts structured text blocks from binary content (PDF, HTML, text)
 * and indexes them as nested blocks for span-level retrieval.
 *
 * Input modes:
 * - inline: content as inline string in field (small payloads, text-only)
 * - attachment: content as base64-encoded bytes in field (deprecated, use stream)
 * - stream: content from multipart ingest request (primary mode for binary)
 * - reference: resolve a URI to fetch content from external source
 *
 * Configuration:
 * {
 *   "field": "content",
 *   "target_field": "extracted",
 *   "max_inline_bytes": 1048576,
 *   "max_attachment_bytes": 10485760,
 *   "max_stream_bytes": 104857600,
 *   "max_reference_bytes": 262144000,
 *   "preserve_image_data": false,
 *   "input_mode": "inline"
 * }
 *
 * Reference mode configuration:
 * {
 *   "input_mode": "reference",
 *   "source_uri_field": "source_uri",
 *   "s3_client": "default",
 *   "region_field": "aws_region",
 *   "mime_type_field": "mime_type"
 * }
 *
 * Output:
 * {
 *   "extracted": {
 *     "blocks": [...],
 *     "metadata": {...},
 *     "reference_metadata": {...}
 *   }
 * }
 */
public final class ContentExtractProcessor extends AbstractProcessor implements IngestProcessor {

    /**
     * Used only by attachment mode, to warn each time a document is read through that mode.
     */
    private static final DeprecationLogger DEPRECATION_LOGGER =
        DeprecationLogger.getLogger(ContentExtractProcessor.class);

    /**
     * Returned by getType, and passed as the processor type to every ConfigurationUtils read in
     * Factory.
     */
    public static final String TYPE = "content_extract";

    private final ContentExtractorRegistry registry;
    private final ContentReferenceRegistry referenceRegistry;
    private final String field;
    private final String targetField;
    private final String mimeTypeField;
    private final String defaultMimeType;
    private final String inputMode;
    /**
     * A single limit for whichever mode is configured. Factory fills it from max_inline_bytes,
     * max_attachment_bytes, max_stream_bytes or max_reference_bytes, depending on input_mode.
     */
    private final long maxBytes;
    private final boolean preserveImageData;
    /**
     * Factory sets this only in reference mode and leaves it null in every other mode. regionField
     * follows the same rule.
     */
    private final String sourceUriField;
    private final String regionField;
    /**
     * Holds settings for the reference resolver. resolveReference reads it for every document and
     * copies it before adding a region.
     */
    private final Map<String, String> referenceConfig;

    /**
     * Package-private, so instances come from Factory, which has already worked out maxBytes for
     * the mode.
     */
    ContentExtractProcessor(
        String tag,
        String description,
        ContentExtractorRegistry registry,
        ContentReferenceRegistry referenceRegistry,
        String field,
        String targetField,
        String mimeTypeField,
        String defaultMimeType,
        String inputMode,
        long maxBytes,
        boolean preserveImageData,
        String sourceUriField,
        String regionField,
        Map<String, String> referenceConfig
    ) {
        super(tag, description);
        this.registry = registry;
        this.referenceRegistry = referenceRegistry;
        this.field = field;
        this.targetField = targetField;
        this.mimeTypeField = mimeTypeField;
        this.defaultMimeType = defaultMimeType;
        this.inputMode = inputMode;
        this.maxBytes = maxBytes;
        this.preserveImageData = preserveImageData;
        this.sourceUriField = sourceUriField;
        this.regionField = regionField;
        // A null map becomes an empty map here, so resolveReference can always copy the map.
        // Wrapping it keeps the per-document region override from leaking into later documents.
        this.referenceConfig = referenceConfig != null
            ? Collections.unmodifiableMap(referenceConfig) : Collections.emptyMap();
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // Stays null in every mode except reference. The null check in step 5 uses this to decide
        // whether reference_metadata is added.
        ContentReference contentRef = null;
        String mimeType;
        InputStream stream;

        // 1. Resolve input: reference mode resolves URI, other modes read from document
        if ("reference".equals(inputMode)) {
            contentRef = resolveReference(document);
            mimeType = resolveReferenceMimeType(document, contentRef);
            // Opened only after resolveReference has passed its size check, so content that is too
            // large and has a known length fails before any stream is opened.
            stream = contentRef.openStream();
        } else {
            mimeType = resolveMimeType(document);
            stream = resolveInputStream(document);
        }

        // The stream is closed whether extraction succeeds or throws.
        try (stream) {
            // 2. Build extraction context
            ExtractionContext context = ExtractionContext.builder(mimeType)
                .maxBytes(maxBytes)
                .preserveImageData(preserveImageData)
                .build();

            // 3. Find extractor
            ContentExtractor extractor = registry.getExtractor(mimeType, Collections.emptyMap());

            // 4. Extract content
            ExtractedContent result = extractor.extract(stream, context);

            // 5. Build output, merging in reference metadata if available
            Map<String, Object> resultMap = new HashMap<>(result.toMap());
            // The extractor's map is copied first, so the extra key can be added whatever kind of
            // map toMap returns.
            if (contentRef != null) {
                Map<String, Object> refMeta = new HashMap<>();
                refMeta.put("uri", contentRef.uri().toString());
                // When the length is unknown it is the sentinel value, and content_length is left
                // out rather than written as that value.
                if (contentRef.contentLength() != ContentReference.UNKNOWN_CONTENT_LENGTH) {
                    refMeta.put("content_length", contentRef.contentLength());
                }
                // This runs after uri and content_length are set, so a metadata entry with either
                // key replaces the value computed above.
                refMeta.putAll(contentRef.metadata());
                resultMap.put("reference_metadata", refMeta);
            }

            // 6. Set output field
            document.setFieldValue(targetField, resultMap);

        } finally {
            // Clean up transient stream data from ingest metadata after use
            if ("stream".equals(inputMode)) {
                // This sits in finally, so the binary bytes and their type are dropped from ingest
                // metadata whether extraction succeeds or throws. It only runs once a stream was
                // obtained; an error while resolving the MIME type or the stream happens before
                // the try.
                Map<String, Object> ingestMeta = document.getIngestMetadata();
                ingestMeta.remove("_binary_content");
                ingestMeta.remove("_binary_content_type");
            }
        }

        return document;
    }

    /**
     * Resolve MIME type with priority:
     * 1. Content type from multipart part header (stream mode)
     * 2. mime_type_field doc value
     * 3. Default mime_type configured on processor
     * 4. Fallback: "text/plain"
     */
    private String resolveMimeType(IngestDocument document) {
        // Check for stream-based content type first
        if ("stream".equals(inputMode)) {
            // The content type from the multipart part wins over the document field. A missing or
            // non-string value falls through to the field check.
            Object binaryType = document.getIngestMetadata().get("_binary_content_type");
            if (binaryType instanceof String) {
                return (String) binaryType;
            }
        }

        // Check mime_type_field in document
        if (mimeTypeField != null && document.hasField(mimeTypeField)) {
            // A value that is not a string, such as a number or a map, is ignored, and the
            // configured default is used instead.
            Object value = document.getFieldValue(mimeTypeField, Object.class);
            if (value instanceof String) {
                return (String) value;
            }
        }

        // Use configured default
        if (defaultMimeType != null) {
            return defaultMimeType;
        }

        // Reached only when no stream type, no usable field value and no configured mime_type
        // exist.
        return "text/plain";
    }

    /**
     * Resolve input stream based on the configured input mode.
     */
    private InputStream resolveInputStream(IngestDocument document) {
        switch (inputMode) {
            case "inline":
                Object fieldValue = document.getFieldValue(field, Object.class);
                if (fieldValue == null) {
                    throw new IllegalArgumentException(
                        "field [" + field + "] is null, cannot extract content");
                }
                // Any value that is not a string is extracted in its toString form, so a number or
                // a map becomes text.
                String text = fieldValue.toString();
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                // The limit is counted in UTF-8 bytes, not characters. For example, 600,000
                // characters that each take two bytes give 1,200,000 bytes, which is over the
                // default 1,048,576.
                if (bytes.length > maxBytes) {
                    throw new IllegalArgumentException(
                        "Inline content size [" + bytes.length + " bytes] exceeds max_inline_bytes limit [" + maxBytes + " bytes]. "
                            + "Inline mode is for small text payloads only. "
                            + "Do not base64-encode PDFs, images, or other binary content into the inline field. "
                            + "Use multipart ingest with input_mode [stream] for large or binary content.");
                }
                return new ByteArrayInputStream(bytes);

            case "attachment":
                DEPRECATION_LOGGER.deprecate("content_extract_attachment_mode",
                    "input_mode [attachment] is deprecated and will be removed in a future release. "
                        + "Use input_mode [stream] with multipart ingest (POST /{index}/_ingest) for binary content. "
                        + "Stream mode avoids base64 overhead and supports larger payloads.");
                // The warning is logged on every call, before the field is decoded.
                return resolveAttachmentStream(document);

            case "stream":
                return resolveStreamInputStream(document);

            // execute sends reference mode down its own branch before this method is called.
            case "reference":
                // Reference mode is handled before resolveInputStream is called.
                // This case should not be reached.
                throw new IllegalStateException(
                    "reference mode should not reach resolveInputStream()");

            // Factory accepts any input_mode string and gives unknown values the inline limit. An
            // invalid mode therefore fails here, when the first document is processed, not when
            // the processor is created.
            default:
                throw new IllegalArgumentException("Unknown input_mode [" + inputMode + "]");
        }
    }

    /**
     * Resolve a URI from the document field and fetch the referenced content.
     */
    private ContentReference resolveReference(IngestDocument document) throws IOException {
        // Factory may pass a null registry. That only matters once a reference-mode processor
        // runs.
        if (referenceRegistry == null) {
            throw new IllegalStateException(
                "input_mode [reference] requires a ContentReferenceRegistry but none was configured");
        }

        // Read URI from document field
        Object uriValue = document.getFieldValue(sourceUriField, Object.class);
        // Any value that is not null is turned into a string and parsed, so a non-string field is
        // read as its toString form.
        if (uriValue == null) {
            throw new IllegalArgumentException(
                "field [" + sourceUriField + "] is null, cannot resolve content reference");
        }

        URI uri;
        try {
            uri = new URI(uriValue.toString());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                "field [" + sourceUriField + "] contains an invalid URI [" + uriValue + "]: " + e.getMessage());
        }

        // A relative URI such as a bare path parses without error but has no scheme, so it is
        // rejected here. It never reaches the registry.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException(
                "URI [" + uri + "] in field [" + sourceUriField + "] must have a scheme (e.g., s3://, https://)");
        }

        // Checking the scheme before resolving gives an error message that names the field and the
        // URI.
        if (!referenceRegistry.supports(uri.getScheme())) {
            throw new IllegalArgumentException(
                "Unsupported URI scheme [" + uri.getScheme() + "] in field [" + sourceUriField
                    + "]. URI: [" + uri + "]");
        }

        // Build resolver config, including per-document region override
        Map<String, String> resolvedConfig = referenceConfig;
        // The shared referenceConfig is used unchanged unless the document holds a non-empty
        // string region.
        if (regionField != null) {
            Object regionValue = document.getFieldValue(regionField, Object.class, true);
            if (regionValue instanceof String && !((String) regionValue).isEmpty()) {
                // The config is copied because referenceConfig cannot be modified and is shared by
                // every document. The document's region then replaces any region set in the
                // pipeline config.
                resolvedConfig = new HashMap<>(referenceConfig);
                resolvedConfig.put("region", (String) regionValue);
            }
        }

        // referenceConfig always carries s3_client and max_reference_bytes, which Factory added.
        ContentReference ref = referenceRegistry.resolve(uri, resolvedConfig);

        // Enforce size limit if content length is known
        if (ref.contentLength() != ContentReference.UNKNOWN_CONTENT_LENGTH
            && ref.contentLength() > maxBytes) {
            // This check only applies when the length is known. Content with an unknown length
            // passes here and is opened without a size check in this class.
            throw new IllegalArgumentException(
                "Referenced content size [" + ref.contentLength()
                    + " bytes] exceeds max_reference_bytes [" + maxBytes + " bytes]. URI: [" + uri + "]");
        }

        return ref;
    }

    /**
     * Resolve MIME type for reference mode.
     * Priority: mime_type_field → configured mime_type → ContentReference.contentType().
     */
    private String resolveReferenceMimeType(IngestDocument document, ContentReference ref) {
        // Check configured mime_type_field
        if (mimeTypeField != null && document.hasField(mimeTypeField)) {
            // A value in the field that is not a string falls through to the configured default.
            Object value = document.getFieldValue(mimeTypeField, Object.class);
            if (value instanceof String) {
                return (String) value;
            }
        }

        // Use configured default
        if (defaultMimeType != null) {
            // A configured mime_type takes priority over the type reported by the resolved
            // reference. Unlike resolveMimeType, there is no text/plain fallback; the reference's
            // contentType is returned as it is.
            return defaultMimeType;
        }

        // Use content type from the resolved reference
        return ref.contentType();
    }

    /**
     * @deprecated Use {@link #resolveStreamInputStream} with input_mode [stream] and multipart ingest instead.
     */
    @Deprecated
    private InputStream resolveAttachmentStream(IngestDocument document) {
        // Reads the same field as inline mode, but expects base64 text.
        Object fieldValue = document.getFieldValue(field, Object.class);
        if (fieldValue == null) {
            throw new IllegalArgumentException(
                "field [" + field + "] is null, cannot decode attachment");
        }

        String base64 = fieldValue.toString();

        // Pre-decode size estimate: base64 encodes 3 bytes as 4 chars
        long estimatedBytes = (base64.length() * 3L) / 4;
        if (estimatedBytes > maxBytes) {
            throw new IllegalArgumentException(
                "Attachment content estimated size [" + estimatedBytes
                    + " bytes] exceeds max_attachment_bytes limit [" + maxBytes + " bytes]. "
                    + "Attachment mode is a transitional compatibility mode with strict size limits. "
                    + "Use streaming multipart ingest for large binary content.");
        }

        try {
            // Decoded here, so malformed base64 is reported as such before extraction starts.
            return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
        } catch (IllegalArgumentException e) {
            // The basic decoder rejects characters outside the base64 alphabet, including line
            // breaks. The decoder's message is kept, but the original exception is not attached as
            // the cause.
            throw new IllegalArgumentException(
                "field [" + field + "] is not valid base64: " + e.getMessage());
        }
    }

    /**
     * Resolve input stream from multipart ingest request binary content
     * stored in the ingest metadata.
     */
    private InputStream resolveStreamInputStream(IngestDocument document) {
        Map<String, Object> ingestMeta = document.getIngestMetadata();
        Object binaryObj = ingestMeta.get("_binary_content");
        // A missing entry means the request was not a multipart ingest request. This is reported
        // as a state error, not an argument error.
        if (binaryObj == null) {
            throw new IllegalStateException(
                "input_mode [stream] requires binary content from a multipart ingest request. "
                    + "Use POST /{index}/_ingest?pipeline=... with Content-Type: multipart/related");
        }
        // Any other object type stored under the key fails here, and the message names the class
        // found.
        if (!(binaryObj instanceof BytesReference)) {
            throw new IllegalStateException(
                "Expected BytesReference in _ingest._binary_content but found ["
                    + binaryObj.getClass().getName() + "]");
        }
        BytesReference binaryContent = (BytesReference) binaryObj;

        // The length is checked before any stream is opened, using the known size of the bytes
        // reference.
        if (binaryContent.length() > maxBytes) {
            throw new IllegalArgumentException(
                "Stream content size [" + binaryContent.length()
                    + " bytes] exceeds max_stream_bytes limit [" + maxBytes + " bytes]."
            );
        }

        try {
            return binaryContent.streamInput();
        } catch (IOException e) {
            // The checked IOException is wrapped because this method, unlike execute, does not
            // declare it.
            throw new IllegalStateException("Failed to open stream from binary content", e);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getField() {
        return field;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getInputMode() {
        return inputMode;
    }

    /**
     * Factory for creating ContentExtractProcessor instances from pipeline configuration.
     */
    public static final class Factory implements AbstractProcessor.Factory<ContentExtractProcessor> {

        private final ContentExtractorRegistry registry;
        /**
         * May be null. That is only detected when a reference-mode processor executes a document.
         */
        private final ContentReferenceRegistry referenceRegistry;

        public Factory(ContentExtractorRegistry registry, ContentReferenceRegistry referenceRegistry) {
            this.registry = registry;
            this.referenceRegistry = referenceRegistry;
        }

        /**
         * Needed for the cast of the raw reference_config object to a map with string keys.
         */
        @SuppressWarnings("unchecked")
        @Override
        public ContentExtractProcessor create(
            Map<String, AbstractProcessor.Factory<?>> processorFactories,
            String tag,
            String description,
            Map<String, Object> config
        ) throws Exception {
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "content");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "extracted");
            String mimeTypeField = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "mime_type_field");
            String defaultMimeType = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "mime_type");
            // Not checked against the known modes. Any other value takes the inline limit below
            // and fails only in execute.
            String inputMode = ConfigurationUtils.readStringProperty(TYPE, tag, config, "input_mode", "inline");
            boolean preserveImageData = ConfigurationUtils.readBooleanProperty(
                TYPE, tag, config, "preserve_image_data", false);

            // Resolve max bytes limit based on input mode
            long maxBytes;
            // These three stay null outside reference mode, and the constructor turns a null
            // referenceConfig into an empty map.
            String sourceUriField = null;
            String regionField = null;
            Map<String, String> referenceConfig = null;

            // readIntProperty returns an int, so each configured limit is capped at the int range
            // before it is widened to long.
            if ("reference".equals(inputMode)) {
                // Reference mode: fetch content from external sources by URI
                maxBytes = ConfigurationUtils.readIntProperty(
                    TYPE, tag, config, "max_reference_bytes", 262_144_000);
                // In reference mode the same maxBytes is checked against the reference's content
                // length and is also handed on to the resolver config.
                sourceUriField = ConfigurationUtils.readStringProperty(
                    TYPE, tag, config, "source_uri_field", "source_uri");
                regionField = ConfigurationUtils.readOptionalStringProperty(
                    TYPE, tag, config, "region_field");

                // Read reference resolver config from nested object
                Object refConfigObj = config.remove("reference_config");
                // The key is removed from config whatever its type, but only a Map value is kept.
                // Each value becomes its string form, and null values stay null.
                if (refConfigObj instanceof Map) {
                    referenceConfig = new HashMap<>();
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) refConfigObj).entrySet()) {
                        referenceConfig.put(entry.getKey(),
                            entry.getValue() != null ? entry.getValue().toString() : null);
                    }
                }
                // Also support flat config keys for S3 resolver
                String s3Client = ConfigurationUtils.readStringProperty(TYPE, tag, config, "s3_client", "default");
                // Created here when reference_config was missing or not a Map, so the put calls
                // below always have a map to write to.
                if (referenceConfig == null) {
                    referenceConfig = new HashMap<>();
                }
                // Put after the nested entries are copied, so the flat s3_client setting, or its
                // default "default", replaces any s3_client given inside reference_config.
                referenceConfig.put("s3_client", s3Client);
                // Pass max bytes on to the reference resolver config
                referenceConfig.put("max_reference_bytes", Long.toString(maxBytes));
            } else if ("stream".equals(inputMode)) {
                // Stream mode limit, 104,857,600 bytes by default.
                maxBytes = ConfigurationUtils.readIntProperty(
                    TYPE, tag, config, "max_stream_bytes", 104_857_600);
            } else if ("attachment".equals(inputMode)) {
                // Attachment mode limit, 10,485,760 bytes by default. This is compared with the
                // estimated decoded size.
                maxBytes = ConfigurationUtils.readIntProperty(
                    TYPE, tag, config, "max_attachment_bytes", 10_485_760);
            } else {
                // Covers inline mode and any unrecognized mode string, with a default of 1,048,576
                // bytes.
                maxBytes = ConfigurationUtils.readIntProperty(
                    TYPE, tag, config, "max_inline_bytes", 1_048_576);
            }

            // The same extractor and reference registries are shared by every processor this
            // factory creates.
            return new ContentExtractProcessor(
                tag, description, registry, referenceRegistry,
                field, targetField, mimeTypeField, defaultMimeType, inputMode,
                maxBytes, preserveImageData, sourceUriField, regionField, referenceConfig
            );
        }
    }
}
