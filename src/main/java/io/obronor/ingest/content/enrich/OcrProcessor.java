/*
 * Runs optical character recognition on images during ingest and writes the recognized text,
 * confidence and bounding boxes back into the document. execute picks one of two modes. If
 * source_uri_field is set, executeReference fetches one image by URI and writes results to the
 * target_* document fields. Otherwise each eligible block in the configured list is decoded from
 * base64, size-checked and passed to processOcr, which mutates that block map in place. The
 * Factory reads and validates the pipeline config, rejects a raw api_key, checks the provider and
 * builds an immutable instance. The on_failure_action value "fail" makes errors throw; any other
 * value logs and skips.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.inference.InferenceException;
import io.obronor.ingest.content.enrich.inference.InferenceInput;
import io.obronor.ingest.content.enrich.inference.InferenceOutput;
import io.obronor.ingest.content.enrich.inference.InferenceProvider;
import io.obronor.ingest.content.enrich.inference.InferenceProviderRegistry;
import io.obronor.ingest.content.enrich.inference.InferenceResult;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.obronor.ingest.content.reference.RedactedUrl;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ingest processor that extracts text from images using an OCR-capable
 * inference provider.
 *
 * <p>Processes image blocks in-place within a structured content field.
 * For each eligible block (type: "image" by default), sends the image to
 * the configured OCR provider and stores the extracted text, confidence,
 * and bounding boxes back into the block.</p>
 */
public final class OcrProcessor extends AbstractProcessor implements IngestProcessor {
    private static final Logger logger = LogManager.getLogger(OcrProcessor.class);

    public static final String TYPE = "ocr";

    /**
     * 20 * 1024 * 1024 is 20,971,520 bytes; a 20,971,521-byte image is skipped in block mode, and
     * in reference mode the limit is passed to the fetch.
     */
    static final int DEFAULT_MAX_IMAGE_BYTES = 20 * 1024 * 1024; // 20 MB

    private final InferenceProviderRegistry registry;
    private final ContentReferenceRegistry referenceRegistry;
    private final String field;
    private final String modelId;
    private final String providerName;
    private final Map<String, String> providerConfig;
    private final String prompt;
    private final Set<String> blockTypes;
    /**
     * Compared only against the literal "fail"; every other value, including the default "skip"
     * and misspellings, behaves as skip.
     */
    private final String onFailureAction;
    private final int maxImageBytes;
    /**
     * Non-null switches execute into reference mode, so field, blockTypes and discardImageData are
     * then ignored.
     */
    private final String sourceUriField;
    /**
     * Passed unchanged to the reference registry's fetch; values were already turned into strings
     * by the factory.
     */
    private final Map<String, String> referenceConfig;
    private final boolean discardImageData;
    /**
     * The target_* fields are used only by reference mode; block mode always writes the fixed keys
     * text, ocr_confidence and ocr_bounding_boxes.
     */
    private final String targetTextField;
    private final String targetConfidenceField;
    private final String targetBoxesField;

