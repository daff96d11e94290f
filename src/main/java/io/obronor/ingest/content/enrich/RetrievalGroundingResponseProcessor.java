/*
 * Adds a grounding map to each search hit's source before the response is returned. For every hit
 * with a source, up to three sections are built by copying fixed source keys: provenance, spatial
 * context and chunk context. Only the non-empty sections are stored under the target field. The
 * whole source is then re-serialized as JSON to replace the hit's source bytes. When enabled, the
 * spatial section also gets a presigned preview URL from the content reference registry, and
 * failures there are swallowed. The Factory validates the settings and turns `reference_config`
 * values into strings.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.common.xcontent.json.JsonXContent;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search response processor that enriches retrieval hits with grounding metadata for
 * traceable retrieval-augmented generation (RAG).
 *
 * <p>For each hit in the response, the processor injects a grounding object (by default
 * {@code _grounding}) into {@code _source} containing provenance, spatial context, and
 * chunk neighborhood metadata taken from the hit's own source fields.
 *
 * <p>The grounding object structure:
 * <pre>
 * {
 *   "_grounding": {
 *     "source_provenance": {
 *       "parent_uri": "s3://bucket/doc.pdf",
 *       "document_title": "My Document",
 *       "page_number": 3,
 *       "ingest_timestamp": "2025-01-15T10:30:00Z"
 *     },
 *     "spatial_context": {
 *       "bbox": {"min_x": -95.0, "min_y": 29.0, "max_x": -94.5, "max_y": 30.0},
 *       "pixel_window": {"x": 1024, "y": 768, "width": 256, "height": 256},
 *       "crs": "EPSG:4326"
 *     },
 *     "chunk_context": {
 *       "position": 4,
 *       "total_chunks": 12,
 *       "preceding_text": "...first 200 chars of previous chunk...",
 *       "following_text": "...first 200 chars of next chunk..."
 *     }
 *   }
 * }
 * </pre>
 */
public class RetrievalGroundingResponseProcessor extends AbstractProcessor implements SearchResponseProcessor {

    /**
     * Used as the processor type name and as the processor name in configuration error messages.
     */
    public static final String TYPE = "retrieval_grounding";

    /**
     * The key under which grounding is stored in each hit's source; any existing value with this
     * key is overwritten.
     */
    private final String targetField;
    private final boolean includeProvenance;
    private final boolean includeSpatialContext;
    private final boolean includeChunkContext;
    /**
     * Maximum characters kept from each neighbouring chunk snippet; the Factory guarantees it is
     * positive.
     */
    private final int contextSnippetChars;
    private final boolean generatePreviewUrls;
    private final String previewUriField;
    /**
     * Expiry in seconds; the Factory guarantees it is positive, and buildSpatialContext converts
     * it to minutes.
     */
    private final int previewExpirySeconds;
    /**
     * Shared by all hits and requests, so buildSpatialContext copies it before adding the duration
     * instead of changing it.
     */
    private final Map<String, String> referenceConfig;
    /**
     * May be null; previews are then skipped, and the Factory rejects null only when preview URLs
     * are enabled.
     */
    private final ContentReferenceRegistry referenceRegistry;

