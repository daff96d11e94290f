/*
 * Generates vector embeddings during ingest, either for each chunk in a list field or for one
 * image fetched by URI, and writes them back into the document. execute first checks the target
 * index mapping against a pinned provider and model, then takes either the URI path or the chunk
 * path. The chunk path builds one input per chunk from its text and/or image data, sends the
 * inputs to the provider in batches, and scatters truncated vectors back into the chunks by
 * recorded position. When a multi-vector section is configured, all returned vectors are instead
 * folded by EmbeddingPipeline into one encoded value in a target field. Provider failures follow
 * on_failure_action, and skips are counted in a static counter shared by every instance; the
 * nested Factory reads and checks the pipeline config into an EmbedConfig.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.provider.EmbeddingException;
import io.obronor.ingest.content.enrich.provider.EmbeddingInput;
import io.obronor.ingest.content.enrich.provider.EmbeddingProvider;
import io.obronor.ingest.content.enrich.provider.EmbeddingProviderRegistry;
import io.obronor.ingest.content.enrich.provider.ProviderEndpoints;
import io.obronor.ingest.content.enrich.vector.EmbedConfig;
import io.obronor.ingest.content.enrich.vector.EmbeddingPipeline;
import io.obronor.ingest.content.enrich.vector.MultiVectorConfig;
import io.obronor.ingest.content.enrich.vector.MultiVectorMode;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.obronor.ingest.content.reference.RedactedUrl;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.cluster.metadata.IndexAbstraction;
import io.skylite.core.cluster.metadata.IndexMetadata;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.core.settings.Settings;
import io.skylite.vectorize.MultiVectorSerializer;
import io.skylite.vectorize.vectors.VectorArray;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ingest processor that generates vector embeddings for a list of content chunks.
 * Writes embeddings as <code>embedding</code> within each chunk object.
 *
 * <p><b>Batch embedding:</b> Eligible chunks are sent to the embedding provider
 * in batches of up to the effective batch size rather than one-by-one.</p>
 *
 * <p><b>Configuration:</b></p>
 * <ul>
 *   <li><code>field</code>: Field containing list of content chunks (default: "chunks")</li>
 *   <li><code>model_id</code>: Identifier for the embedding model</li>
 *   <li><code>provider</code>: Name of a registered embedding provider</li>
 *   <li><code>dimensions</code>: Embedding vector dimensions (default: 1536)</li>
 *   <li><code>content_type</code>: "text", "image", or "multimodal"</li>
 *   <li><code>batch_size</code>: Max chunks per embedding API call (default: 50)</li>
 *   <li><code>on_failure_action</code>: "skip" (default) or "fail"</li>
 *   <li><code>block_types</code>: List of block types to embed (for multimodal conversion)</li>
 *   <li><code>source_uri_field</code>: Field containing a URI to fetch image from (alternative to inline image_data)</li>
 * </ul>
 */
public final class EmbeddingProcessor extends AbstractProcessor implements IngestProcessor {

    /** The type identifier for this processor. */
    public static final String TYPE = "embed";

    private static final Logger logger = LogManager.getLogger(EmbeddingProcessor.class);
    /**
     * Static, so it counts across every processor instance in the JVM; it is incremented once per
     * skipped document by handleResolverFailure or handleEmbeddingFailure, and LongAdder keeps
     * concurrent increments cheap.
     */
    private static final LongAdder SKIPPED_EMBEDDINGS = new LongAdder();

    /** Returns the total number of documents with skipped embeddings. */
    public static long skippedEmbeddingsCount() {
        return SKIPPED_EMBEDDINGS.sum();
    }

    private final EmbeddingProviderRegistry providerRegistry;
    private final ContentReferenceRegistry referenceRegistry;
    private final EmbedConfig config;
    /**
     * Both suppliers may be null, as the five-argument constructor passes them, and
     * validateVectorSpace then skips the mapping check entirely.
     */
    private final Supplier<ClusterState> clusterState;
    private final Supplier<IndexNameExpressionResolver> indexNameExpressionResolver;

    EmbeddingProcessor(String tag, String description, EmbeddingProviderRegistry providerRegistry,
                       ContentReferenceRegistry referenceRegistry, EmbedConfig config) {
        // Without cluster state or a resolver, processors built here never check the index mapping
        // for a pinned vector space.
        this(tag, description, providerRegistry, referenceRegistry, config, null, null);
    }