    OcrProcessor(String tag, String description,
                 InferenceProviderRegistry registry, ContentReferenceRegistry referenceRegistry,
                 String field, String modelId,
                 String providerName, Map<String, String> providerConfig,
                 String prompt, Set<String> blockTypes,
                 String onFailureAction, int maxImageBytes,
                 String sourceUriField, Map<String, String> referenceConfig,
                 boolean discardImageData, String targetTextField,
                 String targetConfidenceField, String targetBoxesField) {
        super(tag, description);
        this.registry = registry;
        this.referenceRegistry = referenceRegistry;
        this.field = field;
        this.modelId = modelId;
        this.providerName = providerName;
        this.providerConfig = providerConfig;
        this.prompt = prompt;
        this.blockTypes = blockTypes;
        this.onFailureAction = onFailureAction;
        this.maxImageBytes = maxImageBytes;
        this.sourceUriField = sourceUriField;
        this.referenceConfig = referenceConfig;
        this.discardImageData = discardImageData;
        this.targetTextField = targetTextField;
        this.targetConfidenceField = targetConfidenceField;
        this.targetBoxesField = targetBoxesField;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // Reference mode: OCR an external image by URI
        if (sourceUriField != null) {
            return executeReference(document);
        }

        // Block-list mode: process image blocks in-place
        Object fieldValue = document.getFieldValue(field, Object.class);
        // A missing or null field leaves the document untouched rather than failing, whatever
        // onFailureAction says.
        if (fieldValue == null) {
            return document;
        }

        if (!(fieldValue instanceof List)) {
            throw new IllegalArgumentException(
                "OCR processor field [" + field + "] must be a list, got ["
                    + fieldValue.getClass().getSimpleName() + "]");
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> blocks = (List<Map<String, Object>>) fieldValue;
        // Returning before the provider lookup means an empty list never touches the registry.
        if (blocks.isEmpty()) {
            return document;
        }

        // Looked up once per document and shared by every block in the loop.
        InferenceProvider provider = registry.getProvider(providerName);

        for (Map<String, Object> block : blocks) {
            if (!isEligible(block)) {
                continue;
            }

            // Decoding happens before the size check, so the limit applies to decoded bytes.
            // Malformed base64 makes Base64's decoder throw IllegalArgumentException, which is not
            // caught and fails the document even under skip.
            byte[] imageBytes = extractImageBytes(block);
            if (imageBytes == null || imageBytes.length == 0) {
                continue;
            }

            if (imageBytes.length > maxImageBytes) {
                logger.debug("Skipping OCR for block: image size {} exceeds max_image_bytes {}",
                    imageBytes.length, maxImageBytes);
                continue;
            }

            String mimeType = extractMimeType(block);
            processOcr(provider, block, imageBytes, mimeType);

            // processOcr returns normally after a skipped failure, so image_data is removed even
            // when no text was produced. Blocks skipped earlier for size or an empty image keep
            // their data.
            if (discardImageData) {
                block.remove("image_data");
            }
        }

        return document;
    }

    /**
     * Reference mode — resolve image from an external URI, OCR it,
     * and write the extracted text to the target field.
     */
    private IngestDocument executeReference(IngestDocument document) throws Exception {
        // The package-private constructor can be called without going through the Factory's check,
        // so the missing registry is caught again here at execution time.
        if (referenceRegistry == null) {
            throw new IllegalStateException(
                "source_uri_field is configured but no ContentReferenceRegistry is available. "
                    + "Ensure the ingest-content module is properly initialized.");
        }

        Object uriValue = document.getFieldValue(sourceUriField, Object.class);
        // Under skip a null URI field returns the document unchanged; under fail it is an error.
        if (uriValue == null) {
            if ("fail".equals(onFailureAction)) {
                throw new IllegalArgumentException(
                    "field [" + sourceUriField + "] is null, cannot resolve image for OCR");
            }
            return document;
        }

        // URI.create throws IllegalArgumentException on a malformed string; this happens before
        // the try, so it propagates regardless of onFailureAction.
        URI uri = URI.create(uriValue.toString());

        // Fetch image bytes; IllegalArgumentException propagates unchanged
        ContentReferenceRegistry.FetchedImage fetched;
        try {
            // maxImageBytes is handed to the fetch instead of being checked afterwards as block
            // mode does.
            fetched = referenceRegistry.fetchImageBytes(uri, referenceConfig, maxImageBytes);
        } catch (IllegalArgumentException e) {
            // Rethrown before the IOException branch so that argument errors from the fetch fail
            // the document even under skip; only IOException follows onFailureAction.
            throw e;
        } catch (IOException e) {
            if ("fail".equals(onFailureAction)) {
                throw new RuntimeException(
                    "Failed to resolve image for OCR [" + RedactedUrl.of(uri) + "]: " + e.getMessage(), e);
            }
            logger.warn("Failed to resolve image for OCR [{}], skipping: {}", RedactedUrl.of(uri), e.getMessage());
            return document;
        }

        InferenceProvider provider = registry.getProvider(providerName);

        InferenceInput input;
        // A null or empty prompt both select the prompt-less image input; the same choice is made
        // in processOcr.
        if (prompt != null && !prompt.isEmpty()) {
            input = InferenceInput.imageWithPrompt(fetched.data(), fetched.mimeType(), prompt);
        } else {
            input = InferenceInput.image(fetched.data(), fetched.mimeType());
        }

        try {
            InferenceResult result = provider.infer(
                List.of(input), modelId, "ocr", providerConfig);

            // Only the first output is read, matching the single input sent in the list.
            InferenceOutput output = result.getOutputs().get(0);
            // Each target field is written only when the provider supplied a value, so an earlier
            // value in that field survives an empty result.
            if (output.getText() != null && !output.getText().isEmpty()) {
                document.setFieldValue(targetTextField, output.getText());
            }
            if (output.getConfidence() != null) {
                document.setFieldValue(targetConfidenceField, output.getConfidence());
            }
            if (!output.getBoxes().isEmpty()) {
                document.setFieldValue(targetBoxesField, serializeBoxes(output.getBoxes()));
            }
        } catch (InferenceException e) {
            if ("fail".equals(onFailureAction)) {
                throw new RuntimeException(
                    "OCR failed for [" + RedactedUrl.of(uri) + "]: " + e.getMessage(), e);
            }
            // Only InferenceException is handled; other runtime exceptions from the provider
            // propagate under either action.
            logger.warn("OCR failed for [{}], skipping: {}", RedactedUrl.of(uri), e.getMessage());
        }

        return document;
    }

    /**
     * Sends one image with the "ocr" task and writes non-empty results into the block under fixed
     * keys. Under skip an InferenceException leaves the block unchanged apart from the caller's
     * image_data removal.
     */
    private void processOcr(InferenceProvider provider, Map<String, Object> block,
                              byte[] imageBytes, String mimeType) {
        try {
            InferenceInput input;
            if (prompt != null && !prompt.isEmpty()) {
                input = InferenceInput.imageWithPrompt(imageBytes, mimeType, prompt);
            } else {
                input = InferenceInput.image(imageBytes, mimeType);
            }

            InferenceResult result = provider.infer(
                List.of(input), modelId, "ocr", providerConfig);

            InferenceOutput output = result.getOutputs().get(0);

            if (output.getText() != null && !output.getText().isEmpty()) {
                block.put("text", output.getText());
            }
            if (output.getConfidence() != null) {
                block.put("ocr_confidence", output.getConfidence());
            }
            if (!output.getBoxes().isEmpty()) {
                block.put("ocr_bounding_boxes", serializeBoxes(output.getBoxes()));
            }
        } catch (InferenceException e) {
            if ("fail".equals(onFailureAction)) {
                throw new RuntimeException(
                    "OCR failed for block in field [" + field + "]: " + e.getMessage(), e);
            }
            logger.warn("OCR failed for block, skipping: {}", e.getMessage());
        }
    }

    /**
     * A block with no type key is never eligible; the type value is compared as a string, so a
     * non-string type such as a number matches only if its toString is listed.
     */
    private boolean isEligible(Map<String, Object> block) {
        Object type = block.get("type");
        if (type == null) {
            return false;
        }
        return blockTypes.contains(type.toString());
    }

    /**
     * Only a String image_data is decoded; any other type or a missing key yields null, which the
     * caller treats like an empty image and skips.
     */
    private byte[] extractImageBytes(Map<String, Object> block) {
        Object imageData = block.get("image_data");
        if (imageData instanceof String base64) {
            return Base64.getDecoder().decode(base64);
        }
        return null;
    }

    /**
     * A missing, empty or non-string image_mime_type falls back to image/png.
     */
    private String extractMimeType(Map<String, Object> block) {
        Object mime = block.get("image_mime_type");
        if (mime instanceof String s && !s.isEmpty()) {
            return s;
        }
        return "image/png"; // default assumption
    }

    /**
     * Converts each box record into a plain map, so the block or document holds only maps, strings
     * and numbers instead of provider types.
     */
    private List<Map<String, Object>> serializeBoxes(List<InferenceOutput.BoundingBox> boxes) {
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (InferenceOutput.BoundingBox box : boxes) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", box.text());
            map.put("x", box.x());
            map.put("y", box.y());
            map.put("width", box.width());
            map.put("height", box.height());
            map.put("confidence", box.confidence());
            serialized.add(map);
        }
        return serialized;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getField() {
        return field;
    }

    public String getModelId() {
        return modelId;
    }

    public String getProviderName() {
        return providerName;
    }

    public Set<String> getBlockTypes() {
        return blockTypes;
    }

    public String getOnFailureAction() {
        return onFailureAction;
    }

    /**
     * Builds processors from pipeline config. The reference registry is optional; without it any
     * config using source_uri_field is rejected at creation.
     */
    public static final class Factory implements AbstractProcessor.Factory<OcrProcessor> {

        private final InferenceProviderRegistry registry;
        private final ContentReferenceRegistry referenceRegistry;

        public Factory(InferenceProviderRegistry registry) {
            this(registry, null);
        }

        public Factory(InferenceProviderRegistry registry, ContentReferenceRegistry referenceRegistry) {
            this.registry = registry;
            this.referenceRegistry = referenceRegistry;
        }

        @Override
        public OcrProcessor create(Map<String, AbstractProcessor.Factory<?>> processorFactories,
                                   String tag, String description,
                                   Map<String, Object> config) throws Exception {
            // Block-list mode config
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "extracted.blocks");

            // Common config
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            // Unlike prompt and source_uri_field, the provider is read with readStringProperty and
            // no default.
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            String prompt = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "prompt");
            String onFailureAction = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "on_failure_action", "skip");
            int maxImageBytes = ConfigurationUtils.readIntProperty(TYPE, tag, config,
                "max_image_bytes", DEFAULT_MAX_IMAGE_BYTES);
            boolean discardImageData = ConfigurationUtils.readBooleanProperty(TYPE, tag, config,
                "discard_image_data", true);

