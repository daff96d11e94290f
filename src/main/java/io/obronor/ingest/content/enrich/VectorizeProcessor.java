/*
 * Turns a raster referenced by a document field into a list of segment maps, one per traced
 * region, and writes that list to a target field. execute hands the work to vectorize. vectorize
 * resolves the URI to a ContentReference and a RasterSource, then reads the clamped pixel window
 * in one of three ways: strip by strip through a RasterReadSession, as one session window, or as a
 * plain metadata read followed by a window read. The class grid goes to RasterPolygonizer, and the
 * resulting regions are projected through a geo-reference shifted to the window origin. Their
 * rings are sorted into exteriors and holes and emitted as polygon or multipolygon shapes, while
 * the nested Factory parses and validates the config and builds the processor.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.raster.RasterMetadata;
import io.obronor.ingest.content.enrich.raster.RasterPolygonizer;
import io.obronor.ingest.content.enrich.raster.RasterReadSession;
import io.obronor.ingest.content.enrich.raster.RasterSource;
import io.obronor.ingest.content.enrich.raster.RasterSourceRegistry;
import io.obronor.ingest.content.enrich.raster.TileWindow;
import io.obronor.ingest.content.enrich.raster.UnitGeoReference;
import io.obronor.ingest.content.reference.ContentReference;
import io.obronor.ingest.content.reference.ContentReferenceRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All configuration is final and set at construction. Per-document state lives only in locals of
 * vectorize and in the row reader that each call creates.
 */