    RetrievalGroundingResponseProcessor(
            String tag,
            String description,
            boolean ignoreFailure,
            String targetField,
            boolean includeProvenance,
            boolean includeSpatialContext,
            boolean includeChunkContext,
            int contextSnippetChars,
            boolean generatePreviewUrls,
            String previewUriField,
            int previewExpirySeconds,
            Map<String, String> referenceConfig,
            ContentReferenceRegistry referenceRegistry
    ) {
        super(tag, description, ignoreFailure);
        this.targetField = targetField;
        this.includeProvenance = includeProvenance;
        this.includeSpatialContext = includeSpatialContext;
        this.includeChunkContext = includeChunkContext;
        this.contextSnippetChars = contextSnippetChars;
        this.generatePreviewUrls = generatePreviewUrls;
        this.previewUriField = previewUriField;
        this.previewExpirySeconds = previewExpirySeconds;
        this.referenceConfig = referenceConfig;
        this.referenceRegistry = referenceRegistry;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception {
        // An empty page of hits is returned unchanged without any work.
        SearchHit[] hits = response.getHits().getHits();
        if (hits.length == 0) {
            return response;
        }

        for (SearchHit hit : hits) {
            // Hits returned without a source give null and are left untouched.
            Map<String, Object> source = hit.getSourceAsMap();
            if (source == null) {
                continue;
            }

            // LinkedHashMap keeps the sections in provenance, spatial, chunk order in the
            // serialized JSON.
            Map<String, Object> grounding = new LinkedHashMap<>();

            if (includeProvenance) {
                Map<String, Object> provenance = buildProvenance(source);
                // Empty sections are dropped, so the grounding object holds only sections with at
                // least one value.
                if (!provenance.isEmpty()) {
                    grounding.put("source_provenance", provenance);
                }
            }

            if (includeSpatialContext) {
                Map<String, Object> spatial = buildSpatialContext(source);
                if (!spatial.isEmpty()) {
                    grounding.put("spatial_context", spatial);
                }
            }

            if (includeChunkContext) {
                Map<String, Object> chunk = buildChunkContext(source);
                if (!chunk.isEmpty()) {
                    grounding.put("chunk_context", chunk);
                }
            }

            // When no section has data, the source bytes are not rewritten at all.
            if (!grounding.isEmpty()) {
                source.put(targetField, grounding);

                // Re-serialize the modified source and replace the hit's source bytes.
                XContentBuilder builder = XContentBuilder.builder(JsonXContent.jsonXContent);
                // The source is always rewritten as JSON, and the new bytes are set on the hit so
                // the added field appears in the response.
                builder.map(source);
                hit.sourceRef(BytesReference.bytes(builder));
            }
        }

        return response;
    }

    private Map<String, Object> buildProvenance(Map<String, Object> source) {
        Map<String, Object> provenance = new LinkedHashMap<>();

        // Only non-null values are copied, and the keys keep the same names as in the source.
        copyIfPresent(source, "parent_uri", provenance, "parent_uri");
        copyIfPresent(source, "document_title", provenance, "document_title");
        copyIfPresent(source, "page_number", provenance, "page_number");
        copyIfPresent(source, "ingest_timestamp", provenance, "ingest_timestamp");

        return provenance;
    }

    private Map<String, Object> buildSpatialContext(Map<String, Object> source) {
        Map<String, Object> spatial = new LinkedHashMap<>();

        copyIfPresent(source, "bbox", spatial, "bbox");
        copyIfPresent(source, "pixel_window", spatial, "pixel_window");
        copyIfPresent(source, "crs", spatial, "crs");

        // Both checks are needed: the flag may be off, and the registry may be null when the flag
        // is off.
        if (generatePreviewUrls && referenceRegistry != null) {
            String previewUri = resolvePreviewUri(source);
            if (previewUri != null) {
                try {
                    // Copied per hit so the duration entry never leaks into the shared
                    // referenceConfig.
                    Map<String, String> config = new HashMap<>(referenceConfig);
                    // Round seconds up to whole minutes, at least one
                    long durationMinutes = Math.max(1, (previewExpirySeconds + 59) / 60);
                    config.put("presign_duration_minutes", String.valueOf(durationMinutes));

                    // URI.create throws IllegalArgumentException for a malformed value, which the
                    // catch below absorbs, so that hit simply gets no preview_url.
                    URL presigned = referenceRegistry.presignGetObject(URI.create(previewUri), config);
                    if (presigned != null) {
                        spatial.put("preview_url", presigned.toString());
                    }
                } catch (IOException | IllegalArgumentException ignored) {
                    // Preview URL generation is best-effort: a presigned URL error
                    // does not fail the search request
                }
            }
        }

        return spatial;
    }

    private String resolvePreviewUri(Map<String, Object> source) {
        // toString lets non-string values be used as the URI; with the default field "tile_uri", a
        // hit lacking it falls back to parent_uri.
        Object uri = source.get(previewUriField);
        if (uri != null) {
            return uri.toString();
        }
        // Fall back to parent_uri when the configured field is absent
        if (!"parent_uri".equals(previewUriField)) {
            // Skipped when the configured field is already parent_uri, since that lookup has just
            // returned null.
            Object parentUri = source.get("parent_uri");
            if (parentUri != null) {
                return parentUri.toString();
            }
        }
        return null;
    }

    private Map<String, Object> buildChunkContext(Map<String, Object> source) {
        Map<String, Object> chunk = new LinkedHashMap<>();

        // The source key chunk_position is renamed to position in the grounding output.
        copyIfPresent(source, "chunk_position", chunk, "position");
        copyIfPresent(source, "total_chunks", chunk, "total_chunks");

        // Adjacent chunk text snippets, read from the hit's preceding_text /
        // following_text fields and truncated to the configured length.
        Object preceding = source.get("preceding_text");
        // Any non-null value is converted with toString before truncation.
        if (preceding != null) {
            chunk.put("preceding_text", truncate(preceding.toString(), contextSnippetChars));
        }

        Object following = source.get("following_text");
        if (following != null) {
            chunk.put("following_text", truncate(following.toString(), contextSnippetChars));
        }

        return chunk;
    }

    private static void copyIfPresent(
            Map<String, Object> source,
            String sourceKey,
            Map<String, Object> target,
            String targetKey
    ) {
        Object value = source.get(sourceKey);
        if (value != null) {
            target.put(targetKey, value);
        }
    }

    private static String truncate(String text, int maxChars) {
        // Length counts UTF-16 chars; with the default 200, a 250-char snippet keeps its first 200
        // chars and a 150-char snippet is kept whole.
        if (text.length() <= maxChars) {
            return text;
        }
        return text.substring(0, maxChars);
    }

    /**
     * Factory for creating {@link RetrievalGroundingResponseProcessor} instances from
     * pipeline configuration.
     */
    public static final class Factory implements SearchProcessor.Factory<SearchResponseProcessor> {
        /**
         * Passed to every processor this factory creates; it may be null when no registry is
         * available.
         */
        private final ContentReferenceRegistry referenceRegistry;

        public Factory(ContentReferenceRegistry referenceRegistry) {
            this.referenceRegistry = referenceRegistry;
        }

        @Override
        public RetrievalGroundingResponseProcessor create(
                Map<String, SearchProcessor.Factory<SearchResponseProcessor>> processorFactories,
                String tag,
                String description,
                boolean ignoreFailure,
                Map<String, Object> config,
                SearchProcessor.PipelineContext pipelineContext
        ) throws Exception {
            // Defaults: target "_grounding", all three sections on, 200-char snippets, previews
            // off, field "tile_uri", and 3600 seconds.
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "_grounding");
            boolean includeProvenance = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "include_provenance", true);
            boolean includeSpatialContext = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "include_spatial_context", true);
            boolean includeChunkContext = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "include_chunk_context", true);
            int contextSnippetChars = ConfigurationUtils.readIntProperty(TYPE, tag, config, "context_snippet_chars", 200);
            boolean generatePreviewUrls = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "generate_preview_urls", false);
            String previewUriField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "preview_uri_field", "tile_uri");
            int previewExpirySeconds = ConfigurationUtils.readIntProperty(TYPE, tag, config, "preview_expiry_seconds", 3600);

            // Zero or negative values are rejected here, at pipeline creation, rather than failing
            // later at search time.
            if (contextSnippetChars <= 0) {
                throw ConfigurationUtils.newConfigurationException(
                        TYPE, tag, "context_snippet_chars", "must be a positive integer");
            }

            if (previewExpirySeconds <= 0) {
                throw ConfigurationUtils.newConfigurationException(
                        TYPE, tag, "preview_expiry_seconds", "must be a positive integer");
            }

            // Enabling previews without a registry fails at creation instead of silently producing
            // no URLs.
            if (generatePreviewUrls && referenceRegistry == null) {
                throw ConfigurationUtils.newConfigurationException(
                        TYPE, tag, "generate_preview_urls",
                        "requires a configured content reference registry (S3 client)");
            }

            Map<String, String> referenceConfig = new HashMap<>();
            // Each value is turned into a string with String.valueOf, so a numeric 15 becomes "15"
            // and a null value becomes "null".
            Map<String, ?> rawConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "reference_config");
            if (rawConfig != null) {
                for (Map.Entry<String, ?> entry : rawConfig.entrySet()) {
                    referenceConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // The factory's registry is handed to each processor, so every processor from one
            // factory uses the same registry.
            return new RetrievalGroundingResponseProcessor(
                    tag, description, ignoreFailure,
                    targetField, includeProvenance, includeSpatialContext,
                    includeChunkContext, contextSnippetChars,
                    generatePreviewUrls, previewUriField, previewExpirySeconds,
                    referenceConfig, referenceRegistry
            );
        }
    }
}
