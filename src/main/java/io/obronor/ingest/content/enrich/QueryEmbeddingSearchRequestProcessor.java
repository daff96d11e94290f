/*
 * Turns the query_embedding search extension into a knn query. The extension's text and its image
 * (inline base64, or fetched from image_uri through the reference registry) are embedded with the
 * configured provider, the vector goes through the same query-side preparation as every query
 * vector (EmbeddingPipeline.prepareQueryVectorArray), and the request's query becomes
 * {"knn": {<vector_field>: {"vector": [...], "k": k}}}. The extension stays in the request, since
 * multimodal_rerank reads it again after the search. The asynchronous path runs on the
 * query_embedding executor with the caller's thread context, so the provider call never blocks a
 * search thread.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.provider.EmbeddingException;
import io.obronor.ingest.content.enrich.provider.EmbeddingInput;
import io.obronor.ingest.content.enrich.provider.EmbeddingProviderRegistry;
import io.obronor.ingest.content.enrich.provider.ProviderEndpoints;
import io.obronor.ingest.content.enrich.vector.EmbeddingPipeline;
import io.obronor.ingest.content.enrich.vector.MultiVectorConfig;
import io.obronor.ingest.content.enrich.vector.MultiVectorMode;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.action.ActionListener;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.search.SearchExtBuilder;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.vectorize.VectorExternalType;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Search request processor that embeds the {@link QueryEmbeddingExtBuilder} content and searches
 * with the vector.
 *
 * <p>Example processor configuration:
 * <pre>{@code
 * {
 *   "query_embedding": {
 *     "provider": "http",
 *     "model_id": "clip",
 *     "dimensions": 512,
 *     "provider_config": { "endpoint": "https://embed.example.com/v1/embed" },
 *     "vector_field": "embedding",
 *     "k": 10
 *   }
 * }
 * }</pre>
 *
 * <p>{@code multi_vector.normalize} L2-normalises the query vector; {@code output} and
 * {@code multi_vector.mode} must keep their query defaults (float, collect), because a knn query
 * takes one float vector. {@code reference_config} is passed to the fetch of {@code image_uri}.
 */
public final class QueryEmbeddingSearchRequestProcessor extends AbstractProcessor implements SearchRequestProcessor {

    public static final String TYPE = "query_embedding";

    private static final Logger logger = LogManager.getLogger(QueryEmbeddingSearchRequestProcessor.class);

    private final EmbeddingProviderRegistry providerRegistry;
    /** May be null when the search pipeline was registered before the ingest processors. */
    private final ContentReferenceRegistry referenceRegistry;
    /** Yields null until the node's components are created; work then runs on the caller's thread. */
    private final Supplier<ThreadPool> threadPool;
    private final String providerName;
    private final String modelId;
    private final int dimensions;
    private final Map<String, String> providerConfig;
    private final Map<String, String> referenceConfig;
    private final String vectorField;
    private final int k;
    private final boolean normalize;