    EmbeddingProcessor(String tag, String description, EmbeddingProviderRegistry providerRegistry,
                       ContentReferenceRegistry referenceRegistry, EmbedConfig config,
                       Supplier<ClusterState> clusterState,
                       Supplier<IndexNameExpressionResolver> indexNameExpressionResolver) {
        super(tag, description);
        this.providerRegistry = providerRegistry;
        this.referenceRegistry = referenceRegistry;
        this.config = config;
        this.clusterState = clusterState;
        this.indexNameExpressionResolver = indexNameExpressionResolver;
    }

    @Override
    @SuppressWarnings("unchecked")
    public IngestDocument execute(IngestDocument document) throws Exception {
        // Runs before any field is read, so an exception from the pin check stops the document
        // before any provider is called, even when there is nothing to embed.
        validateVectorSpace(document);

        // In URI mode the chunk list field is never read; the document is handled entirely by
        // executeImageReference.
        if (config.sourceUriField() != null) {
            return executeImageReference(document);
        }

        Object fieldValue = document.getFieldValue(config.field(), Object.class);

        // A null or non-list value rejects the document with IllegalArgumentException rather than
        // going through on_failure_action.
        if (!(fieldValue instanceof List)) {
            throw new IllegalArgumentException(
                "field [" + config.field() + "] must be a list of chunks, got " +
                (fieldValue == null ? "null" : fieldValue.getClass()));
        }

        List<Map<String, Object>> chunks = (List<Map<String, Object>>) fieldValue;

        // An empty list returns the document unchanged without looking up the provider.
        if (chunks.isEmpty()) {
            return document;
        }

        // Collect all inputs that need embedding along with their chunk indices
        List<EmbeddingInput> inputs = new ArrayList<>();
        // Chunks without usable content are skipped, so positions differ: for chunks 0, 1, 2 where
        // chunk 1 has neither text nor image, inputs hold chunks 0 and 2, inputIndices is [0, 2],
        // and result 1 goes back to chunk 2.
        List<Integer> inputIndices = new ArrayList<>(); // maps input position -> chunk position

        for (int i = 0; i < chunks.size(); i++) {
            EmbeddingInput input = buildInput(chunks.get(i));
            if (input != null) {
                inputs.add(input);
                inputIndices.add(i);
            }
        }

        // If no chunk yields an input, the provider is never looked up and the document is
        // returned unchanged.
        if (inputs.isEmpty()) {
            return document;
        }

        EmbeddingProvider provider = providerRegistry.getProvider(config.providerName());

        try {
            MultiVectorConfig multiVector = config.multiVector();
            // Token mode returns every token vector of every input in one flat list, so its size
            // is not tied to the number of inputs; otherwise the helper returns one vector per
            // input.
            List<float[]> rawEmbeddings = (multiVector != null
                && multiVector.mode() == MultiVectorMode.TOKEN)
                ? embedTokenMultiVector(provider, inputs)
                : embedBatched(provider, inputs);

            // The multi-vector path writes a single encoded value to the target field and does not
            // use inputIndices, since results are not mapped back to chunks.
            if (multiVector != null) {
                VectorArray indexedEmbeddings =
                    EmbeddingPipeline.processEmbeddings(rawEmbeddings, config.dimensions(), multiVector);
                document.setFieldValue(multiVector.targetField(),
                    MultiVectorSerializer.encodeWireBase64(indexedEmbeddings));
                // Removes the embedding key from every chunk, including chunks that had no input,
                // so only the combined field remains.
                if (multiVector.clearChunkEmbeddings()) {
                    for (Map<String, Object> chunk : chunks) {
                        chunk.remove(EMBEDDING_FIELD);
                    }
                }
            } else {
                // Scatter results back into chunks, truncated to the configured dimensions
                for (int i = 0; i < rawEmbeddings.size(); i++) {
                    float[] embedding = rawEmbeddings.get(i);
                    // Providers may return longer vectors than configured and only the first
                    // dimensions values are kept: with dimensions 1536, a 3072-float result keeps
                    // 1536 values while a 1024-float result throws. Chunks already filled before a
                    // failing one keep their embeddings if the failure is skipped.
                    if (embedding.length < config.dimensions()) {
                        throw new EmbeddingException("Unexpected embedding length [" + embedding.length
                            + "] < [" + config.dimensions() + "]");
                    }
                    int chunkIdx = inputIndices.get(i);
                    List<Number> numbers = new ArrayList<>(config.dimensions());
                    for (int j = 0; j < config.dimensions(); j++) {
                        numbers.add(embedding[j]);
                    }
                    chunks.get(chunkIdx).put(EMBEDDING_FIELD, numbers);
                }
            }
        } catch (EmbeddingException e) {
            // Under skip, execution continues and the chunks are written back with whatever
            // embeddings were already set.
            handleEmbeddingFailure(e);
        }

        // The chunk maps were changed in place, so this writes the same list back to the field.
        document.setFieldValue(config.field(), chunks);
        return document;
    }