public final class VectorizeProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "vectorize";

    /** Default ceiling on the pixels a single job may polygonize (64Mi ~ an 8192×8192 window). */
    static final long DEFAULT_MAX_PIXELS = 64L * 1024 * 1024;

    /**
     * Looks up a RasterSource by MIME type and by the context map built in vectorize.
     */
    private final RasterSourceRegistry rasterRegistry;
    /**
     * Resolves URIs to readable content and presigns s3 URIs; vectorize fails on every document
     * when this is null.
     */
    private final ContentReferenceRegistry referenceRegistry;
    /**
     * Document field holding the raster URI; its value is turned into a string and parsed with
     * URI.create.
     */
    private final String sourceUriField;
    private final String targetField;
    /**
     * When non-blank, this replaces the raster's own timestamp in every segment.
     */
    private final String capturedAtOverride;
    /**
     * Band index passed to the class and sample readers; the factory rejects negative values.
     */
    private final int band;
    /**
     * Null when the config key is absent or its list is empty; passed to the polygonizer options
     * as it is.
     */
    private final Set<Integer> values;
    private final Set<Integer> excludeValues;
    /**
     * Maps class values to labels; a value without an entry is labelled with its decimal string.
     */
    private final Map<Integer, String> classLabels;
    /**
     * The factory restricts this to [0,1], with a default of 0.0005.
     */
    private final double minAreaFraction;
    private final int maxRegions;
    private final double simplifyTolerance;
    private final long maxPixels;
    /**
     * Either "fail" or "skip", as checked by the factory.
     */
    private final String onFailureAction;
    /**
     * Never null after construction, because a null argument becomes an empty map.
     */
    private final Map<String, String> referenceConfig;

    // Continuous rasters, logical windows, strip-streamed polygonizing, holed polygons.
    private final double[] thresholds;   // null = no quantization
    private final String windowField;    // dynamic logical window (field holds {x,y,width,height})
    private final int[] window;          // static logical window {x,y,width,height} (null = whole)
    private final boolean streaming;     // strip-stream rows when the source serves sessions
    private final boolean emitHoles;     // attach hole rings to their polygons

    /**
     * Package-private; the Factory validates the config before it calls this constructor.
     */
    VectorizeProcessor(String tag, String description,
                       RasterSourceRegistry rasterRegistry,
                       ContentReferenceRegistry referenceRegistry,
                       String sourceUriField, String targetField,
                       int band, Set<Integer> values, Set<Integer> excludeValues,
                       Map<Integer, String> classLabels,
                       double minAreaFraction, int maxRegions, double simplifyTolerance,
                       long maxPixels, String onFailureAction,
                       Map<String, String> referenceConfig,
                       double[] thresholds, String windowField, int[] window,
                       boolean streaming, boolean emitHoles,
                       String capturedAtOverride) {
        super(tag, description);
        this.capturedAtOverride = capturedAtOverride;
        this.thresholds = thresholds;
        this.windowField = windowField;
        this.window = window;
        this.streaming = streaming;
        this.emitHoles = emitHoles;
        this.rasterRegistry = rasterRegistry;
        this.referenceRegistry = referenceRegistry;
        this.sourceUriField = sourceUriField;
        this.targetField = targetField;
        this.band = band;
        this.values = values;
        this.excludeValues = excludeValues;
        this.classLabels = classLabels;
        this.minAreaFraction = minAreaFraction;
        this.maxRegions = maxRegions;
        this.simplifyTolerance = simplifyTolerance;
        this.maxPixels = maxPixels;
        this.onFailureAction = onFailureAction;
        this.referenceConfig = referenceConfig != null ? referenceConfig : Map.of();
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // Every exception from vectorize lands here, including a null field, a malformed URI or
        // the max_pixels refusal, and is handled according to onFailureAction.
        try {
            return vectorize(document);
        } catch (Exception e) {
            if ("skip".equals(onFailureAction)) {
                // Emit an empty segment list so downstream sees a consistent shape.
                document.setFieldValue(targetField, List.of());
                return document;
            }
            // With "fail", the original exception propagates unchanged.
            throw e;
        }
    }

    private IngestDocument vectorize(IngestDocument document) throws Exception {
        // Checked per document rather than in the constructor, so a processor built without a
        // registry fails only when run, or writes an empty list with "skip".
        if (referenceRegistry == null) {
            throw new IllegalStateException("[vectorize] requires a ContentReferenceRegistry");
        }

        // Any non-null value is accepted and converted with toString, so the field need not hold a
        // String.
        Object uriValue = document.getFieldValue(sourceUriField, Object.class);
        if (uriValue == null) {
            throw new IllegalArgumentException("field [" + sourceUriField + "] is null");
        }
        URI uri = URI.create(uriValue.toString());

        // Chosen from the path's extension only; see inferMimeType.
        String mimeType = inferMimeType(uri);

        // s3:// URIs are presigned to an HTTPS URL so the raster reader can
        // range-read; http(s) URIs are passed through as they are. A GeoTIFF
        // on S3 that cannot be presigned fails here instead of being
        // downloaded whole.
        Map<String, Object> context = new HashMap<>();
        // source_uri is always in the context; presigned_url is added only by the branches below.
        context.put("source_uri", uri.toString());
        if ("s3".equals(uri.getScheme())) {
            try {
                // A null result leaves presigned_url unset without error. Only a thrown exception
                // reaches the catch below.
                URL presigned = referenceRegistry.presignGetObject(uri, referenceConfig);
                if (presigned != null) context.put("presigned_url", presigned.toString());
            } catch (Exception e) {
                // Only TIFF sources need range reads; others go on without a presigned URL.
                if (isTiffMimeType(mimeType)) {
                    throw new IOException("Cannot vectorize GeoTIFF [" + uri
                        + "] from S3 without a presigned URL. SIS requires an HTTPS URL "
                        + "for range-read access; without it the whole object would be "
                        + "downloaded. Set 's3_client' in reference_config and verify "
                        + "GetObject permission on the bucket.", e);
                }
            }
        } else if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
            // Plain web URIs go into the presigned_url slot unchanged, so sources read them the
            // same way as presigned ones.
            context.put("presigned_url", uri.toString());
        }

        // The same context map is later passed to openSession, metadata and readWindow, including
        // sessions the row reader re-opens.
        RasterSource source = rasterRegistry.getSource(mimeType, context);
        ContentReference ref = referenceRegistry.resolve(uri, referenceConfig);

        // 1. Classified raster + geo-references + raster timestamp.
        //    When the source serves a RasterReadSession, rows are either
        //    strip-streamed or read as one window; otherwise a single
        //    window read below takes over.
        int[] requested = resolveWindow(document);
        // These two locals select the path. The session branch sets either regions (streaming) or
        // classValues (single window). If both are still null after it, no session was served.
        int[] classValues = null;
        List<RasterPolygonizer.Region> regions = null;
        int width = 0, height = 0;
        String crs = null, capturedAt = null;
        double[] geoTransform = null;
        // Window origin in full-raster pixels, used later to shift the geo-reference; it stays at
        // 0,0 for a whole-image read.
        int originX = 0, originY = 0;

        // The probe stream is closed when this block ends, after the inner try has closed the
        // session that reads from it.
        try (InputStream probe = ref.openStream()) {
            RasterReadSession session = source.openSession(probe, context);
            // A null session means the source does not serve sessions, so control falls through to
            // the fallback read below.
            if (session != null) {
                try (session) {
                    RasterMetadata meta = session.metadata();
                    crs = meta.crs();
                    geoTransform = meta.geoTransform();
                    capturedAt = meta.capturedAt();
                    if (streaming) {
                        // Clamped to the raster's real size and checked against max_pixels before
                        // any pixel is read, so an oversized request fails without reading.
                        TileWindow box = clampWindow(requested, meta.width(), meta.height(), uri);
                        int stripHeight = stripHeightFor(meta);
                        // In the streaming branch the dimensions come from the clamped box, not
                        // from an image that was read.
                        width = box.width();
                        height = box.height();
                        originX = box.x();
                        originY = box.y();
                        // The polygonizer pulls rows through the reader in strips of stripHeight,
                        // counted from the window top.
                        try (RasterPolygonizer.RowReader rows =
                                 rowReader(source, ref, context, session, box, meta.height(), stripHeight)) {
                            // The row reader closes only the sessions it re-opened; the session
                            // opened here is closed by the enclosing try.
                            regions = RasterPolygonizer.polygonizeStreaming(rows, width, height, stripHeight, options());
                        }
                    } else {
                        TileWindow w = clampWindow(requested, meta.width(), meta.height(), uri);
                        originX = w.x();
                        originY = w.y();
                        // Here width and height are taken from the image the session returns, not
                        // from the clamped window.
                        BufferedImage image = session.readWindow(w);
                        width = image.getWidth();
                        height = image.getHeight();
                        classValues = read(image);
                    }
                }
            }
        }

        // The fallback opens the content up to twice more: once for metadata and once for pixels,
        // each with a fresh stream.
        if (classValues == null && regions == null) {
            // Source doesn't serve sessions — window-read once, clamped to the
            // real raster dimensions and checked against max_pixels.
            RasterMetadata meta;
            try (InputStream metaStream = ref.openStream()) {
                meta = source.metadata(metaStream, context);
            }
            // The same clamping and max_pixels check as the session paths, applied before the
            // pixel stream is opened.
            TileWindow w = clampWindow(requested, meta.width(), meta.height(), uri);
            crs = meta.crs();
            geoTransform = meta.geoTransform();
            capturedAt = meta.capturedAt();
            originX = w.x();
            originY = w.y();
            try (InputStream pixels = ref.openStream()) {
                BufferedImage image = source.readWindow(pixels, w);
                width = image.getWidth();
                height = image.getHeight();
                classValues = read(image);
            }
        }

        // 2. Polygonize (the streaming path already did).
        if (regions == null) {
            // Window reads end here and are polygonized in one pass, with the same options the
            // streaming path used.
            regions = RasterPolygonizer.polygonize(classValues, width, height, options());
        }

        // 3. Back to source coordinates via the window-shifted geo-reference.
        UnitGeoReference geo = referenceFor(geoTransform, width, height, crs, originX, originY);

        // 4. Build the segment documents.
        List<Map<String, Object>> out = new ArrayList<>(regions.size());
        // The loop index becomes segment_index and the seg_ suffix, so ids follow the
        // polygonizer's region order.
        for (int i = 0; i < regions.size(); i++) {
            out.add(buildSegment(regions.get(i), i, width, height, uri.toString(),
                crs, geo, capturedAt));
        }

        // Replaces whatever the target field held; the list is empty when no regions were
        // returned.
        document.setFieldValue(targetField, out);
        return document;
    }

    /** Read an image into classes — thresholded bins for continuous rasters, raw otherwise. */
    private int[] read(BufferedImage image) {
        // With thresholds configured, raw band samples are binned first and each bin becomes a
        // class. Without thresholds, the band is read as class values directly.
        if (thresholds != null) {
            return RasterPolygonizer.quantize(
                RasterPolygonizer.sampleValues(image, band), thresholds);
        }
        return RasterPolygonizer.classValues(image, band);
    }

    /** The polygonizer options for this processor (filters are config-time constants). */
    private RasterPolygonizer.Options options() {
        // A new Options object is built on every call, so the streaming and whole-window paths get
        // identical settings.
        return new RasterPolygonizer.Options()
            .minAreaFraction(minAreaFraction)
            .maxRegions(maxRegions)
            .simplifyTolerancePx(simplifyTolerance)
            .includeValues(values)
            .excludeValues(excludeValues);
    }

    /**
     * Requested logical window as a TileWindow clamped to the image (whole
     * image for null, zero width/height meaning "to the edge"), without the
     * max_pixels check that {@link #clampWindow} applies.
     */
    private TileWindow windowOnly(int[] requested, int fullWidth, int fullHeight) {
        if (requested == null) return new TileWindow(0, 0, fullWidth, fullHeight);
        int x = Math.max(0, Math.min(requested[0], fullWidth - 1));
        int y = Math.max(0, Math.min(requested[1], fullHeight - 1));
        int w = requested[2] > 0 ? Math.min(requested[2], fullWidth - x) : fullWidth - x;
        int h = requested[3] > 0 ? Math.min(requested[3], fullHeight - y) : fullHeight - y;
        return new TileWindow(x, y, w, h);
    }

    /** Strip height for streaming: the raster's internal tile height (256 if unknown),
     *  clamped to [1, 1024]. */
    private static int stripHeightFor(RasterMetadata meta) {
        // The internal tile size is read as {width, height}; only index 1 is used.
        int[] internal = meta.internalTileSize();
        int h = (internal != null && internal.length > 1 && internal[1] > 0)
            ? internal[1] : 256;
        // For example, a tile height of 512 gives 512, a height of 4096 gives 1024, and a missing
        // size gives 256.
        return Math.max(1, Math.min(h, 1024));
    }

    /**
     * A RowReader over windows aligned to the strip height. When a read moves
     * backwards, the session is re-opened from a fresh stream.
     */
    private RasterPolygonizer.RowReader rowReader(RasterSource source, ContentReference ref,
                                                   Map<String, Object> context,
                                                   RasterReadSession initial,
                                                   TileWindow box, int fullHeight, int stripHeight) {
        // Rows are requested relative to the window top. The reader maps them to absolute raster
        // rows and reads whole strips, box.width() wide, from the session.
        return new RasterPolygonizer.RowReader() {
            private RasterReadSession session = initial;
            /** The stream under a re-opened session; the caller owns the initial session's stream. */
            private InputStream stream;
            // -1 means no strip has been read from the current session yet, so the first read
            // never triggers a reopen.
            private int lastAlignedY = -1;

            @Override
            public int[] readRows(int y0, int count) throws IOException {
                // Absolute raster row of the first requested row.
                int absY = box.y() + y0;
                // Rows past the window bottom are not read. For example, a window of height 600
                // asked for 256 rows at y0 = 512 reads only 88.
                int rows = Math.min(count, box.height() - y0);
                int[] out = new int[box.width() * count]; // full buffer, zeros past the image edge
                int filled = 0;
                int y = absY;
                // The loop is needed because one request can straddle strip boundaries. With
                // strips of 256, rows 200 to 455 need the strips at 0 and 256.
                while (filled < rows) {
                    // Rows are read in whole strips aligned to multiples of the strip height. With
                    // stripHeight 256 and a requested row of 300, the strip starts at 256 and the first
                    // 44 rows of it are skipped.
                    int alignedY = (y / stripHeight) * stripHeight;
                    // The last strip is cut at the raster bottom; with fullHeight 1000, the strip
                    // starting at 768 has 232 rows.
                    int alignedH = Math.min(stripHeight, fullHeight - alignedY);
                    if (alignedY < lastAlignedY) reopen();
                    BufferedImage img;
                    try {
                        img = session.readWindow(
                            new TileWindow(box.x(), alignedY, box.width(), alignedH));
                    } catch (IOException e) {
                        // Wraps the failure with the strip's coordinates in full-raster pixels.
                        throw new IOException("[vectorize] failed reading window x=" + box.x()
                            + " y=" + alignedY + " w=" + box.width() + " h=" + alignedH, e);
                    }
                    // Records the strip just read, so the next call can detect a backward move.
                    lastAlignedY = alignedY;
                    // Goes through the processor's read, so streamed strips are thresholded or
                    // read raw exactly like whole-window images.
                    int[] chunk = VectorizeProcessor.this.read(img);
                    int gotW = img.getWidth();
                    int gotH = img.getHeight();
                    // Rows at the top of the strip that come before the wanted row.
                    int skip = y - alignedY;
                    // Bounded both by what the strip image holds and by what is still missing. For
                    // example, a 256-row strip with a skip of 44 gives at most 212.
                    int avail = Math.min(gotH - skip, rows - filled);
                    // A strip image with no usable rows ends the loop, and the unfilled rows stay
                    // zero in the returned buffer.
                    if (avail <= 0) break;
                    for (int r = 0; r < avail; r++) {
                        // Copies row by row because strip rows are gotW wide while output rows are
                        // box.width() wide; each copy takes the shorter of the two.
                        System.arraycopy(chunk, (skip + r) * gotW,
                            out, (filled + r) * box.width(), Math.min(box.width(), gotW));
                    }
                    filled += avail;
                    y += avail;
                }
                return out;
            }

            // The new stream and session are opened before the old ones are dropped, so a failure
            // here leaves the current session in place.
            private void reopen() throws IOException {
                RasterReadSession replacement;
                // The fresh stream stays open for as long as its session reads from it.
                InputStream fresh = ref.openStream();
                try {
                    // If opening fails, only the fresh stream is closed; the current session is
                    // untouched and the exception propagates.
                    replacement = source.openSession(fresh, context);
                } catch (IOException | RuntimeException e) {
                    fresh.close();
                    throw e;
                }
                // A source that served the first session but returns null now is treated as a read
                // failure.
                if (replacement == null) {
                    fresh.close();
                    throw new IOException(
                        "[vectorize] source stopped providing sessions while re-reading");
                }
                RasterReadSession previous = session;
                InputStream previousStream = stream;
                session = replacement;
                stream = fresh;
                // Reset so that the strip now being read, which lies behind the old position, is
                // not taken as a second backward move.
                lastAlignedY = -1;
                // The old session and its stream are closed only after the swap. A failing close
                // is ignored so that reading goes on with the new session.
                try { previous.close(); } catch (IOException ignored) {}
                // Null when the replaced session is the caller's initial one, whose stream this
                // reader does not own.
                if (previousStream != null) {
                    try { previousStream.close(); } catch (IOException ignored) {}
                }
            }

            /** Closes a re-opened session and its stream; the initial ones belong to the caller. */
            @Override
            public void close() throws IOException {
                // If no reopen happened, session is still the initial one and nothing is closed.
                // The finally closes the owned stream even when the session's close throws.
                if (session != initial) {
                    try { session.close(); } finally { stream.close(); }
                }
            }
        };
    }

    /** Logical window: dynamic from window_field {x,y,width,height}, else static, else null (whole). */
    private int[] resolveWindow(IngestDocument document) {
        // The per-document field takes precedence over the static window only when it holds a map.
        // A missing key in that map reads as 0, which for width or height means to the edge.
        if (windowField != null) {
            Object raw = document.getFieldValue(windowField, Object.class);
            if (raw instanceof Map<?, ?> m) {
                return new int[] {
                    intOf(m.get("x")), intOf(m.get("y")),
                    intOf(m.get("width")), intOf(m.get("height"))
                };
            }
        }
        return window; // may be null = whole image
    }

    private static int intOf(Object o) {
        // Non-numeric values, including null, count as 0; fractional numbers are truncated.
        return (o instanceof Number n) ? n.intValue() : 0;
    }

    /** Clamp a (possibly-null) logical window into the image and enforce {@link #maxPixels}. */
    private TileWindow clampWindow(int[] requested, int fullWidth, int fullHeight, URI uri) {
        // For a 1000×800 raster, the request {900, 100, 300, 0} clamps to x 900 and y 100. Width
        // becomes min(300, 100) = 100 and height 800 − 100 = 700, so 70000 pixels are checked.
        int x = 0, y = 0, w = fullWidth, h = fullHeight;
        if (requested != null) {
            // x is clamped to [0, fullWidth − 1], so the window always keeps at least one column.
            // A negative x starts at 0 without shrinking the requested width.
            x = Math.max(0, Math.min(requested[0], fullWidth - 1));
            y = Math.max(0, Math.min(requested[1], fullHeight - 1));
            w = requested[2] > 0 ? Math.min(requested[2], fullWidth - x) : fullWidth - x;
            h = requested[3] > 0 ? Math.min(requested[3], fullHeight - y) : fullHeight - y;
        }
        // Computed as a long so that a 50000×50000 window (2.5 billion pixels) is compared
        // correctly instead of overflowing int.
        long pixels = (long) w * h;
        // Whole-image reads are checked too, because a null request leaves w and h at the full
        // raster size.
        if (pixels > maxPixels) {
            throw new IllegalArgumentException("[vectorize] refusing to vectorize ["
                + uri + "]: " + w + "x" + h + " = " + pixels + " pixels exceeds max_pixels ("
                + maxPixels + "). Polygonizing a raster this large can emit millions of "
                + "regions and stall the ingest node. Narrow it with 'window' or 'window_field', "
                + "restrict the classes traced with 'values', or raise max_pixels deliberately.");
        }
        return new TileWindow(x, y, w, h);
    }

    private Map<String, Object> buildSegment(RasterPolygonizer.Region region,
                                             int index,
                                             int width,
                                             int height,
                                             String parentUri,
                                             String crs,
                                             UnitGeoReference geo,
                                             String capturedAt) {
        // A new map is built per region, and several keys are added only conditionally below.
        // area, captured_at, the shapes, centroid, parent_uri and crs can each be absent.
        Map<String, Object> seg = new HashMap<>();
        seg.put("segment_id", "seg_" + index);
        seg.put("segment_index", index);
        seg.put("label", label(region.value()));
        seg.put("class_value", region.value());
        // Fixed at 1.0 for every segment.
        seg.put("score", 1.0);
        seg.put("area_fraction", region.areaFraction());
        seg.put("pixel_count", region.pixelCount());
        // Ground area in CRS units squared, when the geo-reference yields a pixel area.
        double pixelArea = geo == null ? 0.0 : geo.pixelArea(width, height);
        // pixelArea is 0 without a geo-reference, and area is emitted only when it is positive.
        // For example, 1200 pixels at 100 square units each give 120000.
        if (pixelArea > 0) {
            seg.put("area", region.pixelCount() * pixelArea);
            seg.put("area_units", crs == null ? "unknown CRS" : crs + " squared");
        }
        // A configured captured_at overrides the raster's own timestamp; the
        // source of the value in effect is recorded alongside it.
        if (capturedAtOverride != null && !capturedAtOverride.isBlank()) {
            seg.put("captured_at", capturedAtOverride);
            seg.put("captured_at_source", "supplied");
        } else if (capturedAt != null) {
            seg.put("captured_at", capturedAt);
            seg.put("captured_at_source", "raster_metadata");
        }
        // Normalized to the window size. A region at x = 50 that is 40 pixels wide, in a
        // 200-pixel-wide window, gives x 0.25 and width 0.2.
        seg.put("bbox", Map.of("x", (double) region.x() / width,
                               "y", (double) region.y() / height,
                               "width", (double) region.widthPx() / width,
                               "height", (double) region.heightPx() / height));

        // Classify rings by signed area in image space (positive = exterior),
        // project to the CRS, then orient them: exteriors counter-clockwise,
        // holes clockwise.
        List<List<List<Double>>> outers = new ArrayList<>();
        List<List<List<Double>>> holes  = new ArrayList<>();
        // Region rings are in image space; each one is projected once and then classified.
        for (List<double[]> ring : region.rings()) {
            List<List<Double>> projected = new ArrayList<>(ring.size());
            for (double[] p : ring) {
                // Without a geo-reference, the image-space coordinates are emitted unchanged.
                double[] xy = (geo != null) ? geo.toCrs(p[0], p[1]) : p;
                projected.add(List.of(xy[0], xy[1]));
            }
            // The sign is taken from the unprojected ring, so the classification does not depend
            // on the CRS axis direction; zero-area rings are treated as holes.
            if (ringArea(ring) > 0) {
                // orient reverses the projected ring when its winding in CRS space does not match
                // its role.
                outers.add(orient(projected, true));
            } else {
                holes.add(orient(projected, false));
            }
        }

        // Assemble polygons: each hole joins the first exterior that strictly
        // contains its leftmost vertex; holes without such an exterior are
        // dropped. When emitHoles is off, every exterior is emitted without
        // inner rings.
        List<List<List<List<Double>>>> polygons = new ArrayList<>(outers.size());
        // Each exterior starts its own polygon, so polygon order follows the order of exteriors in
        // region.rings().
        for (List<List<Double>> shell : outers) {
            List<List<List<Double>>> poly = new ArrayList<>();
            poly.add(shell);
            polygons.add(poly);
        }
        // With emitHoles off, the loop runs over an empty list and the polygons keep their
        // exteriors only.
        for (List<List<Double>> hole : (emitHoles ? holes : List.<List<List<Double>>>of())) {
            // The first match wins, so among nested exteriors a hole joins whichever containing
            // one came first.
            int owner = containingShell(outers, hole);
            if (owner >= 0) polygons.get(owner).add(hole);
        }
        // A region whose rings are all holes returns here, with no shape, centroid, parent_uri or
        // crs.
        if (polygons.isEmpty()) return seg; // no exterior ring
        // One exterior gives a polygon whose coordinates are its ring list; several give a
        // multipolygon made of such lists.
        if (polygons.size() == 1) {
            seg.put("mask_xy_shape", Map.of("type", "polygon", "coordinates", polygons.get(0)));
        } else {
            seg.put("mask_xy_shape", Map.of("type", "multipolygon", "coordinates", polygons));
        }
        // The centroid is projected through the same shifted geo-reference as the rings.
        double[] centroidUnit = region.centroid();
        double[] c = (geo != null) ? geo.toCrs(centroidUnit[0], centroidUnit[1])
                                   : centroidUnit;
        seg.put("centroid_xy_shape", Map.of("type", "point",
                                            "coordinates", List.of(c[0], c[1])));
        if (parentUri != null) seg.put("parent_uri", parentUri);
        if (crs != null) seg.put("crs", crs);
        return seg;
    }

    /**
     * Geo-reference for the traced window. The raster-wide affine maps pixel
     * (0,0), so its translation terms are moved to the window origin
     * (originX, originY). For the whole-image case the origin is 0,0 and the
     * shift is a no-op.
     */
    private static UnitGeoReference referenceFor(double[] geoTransform, int width, int height,
                                                 String crs, int originX, int originY) {
        // A missing or short transform disables projection, so the segments keep image-space
        // coordinates and get no area.
        if (geoTransform == null || geoTransform.length < 6) return null;
        // Cloned so the raster-wide array from the metadata is not modified.
        double[] shifted = geoTransform.clone();
        // The affine maps pixel (px, py) to X = gt0 + px·gt1 + py·gt2, so evaluating it at the
        // window origin gives the new translation. For example, {500000, 10, 0, 4200000, 0, −10}
        // with origin (100, 50) yields 501000 and 4199500.
        shifted[0] = geoTransform[0] + originX * geoTransform[1] + originY * geoTransform[2];
        shifted[3] = geoTransform[3] + originX * geoTransform[4] + originY * geoTransform[5];
        return UnitGeoReference.fromGeoTransform(shifted, width, height, crs);
    }

    /** Reverse the ring if its orientation doesn't match the requested role. */
    private static List<List<Double>> orient(List<List<Double>> ring, boolean exterior) {
        double a = 0.0; // shoelace, >0 == counter-clockwise in standard (y-up) axes
        int n = ring.size() - 1; // closed ring: last == first
        // The sum of cross products is twice the signed area; only its sign is used here.
        for (int i = 0; i < n; i++) {
            List<Double> p = ring.get(i), q = ring.get(i + 1);
            a += p.get(0) * q.get(1) - q.get(0) * p.get(1);
        }
        boolean counterClockwise = a > 0;
        // A ring that already winds the wanted way is returned as is. Otherwise a reversed copy is
        // returned and the input list is left unchanged.
        if (counterClockwise == exterior) return ring;
        List<List<Double>> reversed = new ArrayList<>(ring);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Returns the index of the first shell that passes usableAsHole, or -1, in which case the hole
     * is dropped.
     */
    private static int containingShell(List<List<List<Double>>> shells, List<List<Double>> hole) {
        for (int i = 0; i < shells.size(); i++) {
            if (usableAsHole(shells.get(i), hole)) return i;
        }
        return -1;
    }

    /**
     * Conservative hole-in-shell test: the hole's leftmost vertex (lowest y on
     * ties) must lie strictly inside the shell.
     */
    private static boolean usableAsHole(List<List<Double>> shell, List<List<Double>> hole) {
        // Rings are closed, so the number of distinct vertices is one less than the list size.
        int n = hole.size() - 1;
        // Fewer than three distinct vertices cannot enclose any area, so such a ring is never
        // attached.
        if (n < 3) return false;
        int leftmost = 0;
        // Ties on x are broken by the smaller y, so the chosen vertex does not depend on where the
        // ring starts.
        for (int i = 1; i < n; i++) {
            if (hole.get(i).get(0) < hole.get(leftmost).get(0)
                    || (hole.get(i).get(0).doubleValue() == hole.get(leftmost).get(0).doubleValue()
                        && hole.get(i).get(1) < hole.get(leftmost).get(1))) {
                leftmost = i;
            }
        }
        // Only this one vertex is tested. A hole whose leftmost vertex touches the shell's
        // boundary is rejected even if the rest of it lies inside.
        return strictlyInside(shell, hole.get(leftmost).get(0), hole.get(leftmost).get(1));
    }

    /** Point strictly inside a closed ring (boundary counts as NOT inside). */
    static boolean strictlyInside(List<List<Double>> ring, double x, double y) {
        // The ring must be closed, with the last point equal to the first; n counts distinct
        // vertices, and j starts at the last distinct one so the first edge closes the loop.
        int n = ring.size() - 1;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring.get(i).get(0), yi = ring.get(i).get(1);
            double xj = ring.get(j).get(0), yj = ring.get(j).get(1);
            // Points on any edge are rejected before the crossing count, because ray casting alone
            // can give either answer on the boundary.
            if (onSegment(xi, yi, xj, yj, x, y)) return false;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = ring.get(i).get(0), yi = ring.get(i).get(1);
            double xj = ring.get(j).get(0), yj = ring.get(j).get(1);
            // Even-odd rule: count the edges that cross the horizontal ray to the right of the
            // point. The division runs only when the edge straddles y, so yj − yi is never zero
            // there.
            if (((yi > y) != (yj > y))
                    && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static boolean onSegment(double x1, double y1, double x2, double y2,
                                      double x, double y) {
        // A zero cross product means the point is collinear with the edge. The comparison is
        // exact, so a point off the line by rounding error counts as not on it.
        double cross = (x2 - x1) * (y - y1) - (y2 - y1) * (x - x1);
        if (cross != 0.0) return false;
        // A collinear point counts only if it lies within the segment's bounding box, not on the
        // line's extension.
        return Math.min(x1, x2) <= x && x <= Math.max(x1, x2)
            && Math.min(y1, y2) <= y && y <= Math.max(y1, y2);
    }

    /** Point-in-ring test (ray casting). */
    private static boolean contains(List<List<Double>> ring, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 2; i < ring.size() - 1; j = i++) {
            double xi = ring.get(i).get(0), yi = ring.get(i).get(1);
            double xj = ring.get(j).get(0), yj = ring.get(j).get(1);
            if (((yi > y) != (yj > y))
                    && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Half the shoelace sum over a closed ring. The unit square (0,0),(1,0),(1,1),(0,1),(0,0) sums
     * to 2 and returns 1.0.
     */
    private static double ringArea(List<double[]> ring) {
        double a = 0.0;
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            double[] p = ring.get(i), q = ring.get(i + 1);
            a += p[0] * q[1] - q[0] * p[1];
        }
        return a / 2.0;
    }

    private String label(int value) {
        String mapped = classLabels.get(value);
        return mapped != null ? mapped : String.valueOf(value);
    }

    private String inferMimeType(URI uri) {
        // getPath excludes the query string, so a query after ".png" does not hide the extension.
        String path = uri.getPath();
        // Opaque URIs have a null path and are treated as TIFF.
        if (path == null) return "image/tiff";
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".tif") || lower.endsWith(".tiff")) return "image/tiff";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        // Default to TIFF.
        return "image/tiff";
    }

    private static boolean isTiffMimeType(String mimeType) {
        // Any type containing "tiff" matches, which decides whether a failed presign is fatal.
        return mimeType != null && (mimeType.contains("tiff") || mimeType.contains("geotiff"));
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Holds the registries shared by every processor it creates.
     */
    public static final class Factory implements AbstractProcessor.Factory<VectorizeProcessor> {
        private final RasterSourceRegistry rasterRegistry;
        private final ContentReferenceRegistry referenceRegistry;

        public Factory(RasterSourceRegistry rasterRegistry,
                       ContentReferenceRegistry referenceRegistry) {
            this.rasterRegistry = rasterRegistry;
            this.referenceRegistry = referenceRegistry;
        }

        @Override
        public VectorizeProcessor create(Map<String, AbstractProcessor.Factory<?>> processorFactories,
                                         String tag,
                                         String description,
                                         Map<String, Object> config) throws Exception {
            // Defaults: source_uri_field is source_uri, target_field is segments, band is 0,
            // max_regions is 256 and on_failure_action is fail.
            String sourceUriField = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "source_uri_field", "source_uri");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "target_field", "segments");
            int band = ConfigurationUtils.readIntProperty(TYPE, tag, config, "band", 0);
            int maxRegions = ConfigurationUtils.readIntProperty(TYPE, tag, config,
                "max_regions", 256);
            String onFailureAction = ConfigurationUtils.readStringProperty(TYPE, tag, config,
                "on_failure_action", "fail");
            String capturedAtOverride = ConfigurationUtils.readOptionalStringProperty(
                TYPE, tag, config, "captured_at");

            // These three settings go through the local readDouble, which accepts numbers or
            // numeric strings.
            double minAreaFraction = readDouble(config, tag, "min_area_fraction", 0.0005);
            double simplifyTolerance = readDouble(config, tag, "simplify_tolerance", 0.0);
            // Read as a double and truncated to long, so a value such as 1e8 becomes 100000000.
            long maxPixels = (long) readDouble(config, tag, "max_pixels",
                DEFAULT_MAX_PIXELS);

            // Invalid settings are rejected when the processor is created, before any document
            // runs.
            if (band < 0) {
                throw new IllegalArgumentException("[band] must be >= 0, got [" + band + "]");
            }
            if (maxRegions <= 0) {
                throw new IllegalArgumentException(
                    "[max_regions] must be > 0, got [" + maxRegions + "]");
            }
            if (minAreaFraction < 0 || minAreaFraction > 1) {
                throw new IllegalArgumentException(
                    "[min_area_fraction] must be in [0,1], got [" + minAreaFraction + "]");
            }
            if (!"fail".equals(onFailureAction) && !"skip".equals(onFailureAction)) {
                throw new IllegalArgumentException(
                    "[on_failure_action] must be \"fail\" or \"skip\", got ["
                        + onFailureAction + "]");
            }

            // Both sets are null when their key is absent or the list is empty.
            Set<Integer> values = readIntSet(config, tag, "values");
            Set<Integer> excludeValues = readIntSet(config, tag, "exclude_values");

            Map<Integer, String> classLabels = new HashMap<>();
            Map<String, Object> rawLabels = ConfigurationUtils.readOptionalMap(TYPE, tag,
                config, "class_labels");
            if (rawLabels != null) {
                for (Map.Entry<String, Object> e : rawLabels.entrySet()) {
                    try {
                        // Keys are trimmed before parsing, so " 3" maps class 3; values are stored
                        // as strings.
                        classLabels.put(Integer.parseInt(e.getKey().trim()),
                            String.valueOf(e.getValue()));
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("[class_labels] keys must be integer "
                            + "class values, got [" + e.getKey() + "]");
                    }
                }
            }

            Map<String, String> referenceConfig = new HashMap<>();
            Map<String, Object> rawRefConfig = ConfigurationUtils.readOptionalMap(TYPE, tag,
                config, "reference_config");
            if (rawRefConfig != null) {
                for (Map.Entry<String, Object> e : rawRefConfig.entrySet()) {
                    // Null values are kept as null entries rather than dropped.
                    referenceConfig.put(e.getKey(),
                        e.getValue() != null ? e.getValue().toString() : null);
                }
            }

            // Continuous-raster value ranges: a threshold list quantizes each
            // pixel into a bin before classification.
            double[] thresholds = null;
            List<?> rawThresholds = ConfigurationUtils.readOptionalList(TYPE, tag,
                config, "thresholds");
            // An empty list behaves like no thresholds at all. Entries keep their config order and
            // are not sorted here.
            if (rawThresholds != null && !rawThresholds.isEmpty()) {
                thresholds = new double[rawThresholds.size()];
                for (int i = 0; i < rawThresholds.size(); i++) {
                    Object o = rawThresholds.get(i);
                    if (o instanceof Number n) {
                        thresholds[i] = n.doubleValue();
                    } else {
                        try {
                            // Non-numeric entries are parsed from their trimmed string form.
                            thresholds[i] = Double.parseDouble(String.valueOf(o).trim());
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("[thresholds] must contain "
                                + "numbers, got [" + o + "]");
                        }
                    }
                }
            }

            // Strip-streamed polygonizing when the source serves sessions;
            // `streaming: false` forces the whole-window read.
            boolean streaming = ConfigurationUtils.readBooleanProperty(TYPE, tag,
                config, "streaming", true);
            // Polygons carry holes by default; `holes: false` emits the
            // filled approximation (exterior rings only).
            boolean emitHoles = ConfigurationUtils.readBooleanProperty(TYPE, tag,
                config, "holes", true);

            // Dynamic logical-window field resolved per document at execute().
            String windowField = ConfigurationUtils.readOptionalStringProperty(
                TYPE, tag, config, "window_field");

            // Static logical window {x,y,width,height}.
            int[] window = null;
            Map<String, Object> rawWindow = ConfigurationUtils.readOptionalMap(TYPE, tag,
                config, "window");
            // Entries that are absent or not numbers become 0, so a window map with only x and y
            // reads to the raster edges.
            if (rawWindow != null) {
                window = new int[] {
                    intProp(rawWindow, "x"), intProp(rawWindow, "y"),
                    intProp(rawWindow, "width"), intProp(rawWindow, "height")
                };
                // Only width and height are checked here; a negative x or y is clamped to 0 per
                // document by clampWindow.
                if (window[2] < 0 || window[3] < 0) {
                    throw new IllegalArgumentException(
                        "[window] width/height must be >= 0");
                }
            }

            return new VectorizeProcessor(tag, description, rasterRegistry, referenceRegistry,
                sourceUriField, targetField, band, values, excludeValues, classLabels,
                minAreaFraction, maxRegions, simplifyTolerance, maxPixels, onFailureAction,
                referenceConfig, thresholds, windowField, window, streaming, emitHoles,
                capturedAtOverride);
        }

        /**
         * Returns null rather than an empty set for an absent or empty list. Numbers are truncated
         * to int, and strings are parsed after trimming.
         */
        private static Set<Integer> readIntSet(Map<String, Object> config, String tag, String key) {
            List<?> raw = ConfigurationUtils.readOptionalList(TYPE, tag, config, key);
            if (raw == null || raw.isEmpty()) return null;
            Set<Integer> out = new HashSet<>(raw.size());
            for (Object o : raw) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                    continue;
                }
                try {
                    out.add(Integer.parseInt(String.valueOf(o).trim()));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("[" + key + "] must contain integer "
                        + "class values, got [" + o + "]");
                }
            }
            return out;
        }

        /**
         * Same rule as intOf: anything that is not a number reads as 0.
         */
        private static int intProp(Map<String, Object> m, String key) {
            Object o = m.get(key);
            return (o instanceof Number n) ? n.intValue() : 0;
        }

        private static double readDouble(Map<String, Object> config, String tag,
                                         String key, double defaultValue) {
            // The key is removed from the config map as it is read, and a null value falls back to
            // the default.
            Object raw = config.remove(key);
            if (raw == null) return defaultValue;
            if (raw instanceof Number n) return n.doubleValue();
            try {
                return Double.parseDouble(String.valueOf(raw));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                    "[" + key + "] must be a number, got [" + raw + "]");
            }
        }
    }
}
