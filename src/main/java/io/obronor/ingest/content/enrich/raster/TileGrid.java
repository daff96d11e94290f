package io.obronor.ingest.content.enrich.raster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes a tiling grid over an image given tile size, overlap, and tile cap.
 *
 * <p>Tiles along each axis step by {@code tileSize - overlap}. The last tile
 * in each direction is clamped to image bounds. If the resulting tile count
 * exceeds {@code maxTiles}, the effective tile size increases until the cap
 * is satisfied.</p>
 */
public final class TileGrid {

    private final List<TileWindow> tiles;
    private final int effectiveTileSize;
    private final int effectiveOverlap;

    private TileGrid(List<TileWindow> tiles, int effectiveTileSize, int effectiveOverlap) {
        this.tiles = Collections.unmodifiableList(tiles);
        this.effectiveTileSize = effectiveTileSize;
        this.effectiveOverlap = effectiveOverlap;
    }

    /** Ordered list of tile windows, row-major. */
    public List<TileWindow> tiles() {
        return tiles;
    }

    /** The actual tile size used (may exceed requested size if maxTiles was hit). */
    public int effectiveTileSize() {
        return effectiveTileSize;
    }

    /** The actual overlap used (may be clamped if tile size grew). */
    public int effectiveOverlap() {
        return effectiveOverlap;
    }

    /**
     * Compute a tiling grid.
     *
     * @param imageWidth  full image width in pixels
     * @param imageHeight full image height in pixels
     * @param tileSize    requested tile size in pixels
     * @param overlap     pixel overlap between adjacent tiles
     * @param maxTiles    maximum tile count before auto-increasing tile size
     * @return tiling grid
     * @throws IllegalArgumentException if overlap >= tileSize or dimensions are invalid
     */
    public static TileGrid compute(int imageWidth, int imageHeight, int tileSize, int overlap, int maxTiles) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            throw new IllegalArgumentException("image dimensions must be > 0");
        }
        if (tileSize <= 0) {
            throw new IllegalArgumentException("tile_size must be > 0, got [" + tileSize + "]");
        }
        if (overlap < 0) {
            throw new IllegalArgumentException("overlap must be >= 0, got [" + overlap + "]");
        }
        if (overlap >= tileSize) {
            throw new IllegalArgumentException(
                "overlap [" + overlap + "] must be < tile_size [" + tileSize + "]");
        }
        if (maxTiles <= 0) {
            throw new IllegalArgumentException("max_tiles must be > 0, got [" + maxTiles + "]");
        }

        // Single tile covers the whole image
        if (imageWidth <= tileSize && imageHeight <= tileSize) {
            // The reported effective size is the requested tileSize, even though it exceeds the
            // image.
            List<TileWindow> single = new ArrayList<>();
            single.add(new TileWindow(0, 0, imageWidth, imageHeight));
            return new TileGrid(single, tileSize, overlap);
        }

        // Try with requested tile size; auto-increase if tile count exceeds cap
        int effectiveSize = tileSize;
        int effectiveOverlap = overlap;
        // Each round grows the size by half, for example 512, then 768, then 1152. The loop ends
        // at the latest once the size covers both dimensions.
        while (true) {
            int tilesX = computeTileCount(imageWidth, effectiveSize, effectiveOverlap);
            int tilesY = computeTileCount(imageHeight, effectiveSize, effectiveOverlap);
            // The product is computed in long so large tile counts cannot overflow int.
            long total = (long) tilesX * tilesY;

            if (total <= maxTiles) {
                List<TileWindow> tiles = buildGrid(imageWidth, imageHeight, effectiveSize, effectiveOverlap);
                return new TileGrid(tiles, effectiveSize, effectiveOverlap);
            }

            // Increase tile size by 50% (at least 1 pixel) and retry
            effectiveSize = effectiveSize + Math.max(1, effectiveSize / 2);
            // Clamp overlap if it now exceeds new tile size (shouldn't at 1.5x, but guard)
            effectiveOverlap = Math.min(overlap, effectiveSize - 1);

            // If tile size exceeds image dimensions, it's a single tile
            if (effectiveSize >= imageWidth && effectiveSize >= imageHeight) {
                // The effective size reported here may exceed both image dimensions.
                List<TileWindow> single = new ArrayList<>();
                single.add(new TileWindow(0, 0, imageWidth, imageHeight));
                return new TileGrid(single, effectiveSize, effectiveOverlap);
            }
        }
    }

    /**
     * Number of tiles along one axis.
     */
    private static int computeTileCount(int dimension, int tileSize, int overlap) {
        // An axis that fits within one tile needs exactly one.
        if (dimension <= tileSize) {
            return 1;
        }
        // For a dimension of 1000, tile 512 and overlap 64, the step is 448, so ceil(936 / 448) =
        // 3.
        int step = tileSize - overlap;
        // Upper bound: the count of steps needed to cover the dimension
        return (int) Math.ceil((double) (dimension - overlap) / step);
    }

    /**
     * Build the grid of tile windows in row-major order.
     */
    private static List<TileWindow> buildGrid(int imageWidth, int imageHeight,
                                               int tileSize, int overlap) {
        int stepX = tileSize - overlap;
        int stepY = tileSize - overlap;
        List<TileWindow> tiles = new ArrayList<>();

        // The y loop is outer, which gives row-major order. Edge tiles are clipped: width 1000
        // with step 448 yields x = 0, 448, 896, and the last tile has w = 104. A tile that would lie
        // wholly inside the previous one (x + overlap >= width) is not added, as computeTileCount counts.
        for (int y = 0; y == 0 || y + overlap < imageHeight; y += stepY) {
            for (int x = 0; x == 0 || x + overlap < imageWidth; x += stepX) {
                int w = Math.min(tileSize, imageWidth - x);
                int h = Math.min(tileSize, imageHeight - y);
                tiles.add(new TileWindow(x, y, w, h));
            }
        }

        return tiles;
    }
}