    QueryEmbeddingSearchRequestProcessor(String tag, String description, boolean ignoreFailure,
                                         EmbeddingProviderRegistry providerRegistry,
                                         ContentReferenceRegistry referenceRegistry, Supplier<ThreadPool> threadPool,
                                         String providerName, String modelId, int dimensions,
                                         Map<String, String> providerConfig, Map<String, String> referenceConfig,
                                         String vectorField, int k, boolean normalize) {
        super(tag, description, ignoreFailure);
        this.providerRegistry = providerRegistry;
        this.referenceRegistry = referenceRegistry;
        this.threadPool = threadPool;
        this.providerName = providerName;
        this.modelId = modelId;
        this.dimensions = dimensions;
        this.providerConfig = providerConfig;
        this.referenceConfig = referenceConfig;
        this.vectorField = vectorField;
        this.k = k;
        this.normalize = normalize;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchRequest processRequest(SearchRequest request) throws Exception {
        QueryEmbeddingExtBuilder ext = findExt(request);
        if (ext == null) {
            return request;
        }
        List<float[]> vectors;
        try {
            EmbeddingInput input = buildInput(ext);
            // An extension without text or image leaves the request as it is.
            if (input == null) {
                return request;
            }
            vectors = providerRegistry.getProvider(providerName)
                .embedInputs(List.of(input), modelId, dimensions, providerConfig);
            if (vectors.size() != 1) {
                throw new EmbeddingException("Provider [" + providerName + "] returned [" + vectors.size()
                    + "] embeddings for one query");
            }
        } catch (EmbeddingException | IOException e) {
            if (isIgnoreFailure()) {
                logger.warn("Searching without query embedding (ignore_failure) for provider [{}] model [{}]: {}",
                    providerName, modelId, e.getMessage());
                return request;
            }
            throw new RuntimeException("Query embedding failed for provider [" + providerName + "], model ["
                + modelId + "]: " + e.getMessage(), e);
        }

        float[] vector = EmbeddingPipeline.prepareQueryVectorArray(vectors, dimensions, normalize).vector(0);
        List<Float> values = new ArrayList<>(vector.length);
        for (float v : vector) {
            values.add(v);
        }
        Map<String, Object> knnField = new HashMap<>();
        knnField.put("vector", values);
        knnField.put("k", k);
        Map<String, Object> knn = new HashMap<>();
        knn.put(vectorField, knnField);
        Map<String, Object> query = new HashMap<>();
        query.put("knn", knn);
        request.source().query(query);
        return request;
    }

    /** Runs {@link #processRequest} on the query_embedding executor when the request carries the extension. */
    @Override
    public void processRequestAsync(SearchRequest request, ActionListener<SearchRequest> listener) {
        ThreadPool pool = threadPool.get();
        if (pool == null || findExt(request) == null) {
            SearchRequestProcessor.super.processRequestAsync(request, listener);
            return;
        }
        try {
            pool.executor(QueryEmbeddingThreadPool.NAME).execute(pool.getThreadContext().preserveContext(
                () -> SearchRequestProcessor.super.processRequestAsync(request, listener)));
        } catch (RejectedExecutionException e) {
            listener.onFailure(e);
        }
    }

    /** The first query_embedding extension of the request, or null. */
    private static QueryEmbeddingExtBuilder findExt(SearchRequest request) {
        SearchSourceBuilder source = request.source();
        if (source == null || source.ext() == null) {
            return null;
        }
        for (SearchExtBuilder ext : source.ext()) {
            if (ext instanceof QueryEmbeddingExtBuilder queryExt) {
                return queryExt;
            }
        }
        return null;
    }

    /**
     * Text plus image gives a multimodal input, either alone a text or image input, neither null.
     * Inline image_data wins over image_uri; the MIME type falls back to the fetched one, then
     * image/png.
     */
    private EmbeddingInput buildInput(QueryEmbeddingExtBuilder ext) throws IOException {
        String text = ext.getText() == null || ext.getText().isEmpty() ? null : ext.getText();
        String mimeType = ext.getImageMimeType();
        byte[] image = null;
        if (ext.getImageData() != null && !ext.getImageData().isEmpty()) {
            image = Base64.getDecoder().decode(ext.getImageData());
        } else if (ext.getImageUri() != null && !ext.getImageUri().isEmpty()) {
            if (referenceRegistry == null) {
                throw new IllegalStateException("[image_uri] requires a ContentReferenceRegistry but none is available");
            }
            ContentReferenceRegistry.FetchedImage fetched = referenceRegistry.fetchImageBytes(
                URI.create(ext.getImageUri()), referenceConfig, EmbeddingProcessor.DEFAULT_MAX_IMAGE_EMBED_BYTES);
            image = fetched.data();
            mimeType = mimeType != null ? mimeType : fetched.mimeType();
        }
        mimeType = mimeType != null ? mimeType : "image/png";
        if (text != null && image != null) {
            return EmbeddingInput.multimodal(text, image, mimeType);
        } else if (text != null) {
            return EmbeddingInput.text(text);
        } else if (image != null) {
            return EmbeddingInput.image(image, mimeType);
        }
        return null;
    }

    /** Factory for creating QueryEmbeddingSearchRequestProcessor instances. */
    public static final class Factory implements SearchProcessor.Factory<SearchRequestProcessor> {

        private final EmbeddingProviderRegistry providerRegistry;
        private final ContentReferenceRegistry referenceRegistry;
        private final Supplier<ThreadPool> threadPool;

        /** The query is written as a map, so the XContent registry is not needed to build it. */
        public Factory(EmbeddingProviderRegistry providerRegistry, ContentReferenceRegistry referenceRegistry,
                       NamedXContentRegistry xContentRegistry, Supplier<ThreadPool> threadPool) {
            this.providerRegistry = providerRegistry;
            this.referenceRegistry = referenceRegistry;
            this.threadPool = threadPool;
        }

        @Override
        public QueryEmbeddingSearchRequestProcessor create(
            Map<String, SearchProcessor.Factory<SearchRequestProcessor>> processorFactories,
            String tag, String description, boolean ignoreFailure,
            Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext
        ) throws Exception {
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            int dimensions = ConfigurationUtils.readIntProperty(TYPE, tag, config, "dimensions", 1536);
            String vectorField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "vector_field");
            int k = ConfigurationUtils.readIntProperty(TYPE, tag, config, "k", 10);
            if (k <= 0) {
                throw ConfigurationUtils.newConfigurationException(TYPE, tag, "k", "must be positive");
            }

            Map<String, String> providerConfig = new HashMap<>();
            Map<String, Object> rawProviderConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            if (rawProviderConfig != null) {
                for (Map.Entry<String, Object> entry : rawProviderConfig.entrySet()) {
                    providerConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            Map<String, String> referenceConfig = new HashMap<>();
            Map<String, Object> rawReferenceConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "reference_config");
            if (rawReferenceConfig != null) {
                for (Map.Entry<String, Object> entry : rawReferenceConfig.entrySet()) {
                    referenceConfig.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
                }
            }

            if (!providerRegistry.hasProvider(providerName)) {
                throw new IllegalArgumentException("Unknown embedding provider [" + providerName +
                    "]. Available: " + providerRegistry.getProviders().keySet());
            }
            ProviderEndpoints.validateSyntax(providerConfig);

            MultiVectorConfig encoding = MultiVectorConfig.parseQueryEncoding(config, dimensions);
            if (encoding.mode() == MultiVectorMode.TOKEN || encoding.dataType() != VectorExternalType.FLOAT) {
                throw new IllegalArgumentException("[" + TYPE + "] writes one float knn vector; multi_vector.mode ["
                    + encoding.mode().wireName() + "] with output.data_type ["
                    + encoding.dataType().name().toLowerCase(Locale.ROOT) + "] is not supported");
            }

            return new QueryEmbeddingSearchRequestProcessor(tag, description, ignoreFailure, providerRegistry,
                referenceRegistry, threadPool, providerName, modelId, dimensions, providerConfig, referenceConfig,
                vectorField, k, encoding.normalize());
        }
    }
}
