package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.raster.RasterMetadata;
import io.obronor.ingest.content.enrich.raster.RasterReadSession;
import io.obronor.ingest.content.enrich.raster.RasterSource;
import io.obronor.ingest.content.enrich.raster.RasterSourceRegistry;
import io.obronor.ingest.content.enrich.raster.TileGrid;
import io.obronor.ingest.content.enrich.raster.TileWindow;
import io.obronor.ingest.content.reference.ContentReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image tiling processor for the content ingest pipeline.
 *
 * <p>Operates in two modes:</p>
 * <ul>
 *   <li><b>Reference-based (file bridge mode)</b>: reads {@code source_uri_field} from the
 *       document, resolves a {@link ContentReference}, opens the file, and tiles it one tile
 *       at a time. Writes the tile chunk list directly to {@code target_field} — no intermediate blocks.</li>
 *   <li><b>Block-based mode</b>: iterates a {@code field} list of extraction blocks,
 *       filters by {@code block_types}, and tiles each block's in-memory {@code image_data}.
 *       Produces a new {@code target_field} (default: {@code "chunks"}) list of tile chunk maps.</li>
 * </ul>
 *
 * <p>Mode is selected by the presence of {@code source_uri_field}. When set, the processor
 * switches to reference-based mode and ignores block-based parameters.</p>
 */
