package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.inference.InferenceException;
import io.obronor.ingest.content.enrich.inference.InferenceInput;
import io.obronor.ingest.content.enrich.inference.InferenceOutput;
import io.obronor.ingest.content.enrich.inference.InferenceProvider;
import io.obronor.ingest.content.enrich.inference.InferenceProviderRegistry;
import io.obronor.ingest.content.enrich.inference.InferenceResult;
import io.obronor.ingest.content.enrich.raster.RasterMetadata;
import io.obronor.ingest.content.enrich.raster.RasterSource;
import io.obronor.ingest.content.enrich.raster.RasterSourceRegistry;
import io.obronor.ingest.content.enrich.raster.UnitGeoReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * Ingest processor that segments images using an {@link InferenceProvider}
 * and attaches per-region masks, bounding boxes, and (optionally) georeferenced
 * {@code geo_shape} polygons to the document.
 *
 * <h2>Operating modes</h2>
 * The processor supports two independent input axes:
 * <ul>
 *   <li><b>Location</b> — where the image comes from:
 *     <ul>
 *       <li>Content blocks ({@code field} + {@code block_types}) — the default.</li>
 *       <li>External URI ({@code source_uri_field} + {@code reference_config}) —
 *           resolved through a {@link ContentReferenceRegistry}.</li>
 *     </ul>
 *   </li>
 *   <li><b>Georeferencing</b> — how image-space coordinates map to a CRS
 *     ({@code georeference: true}, the default):
 *     <ul>
 *       <li>URI mode: the processor queries the matching {@link RasterSource}
 *           for metadata and builds a {@link UnitGeoReference} from the
 *           raster's geo transform. Segment vertices come out in the raster's
 *           CRS.</li>
 *       <li>Block mode: when a content block carries a {@code bbox}, the mask
 *           polygon is stretched across it via {@link UnitGeoReference#fromBbox},
 *           using the block's {@code crs} if set.</li>
 *       <li>Fallback: if neither applies, or the registry has no
 *           {@link RasterSource} for the asset's MIME type, vertices stay in
 *           normalized image space and no {@code crs} field is emitted.</li>
 *     </ul>
 *   </li>
 * </ul>
 *
 * <p>{@code georeference: false} forces unit-space output regardless of
 * bbox presence.
 *
 * <h2>Typical pipeline usage (URI mode)</h2>
 * <pre>{@code
 * - image_segment:
 *     source_uri_field: asset_uri
 *     reference_config:
 *       s3.bucket: my-geospatial-bucket
 *     model_id: sam-base
 *     provider: http
 *     min_score: 0.5
 * }</pre>
 *
 * <p>With {@code asset_uri = s3://bucket/imagery/foo.tif}, the processor:
 * <ol>
 *   <li>Fetches the image through the {@link ContentReferenceRegistry}</li>
 *   <li>Reads its raster metadata through {@link RasterSource} (no extra
 *       fetch — the bytes are wrapped in a {@link java.io.ByteArrayInputStream})</li>
 *   <li>Builds a {@link UnitGeoReference} from the raster's transform and
 *       CRS</li>
 *   <li>Passes the bytes to the segmentation provider</li>
 *   <li>Emits each region's polygon/centroid mapped into the raster's CRS</li>
 * </ol>
 *
 * Add new raster formats by registering a {@link RasterSource}.
 *
 * <h2>Block-mode usage</h2>
 * <pre>{@code
 * - image_segment:
 *     field: extracted.blocks
 *     target_field: segments
 *     model_id: sam-base
 *     provider: http
 *     block_types:
 *       - image
 *       - geo_raster
 *     min_score: 0.5
 *     on_failure_action: skip
 * }</pre>
 *
 * <h2>Output schema</h2>
 * Each entry in {@code target_field} (a list) has:
 * <ul>
 *   <li>{@code segment_id} — {@code "seg_{segment_index}"}</li>
 *   <li>{@code segment_index} — 0-based position of the region in the doc list</li>
 *   <li>{@code source_block} — (block-mode only) index of the source content block</li>
 *   <li>{@code parent_uri} — (uri-mode only) the external URI the image was fetched from</li>
 *   <li>{@code label}, {@code score}, {@code area_fraction}</li>
 *   <li>{@code bbox} — {@code {x, y, width, height}} in normalized unit space</li>
 *   <li>{@code mask_xy_shape} — {@code geo_shape} {@code polygon} (or {@code envelope} fallback)</li>
 *   <li>{@code centroid_xy_shape} — {@code geo_shape} {@code point}</li>
 *   <li>{@code crs} — declared CRS when vertices are georeferenced</li>
 * </ul>
 *
 * <p>Vectorization (raster → polygon in image space) is the provider's job;
 * the processor, when a georeference is available, lifts those image-space
 * vertices to {@code crs}. Otherwise vertices stay in unit space and no
 * {@code crs} field is emitted.
 */
public final class ImageSegmentProcessor extends AbstractProcessor implements IngestProcessor {

    private static final Logger logger = LogManager.getLogger(ImageSegmentProcessor.class);

    public static final String TYPE = "image_segment";
    static final String TASK = "image_segment";
    static final int DEFAULT_MAX_IMAGE_BYTES = 20 * 1024 * 1024; // 20 MB

    private final InferenceProviderRegistry inferenceRegistry;
    private final ContentReferenceRegistry referenceRegistry;
    private final RasterSourceRegistry rasterRegistry;
    private final boolean georeference;
    private final String field;
    private final String targetField;
    private final String modelId;
    private final String providerName;
    private final Map<String, String> providerConfig;
    private final Set<String> blockTypes;
    private final Set<String> labels;
    private final double minScore;
    private final int maxRegions;
    private final String onFailureAction;
    private final int maxImageBytes;
    private final String sourceUriField;
    private final Map<String, String> referenceConfig;

    ImageSegmentProcessor(
            String tag,
            String description,
            InferenceProviderRegistry inferenceRegistry,
            ContentReferenceRegistry referenceRegistry,
            RasterSourceRegistry rasterRegistry,
            boolean georeference,
            String field,
            String targetField,
            String modelId,
            String providerName,
            Map<String, String> providerConfig,
            Set<String> blockTypes,
            Set<String> labels,
            double minScore,
            int maxRegions,
            String onFailureAction,
            int maxImageBytes,
            String sourceUriField,
            Map<String, String> referenceConfig
    ) {
        super(tag, description);
        this.inferenceRegistry = inferenceRegistry;
        this.referenceRegistry = referenceRegistry;
        this.rasterRegistry = rasterRegistry;
        this.georeference = georeference;
        this.field = field;
        this.targetField = targetField;
        this.modelId = modelId;
        this.providerName = providerName;
        this.providerConfig = providerConfig;
        this.blockTypes = blockTypes;
        this.labels = labels;
        this.minScore = minScore;
        this.maxRegions = maxRegions;
        this.onFailureAction = onFailureAction;
        this.maxImageBytes = maxImageBytes;
        this.sourceUriField = sourceUriField;
        this.referenceConfig = referenceConfig;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // The presence of source_uri_field selects URI mode. field and block_types are then never
        // read.
        if (sourceUriField != null) {
            return executeReference(document);
        }
        return executeBlocks(document);
    }

    /**
     * URI-mode execute path. Resolves a single image from
     * {@code source_uri_field} via {@link ContentReferenceRegistry},
     * fetches it once, runs segmentation, and tags each segment with
     * the parent URI.
     */
    @SuppressWarnings("unchecked")
    private IngestDocument executeReference(IngestDocument document) throws Exception {
        if (referenceRegistry == null) {
            throw new IllegalStateException(
                    "source_uri_field is configured but no ContentReferenceRegistry is available. "
                    + "Ensure the ingest-content module is properly initialized."
            );
        }

        Object raw = document.getFieldValue(sourceUriField, Object.class);
        if (raw == null) {
            // Any on_failure_action other than "fail" behaves as skip.
            if ("fail".equals(onFailureAction)) {
                throw new IllegalArgumentException(
                        "field [" + sourceUriField + "] is null, cannot resolve image for segmentation");
            }
            // Skipping on a null URI leaves target_field unset, whereas a skipped inference
            // failure writes an empty list.
            return document;
        }

        // URI.create throws IllegalArgumentException on malformed syntax. It is not caught, so a
        // bad URI fails the document even when on_failure_action is skip.
        URI uri = URI.create(raw.toString());

        ContentReferenceRegistry.FetchedImage fetched;
        try {
            // maxImageBytes is handed to the fetch. This path does no size check of its own,
            // unlike block mode.
            fetched = referenceRegistry.fetchImageBytes(uri, referenceConfig, maxImageBytes);
        } catch (IllegalArgumentException e) {
            // Configuration / scheme errors always fail, regardless of on_failure_action.
            throw e;
        } catch (IOException e) {
            if ("fail".equals(onFailureAction)) {
                throw new RuntimeException(
                        "Failed to resolve image for segmentation [" + uri + "]: " + e.getMessage(), e);
            }
            logger.warn("Failed to resolve image for segmentation [{}], skipping: {}", uri, e.getMessage());
            return document;
        }

        InferenceProvider provider = inferenceRegistry.getProvider(providerName);
        InferenceInput input = InferenceInput.image(fetched.data(), fetched.mimeType());

        List<Map<String, Object>> segments = new ArrayList<>();
        try {
            InferenceResult result = provider.infer(
                    List.of(input), modelId, TASK, providerConfig);
            // Exactly one input is sent, so only the first output is read.
            InferenceOutput output = result.getOutputs().get(0);
            appendRegions(segments, output.getRegions(), uri.toString(),
                    -1, referenceFor(fetched, uri));
        } catch (InferenceException e) {
            if ("fail".equals(onFailureAction)) {
                throw new RuntimeException("Segmentation failed for [" + uri + "]: " + e.getMessage(), e);
            }
            logger.warn("Segmentation failed for [{}], skipping: {}", uri, e.getMessage());
        }

        // This is also reached after a skipped inference failure, in which case target_field
        // becomes an empty list.
        document.setFieldValue(targetField, segments);
        return document;
    }

    /**
     * Block-mode execute path. Iterates eligible content blocks and runs
     * segmentation on each.
     */
    private IngestDocument executeBlocks(IngestDocument document) throws Exception {
        Object fieldValue = document.getFieldValue(field, Object.class);
        // A missing or null field leaves the document untouched and target_field unset. An empty
        // list still writes an empty target_field.
        if (fieldValue == null) {
            return document;
        }
        if (!(fieldValue instanceof List<?>)) {
            throw new IllegalArgumentException(
                "image_segment processor field [" + field + "] must be a list, got ["
                + fieldValue.getClass().getSimpleName() + "]"
            );
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> blocks = (List<Map<String, Object>>) fieldValue;
        List<Map<String, Object>> segments = new ArrayList<>();

        if (blocks.isEmpty()) {
            document.setFieldValue(targetField, segments);
            return document;
        }

        InferenceProvider provider = inferenceRegistry.getProvider(providerName);

        for (int i = 0; i < blocks.size(); i++) {
            Map<String, Object> block = blocks.get(i);

            // Skipped blocks still consume their list index, so source_block always points at the
            // block's original position in field.
            if (!isEligible(block)) continue;

            // Base64 decoding throws IllegalArgumentException on malformed text. Only
            // InferenceException is caught below, so bad image_data fails the document whatever
            // on_failure_action says.
            byte[] imageBytes = extractImageBytes(block);
            if (imageBytes == null || imageBytes.length == 0) continue;
            // The limit applies to decoded bytes. The default of 20 * 1024 * 1024 is 20,971,520
            // bytes.
            if (imageBytes.length > maxImageBytes) {
                logger.debug("Skipping segmentation for block {}: image size {} exceeds max_image_bytes {}",
                        i, imageBytes.length, maxImageBytes);
                continue;
            }

            String mimeType = extractMimeType(block);
            try {
                InferenceInput input = InferenceInput.image(imageBytes, mimeType);
                InferenceResult result = provider.infer(
                        List.of(input), modelId, TASK, providerConfig);
                InferenceOutput output = result.getOutputs().get(0);
                // The georeference is built per block because each block may carry its own bbox
                // and crs.
                appendRegions(segments, output.getRegions(), null, i,
                        referenceFor(block));
            } catch (InferenceException e) {
                if ("fail".equals(onFailureAction)) {
                    throw new RuntimeException("Segmentation failed for block [" + i + "]: " + e.getMessage(), e);
                }
                logger.warn("Segmentation failed for block [{}], skipping: {}", i, e.getMessage());
            }
        }

        document.setFieldValue(targetField, segments);
        return document;
    }

    /**
     * Builds a {@link UnitGeoReference} from raster metadata the registry
     * can vend for the resolved image. Returns {@code null} when georeferencing
     * is disabled, no raster handler is registered for the bytes' MIME type,
     * or the metadata cannot be read.
     *
     * <p>Reuses the bytes we've already fetched by wrapping them in a fresh
     * stream — there is no second fetch to the source storage.
     */
    private UnitGeoReference referenceFor(ContentReferenceRegistry.FetchedImage fetched, URI uri) {
        if (!georeference || rasterRegistry == null) return null;
        // Any failure while reading metadata degrades to unit-space output instead of failing the
        // document.
        try {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("source_uri", uri.toString());
            RasterSource source = rasterRegistry.getSource(fetched.mimeType(), ctx);
            if (source == null) return null;

            try (InputStream in = new ByteArrayInputStream(fetched.data())) {
                RasterMetadata meta = source.metadata(in, ctx);
                return UnitGeoReference.fromGeoTransform(
                        meta.geoTransform(), meta.width(), meta.height(), meta.crs());
            }
        } catch (Exception e) {
            logger.debug("Could not read raster metadata for [{}], emitting unit-space coordinates: {}",
                    uri, e.getMessage());
            return null;
        }
    }

    /**
     * Builds (or omits) the {@link UnitGeoReference} for the supplied content
     * block. Returns {@code null} when georeferencing is disabled or the block
     * carries no map-valued {@code bbox}.
     */
    @SuppressWarnings("unchecked")
    private UnitGeoReference referenceFor(Map<String, Object> block) {
        if (!georeference) return null;
        Object bboxRaw = block.get("bbox");
        if (!(bboxRaw instanceof Map)) return null;
        Object crsRaw = block.get("crs");
        // crs may be null. The vertices are then still mapped across the bbox, but buildSegment
        // emits no crs field.
        return UnitGeoReference.fromBbox((Map<String, Object>) bboxRaw,
                crsRaw != null ? crsRaw.toString() : null);
    }

    /**
     * Filters regions by score and label policy, then converts each
     * survivor to the wire shape while honoring the {@code max_regions} cap.
     */
    private void appendRegions(
            List<Map<String, Object>> out,
            List<InferenceOutput.Region> regions,
            String parentUri,
            int blockIndex,
            UnitGeoReference geo
    ) {
        if (regions == null) return;
        for (InferenceOutput.Region region : regions) {
            // In block mode out is shared by every block of one document, so max_regions caps the
            // whole document, not each block. The cap is checked before the score and label
            // filters, so once it is hit the loop stops even for regions that would have been
            // filtered out.
            if (out.size() >= maxRegions) {
                logger.debug("Reached max_regions [{}], dropping remaining regions", maxRegions);
                break;
            }
            if (region.score() < minScore) continue;
            // An empty label set means no label filter. A score exactly equal to min_score is
            // kept.
            if (labels != null && !labels.isEmpty() && !labels.contains(region.label())) continue;

            // The index is the current list size, so segment_index and segment_id run contiguously
            // from 0 across blocks. The first kept region of a later block continues the numbering
            // of the earlier ones.
            out.add(buildSegment(region, out.size(), parentUri, blockIndex, geo));
        }
    }

    /**
     * Builds the per-region wire document. When {@code geo} is non-null,
     * vertices are mapped into its CRS and the segment carries its
     * {@code crs} tag if one is set; otherwise they remain in normalized
     * image space.
     */
    private Map<String, Object> buildSegment(
            InferenceOutput.Region region,
            int index,
            String parentUri,
            int blockIndex,
            UnitGeoReference geo
    ) {
        Map<String, Object> seg = new HashMap<>();
        seg.put("segment_id", "seg_" + index);
        seg.put("segment_index", index);
        seg.put("label", region.label());
        seg.put("score", region.score());
        seg.put("area_fraction", region.areaFraction());

        Map<String, Object> bbox = Map.of(
                "x", region.x(),
                "y", region.y(),
                "width", region.width(),
                "height", region.height()
        );
        seg.put("bbox", bbox);

        List<double[]> poly = region.polygon();
        double centX;
        double centY;
        // Fewer than three vertices cannot bound an area, so such regions take the envelope
        // branch.
        if (poly.size() >= 3) {
            List<List<Double>> ring = new ArrayList<>(poly.size() + 1);
            for (double[] p : poly) {
                ring.add(point(p[0], p[1], geo));
            }
            // Close the ring (geo_shape requires it)
            double[] first = poly.get(0);
            double[] last = poly.get(poly.size() - 1);
            // This is an exact double comparison. The closing vertex is added only when the last
            // vertex differs from the first, and it goes through the same geo mapping so the ring
            // also closes in CRS space.
            if (first[0] != last[0] || first[1] != last[1]) {
                ring.add(point(first[0], first[1], geo));
            }
            seg.put("mask_xy_shape", Map.of(
                    "type", "polygon",
                    "coordinates", List.of(ring)
            ));

            // The centroid is computed from unit-space vertices and only then mapped through
            // point(), exactly like the vertices.
            double[] c = polygonCentroid(poly);
            centX = c[0];
            centY = c[1];
        } else {
            // No polygon vectorized — fall back to a bbox envelope so geo queries still work.
            double minX = region.x();
            double minY = region.y();
            double maxX = region.x() + region.width();
            double maxY = region.y() + region.height();
            seg.put("mask_xy_shape", Map.of(
                    "type", "envelope",
                    "coordinates", List.of(
                            point(minX, minY, geo),
                            point(maxX, maxY, geo)
                    )
            ));
            // This is the centre of the unit-space box; for example, x = 0.2 and width = 0.4 give
            // 0.4.
            centX = region.x() + region.width() / 2.0;
            centY = region.y() + region.height() / 2.0;
        }

        seg.put("centroid_xy_shape", Map.of(
                "type", "point",
                "coordinates", point(centX, centY, geo)
        ));

        // crs is written only when vertices were actually mapped and the reference names a CRS.
        if (geo != null && geo.crs() != null) {
            seg.put("crs", geo.crs());
        }
        if (parentUri != null) {
            seg.put("parent_uri", parentUri);
        }
        // -1 is the URI-mode sentinel, so source_block and parent_uri are never both set on one
        // segment.
        if (blockIndex >= 0) {
            seg.put("source_block", blockIndex);
        }
        return seg;
    }

    /**
     * Returns a single 2-D point in either normalized coordinates
     * (no georeference) or CRS coordinates (georeference present).
     */
    private static List<Double> point(double u, double v, UnitGeoReference geo) {
        if (geo == null) {
            return List.of(u, v);
        }
        double[] xy = geo.toCrs(u, v);
        return List.of(xy[0], xy[1]);
    }

    /**
     * Standard polygon-area-weighted centroid (shoelace).
     * Falls back to vertex mean if the polygon is degenerate (zero area).
     */
    static double[] polygonCentroid(List<double[]> pts) {
        double a = 0.0;
        double cx = 0.0;
        double cy = 0.0;
        int n = pts.size();
        // Shoelace sums over every edge, with (i + 1) % n wrapping the last vertex back to the
        // first. An open ring is therefore closed implicitly, and an already-closed one adds a
        // zero-length edge whose cross term is 0. Clockwise input gives a negative area, but cx
        // and cy carry the same sign, so the quotient is unchanged.
        for (int i = 0; i < n; i++) {
            double[] p0 = pts.get(i);
            double[] p1 = pts.get((i + 1) % n);
            double cross = p0[0] * p1[1] - p1[0] * p0[1];
            a += cross;
            cx += (p0[0] + p1[0]) * cross;
            cy += (p0[1] + p1[1]) * cross;
        }
        // Here a holds twice the signed area, so this tests for collinear or repeated vertices.
        // The caller passes at least three points, so the mean never divides by zero.
        if (Math.abs(a) < 1e-12) {
            double mx = 0.0;
            double my = 0.0;
            for (double[] p : pts) { mx += p[0]; my += p[1]; }
            return new double[]{mx / pts.size(), my / pts.size()};
        }
        a *= 0.5;
        // For the unit square (0,0),(1,0),(1,1),(0,1): a = 2 becomes 1 and cx = cy = 3, giving
        // (3/6, 3/6) = (0.5, 0.5).
        return new double[]{cx / (6.0 * a), cy / (6.0 * a)};
    }

    private boolean isEligible(Map<String, Object> block) {
        Object type = block.get("type");
        // The block type is matched by its string form against block_types.
        return type != null && blockTypes.contains(type.toString());
    }

    private byte[] extractImageBytes(Map<String, Object> block) {
        Object imageData = block.get("image_data");
        if (imageData instanceof String base64 && !base64.isEmpty()) {
            return Base64.getDecoder().decode(base64);
        }
        return null;
    }

    private String extractMimeType(Map<String, Object> block) {
        Object mime = block.get("image_mime_type");
        if (mime instanceof String s && !s.isEmpty()) {
            return s;
        }
        // Blocks without a non-empty image_mime_type are sent as image/png.
        return "image/png";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getTargetField() { return targetField; }
    public String getModelId() { return modelId; }
    public String getProviderName() { return providerName; }

    /**
     * Factory for creating {@link ImageSegmentProcessor} instances from pipeline config.
     *
     * <p>The {@link ContentReferenceRegistry} is required only when
     * {@code source_uri_field} is set.
     */
    public static final class Factory implements AbstractProcessor.Factory<ImageSegmentProcessor> {

        private final InferenceProviderRegistry inferenceRegistry;
        private final ContentReferenceRegistry referenceRegistry;
        private final RasterSourceRegistry rasterRegistry;

        public Factory(
                InferenceProviderRegistry inferenceRegistry,
                ContentReferenceRegistry referenceRegistry,
                RasterSourceRegistry rasterRegistry
        ) {
            this.inferenceRegistry = inferenceRegistry;
            this.referenceRegistry = referenceRegistry;
            this.rasterRegistry = rasterRegistry;
        }

        @Override
        public ImageSegmentProcessor create(
                Map<String, AbstractProcessor.Factory<?>> processorFactories,
                String tag,
                String description,
                Map<String, Object> config
        ) throws Exception {
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "extracted.blocks");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "segments");
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            String onFailureAction = ConfigurationUtils.readStringProperty(TYPE, tag, config, "on_failure_action", "skip");
            int maxImageBytes = ConfigurationUtils.readIntProperty(TYPE, tag, config, "max_image_bytes", DEFAULT_MAX_IMAGE_BYTES);
            int maxRegions = ConfigurationUtils.readIntProperty(TYPE, tag, config, "max_regions", 256);
            String sourceUriField = ConfigurationUtils.readOptionalStringProperty(TYPE, tag, config, "source_uri_field");
            boolean georeference = ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "georeference", true);

            double minScore = readDoubleProperty(config, tag, "min_score", 0.0);
            // Both bounds are inclusive, so 0.0 keeps every region and 1.0 keeps only perfect
            // scores.
            if (minScore < 0.0 || minScore > 1.0) {
                throw new IllegalArgumentException("[min_score] must be between 0.0 and 1.0, got [" + minScore + "]");
            }
            if (maxRegions <= 0) {
                throw new IllegalArgumentException("[max_regions] must be > 0, got [" + maxRegions + "]");
            }

            List<String> blockTypesList = ConfigurationUtils.readOptionalList(TYPE, tag, config, "block_types");
            // An explicit empty block_types list yields an empty set, so no block is ever
            // eligible. Set.copyOf also collapses duplicates and rejects null entries.
            Set<String> blockTypes = blockTypesList != null
                ? Set.copyOf(blockTypesList)
                : Set.of("image", "geo_raster");

            List<String> labelsList = ConfigurationUtils.readOptionalList(TYPE, tag, config, "labels");
            // An absent labels list becomes an empty set, which appendRegions treats as accepting
            // every label.
            Set<String> labels = labelsList != null ? Set.copyOf(labelsList) : Set.of();

            Map<String, Object> rawConfig = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            Map<String, String> providerConfig = new HashMap<>();
            if (rawConfig != null) {
                // This check runs before copying, so a literal api_key never reaches
                // providerConfig.
                if (rawConfig.containsKey("api_key")) {
                    throw new IllegalArgumentException(
                        "Raw [api_key] is not allowed in pipeline configuration. "
                        + "Store secrets in obronor-keystore and reference them via secure settings."
                    );
                }
                for (var entry : rawConfig.entrySet()) {
                    // Every value is stringified; for example, a numeric 30 becomes "30".
                    providerConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            Map<String, String> referenceConfig = new HashMap<>();
            Map<String, Object> rawRef = ConfigurationUtils.readOptionalMap(TYPE, tag, config, "reference_config");
            if (rawRef != null) {
                for (var entry : rawRef.entrySet()) {
                    referenceConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }

            // Rejects URI mode at pipeline creation. executeReference repeats the check at run
            // time for instances built without this factory.
            if (sourceUriField != null && referenceRegistry == null) {
                throw new IllegalArgumentException(
                    "[source_uri_field] requires a configured content reference registry. "
                    + "Ensure an S3 or HTTP reference resolver is available."
                );
            }

            if (!inferenceRegistry.hasProvider(providerName)) {
                throw new IllegalArgumentException(
                    "Unknown inference provider [" + providerName + "]. Available: " + inferenceRegistry.getProviders().keySet());
            }
            InferenceProvider provider = inferenceRegistry.getProvider(providerName);
            // Model and provider settings are validated once here, so bad settings fail when the
            // pipeline is created rather than on each document.
            provider.validate(modelId, TASK, providerConfig);

            return new ImageSegmentProcessor(tag, description, inferenceRegistry, referenceRegistry, rasterRegistry,
                    georeference, field, targetField, modelId, providerName, providerConfig,
                    blockTypes, labels, minScore, maxRegions, onFailureAction,
                    maxImageBytes, sourceUriField, referenceConfig);
        }

        private static double readDoubleProperty(Map<String, Object> config, String processorTag, String key, double defaultValue) {
            // The key is removed from config. Values may be numbers or numeric strings; for
            // example, "0.5" parses to 0.5, while anything unparseable fails creation.
            Object value = config.remove(key);
            if (value == null) return defaultValue;
            if (value instanceof Number n) return n.doubleValue();
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("[" + TYPE + "] processor [" + processorTag
                    + "] property [" + key + "] is not a valid number: [" + value + "]");
            }
        }
    }
}
