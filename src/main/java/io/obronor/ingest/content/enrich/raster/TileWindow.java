package io.obronor.ingest.content.enrich.raster;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates of one tile inside a raster unit's pixel grid.
 *
 * <p>{@code (x, y)} is the top-left corner of the tile and {@code (width, height)} is its pixel
 * size. The absolute location of the tile is derived from the unit's geoTransform, which is
 * passed in separately; this class carries no knowledge of absolute coordinates.
 */
public final class TileWindow {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * Rejects negative origins and empty sizes, so every tile covers at least one pixel.
     */
    public TileWindow(int x, int y, int width, int height) {
        if (x < 0) {
            throw new IllegalArgumentException("tile x must be >= 0, got [" + x + "]");
        }
        if (y < 0) {
            throw new IllegalArgumentException("tile y must be >= 0, got [" + y + "]");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("tile width must be > 0, got [" + width + "]");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("tile height must be > 0, got [" + height + "]");
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * Computes the tile's bounding box from the unit's GDAL geoTransform, or {@code null}
     * when no usable geoTransform is available.
     */
    public Map<String, Double> computeBbox(double[] geoTransform) {
        // A missing or short geoTransform yields null rather than an exception, so callers must
        // handle the absence of a bbox.
        if (geoTransform == null || geoTransform.length < 6) {
            return null;
        }
        // GDAL affine mapping from pixel (col, row) to CRS. Only the top-left and bottom-right
        // pixel corners are evaluated. Example: gt = [100, 10, 0, 500, 0, -10] with tile x=2, y=3,
        // width=4, height=5 gives corners (120, 470) and (160, 420).
        double cornerX0 = geoTransform[0] + x * geoTransform[1] + y * geoTransform[2];
        double cornerY0 = geoTransform[3] + x * geoTransform[4] + y * geoTransform[5];
        double cornerX1 = geoTransform[0] + (x + width) * geoTransform[1] + (y + height) * geoTransform[2];
        double cornerY1 = geoTransform[3] + (x + width) * geoTransform[4] + (y + height) * geoTransform[5];

        Map<String, Double> bbox = new HashMap<>();
        // min/max make the result independent of the signs of the pixel size terms. With a
        // negative pixel height, corner Y1 lies below corner Y0; the example above yields west
        // 120, east 160, south 420, north 470.
        bbox.put("west", Math.min(cornerX0, cornerX1));
        bbox.put("east", Math.max(cornerX0, cornerX1));
        bbox.put("south", Math.min(cornerY1, cornerY0));
        bbox.put("north", Math.max(cornerY1, cornerY0));
        return bbox;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        return map;
    }
}