    /**
     * Each missing piece returns silently: no supplier, no cluster state, a non-string _index, an
     * index not found, no mapping, or a mapping that cannot be read.
     */
    private void validateVectorSpace(IngestDocument document) {
        if (clusterState == null) {
            return;
        }
        ClusterState state = clusterState.get();
        if (state == null) {
            return;
        }
        // The index comes from the document's own _index metadata, so documents routed to
        // different indices are checked against different mappings.
        Object index = document.getSourceAndMetadata().get(IngestDocument.Metadata.INDEX.getFieldName());
        if (!(index instanceof String)) {
            return;
        }
        IndexMetadata indexMetadata = resolveWriteIndex(state, (String) index);
        if (indexMetadata == null || indexMetadata.mapping() == null) {
            return;
        }

        // The checked path follows the write mode: the multi-vector target field, a top-level
        // embedding field in URI mode, or for the default field the path chunks.embedding.
        String fieldPath = targetVectorField();
        PinnedVectorSpace pin;
        try {
            pin = PinnedVectorSpace.readFromMapping(
                indexMetadata.mapping().sourceAsMap(), fieldPath);
        } catch (Exception e) {
            // Unparsable mapping: skip the check rather than failing the document.
            logger.debug(() -> "could not read mapping for index [" + index
                + "] to check field [" + fieldPath + "]", e);
            return;
        }
        if (pin != null) {
            // A null pin means the mapping pins nothing for this path, so any provider and model
            // are accepted.
            pin.validate(fieldPath, config.providerName(), config.modelId());
        }
    }

    /**
     * Resolves an index expression (possibly a date-math expression) to the
     * cluster-state entry for its write index.
     */
    private IndexMetadata resolveWriteIndex(ClusterState state, String indexExpression) {
        // Falls back to the raw expression when there is no resolver or date-math resolution
        // throws, so plain index names still resolve.
        String name = indexExpression;
        IndexNameExpressionResolver resolver =
            indexNameExpressionResolver == null ? null : indexNameExpressionResolver.get();
        if (resolver != null) {
            try {
                name = resolver.resolveDateMathExpression(indexExpression);
            } catch (Exception e) {
                logger.debug(() -> "could not resolve index expression [" + indexExpression + "]", e);
            }
        }
        // The lookup may return an alias or data stream as well as a concrete index; the write
        // index it reports is what gets checked, and a null result is handled by the caller.
        IndexAbstraction abstraction = state.metadata().getIndicesLookup().get(name);
        if (abstraction == null) {
            // Not present in the cluster state
            return null;
        }
        return abstraction.getWriteIndex();
    }

    /** The dotted mapping path this processor writes its vectors to. */
    private String targetVectorField() {
        MultiVectorConfig multiVector = config.multiVector();
        if (multiVector != null) {
            return multiVector.targetField();
        }
        if (config.sourceUriField() != null) {
            return EMBEDDING_FIELD;
        }
        return config.field() + "." + EMBEDDING_FIELD;
    }

    /**
     * Token mode: requests multi-vector results per input in batches and
     * flattens all returned token vectors into a single list.
     */
    private List<float[]> embedTokenMultiVector(EmbeddingProvider provider, List<EmbeddingInput> inputs)
            throws EmbeddingException {
        // Each batch is checked to return exactly one entry per input; a null entry is skipped, so
        // for three inputs returning 4, null and 6 token vectors the flat list holds 10.
        int batchSize = effectiveBatchSize(provider);
        List<float[]> flat = new ArrayList<>();
        for (int i = 0; i < inputs.size(); i += batchSize) {
            int end = Math.min(i + batchSize, inputs.size());
            List<List<float[]>> batch = provider.embedInputsMultiVector(
                inputs.subList(i, end), config.modelId(), config.dimensions(), config.providerConfig());
            if (batch.size() != end - i) {
                throw new EmbeddingException("Provider [" + provider.name()
                    + "] returned multi-vector results for [" + batch.size()
                    + "] inputs, expected [" + (end - i) + "]");
            }
            for (List<float[]> perInput : batch) {
                if (perInput == null) {
                    continue;
                }
                flat.addAll(perInput);
            }
        }
        return flat;
    }

