package io.obronor.ingest.content.enrich.raster;

import java.util.Map;

/**
 * Geographic referencing for one raster unit, built from a geoTransform or reconstructed
 * from a bbox. Maps normalized unit coordinates ([0,1]) to a point in the unit's own CRS.
 */
public final class UnitGeoReference {

    /** GDAL geoTransform {@code [originX, pixelW, rotX, originY, rotY, pixelH]}, or {@code null}. */
    private final double[] geoTransform;
    /**
     * Used only with a geoTransform. The bbox path stores 0 here.
     */
    private final int width;
    private final int height;

    /**
     * Used only when geoTransform is null. fromGeoTransform stores zeros here, and toCrs and
     * pixelArea never read them on that path.
     */
    private final double west;
    private final double north;
    private final double spanX;
    private final double spanY;

    /** CRS label for downstream consumers, or {@code null} when unknown. */
    private final String crs;

    private UnitGeoReference(double[] geoTransform, int width, int height,
                             double west, double north, double spanX, double spanY, String crs) {
        this.geoTransform = geoTransform;
        this.width = width;
        this.height = height;
        this.west = west;
        this.north = north;
        this.spanX = spanX;
        this.spanY = spanY;
        this.crs = crs;
    }

    /** Builds a reference from a unit's geoTransform and raster dimensions; {@code null} if unusable. */
    public static UnitGeoReference fromGeoTransform(double[] geoTransform, int width, int height, String crs) {
        if (geoTransform == null || geoTransform.length < 6 || width <= 0 || height <= 0) {
            return null;
        }
        // Cloned so that later changes to the caller's array do not move this reference.
        return new UnitGeoReference(geoTransform.clone(), width, height, 0, 0, 0, 0, crs);
    }

    /** Builds a north-up reference from a west/south/east/north bbox; {@code null} if unusable. */
    public static UnitGeoReference fromBbox(Map<String, ?> bbox, String crs) {
        if (bbox == null) {
            return null;
        }
        Double west = asDouble(bbox.get("west"));
        Double south = asDouble(bbox.get("south"));
        Double east = asDouble(bbox.get("east"));
        Double north = asDouble(bbox.get("north"));
        if (west == null || south == null || east == null || north == null) {
            return null;
        }
        double spanX = east - west;
        double spanY = north - south;
        // Only zero spans are rejected. An inverted box, such as east < west, passes and gives
        // negative spans.
        if (spanX == 0 || spanY == 0) {
            return null;
        }
        return new UnitGeoReference(null, 0, 0, west, north, spanX, spanY, crs);
    }

    /**
     * Accepts numbers or numeric strings. Anything else, including unparseable text, gives null,
     * which fromBbox treats as an unusable bbox.
     */
    private static Double asDouble(Object value) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Maps normalized unit coords ({@code u} along x, {@code v} down from the top) onto the
     * unit's CRS, returning {@code [x, y]}.
     */
    public double[] toCrs(double u, double v) {
        if (geoTransform != null) {
            // Scales normalized coordinates to pixels before applying the affine transform.
            // Example: width 200, height 100, gt = [100, 10, 0, 500, 0, -10], u = v = 0.5 gives px
            // 100, py 50 and the point [1100, 0].
            double px = u * width;
            double py = v * height;
            double x = geoTransform[0] + px * geoTransform[1] + py * geoTransform[2];
            double y = geoTransform[3] + px * geoTransform[4] + py * geoTransform[5];
            return new double[]{x, y};
        }
        // v counts down from the top, so y is subtracted from north. Example: west 10, north 50,
        // spans 20 x 10, u 0.25, v 0.5 gives [15, 45].
        return new double[]{west + u * spanX, north - v * spanY};
    }

    /** Absolute area of one pixel in CRS units, or 0 when it cannot be determined. */
    public double pixelArea(int imageWidth, int imageHeight) {
        // The image dimensions are ignored on this branch.
        if (geoTransform != null && geoTransform.length >= 6) {
            // Product of the pixel width and height terms; rotation terms are ignored.
            return Math.abs(geoTransform[1] * geoTransform[5]);
        }
        if (spanX == 0 || spanY == 0 || imageWidth <= 0 || imageHeight <= 0) {
            return 0;
        }
        // Example: spans 20 x 10 over a 200 x 100 image gives 0.1 * 0.1 = 0.01.
        return Math.abs((spanX / imageWidth) * (spanY / imageHeight));
    }

    public String crs() {
        return crs;
    }
}