public final class ImageTilingProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "image_tiling";

    private final RasterSourceRegistry rasterRegistry;
    private final ContentReferenceRegistry referenceRegistry;
    private final String field;
    private final String targetField;
    private final String sourceUriField;
    private final String regionField;
    private final Set<String> blockTypes;
    private final int tileSize;
    private final int overlap;
    private final int maxTiles;
    private final String tileFormat;
    private final float tileQuality;
    private final Map<String, String> referenceConfig;

    ImageTilingProcessor(
        String tag,
        String description,
        RasterSourceRegistry rasterRegistry,
        ContentReferenceRegistry referenceRegistry,
        String field,
        String targetField,
        String sourceUriField,
        String regionField,
        Set<String> blockTypes,
        int tileSize,
        int overlap,
        int maxTiles,
        String tileFormat,
        float tileQuality,
        Map<String, String> referenceConfig
    ) {
        super(tag, description);
        this.rasterRegistry = rasterRegistry;
        this.referenceRegistry = referenceRegistry;
        this.field = field;
        this.targetField = targetField;
        this.sourceUriField = sourceUriField;
        this.regionField = regionField;
        this.blockTypes = blockTypes;
        this.tileSize = tileSize;
        this.overlap = overlap;
        this.maxTiles = maxTiles;
        this.tileFormat = tileFormat;
        this.tileQuality = tileQuality;
        this.referenceConfig = referenceConfig != null ? referenceConfig : Map.of();
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        if (sourceUriField != null) {
            return executeReference(document);
        }
        return executeBlocks(document);
    }

    /**
     * Reference-based mode: reads source_uri_field, opens file via ContentReference,
     * tiles one tile at a time, writes results directly to target_field.
     */
    private IngestDocument executeReference(IngestDocument document) throws Exception {
        if (referenceRegistry == null) {
            throw new IllegalStateException("source_uri_field is configured but no ContentReferenceRegistry is available");
        }

        Object uriValue = document.getFieldValue(sourceUriField, Object.class);
        if (uriValue == null) {
            throw new IllegalArgumentException("field [" + sourceUriField + "] is null");
        }

        URI uri = URI.create(uriValue.toString());
        String mimeType = inferMimeType(document, uri);

        // If a region_field is configured, merge its value into reference config
        Map<String, String> effectiveConfig = mergeDocumentRegion(document, referenceConfig);

        // Build context with a presigned URL for S3/HTTPS sources. Raster sources
        // (especially SIS for GeoTIFF) need an HTTPS endpoint for efficient range-read access.
        Map<String, Object> context = new HashMap<>();
        context.put("source_uri", uri.toString());

        // Presign S3 URIs so the raster source can use HTTPS range requests
        if ("s3".equals(uri.getScheme())) {
            URL presigned = null;
            try {
                presigned = referenceRegistry.presignGetObject(uri, effectiveConfig);
            } catch (Exception presignEx) {
                // Non-raster MIME types (JPEG/PNG) can be read without a presigned URL;
                // TIFF/GeoTIFF cannot.
                if (isTiffMimeType(mimeType)) {
                    throw new IOException(
                        "Cannot tile GeoTIFF [" + uri + "] from S3 without a presigned URL. " +
                        "SIS requires an HTTPS URL for efficient range-read access to " +
                        "Cloud Optimized GeoTIFFs. Without presigning, each tile read would " +
                        "download the entire file. Configure S3 presigning: set 's3_client' " +
                        "in reference_config and verify the S3 client has GetObject permission on the bucket.",
                        presignEx
                    );
                }
            }
            if (presigned != null) {
                context.put("presigned_url", presigned.toString());
            } else if (isTiffMimeType(mimeType)) {
                throw new IOException(
                    "Cannot tile GeoTIFF [" + uri + "] from S3 without a presigned URL. " +
                    "SIS requires an HTTPS URL for efficient range-read access to " +
                    "Cloud Optimized GeoTIFFs. Without presigning, each tile read would " +
                    "download the entire file. Configure S3 presigning: set 's3_client' " +
                    "in reference_config and verify the S3 client has GetObject permission on the bucket."
                );
            }
        }

        if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
            context.put("presigned_url", uri.toString());
        }

        RasterSource source = rasterRegistry.getSource(mimeType, context);

        ContentReference metaRef = referenceRegistry.resolve(uri, effectiveConfig);

        // Prefer a read session that keeps the source open across all tile reads
        try (InputStream probeStream = metaRef.openStream()) {
            RasterReadSession session = source.openSession(probeStream, context);
            if (session != null) {
                try (session) {
                    RasterMetadata metadata = session.metadata();
                    TileGrid grid = TileGrid.compute(metadata.width(), metadata.height(),
                        tileSize, overlap, maxTiles);

                    List<Map<String, Object>> chunks = new ArrayList<>();
                    int tileIndex = 0;
                    for (TileWindow window : grid.tiles()) {
                        BufferedImage tileImage = session.readWindow(window);

                        // Encode tile and null reference immediately for GC
                        String base64 = encodeTile(tileImage);
                        tileImage = null;

                        chunks.add(buildTileChunk(window, tileIndex, base64, metadata, uri.toString()));
                        tileIndex++;
                    }

                    document.setFieldValue(targetField, chunks);
                    return document;
                }
            }
        }

        // No session available: get metadata from one stream, then open a fresh stream per tile.
        RasterMetadata metadata;
        try (InputStream metaStream = metaRef.openStream()) {
            metadata = source.metadata(metaStream, context);
        }

        // Compute tiling grid
        TileGrid grid = TileGrid.compute(metadata.width(), metadata.height(),
            tileSize, overlap, maxTiles);

        // Read + encode each tile one at a time.
        // Each tile opens a fresh stream so only one tile buffer is in memory at a time.
        List<Map<String, Object>> chunks = new ArrayList<>();
        int tileIndex = 0;
        for (TileWindow window : grid.tiles()) {
            ContentReference tileRef = referenceRegistry.resolve(uri, effectiveConfig);
            BufferedImage tileImage;
            try (InputStream tileStream = tileRef.openStream()) {
                tileImage = source.readWindow(tileStream, window);
            }

            // Encode tile and null reference immediately for GC
            String base64 = encodeTile(tileImage);
            tileImage = null;

            chunks.add(buildTileChunk(window, tileIndex, base64, metadata, uri.toString()));
            tileIndex++;
        }

        // Write directly to target_field (no intermediate blocks)
        document.setFieldValue(targetField, chunks);
        return document;
    }

    /**
     * Merges per-document region bounds from a document field into the reference config.
     * If the document has a field matching {@code regionField} with a non-empty string value,
     * it is set as the {@code "region"} property in the config map.
     * Returns the original config unchanged if no region field is configured or the field is missing or empty.
     */
    private Map<String, String> mergeDocumentRegion(IngestDocument document, Map<String, String> baseConfig) {
        if (regionField == null) {
            return baseConfig;
        }
        try {
            Object regionValue = document.getFieldValue(regionField, Object.class);
            if (regionValue instanceof String && !((String) regionValue).isEmpty()) {
                Map<String, String> merged = new HashMap<>(baseConfig);
                merged.put("region", (String) regionValue);
                return merged;
            }
        } catch (IllegalArgumentException ignored) {
            // Field not found — leave config unchanged
        }
        return baseConfig;
    }

    /**
     * Block-based mode: iterates the blocks list, filters by block_types,
     * tiles each block's base64 image_data.
     */
    @SuppressWarnings("unchecked")
    private IngestDocument executeBlocks(IngestDocument document) throws Exception {
        Object fieldValue = document.getFieldValue(field, Object.class);
        if (!(fieldValue instanceof List<?>)) {
            throw new IllegalArgumentException(
                "field [" + field + "] must be a list of blocks, got " +
                (fieldValue == null ? "null" : fieldValue.getClass()));
        }

        List<Map<String, Object>> blocks = (List<Map<String, Object>>) fieldValue;
        List<Map<String, Object>> chunks = new ArrayList<>();
        int tileIndex = 0;

        for (Map<String, Object> block : blocks) {
            String type = block.get("type") instanceof String ? (String) block.get("type") : null;
            if (type == null || !blockTypes.contains(type)) {
                continue;
            }

            Object imageDataObj = block.get("image_data");
            if (!(imageDataObj instanceof String) || ((String) imageDataObj).isEmpty()) {
                continue;
            }

            byte[] imageBytes = Base64.getDecoder().decode((String) imageDataObj);
            String mimeType = block.get("image_mime_type") instanceof String
                ? (String) block.get("image_mime_type")
                : "image/png";

            if (!rasterRegistry.supports(mimeType, Map.of())) {
                continue;
            }

            RasterSource source = rasterRegistry.getSource(mimeType, Map.of());
            RasterMetadata metadata;
            try (InputStream metaStream = new ByteArrayInputStream(imageBytes)) {
                metadata = source.metadata(metaStream, Map.of());
            }

            TileGrid grid = TileGrid.compute(metadata.width(), metadata.height(),
                tileSize, overlap, maxTiles);

            // Tile one at a time, encode immediately, then null the tile BufferedImage
            // before reading the next tile. This keeps peak memory to one tile buffer
            // at a time per block, instead of holding all tiles + all base64 strings.
            for (TileWindow window : grid.tiles()) {
                BufferedImage tileImage;
                try (InputStream tileStream = new ByteArrayInputStream(imageBytes)) {
                    tileImage = source.readWindow(tileStream, window);
                }

                String base64 = encodeTile(tileImage);
                tileImage = null; // eligible for GC before next readWindow

                chunks.add(buildTileChunk(window, tileIndex, base64,
                    metadata, null));
                tileIndex++;
            }
        }

        document.setFieldValue(targetField, chunks);
        return document;
    }

    /**
     * Builds the tile chunk map with all metadata.
     */
    private Map<String, Object> buildTileChunk(TileWindow window, int tileIndex,
            String base64ImageData, RasterMetadata metadata, String parentUri) {
        Map<String, Object> chunk = new HashMap<>();
        chunk.put("tile_id", "tile_" + tileIndex);
        chunk.put("tile_index", tileIndex);
        chunk.put("pixel_window", window.toMap());
        chunk.put("image_data", base64ImageData);
        chunk.put("image_mime_type", "jpeg".equals(tileFormat) ? "image/jpeg" : "image/png");

        if (parentUri != null) {
            chunk.put("parent_uri", parentUri);
        }

        // Compute bbox from pixel window + geotransform
        Map<String, Double> bbox = window.computeBbox(metadata.geoTransform());
        if (bbox != null) {
            chunk.put("bbox", bbox);
            chunk.put("bbox_xy_shape", Map.of(
                "type", "envelope",
                "coordinates", List.of(
                    List.of(bbox.get("west"), bbox.get("north")),
                    List.of(bbox.get("east"), bbox.get("south"))
                )
            ));
        }

        if (metadata.crs() != null) {
            chunk.put("crs", metadata.crs());
        }

        return chunk;
    }

    private String encodeTile(BufferedImage image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if ("png".equals(tileFormat)) {
            ImageIO.write(image, "png", baos);
        } else {
            // JPEG with configurable quality, using the first available JPEG ImageWriter.
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
            if (!writers.hasNext()) {
                throw new IOException("No JPEG ImageWriter available");
            }
            ImageWriter writer = writers.next();
            try {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(tileQuality);

                try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
                    writer.setOutput(ios);
                    // JPEG doesn't support alpha — convert if needed
                    BufferedImage rgbImage = image;
                    if (image.getColorModel().hasAlpha()) {
                        rgbImage = new BufferedImage(image.getWidth(), image.getHeight(),
                            BufferedImage.TYPE_INT_RGB);
                        Graphics2D g = rgbImage.createGraphics();
                        try {
                            g.drawImage(image, 0, 0, null);
                        } finally {
                            g.dispose();
                        }
                    }
                    writer.write(null, new IIOImage(rgbImage, null, null), param);
                }
            } finally {
                writer.dispose();
            }
        }
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    /**
     * Infers the MIME type for a URI from the document's {@code content_type} field
     * or from the file extension as a fallback.
     */
    private String inferMimeType(IngestDocument document, URI uri) {
        // Try document field first
        try {
            Object mimeObj = document.getFieldValue("content_type", Object.class);
            if (mimeObj instanceof String && !((String) mimeObj).isEmpty()) {
                return (String) mimeObj;
            }
        } catch (IllegalArgumentException ignored) {
            // content_type field may not exist
        }

        // Fallback: infer from file extension.
        // Does NOT default to image/tiff — throws if extension is unrecognized
        // to prevent silently sending non-image files to the raster decoder.
        String path = uri.getPath();
        if (path != null) {
            String lower = path.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
            if (lower.endsWith(".png")) return "image/png";
            if (lower.endsWith(".tif") || lower.endsWith(".tiff")) return "image/tiff";
            if (lower.endsWith(".bmp")) return "image/bmp";
            if (lower.endsWith(".gif")) return "image/gif";
        }

        throw new IllegalArgumentException(
            "Cannot determine MIME type for URI [" + uri + "]. " +
            "Set [content_type] on the document or use a recognized image extension."
        );
    }

    private static final Set<String> TIFF_MIME_TYPES = Set.of(
        "image/tiff", "image/geotiff", "image/geo+tiff"
    );

    private static boolean isTiffMimeType(String mimeType) {
        if (mimeType == null) return false;
        return TIFF_MIME_TYPES.contains(mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim());
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getOverlap() {
        return overlap;
    }

    public int getMaxTiles() {
        return maxTiles;
    }

    /**
     * Factory for creating {@link ImageTilingProcessor} instances.
     */
    public static final class Factory implements AbstractProcessor.Factory<ImageTilingProcessor> {

        private final RasterSourceRegistry rasterRegistry;
        private final ContentReferenceRegistry referenceRegistry;

        public Factory(RasterSourceRegistry rasterRegistry, ContentReferenceRegistry referenceRegistry) {
            this.rasterRegistry = rasterRegistry;
            this.referenceRegistry = referenceRegistry;
        }

        @SuppressWarnings("unchecked")
        @Override
        public ImageTilingProcessor create(
            Map<String, AbstractProcessor.Factory<?>> processorFactories,
            String tag, String description,
            Map<String, Object> config
        ) throws Exception {
            String field = ConfigurationUtils.readStringProperty(
                TYPE, tag, config, "field", "extracted.blocks");
            String targetField = ConfigurationUtils.readStringProperty(
                TYPE, tag, config, "target_field", "chunks");
            String sourceUriField = ConfigurationUtils.readOptionalStringProperty(
                TYPE, tag, config, "source_uri_field");
            String regionField = ConfigurationUtils.readOptionalStringProperty(
                TYPE, tag, config, "region_field");
            String tileFormat = ConfigurationUtils.readStringProperty(
                TYPE, tag, config, "tile_format", "jpeg");

            if (!"jpeg".equals(tileFormat) && !"png".equals(tileFormat)) {
                throw new IllegalArgumentException(
                    "[tile_format] must be \"jpeg\" or \"png\", got [" + tileFormat + "]");
            }

            // Resolve tiling profile — sets defaults that can be overridden
            String profile = ConfigurationUtils.readStringProperty(
                TYPE, tag, config, "profile", "rag");
            int[] profileDefaults = getProfileDefaults(profile, tag);
            int defaultTileSize = profileDefaults[0];
            int defaultOverlap = profileDefaults[1];
            int defaultMaxTiles = profileDefaults[2];

            // Individual settings override profile defaults
            int tileSize = ConfigurationUtils.readIntProperty(
                TYPE, tag, config, "tile_size", defaultTileSize);
            int overlap = ConfigurationUtils.readIntProperty(
                TYPE, tag, config, "overlap", defaultOverlap);
            int maxTiles = ConfigurationUtils.readIntProperty(
                TYPE, tag, config, "max_tiles", defaultMaxTiles);

            // Accept any numeric or numeric-string value for tile_quality
            float tileQuality = (float) readDoubleProperty(config, tag, "tile_quality", 0.85);

            // Validate
            if (tileSize <= 0) {
                throw new IllegalArgumentException(
                    "[tile_size] must be > 0, got [" + tileSize + "]");
            }
            if (overlap < 0) {
                throw new IllegalArgumentException(
                    "[overlap] must be >= 0, got [" + overlap + "]");
            }
            if (overlap >= tileSize) {
                throw new IllegalArgumentException(
                    "[overlap] (" + overlap + ") must be < [tile_size] (" + tileSize + ")");
            }
            if (maxTiles <= 0) {
                throw new IllegalArgumentException(
                    "[max_tiles] must be > 0, got [" + maxTiles + "]");
            }
            if (tileQuality < 0.0f || tileQuality > 1.0f) {
                throw new IllegalArgumentException(
                    "[tile_quality] must be between 0.0 and 1.0, got [" + tileQuality + "]");
            }

            if (sourceUriField != null && referenceRegistry == null) {
                throw new IllegalArgumentException(
                    "[source_uri_field] requires a ContentReferenceRegistry but none is available");
            }

            List<String> blockTypesList = ConfigurationUtils.readOptionalList(
                TYPE, tag, config, "block_types");
            Set<String> blockTypes = blockTypesList != null
                ? new HashSet<>(blockTypesList)
                : Set.of("image", "geo_raster");

            // reference_config is a nested map; its values are converted to strings
            Map<String, String> referenceConfig = null;
            Object refConfigObj = config.remove("reference_config");
            if (refConfigObj instanceof Map) {
                referenceConfig = new HashMap<>();
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) refConfigObj).entrySet()) {
                    referenceConfig.put(entry.getKey(),
                        entry.getValue() != null ? entry.getValue().toString() : null);
                }
            }

            return new ImageTilingProcessor(tag, description, rasterRegistry,
                referenceRegistry, field, targetField, sourceUriField,
                regionField, blockTypes, tileSize, overlap, maxTiles, tileFormat,
                tileQuality, referenceConfig);
        }

        /**
         * Returns {tileSize, overlap, maxTiles} defaults for a given tiling profile.
         *
         * <p>Profiles balance tile granularity and count for different deployment targets.
         * Individual settings in the processor config override these defaults.</p>
         *
         * @param profile profile name (rag, detail, overview, geo_search)
         * @param tag processor tag for error messages
         * @return int[] {tileSize, overlap, maxTiles}
         * @throws IllegalArgumentException if the profile name is unknown
         */
        private static int[] getProfileDefaults(String profile, String tag) {
            switch (profile) {
                case "rag":
                    // Default: balanced tile size, overlap and tile count.
                    return new int[] { 512, 64, 100 };
                case "detail":
                    // More tiles at smaller size — good for figure-heavy or map-heavy docs
                    // where visual detail matters more than surrounding context.
                    return new int[] { 256, 32, 400 };
                case "overview":
                    // Fewer larger tiles — lower embedding cost, captures broader layout context.
                    return new int[] { 1024, 128, 25 };
                case "geo_search":
                    // Geographic region queries: moderate tiles without overlap.
                    return new int[] { 512, 0, 200 };
                default:
                    throw new IllegalArgumentException(
                        "[" + TYPE + "] processor [" + tag + "] unknown profile [" + profile
                            + "]. Available: rag, detail, overview, geo_search");
            }
        }

        /**
         * Reads a numeric property that may be int or double in the config map.
         */
        private static double readDoubleProperty(Map<String, Object> config, String tag,
                                                  String key, double defaultValue) {
            Object value = config.remove(key);
            if (value == null) {
                return defaultValue;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            try {
                return Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "[" + TYPE + "] processor [" + tag + "] property [" + key +
                    "] is not a valid number: [" + value + "]");
            }
        }
    }
}