    /**
     * Embeds inputs in batches of the effective batch size, calling the
     * provider once per batch instead of once per input.
     */
    private List<float[]> embedBatched(EmbeddingProvider provider, List<EmbeddingInput> inputs)
            throws EmbeddingException {
        int batchSize = effectiveBatchSize(provider);
        // When everything fits in one batch the provider is called once with the full input list.
        if (inputs.size() <= batchSize) {
            return provider.embedInputs(inputs, config.modelId(), config.dimensions(), config.providerConfig());
        }
        List<float[]> all = new ArrayList<>(inputs.size());
        // For 120 inputs and a batch size of 50, the provider sees slices [0,50), [50,100) and
        // [100,120), and results are appended in that order so they line up with inputIndices.
        for (int i = 0; i < inputs.size(); i += batchSize) {
            int end = Math.min(i + batchSize, inputs.size());
            List<float[]> batch = provider.embedInputs(
                inputs.subList(i, end), config.modelId(), config.dimensions(), config.providerConfig());
            // A short or long batch throws, keeping later results from shifting onto the wrong
            // chunks.
            if (batch.size() != end - i) {
                throw new EmbeddingException("Provider [" + provider.name()
                    + "] returned [" + batch.size()
                    + "] embeddings for batch of size [" + (end - i) + "]");
            }
            all.addAll(batch);
        }
        return all;
    }

    /**
     * Effective batch size: the configured pipeline batch_size, clamped to the
     * provider's {@link EmbeddingProvider#maxBatchSize()} limit when it is positive.
     */
    int effectiveBatchSize(EmbeddingProvider provider) {
        int configured = config.batchSize();
        int providerMax = provider.maxBatchSize();
        // A provider limit of zero or less means no limit: configured 50 with provider max 16
        // gives 16, and with provider max 0 gives 50.
        if (providerMax <= 0) {
            return configured;
        }
        // The factory rejects non-positive batch sizes, so the result is positive whenever the
        // provider limit is and the batch loops always advance.
        return Math.min(configured, providerMax);
    }

    private static List<Number> toSourceVector(float[] vector) {
        List<Number> list = new ArrayList<>(vector.length);
        for (float f : vector) {
            list.add(f);
        }
        return list;
    }

    /**
     * Passed to the reference registry as the fetch limit when max_image_embed_bytes is absent; 25
     * × 1024 × 1024 is 26,214,400 bytes.
     */
    static final long DEFAULT_MAX_IMAGE_EMBED_BYTES = 25L * 1024 * 1024; // 25MB

