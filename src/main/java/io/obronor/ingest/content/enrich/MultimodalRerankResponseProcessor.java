/*
 * Reranks the leading hits of a search response with a rerank inference model. processResponse
 * reads the query text and base64 image from the request's QueryEmbeddingExtBuilder and builds one
 * inference input per top hit. It calls the configured provider with task "rerank", writes each
 * returned confidence as that hit's score, and reorders those hits in place inside the response's
 * own hits array. Factory reads the pipeline configuration and validates the model and provider
 * once, at creation. After that, the processor's fields are only read.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.inference.InferenceException;
import io.obronor.ingest.content.enrich.inference.InferenceInput;
import io.obronor.ingest.content.enrich.inference.InferenceOutput;
import io.obronor.ingest.content.enrich.inference.InferenceProvider;
import io.obronor.ingest.content.enrich.inference.InferenceProviderRegistry;
import io.obronor.ingest.content.enrich.inference.InferenceResult;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.search.SearchExtBuilder;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search response processor that reranks the top hits with a rerank inference model,
 * using the query text and/or image from the {@link QueryEmbeddingExtBuilder} ext block.
 *
 * <ul>
 *   <li>Query text is combined with each hit's passage text (content_field)</li>
 *   <li>A query image is sent with every hit; without one, the hit's image (image_field) is used</li>
 *   <li>Text and image together are sent as multimodal input</li>
 * </ul>
 *
 * <p>Example processor configuration:
 * <pre>{@code
 * {
 *   "multimodal_rerank": {
 *     "model_id": "nova-embed",
 *     "provider": "bedrock",
 *     "provider_config": { "region": "us-east-1" },
 *     "content_field": "text",
 *     "image_field": "image",
 *     "top_n": 10
 *   }
 * }
 * }</pre>
 */
public class MultimodalRerankResponseProcessor extends AbstractProcessor implements SearchResponseProcessor {

    public static final String TYPE = "multimodal_rerank";

    private final InferenceProviderRegistry inferenceRegistry;
    private final String modelId;
    private final String providerName;
    /**
     * Every value here has been turned into a String by Factory, whatever its type was in the
     * pipeline JSON.
     */
    private final Map<String, String> providerConfig;
    private final String contentField;
    private final String imageField;
    /**
     * Upper bound on how many hits are rescored; processResponse clamps it to the hit count, so a
     * larger value is harmless.
     */
    private final int topN;

