package io.obronor.ingest.content.enrich.raster;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata about a raster image or block.
 *
 * <p>A plain data holder carried through the enrichment pipeline.
 *
 * <p>Fields that are {@code null} are unknown or not applicable for the source format.
 */
public final class RasterMetadata {

    private final int width;
    private final int height;
    private final int bands;
    private final String crs;
    private final double[] geoTransform;
    private final int[] internalTileSize;
    private final boolean hasPyramid;
    private final String capturedAt;
    private final Map<String, Object> extra;

    private RasterMetadata(final Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.bands = builder.bands;
        this.crs = builder.crs;
        // Arrays are cloned on the way in and again on the way out. Neither the builder nor a
        // caller can change a built instance's transform or tile size.
        this.geoTransform = builder.geoTransform != null ? builder.geoTransform.clone() : null;
        this.internalTileSize = builder.internalTileSize != null ? builder.internalTileSize.clone() : null;
        this.hasPyramid = builder.hasPyramid;
        this.capturedAt = builder.capturedAt;
        // The extra map is copied, so entries added to the builder after build() do not appear
        // here. Null values are allowed.
        this.extra = Collections.unmodifiableMap(new HashMap<>(builder.extra));
    }

    public int width() { return width; }
    public int height() { return height; }
    public int bands() { return bands; }
    public String crs() { return crs; }

    /** Affine geo transform (defensive copy), or null. */
    public double[] geoTransform() { return geoTransform != null ? geoTransform.clone() : null; }

    /** Internal tile size [tileX, tileY], or null for non-tiled formats. */
    public int[] internalTileSize() { return internalTileSize != null ? internalTileSize.clone() : null; }

    /** Whether the source has pre-built overview/pyramid levels. */
    public boolean hasPyramid() { return hasPyramid; }

    /** Capture timestamp, or null. */
    public String capturedAt() { return capturedAt; }

    /** Format-specific extra metadata. Never null, may be empty. */
    public Map<String, Object> extra() { return extra; }

    /** Creates a new builder with the required width and height. */
    public static Builder builder(final int width, final int height) {
        return new Builder(width, height);
    }

    public static final class Builder {
        private final int width;
        private final int height;
        /**
         * Stays 3 when bands() is never called.
         */
        private int bands = 3;
        private String crs;
        private double[] geoTransform;
        private int[] internalTileSize;
        private boolean hasPyramid;
        private String capturedAt;
        private final Map<String, Object> extra = new HashMap<>();

        private Builder(final int width, final int height) {
            // Every built instance has positive width, height and bands. Crs, timestamp, arrays
            // and extra are stored unchecked, e.g. a tile-size array of any length.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("width and height must be > 0");
            }
            this.width = width;
            this.height = height;
        }

        public Builder bands(final int bands) {
            if (bands <= 0) {
                throw new IllegalArgumentException("bands must be > 0");
            }
            this.bands = bands;
            return this;
        }

        public Builder crs(final String crs) { this.crs = crs; return this; }
        public Builder geoTransform(final double[] geoTransform) { this.geoTransform = geoTransform; return this; }
        public Builder internalTileSize(final int[] internalTileSize) { this.internalTileSize = internalTileSize; return this; }
        public Builder hasPyramid(final boolean hasPyramid) { this.hasPyramid = hasPyramid; return this; }
        public Builder capturedAt(final String capturedAt) { this.capturedAt = capturedAt; return this; }
        public Builder extra(final String key, final Object value) { this.extra.put(key, value); return this; }

        /**
         * A builder may be reused; each build() takes its own copies.
         */
        public RasterMetadata build() {
            return new RasterMetadata(this);
        }
    }
}