    /**
     * Resolves an image from a URI reference and generates vector embeddings.
     */
    private IngestDocument executeImageReference(IngestDocument document) throws Exception {
        // The factory already rejects source_uri_field without a registry, so this guards
        // processors built directly through the constructor.
        if (referenceRegistry == null) {
            throw new IllegalStateException(
                "source_uri_field is configured but no ContentReferenceRegistry is available. "
                + "Ensure the ingest-content module is properly initialized.");
        }

        Object uriValue = document.getFieldValue(config.sourceUriField(), Object.class);
        if (uriValue == null) {
            throw new IllegalArgumentException(
                "field [" + config.sourceUriField() + "] is null, cannot resolve image reference");
        }

        // URI.create throws IllegalArgumentException for a malformed string, which fails the
        // document regardless of on_failure_action.
        URI uri = URI.create(uriValue.toString());

        ContentReferenceRegistry.FetchedImage fetched;
        try {
            fetched = referenceRegistry.fetchImageBytes(uri, config.referenceConfig(), config.maxImageEmbedBytes());
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (IOException e) {
            handleResolverFailure(e, uri);
            // Under skip, the document is returned with no embedding field written.
            return document;
        }

        EmbeddingInput input = EmbeddingInput.image(fetched.data(), fetched.mimeType());

        EmbeddingProvider provider = providerRegistry.getProvider(config.providerName());

        try {
            MultiVectorConfig multiVector = config.multiVector();
            // The single image goes through the same helpers as chunk inputs as a one-element
            // list, so batching and token mode behave identically.
            List<float[]> rawEmbeddings = (multiVector != null
                && multiVector.mode() == MultiVectorMode.TOKEN)
                ? embedTokenMultiVector(provider, List.of(input))
                : embedBatched(provider, List.of(input));
            if (multiVector != null) {
                VectorArray indexedEmbeddings =
                    EmbeddingPipeline.processEmbeddings(rawEmbeddings, config.dimensions(), multiVector);
                document.setFieldValue(multiVector.targetField(),
                    MultiVectorSerializer.encodeWireBase64(indexedEmbeddings));
            } else if (!rawEmbeddings.isEmpty()) {
                float[] embedding = rawEmbeddings.getFirst();
                if (embedding.length < config.dimensions()) {
                    throw new EmbeddingException("Unexpected embedding length [" + embedding.length
                        + "] < [" + config.dimensions() + "]");
                }
                List<Number> numbers = new ArrayList<>(config.dimensions());
                for (int j = 0; j < config.dimensions(); j++) {
                    numbers.add(embedding[j]);
                }
                // Written at the top-level embedding field, which is the same path
                // targetVectorField checks in URI mode.
                document.setFieldValue(EMBEDDING_FIELD, numbers);
            }
        } catch (EmbeddingException e) {
            handleEmbeddingFailure(e);
        }

        return document;
    }

    /**
     * Only skip continues; any other action, including fail, wraps the cause in an IOException,
     * and in both cases the URI is logged or reported through RedactedUrl.
     */
    private void handleResolverFailure(IOException e, URI uri) throws IOException {
        switch (config.onFailureAction()) {
            case "skip" -> {
                SKIPPED_EMBEDDINGS.increment();
                logger.warn("Skipping embedding (on_failure_action=skip): could not resolve image reference [{}] for provider [{}] model [{}]: {}",
                    RedactedUrl.of(uri), config.providerName(), config.modelId(), e.getMessage());
            }
            default -> throw new IOException(
                "Failed to resolve image reference [" + RedactedUrl.of(uri) + "] for embedding: " + e.getMessage(), e);
        }
    }

    /**
     * Three outcomes: skip counts, logs and returns; fail wraps in a RuntimeException with
     * provider and model; any other action value rethrows the original EmbeddingException.
     */
    private void handleEmbeddingFailure(EmbeddingException e) throws EmbeddingException {
        switch (config.onFailureAction()) {
            case "skip" -> {
                SKIPPED_EMBEDDINGS.increment();
                logger.warn("Skipping embedding (on_failure_action=skip) for provider [{}] model [{}]: {}",
                    config.providerName(), config.modelId(), e.getMessage());
            }
            case "fail" -> throw new RuntimeException(
                "Embedding failed for provider [" + config.providerName() + "], model [" + config.modelId() + "]: " + e.getMessage(), e);
            default -> throw e;
        }
    }

    // ---- Shared constants and helpers ----

    private static final String EMBEDDING_FIELD = "embedding";

    /** Max estimated image data size for embedding (Base64 decoded). */
    private static final long MAX_IMAGE_DATA_BYTES = 5 * 1024 * 1024;

    /**
     * Builds an EmbeddingInput from a content chunk, or null if the chunk should be skipped.
     */
    private EmbeddingInput buildInput(Map<String, Object> chunk) {
        // Type filtering
        Set<String> blockTypes = config.blockTypes();
        // The filter applies only when block_types is non-empty; a chunk whose type is missing or
        // not a string is never filtered out.
        if (blockTypes != null && !blockTypes.isEmpty()) {
            Object type = chunk.get("type");
            if (type instanceof String && !blockTypes.contains(type)) {
                return null;
            }
        }

        String text = null;
        Object textObj = chunk.get("text");
        // Empty text is treated as absent, so a chunk with empty text and no image yields no
        // input.
        if (textObj instanceof String tv && !tv.isEmpty()) {
            text = tv;
        }

        byte[] imageData = null;
        String imageMimeType = null;
        Object imageObj = chunk.get("image_data");
        if (imageObj instanceof String imgData && !imgData.isEmpty()) {
            // Check image size before decoding to prevent OOM
            // Base64 encoded size -> decoded size is approximately (length * 3 / 4)
            long estimatedBytes = imgData.length() * 3L / 4L;
            // Estimated from the Base64 length before decoding: an 8,000,000-character string
            // estimates 6,000,000 bytes, above the 5,242,880 limit, and throws
            // IllegalArgumentException, which fails the document rather than following
            // on_failure_action.
            if (estimatedBytes > MAX_IMAGE_DATA_BYTES) {
                throw new IllegalArgumentException(
                    "image_data estimated size [" + estimatedBytes + " bytes] exceeds limit [" +
                    MAX_IMAGE_DATA_BYTES + " bytes]. Reduce image size before embedding.");
            }
            // Invalid Base64 makes the JDK decoder throw IllegalArgumentException, which also
            // fails the whole document.
            imageData = Base64.getDecoder().decode(imgData);
            Object mimeObj = chunk.get("image_mime_type");
            // A missing or non-string MIME type defaults to image/png.
            imageMimeType = mimeObj instanceof String ? (String) mimeObj : "image/png";
        }

        // Text plus image gives a multimodal input, either one alone gives a text or image input,
        // and neither gives null so the chunk is skipped.
        if (text != null && imageData != null) {
            return EmbeddingInput.multimodal(text, imageData, imageMimeType);
        } else if (text != null) {
            return EmbeddingInput.text(text);
        } else if (imageData != null) {
            return EmbeddingInput.image(imageData, imageMimeType);
        }
        return null; // No extractable content
    }

    @Override
    public String getType() { return TYPE; }

    public String getModelId() { return config.modelId(); }
    public String getProviderName() { return config.providerName(); }
    public int getDimensions() { return config.dimensions(); }
    public EmbedConfig getConfig() { return config; }

    /** Factory for creating EmbeddingProcessor instances. */
    public static final class Factory implements AbstractProcessor.Factory<EmbeddingProcessor> {

        /**
         * These collaborators are handed unchanged to every processor the factory creates.
         */
        private final EmbeddingProviderRegistry providerRegistry;
        private final ContentReferenceRegistry referenceRegistry;
        private final Supplier<ClusterState> clusterState;
        private final Supplier<IndexNameExpressionResolver> indexNameExpressionResolver;
        /** Node settings that [api_key_setting] names a key in; null leaves the name unresolved. */
        private final Settings settings;

        /**
         * Processors from this constructor have no cluster state, so they never check the mapping
         * for a pinned vector space, and no node settings to resolve [api_key_setting] from.
         */
        public Factory(EmbeddingProviderRegistry providerRegistry, ContentReferenceRegistry referenceRegistry) {
            this(providerRegistry, referenceRegistry, null, null, null);
        }

        public Factory(EmbeddingProviderRegistry providerRegistry,
                       ContentReferenceRegistry referenceRegistry,
                       Supplier<ClusterState> clusterState,
                       Supplier<IndexNameExpressionResolver> indexNameExpressionResolver,
                       Settings settings) {
            this.providerRegistry = providerRegistry;
            this.referenceRegistry = referenceRegistry;
            this.clusterState = clusterState;
            this.indexNameExpressionResolver = indexNameExpressionResolver;
            this.settings = settings;
        }

        @Override
        @SuppressWarnings("unchecked")
        public EmbeddingProcessor create(Map<String, AbstractProcessor.Factory<?>> processorFactories,
                                          String tag, String description,
                                          Map<String, Object> config) throws Exception {
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "chunks");
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            int dimensions = ConfigurationUtils.readIntProperty(TYPE, tag, config, "dimensions", 1536);
            String contentType = ConfigurationUtils.readStringProperty(TYPE, tag, config, "content_type", "text");
            int batchSize = ConfigurationUtils.readIntProperty(TYPE, tag, config, "batch_size", 50);
            String onFailureAction = ConfigurationUtils.readStringProperty(TYPE, tag, config, "on_failure_action", "skip");

            String sourceUriField = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "source_uri_field");

            // Accepts a number or a numeric string; when absent, the 25 MB default applies.
            long maxImageEmbedBytes = readLongProperty(config, tag, "max_image_embed_bytes", DEFAULT_MAX_IMAGE_EMBED_BYTES);

            Map<String, String> referenceConfig = null;
            // Removed from the config whether or not it is a map; a non-map value is dropped, and
            // map values are stringified with null kept as null.
            Object refConfigObj = config.remove("reference_config");
            if (refConfigObj instanceof Map) {
                referenceConfig = new HashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) refConfigObj).entrySet()) {
                    referenceConfig.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
                }
            }

            Map<String, Object> rawProviderConfig =
                ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            Map<String, String> providerConfig = new HashMap<>();
            if (rawProviderConfig != null) {
                for (Map.Entry<String, Object> entry : rawProviderConfig.entrySet()) {
                    // String.valueOf turns every value into text, so a null value becomes the
                    // string "null".
                    providerConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Unknown providers are rejected when the pipeline is created, listing the registered
            // names.
            if (!providerRegistry.hasProvider(providerName)) {
                throw new IllegalArgumentException("Unknown embedding provider [" + providerName +
                    "]. Available: " + providerRegistry.getProviders().keySet());
            }

            // A positive batch size keeps the batch loops in embedBatched and
            // embedTokenMultiVector advancing.
            if (batchSize <= 0) {
                throw new IllegalArgumentException("batch_size must be positive");
            }

            // Only the three listed values are accepted; null is rejected as well.
            if (contentType == null || (!contentType.equals("text") &&
                    !contentType.equals("image") && !contentType.equals("multimodal"))) {
                throw new IllegalArgumentException("content_type must be one of [text, image, multimodal], got [" + contentType + "]");
            }

            // URI mode needs a reference registry to fetch images, so the pipeline is rejected up
            // front instead of per document.
            if (sourceUriField != null && referenceRegistry == null) {
                throw new IllegalArgumentException(
                    "[source_uri_field] requires a ContentReferenceRegistry but none is available");
            }

            List<String> blockTypesList = ConfigurationUtils.readOptionalList(TYPE, tag, config, "block_types");
            // Copied into a HashSet, so duplicate block types collapse and membership checks in
            // buildInput are set lookups.
            Set<String> blockTypes = blockTypesList != null ? new HashSet<>(blockTypesList) : null;

            // Reject raw api_key in processor config — force operators to use api_key_setting (keystore)
            if (providerConfig.containsKey("api_key")) {
                // Presence of the key alone rejects the config, since even a null value was
                // stringified and stored above.
                throw new IllegalArgumentException(
                    "Raw [api_key] is not allowed in pipeline configuration. " +
                    "Store API keys in obronor-keystore and use [api_key_setting] to reference the secure setting name.");
            }
            // The node setting named by api_key_setting reaches the provider as its api_key.
            String apiKeySetting = providerConfig.remove("api_key_setting");
            if (apiKeySetting != null && settings != null) {
                String apiKey = settings.get(apiKeySetting);
                if (apiKey == null || apiKey.isEmpty()) {
                    throw new IllegalArgumentException("[api_key_setting] names [" + apiKeySetting + "], which is not set on this node");
                }
                providerConfig.put("api_key", apiKey);
            }

            ProviderEndpoints.validateSyntax(providerConfig);

            // Optional multi-vector section (e.g. mode: token). Absent -> single
            // pooled vector per chunk.
            MultiVectorConfig multiVector = MultiVectorConfig.parseOptional(config, dimensions);

            // All parsed and checked values are bundled into one EmbedConfig that the processor
            // reads on every call.
            EmbedConfig embedConfig = new EmbedConfig(field, modelId, providerName, dimensions,
                contentType, providerConfig, batchSize, onFailureAction, blockTypes,
                sourceUriField, referenceConfig, maxImageEmbedBytes, multiVector);

            return new EmbeddingProcessor(tag, description, providerRegistry, referenceRegistry,
                embedConfig, clusterState, indexNameExpressionResolver);
        }

        /**
         * Removes the key as it reads; a Number is narrowed with longValue, so 1.5 becomes 1, a
         * string such as "1048576" is parsed, and anything else throws IllegalArgumentException
         * naming the processor and key.
         */
        private static long readLongProperty(Map<String, Object> config, String tag,
                                              String key, long defaultValue) {
            Object value = config.remove(key);
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof Number n) {
                return n.longValue();
            }
            try {
                return Long.parseLong(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[" + TYPE + "] processor [" + tag +
                    "] property [" + key + "] is not a valid long: [" + value + "]");
            }
        }
    }
}