    MultimodalRerankResponseProcessor(
        String tag, String description, boolean ignoreFailure,
        InferenceProviderRegistry inferenceRegistry,
        String modelId, String providerName, Map<String, String> providerConfig,
        String contentField, String imageField, int topN
    ) {
        super(tag, description, ignoreFailure);
        this.inferenceRegistry = inferenceRegistry;
        this.modelId = modelId;
        this.providerName = providerName;
        this.providerConfig = providerConfig;
        this.contentField = contentField;
        this.imageField = imageField;
        this.topN = topN;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception {
        // This array belongs to the response and is reordered in place, so the same response
        // object is returned rather than a copy.
        SearchHit[] hits = response.getHits().getHits();
        if (hits.length == 0) {
            return response;
        }

        QueryEmbeddingExtBuilder queryExt = extractQueryExt(request);
        if (queryExt == null) {
            return response; // no query embedding ext — cannot rerank
        }

        String queryText = queryExt.getText();
        // A malformed base64 string makes the decoder throw IllegalArgumentException here; only
        // InferenceException is caught below, so ignoreFailure does not cover it.
        byte[] queryImage = decodeImageData(queryExt.getImageData());
        // The ext may carry image bytes with no MIME type, so JPEG is assumed.
        String queryImageMime = queryExt.getImageMimeType() != null ? queryExt.getImageMimeType() : "image/jpeg";

        boolean hasQueryText = queryText != null && !queryText.isEmpty();
        boolean hasQueryImage = queryImage != null && queryImage.length > 0;

        if (!hasQueryText && !hasQueryImage) {
            return response; // no query signal to rerank against
        }

        // With top_n 10 and 4 hits, n is 4; with 25 hits, only the first 10 are rescored, and hits
        // 11 to 25 keep their original scores and order.
        int n = Math.min(topN, hits.length);

        List<InferenceInput> inputs = buildRerankInputs(hits, n, queryText, queryImage, queryImageMime);

        // The provider is looked up by name on every request; Factory has already checked that
        // this name resolves.
        InferenceProvider provider = inferenceRegistry.getProvider(providerName);
        InferenceResult result;
        try {
            // Scores are later matched to hits by position, so the result must hold one output per
            // input, in input order.
            result = provider.infer(inputs, modelId, "rerank", providerConfig);
        } catch (InferenceException e) {
            // When failures are ignored, the response goes back with its original scores and order
            // untouched.
            if (isIgnoreFailure()) {
                return response;
            }
            throw new RuntimeException("Rerank inference failed: " + e.getMessage(), e);
        }

        applyScoresAndSort(hits, n, result.getOutputs());
        return response;
    }

    /**
     * Build one InferenceInput per hit: the query text combined with the hit's passage,
     * plus the query image (or, without one, the hit's image). The input is multimodal,
     * image-only or text-only depending on which of these are present.
     */
    private List<InferenceInput> buildRerankInputs(
        SearchHit[] hits, int n,
        String queryText, byte[] queryImage, String queryImageMime
    ) {
        // Recomputed rather than passed in, using the same non-empty test as processResponse.
        boolean hasQueryText = queryText != null && !queryText.isEmpty();
        boolean hasQueryImage = queryImage != null && queryImage.length > 0;

        List<InferenceInput> inputs = new ArrayList<>(n);

        // Exactly one input is added per hit, including the placeholder, so input i, output i and
        // hit i stay aligned.
        for (int i = 0; i < n; i++) {
            String passage = extractFieldValue(hits[i], contentField);
            byte[] hitImage = decodeImageData(extractFieldValue(hits[i], imageField));

            // Build the combined text: query context + passage text
            String combinedText = buildCombinedText(queryText, passage);

            // Determine what media to send with the text
            byte[] imageForInference = hasQueryImage ? queryImage : hitImage;
            // Hit images carry no MIME type in the source, so they are always labeled JPEG, while
            // a query image keeps its own type.
            String mimeForInference = hasQueryImage ? queryImageMime : "image/jpeg";

            boolean hasImage = imageForInference != null && imageForInference.length > 0;

            if (hasImage && combinedText != null && !combinedText.isEmpty()) {
                // Text + Image → multimodal rerank
                inputs.add(InferenceInput.multimodal(combinedText, imageForInference, mimeForInference));
            } else if (hasImage) {
                // Image only
                inputs.add(InferenceInput.image(imageForInference, mimeForInference));
            } else if (combinedText != null && !combinedText.isEmpty()) {
                // Text only
                inputs.add(InferenceInput.text(combinedText));
            } else {
                // No content for this hit — placeholder input
                inputs.add(InferenceInput.text("[empty]"));
            }
        }

        return inputs;
    }

    /**
     * Query "red boots" and passage "Leather, size 9" give "red boots\n\nLeather, size 9"; either
     * part alone is returned unchanged, and null comes back when both are null or empty.
     */
    private static String buildCombinedText(String queryText, String passage) {
        boolean hasQueryText = queryText != null && !queryText.isEmpty();
        boolean hasPassage = passage != null && !passage.isEmpty();

        if (hasQueryText && hasPassage) {
            return queryText + "\n\n" + passage;
        } else if (hasQueryText) {
            return queryText;
        } else if (hasPassage) {
            return passage;
        }
        return null;
    }

    /**
     * Null confidences become 0. The first n hits are sorted by descending score, and equal scores
     * keep their original relative order. Example: scores [0.2, 0.9, 0.9] give order [1, 2, 0].
     * Hits past n are never compared, so a rescored hit can end up with a lower score than an
     * untouched hit after it.
     */
    private void applyScoresAndSort(SearchHit[] hits, int n, List<InferenceOutput> outputs) {
        // Boxed indices are needed because Arrays.sort with a comparator does not accept an int
        // array.
        Integer[] indices = new Integer[n];
        for (int i = 0; i < n; i++) {
            Float confidence = outputs.get(i).getConfidence();
            hits[i].score(confidence != null ? confidence : 0.0f);
            indices[i] = i;
        }

        Arrays.sort(indices, (a, b) -> {
            int cmp = Float.compare(hits[b].getScore(), hits[a].getScore());
            return cmp != 0 ? cmp : Integer.compare(a, b);
        });

        // Copying through a separate array keeps the comparator reading the original positions
        // while the new order is being built.
        SearchHit[] sorted = new SearchHit[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = hits[indices[i]];
        }
        System.arraycopy(sorted, 0, hits, 0, n);
    }

    @SuppressWarnings("unchecked")
    private QueryEmbeddingExtBuilder extractQueryExt(SearchRequest request) {
        SearchSourceBuilder source = request.source();
        if (source == null || source.ext() == null) {
            return null;
        }
        for (SearchExtBuilder ext : source.ext()) {
            if (ext instanceof QueryEmbeddingExtBuilder qeExt) {
                return qeExt;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String extractFieldValue(SearchHit hit, String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        Map<String, Object> source = hit.getSourceAsMap();
        if (source == null) {
            return null;
        }

        String[] parts = field.split("\\.");
        Object current = source;

        for (String part : parts) {
            if (current instanceof Map) {
                current = ((Map<String, Object>) current).get(part);
            } else if (current instanceof List<?> list) {
                StringBuilder sb = new StringBuilder();
                for (Object item : list) {
                    if (item instanceof Map) {
                        Object val = ((Map<String, Object>) item).get(part);
                        if (val != null) {
                            if (!sb.isEmpty()) {
                                sb.append(" ");
                            }
                            sb.append(val);
                        }
                    }
                }
                return sb.isEmpty() ? null : sb.toString();
            } else {
                return null;
            }
        }

        return current != null ? current.toString() : null;
    }

    /**
     * Null or empty input gives null, which callers treat as no image; any other input must be
     * valid standard base64 or the decoder throws IllegalArgumentException.
     */
    private static byte[] decodeImageData(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        return Base64.getDecoder().decode(base64);
    }

    /**
     * Factory for creating MultimodalRerankResponseProcessor instances from pipeline configuration.
     */
    public static final class Factory implements SearchProcessor.Factory<SearchResponseProcessor> {

        /**
         * Shared with every processor this factory creates, and used here to validate the provider
         * before a processor is built.
         */
        private final InferenceProviderRegistry inferenceRegistry;

        public Factory(InferenceProviderRegistry inferenceRegistry) {
            this.inferenceRegistry = inferenceRegistry;
        }

        @SuppressWarnings("unchecked")
        @Override
        public MultimodalRerankResponseProcessor create(
            Map<String, SearchProcessor.Factory<SearchResponseProcessor>> processorFactories,
            String tag, String description, boolean ignoreFailure,
            Map<String, Object> config, SearchProcessor.PipelineContext pipelineContext
        ) throws Exception {
            // model_id and provider are read with no default. content_field defaults to "text" and
            // top_n to 10, while image_field may be absent, in which case hits contribute no
            // images.
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            String contentField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "content_field", "text");
            String imageField = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "image_field");
            int topN = ConfigurationUtils.readIntProperty(TYPE, tag, config, "top_n", 10);

            Map<String, String> providerConfig = new HashMap<>();
            Map<String, ?> rawConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            if (rawConfig != null) {
                for (Map.Entry<String, ?> entry : rawConfig.entrySet()) {
                    // String.valueOf flattens nested maps or numbers to their string form and
                    // turns a null value into the text "null".
                    providerConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Validate model and provider config
            InferenceProvider inferenceProvider = inferenceRegistry.getProvider(providerName);
            inferenceProvider.validate(modelId, "rerank", providerConfig);

            // The processor gets the registry rather than the provider it resolved, and looks the
            // provider up again by name on each response.
            return new MultimodalRerankResponseProcessor(
                tag, description, ignoreFailure,
                inferenceRegistry,
                modelId, providerName, providerConfig,
                contentField, imageField, topN
            );
        }
    }
}