            // Reference mode config
            String sourceUriField = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config,
                "source_uri_field");
            List<String> blockTypesList = ConfigurationUtils.readOptionalList(TYPE, tag, config, "block_types");
            // Set.copyOf drops duplicates, so ["image","image"] becomes {image}. When block_types
            // is omitted, the default is {image}.
            Set<String> blockTypes = blockTypesList != null ? Set.copyOf(blockTypesList) : Set.of("image");

            // Provider config
            Map<String, Object> rawProviderConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            Map<String, String> providerConfig = new HashMap<>();
            if (rawProviderConfig != null) {
                // Checked before any value is copied, so a config with api_key never yields a
                // processor; keys must be referenced through api_key_setting instead.
                if (rawProviderConfig.containsKey("api_key")) {
                    throw new IllegalArgumentException(
                        "Raw [api_key] is not allowed in pipeline configuration. " +
                        "Store API keys in obronor-keystore and use [api_key_setting] to reference the secure setting name.");
                }
                for (Map.Entry<String, Object> entry : rawProviderConfig.entrySet()) {
                    // Every value is stringified with String.valueOf; for example 30 becomes "30",
                    // true becomes "true", and a null value becomes "null".
                    providerConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Reference config
            Map<String, String> referenceConfig = new HashMap<>();
            Map<String, Object> rawRefConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "reference_config");
            if (rawRefConfig != null) {
                for (Map.Entry<String, Object> entry : rawRefConfig.entrySet()) {
                    referenceConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Reference mode target fields
            String targetTextField = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "target_text_field", "ocr_text");
            String targetConfidenceField = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "target_confidence_field", "ocr_confidence");
            String targetBoxesField = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "target_boxes_field", "ocr_bounding_boxes");

            // Validate reference mode requires a registry
            if (sourceUriField != null && referenceRegistry == null) {
                // Runs before the provider checks, so a reference-mode config without a registry
                // fails with this message even if the provider is also unknown.
                throw new IllegalArgumentException(
                    "[source_uri_field] requires a configured content reference registry. "
                        + "Ensure S3 or HTTP reference resolver is available.");
            }

            // Validate provider exists and supports OCR
            if (!registry.hasProvider(providerName)) {
                // The error lists the registered provider names from registry.getProviders() to
                // help correct the config.
                throw new IllegalArgumentException(
                    "Unknown inference provider [" + providerName + "]. Available: "
                        + registry.getProviders().keySet());
            }

            InferenceProvider provider = registry.getProvider(providerName);
            // Lets the provider reject a model or config that cannot serve the "ocr" task at
            // pipeline creation instead of on the first document.
            provider.validate(modelId, "ocr", providerConfig);

            return new OcrProcessor(tag, description, registry, referenceRegistry,
                field, modelId, providerName, providerConfig, prompt, blockTypes,
                onFailureAction, maxImageBytes, sourceUriField, referenceConfig,
                discardImageData, targetTextField, targetConfidenceField, targetBoxesField);
        }
    }
}
