package io.obronor.ingest.content.enrich.raster;

import io.skylite.core.geo.StreamingTessellator;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.geo.XYPolygon;

/**
 * Turns a discrete value raster into vector polygons.
 *
 * <p>Pipeline (raster → vector):
 * <ol>
 *   <li><b>Connected components</b> per value (iterative 4-connected flood-fill over a {@code width*height} int grid,
 *       or union-find over strips in {@link #polygonizeStreaming}).</li>
 *   <li><b>Trace outlines</b> along the pixel boundaries into closed coordinate rings; shells and holes are told apart
 *       by the sign of their area, and self-touching rings are split into separate loops.</li>
 *   <li><b>Area-threshold</b>: drop regions below a fraction of the frame; cap the region and ring counts.</li>
 *   <li><b>Simplify</b> (Douglas–Peucker), optionally, keeping the rings indexable by {@link StreamingTessellator}.</li>
 * </ol>
 * Output coordinates are normalised to the <em>unit tile square</em> (x,y in [0,1], origin top-left, y down).
 */
public final class RasterPolygonizer {

    private RasterPolygonizer() {}

    /** One vector region: a connected component with an area and outer-ring-first polygon rings (unit-square coords). */
    public static final class Region {
        private final int value;
        private final long pixelCount;
        private final int minX, minY, maxX, maxY;   // pixel bbox (inclusive)
        private final List<List<double[]>> rings;   // largest shell first, holes (negative area) after the shells
        /**
         * This fraction comes from the pixel count, not from the polygon area.
         */
        private final double areaFraction;
        private final double[] centroid;            // unit-square, post-simplification first ring

        Region(int value, long pixelCount, int minX, int minY, int maxX, int maxY,
               List<List<double[]>> rings, double areaFraction, double[] centroid) {
            this.value = value;
            this.pixelCount = pixelCount;
            this.minX = minX; this.minY = minY; this.maxX = maxX; this.maxY = maxY;
            this.rings = rings;
            this.areaFraction = areaFraction;
            this.centroid = centroid;
        }

        /** The value this region represents. */
        public int value() { return value; }
        /** Pixel count of the (single-valued) connected component. */
        public long pixelCount() { return pixelCount; }
        /** Area as a fraction of the whole frame, in (0,1]. */
        public double areaFraction() { return areaFraction; }
        /** Left edge of the pixel bbox in the source image frame (column of {@code minX}). */
        public double x() { return minX; }
        /** Top edge of the pixel bbox in the source image frame (row of {@code minY}, y-down). */
        public double y() { return minY; }
        /** Pixel-bbox width / height — the region's extent in the source frame. */
        public int widthPx()  { return maxX - minX + 1; }
        public int heightPx() { return maxY - minY + 1; }
        /** Rings in unit-square coords; {@code [0]} is the largest shell. */
        public List<List<double[]>> rings() { return rings; }
        /** Centroid of the first ring in unit-square coords. */
        public double[] centroid() { return centroid; }
    }

    /** Tunables for the vector emit. Defaults target few regions with bounded vertices. */
    public static final class Options {
        private double minAreaFraction = 0.0005;   // drop components < 0.05% of the frame
        private int maxRegions = 256;
        private double simplifyTolerancePx = 0.0;  // in source-pixel units; 0 = no simplification
        // Cap rings per region; <= 0 disables the cap.
        private int maxRings = 128;
        private Set<Integer> includeValues = null; // null or empty = all; else only these values
        private Set<Integer> excludeValues = null;

        public Options minAreaFraction(double v) { this.minAreaFraction = v; return this; }
        public Options maxRegions(int v) { this.maxRegions = v; return this; }
        public Options maxRings(int v) { this.maxRings = v; return this; }
        public Options simplifyTolerancePx(double v) { this.simplifyTolerancePx = v; return this; }
        public Options includeValues(Set<Integer> v) { this.includeValues = v; return this; }
        public Options excludeValues(Set<Integer> v) { this.excludeValues = v; return this; }
    }

    /**
     * Polygonize a whole-image discrete value grid. {@code values} is row-major {@code width*height}; pixels are
     * skipped only through the include/exclude options. Returns regions sorted by area desc, at most
     * {@code maxRegions}.
     */
    public static List<Region> polygonize(int[] values, int width, int height, Options opts) {
        // The product is taken in long, so a frame whose pixel count overflows int fails this
        // check instead of wrapping to a small number that might match.
        if (values.length != (long) width * height) {
            throw new IllegalArgumentException("values length " + values.length + " != " + width + "x" + height);
        }
        final long total = (long) width * height;
        final int[] component = new int[values.length];          // pixel -> component id, -1 = unassigned, -2 = skipped
        Arrays.fill(component, -1);
        final List<Region> out = new ArrayList<>();
        // iterative flood-fill stack; reused across components
        int[] stack = new int[Math.min(values.length, 1 << 16)];
        // every component gets its own id, also the ones that are dropped, so their pixels never join a later trace
        int nextId = 0;

        for (int start = 0; start < values.length; start++) {
            // A pixel already labelled by an earlier fill, or marked skipped, never seeds a new
            // component.
            if (component[start] != -1) continue;
            final int value = values[start];
            if (skip(value, opts)) { component[start] = -2; continue; } // sentinel: excluded, never re-walked

            final int id = nextId++;
            int sp = 0;
            stack = push(stack, sp++, start);
            // A pixel is labelled when pushed, not when popped, so it enters the stack at most
            // once.
            component[start] = id;
            long count = 0;
            // The bbox starts inverted so the first popped pixel sets all four bounds.
            int minX = width, minY = height, maxX = -1, maxY = -1;

            while (sp > 0) {
                int p = stack[--sp];
                // With width 10, p = 37 gives px 7 and py 3.
                final int px = p % width, py = p / width;
                count++;
                if (px < minX) minX = px; if (px > maxX) maxX = px;
                if (py < minY) minY = py; if (py > maxY) maxY = py;

                // 4-connectivity
                if (px > 0) sp = maybePush(values, component, stack, sp, p - 1, value, id);
                if (px < width - 1) sp = maybePush(values, component, stack, sp, p + 1, value, id);
                if (py > 0) sp = maybePush(values, component, stack, sp, p - width, value, id);
                if (py < height - 1) sp = maybePush(values, component, stack, sp, p + width, value, id);
                // maybePush writes without a bounds check, so at least five free slots past sp are
                // kept: the next pop frees one and up to four neighbours may be pushed.
                if (sp + 4 >= stack.length) stack = Arrays.copyOf(stack, Math.max(stack.length * 2, sp + 8));
            }

            // 500 pixels in a 1000 x 1000 frame give 0.0005. That equals the default minimum and
            // is kept, since only fractions below it are dropped.
            final double areaFraction = (double) count / (double) total;
            // The threshold is applied before tracing, so small components cost only the
            // flood-fill. Their pixels keep their own id, so later traces still treat them as
            // outside.
            if (areaFraction < opts.minAreaFraction) continue;

            List<List<double[]>> rings = traceRings(component, id, width, height, minX, minY, maxX, maxY);
            if (rings.isEmpty()) continue;
            rings = capRings(rings, opts.maxRings);
            if (opts.simplifyTolerancePx > 0) {
                // simplifySafely tries DP at the requested tolerance and then at halved ones, keeping the first result
                // that StreamingTessellator fully decomposes; otherwise it falls back to vertex cleaning only.
                rings = simplifySafely(rings, opts.simplifyTolerancePx);
                if (rings.isEmpty()) continue; // nothing left after cleaning
            }
            // This centroid belongs to whichever ring is first after cleaning and simplification,
            // not to the whole pixel set.
            final double[] centroid = ringCentroid(rings.get(0));
            // normalise to the unit square
            final List<List<double[]>> unit = new ArrayList<>(rings.size());
            for (List<double[]> r : rings) {
                List<double[]> u = new ArrayList<>(r.size());
                // Vertices lie on [0..width] x [0..height], so a ring on the right or bottom edge
                // reaches 1.0. In a 200 x 400 frame, vertex (50, 100) becomes (0.25, 0.25).
                for (double[] p : r) u.add(new double[]{p[0] / width, p[1] / height});
                unit.add(u);
            }
            out.add(new Region(value, count, minX, minY, maxX, maxY, unit, areaFraction,
                new double[]{centroid[0] / width, centroid[1] / height}));
        }

        // Sorting before the cap keeps the largest regions.
        out.sort(RasterPolygonizer::compareRegions);
        if (out.size() > opts.maxRegions) return new ArrayList<>(out.subList(0, opts.maxRegions));
        return out;
    }

    /**
     * Streaming polygonize for frames too large to hold as one {@code int[]}. Reads strip-by-strip via {@code reader}.
     * Connected components are labelled in one pass with 4-connectivity, unioned across rows and strip seams with a
     * union-find; each surviving component is then re-read over its bbox and traced. Coordinates are unit-square of
     * the FULL {@code width x height} frame.
     *
     * @param reader      frame reader — rows are full frame width, taken verbatim
     * @param stripHeight rows per read; bounds the resident strip
     */
    public static List<Region> polygonizeStreaming(RowReader reader, int width, int height,
                                                   int stripHeight, Options opts) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width and height must be positive, got " + width + "x" + height);
        }
        // Clamped to [1, height]: a stripHeight of 0 or less reads one row at a time, and one
        // larger than the frame reads it whole.
        final int strip = Math.max(1, Math.min(stripHeight, height));
        final long total = (long) width * height;

        final UnionFind uf = new UnionFind();
        int[] prevLabels = null;
        int[] prevValues = null;
        // Height 1000 with strips of 256 reads row ranges starting at 0, 256, 512 and 768, the
        // last holding 232 rows.
        for (int y0 = 0; y0 < height; y0 += strip) {
            final int rows = Math.min(strip, height - y0);
            final int[] band = reader.readRows(y0, rows);
            // Values past width*rows are ignored. A shorter array cannot be indexed by row, so it
            // is rejected.
            if (band.length < (long) width * rows) {
                throw new IllegalStateException("row reader returned " + band.length + " values for "
                    + width + "x" + rows + " at y=" + y0);
            }
            for (int r = 0; r < rows; r++) {
                final int y = y0 + r, base = r * width;
                final int[] labels = new int[width];
                Arrays.fill(labels, -1);
                for (int x = 0; x < width; x++) {
                    final int v = band[base + x];
                    if (skip(v, opts)) continue;
                    // A run of equal values along the row shares the label of its left neighbour.
                    // A new provisional label is made only where a run starts.
                    int label = (x > 0 && labels[x - 1] != -1 && band[base + x - 1] == v)
                        ? labels[x - 1] : uf.make(v, x, y);
                    labels[x] = label;
                    // prevLabels carries over from the last row of the previous strip, and that is
                    // what joins components across strip seams, not only across rows within a
                    // strip.
                    if (prevLabels != null && prevLabels[x] != -1 && prevValues[x] == v) {
                        // The label is replaced by the merged root, so the next pixel to the right
                        // inherits the root directly.
                        label = uf.union(label, prevLabels[x]);
                        labels[x] = label;
                    }
                    // Counted only after the union, so the pixel lands on the current root, which
                    // already holds the other root's count and bbox. Each non-skipped pixel is
                    // observed exactly once.
                    uf.observe(label, x, y);
                }
                prevLabels = labels;
                // The row's values are copied because the band array is replaced when the next
                // strip is read.
                prevValues = Arrays.copyOfRange(band, base, base + width);
            }
        }

        // survivors: apply the area threshold on the component, THEN the cap, biggest first
        final List<UnionFind.Stats> survivors = uf.roots(opts.minAreaFraction, total);
        // This is the same key as compareRegions. Ordering by count descending equals ordering by
        // areaFraction descending, because all regions share one total.
        survivors.sort((a, b) -> {
            int c = Long.compare(b.count, a.count);
            if (c != 0) return c;
            c = Integer.compare(a.minY, b.minY);
            if (c != 0) return c;
            c = Integer.compare(a.minX, b.minX);
            if (c != 0) return c;
            return Integer.compare(a.value, b.value);
        });
        // Only the first maxRegions survivors are re-read, so the cap also bounds the number of
        // extra passes over the reader.
        final int keep = Math.min(survivors.size(), opts.maxRegions);

        final List<Region> out = new ArrayList<>(keep);
        // The reader is asked again for arbitrary row ranges, so it must serve rows more than once
        // and out of order.
        for (int i = 0; i < keep; i++) {
            final UnionFind.Stats s = survivors.get(i);
            final int bw = s.maxX - s.minX + 1, bh = s.maxY - s.minY + 1;
            // re-materialize ONLY this component's bbox, strip by strip (memory = the winner's bbox)
            final int[] box = new int[bw * bh];
            for (int off = 0; off < bh; off += strip) {
                final int rows = Math.min(strip, bh - off);
                final int[] band = reader.readRows(s.minY + off, rows);
                for (int r = 0; r < rows; r++) {
                    // Band rows are full frame width, hence the r * width offset. Each row is
                    // sliced to the bbox columns.
                    System.arraycopy(band, r * width + s.minX, box, (off + r) * bw, bw);
                }
            }
            // Local ids: 0 marks the winner and -1 marks everything else, including same-valued
            // pixels of other components inside the bbox.
            final int[] component = new int[bw * bh];
            Arrays.fill(component, -1);
            // this flood-fill covers exactly the winner — it cannot merge into another component
            int sp = 0;
            int[] stack = new int[Math.min(bw * bh, 1 << 14)];
            // The seed is the component's first pixel in scan order, so it lies in the bbox and
            // holds s.value. Seed (12, 40) in a bbox starting at (10, 38) with bw 5 gives index
            // 2*5 + 2 = 12.
            final int seed = (s.seedY - s.minY) * bw + (s.seedX - s.minX);
            component[seed] = 0;
            stack = push(stack, sp++, seed);
            long count = 0;
            // All pixels of the component lie in its bbox, so a path between two of them never
            // leaves the box, and this fill recovers the whole component and nothing else.
            while (sp > 0) {
                final int p = stack[--sp];
                final int px = p % bw, py = p / bw;
                count++;
                // The stack grows before the pushes, keeping the same five-slot margin, because
                // maybePushLocal writes without a bounds check.
                if (sp + 4 >= stack.length) stack = Arrays.copyOf(stack, Math.max(stack.length * 2, sp + 8));
                if (px > 0)       sp = maybePushLocal(box, component, stack, sp, p - 1, s.value);
                if (px < bw - 1)  sp = maybePushLocal(box, component, stack, sp, p + 1, s.value);
                if (py > 0)       sp = maybePushLocal(box, component, stack, sp, p - bw, s.value);
                if (py < bh - 1)  sp = maybePushLocal(box, component, stack, sp, p + bw, s.value);
            }
            // Tracing happens in box-local coordinates. Everything outside the box counts as
            // outside, which fits because the component never extends past its bbox.
            List<List<double[]>> rings = traceRings(component, 0, bw, bh, 0, 0, bw - 1, bh - 1);
            if (rings.isEmpty()) continue;
            rings = capRings(rings, opts.maxRings);
            if (opts.simplifyTolerancePx > 0) {
                rings = simplifySafely(rings, opts.simplifyTolerancePx);
                if (rings.isEmpty()) continue;
            }
            final double[] centroid = ringCentroid(rings.get(0));
            final List<List<double[]>> unit = new ArrayList<>(rings.size());
            for (List<double[]> ring : rings) {
                final List<double[]> u = new ArrayList<>(ring.size());
                for (double[] p : ring) {
                    // Vertices are shifted back by the bbox origin, then normalised to the full
                    // frame. Local vertex (3, 0) of a box at (100, 20) in a 400 x 200 frame
                    // becomes (0.2575, 0.1).
                    u.add(new double[]{(p[0] + s.minX) / width, (p[1] + s.minY) / height});
                }
                unit.add(u);
            }
            out.add(new Region(s.value, count, s.minX, s.minY, s.maxX, s.maxY, unit,
                (double) count / (double) total,
                new double[]{(centroid[0] + s.minX) / width, (centroid[1] + s.minY) / height}));
        }
        out.sort(RasterPolygonizer::compareRegions);
        return out;
    }

    private static int maybePushLocal(int[] boxValues, int[] component, int[] stack, int sp, int q, int value) {
        if (component[q] == -1 && boxValues[q] == value) {
            component[q] = 0;
            stack[sp++] = q;
        }
        return sp;
    }

    /** Reads {@code rows} full-width rows starting at y0, returned row-major
     *  (at least {@code width*rows} values). */
    public interface RowReader extends java.io.Closeable {
        int[] readRows(int y0, int rows) throws IOException;

        /** Releases what the reader opened itself; nothing by default. */
        @Override
        default void close() throws IOException {
        }
    }

    /** Union-find over provisional component labels, tracking per-root area, aggregated bbox and a
     *  deterministic seed (smallest y, then x) for the targeted re-trace. A component's bbox is
     *  complete once the strips are done, so the area threshold applies to the whole component
     *  before the cap selects. */
    private static final class UnionFind {
        /**
         * These are parallel arrays indexed by label, starting at 1024 entries and doubling when
         * full. Only current roots hold meaningful count, bbox and seed.
         */
        private int[] parent = new int[1 << 10], size = new int[1 << 10], value = new int[1 << 10];
        private long[] count = new long[1 << 10];
        private int[] minX = new int[1 << 10], minY = new int[1 << 10], maxX = new int[1 << 10], maxY = new int[1 << 10];
        private int[] seedX = new int[1 << 10], seedY = new int[1 << 10];
        private int n = 0;

        /** Final statistics of one surviving root. */
        static final class Stats {
            final int value; final long count;
            final int minX, minY, maxX, maxY;
            final int seedX, seedY;

            Stats(int value, long count, int minX, int minY, int maxX, int maxY, int seedX, int seedY) {
                this.value = value; this.count = count; this.minX = minX; this.minY = minY;
                this.maxX = maxX; this.maxY = maxY; this.seedX = seedX; this.seedY = seedY;
            }
        }

        int make(int v, int x, int y) {
            if (n == parent.length) grow();
            parent[n] = n;
            size[n] = 1;
            value[n] = v;
            // A new label starts empty, with count 0 and an inverted bbox that observe fills in.
            count[n] = 0;
            minX[n] = Integer.MAX_VALUE; minY[n] = Integer.MAX_VALUE;
            maxX[n] = -1; maxY[n] = -1;
            seedX[n] = x; seedY[n] = y;       // scan order: first touch is the minimal (y, x) of this label
            return n++;
        }

        private void grow() {
            final int cap = parent.length * 2;
            parent = Arrays.copyOf(parent, cap);
            size = Arrays.copyOf(size, cap);
            value = Arrays.copyOf(value, cap);
            count = Arrays.copyOf(count, cap);
            minX = Arrays.copyOf(minX, cap); minY = Arrays.copyOf(minY, cap);
            maxX = Arrays.copyOf(maxX, cap); maxY = Arrays.copyOf(maxY, cap);
            seedX = Arrays.copyOf(seedX, cap); seedY = Arrays.copyOf(seedY, cap);
        }

        int find(int a) {
            int r = a;
            while (parent[r] != r) r = parent[r];
            // The second pass points every label on the path straight at the root.
            while (parent[a] != r) { final int next = parent[a]; parent[a] = r; a = next; }
            return r;
        }

        /** Unions the roots of labels {@code a}, {@code b} (union by size) and returns the root. */
        int union(int a, int b) {
            int ra = find(a), rb = find(b);
            if (ra == rb) return ra;
            // Union is by size, where size counts merged labels, not pixels.
            if (size[ra] < size[rb]) { final int t = ra; ra = rb; rb = t; }
            parent[rb] = ra;
            size[ra] += size[rb];
            // Statistics move onto the surviving root. The entries of rb go stale but are never
            // read again, because find no longer returns rb.
            count[ra] += count[rb];
            if (minX[rb] < minX[ra]) minX[ra] = minX[rb];
            if (minY[rb] < minY[ra]) minY[ra] = minY[rb];
            if (maxX[rb] > maxX[ra]) maxX[ra] = maxX[rb];
            if (maxY[rb] > maxY[ra]) maxY[ra] = maxY[rb];
            // The seed stays the minimum in (y, x) order, so it is the same pixel whichever way
            // the union went.
            if (seedY[rb] < seedY[ra] || (seedY[rb] == seedY[ra] && seedX[rb] < seedX[ra])) {
                seedX[ra] = seedX[rb]; seedY[ra] = seedY[rb];
            }
            return ra;
        }

        void observe(int label, int x, int y) {
            final int r = find(label);
            count[r]++;
            if (x < minX[r]) minX[r] = x;
            if (x > maxX[r]) maxX[r] = x;
            if (y < minY[r]) minY[r] = y;
            if (y > maxY[r]) maxY[r] = y;
            if (y < seedY[r] || (y == seedY[r] && x < seedX[r])) { seedX[r] = x; seedY[r] = y; }
        }

        /** Surviving component roots: empty roots excluded, whole-component area not below the threshold. */
        List<Stats> roots(double minAreaFraction, long total) {
            final List<Stats> out = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Only roots carry merged statistics. A root with count 0 has no pixel to seed a
                // fill.
                if (find(i) != i || count[i] == 0) continue;
                // With total 1,000,000 and the default 0.0005, a component needs at least 500
                // pixels.
                if ((double) count[i] / (double) total < minAreaFraction) continue;
                out.add(new Stats(value[i], count[i], minX[i], minY[i], maxX[i], maxY[i], seedX[i], seedY[i]));
            }
            return out;
        }
    }

    /** Deterministic region order, identical for the in-memory and streaming entry points. */
    private static int compareRegions(Region a, Region b) {
        // Largest first. Ties go to the topmost bbox, then the leftmost, then the smaller value,
        // so equal input always gives the same order.
        int c = Double.compare(b.areaFraction, a.areaFraction);
        if (c != 0) return c;
        c = Integer.compare(a.minY, b.minY);
        if (c != 0) return c;
        c = Integer.compare(a.minX, b.minX);
        if (c != 0) return c;
        return Integer.compare(a.value, b.value);
    }

    private static boolean skip(int value, Options o) {
        // Exclusion is checked first, so a value present in both sets is skipped.
        if (o.excludeValues != null && o.excludeValues.contains(value)) return true;
        return o.includeValues != null && !o.includeValues.isEmpty() && !o.includeValues.contains(value);
    }

    private static int[] push(int[] s, int sp, int v) {
        if (sp >= s.length) s = Arrays.copyOf(s, Math.max(s.length * 2, sp + 8));
        s[sp] = v;
        return s;
    }

    private static int maybePush(int[] values, int[] component, int[] stack, int sp, int q, int value, int id) {
        if (component[q] == -1 && values[q] == value) {
            component[q] = id;
            stack[sp++] = q;
        }
        return sp;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Pixel-boundary contour trace.
    //
    // A pixel is INSIDE if component[y*width+x] == id; OUTSIDE otherwise (including off-frame — that closes rings at the
    // image edge). The boundary runs along the pixel grid lines between an inside pixel and an outside one.
    //
    // Grid coordinates (gx,gy): vertex (gx,gy) sits at the top-left corner of pixel (gx,gy). A boundary ring lives on the
    // vertex grid [0..width] x [0..height]. Rings are discovered by scanning for inside pixels whose top neighbour is
    // outside and walking the closed edge loop from each not-yet-visited such top edge.
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Trace all boundary rings of component {@code id} (bbox {@code [minX..maxX] x [minY..maxY]}). Returns rings in
     * pixel-grid coordinates ({@code x = gx}, {@code y = gy}, y-down), each CLOSED (last == first). Rings with positive
     * {@link #signedArea} are shells, largest first; the holes follow all shells.
     */
    private static List<List<double[]>> traceRings(int[] component, int id, int width, int height,
                                                   int minX, int minY, int maxX, int maxY) {
        final Set<Long> usedEdge = new HashSet<>();          // directed edge keys already walked
        final List<List<double[]>> outer = new ArrayList<>();
        final List<List<double[]>> holes = new ArrayList<>();

        // Every ring, shell or hole, has at least one top edge (an inside pixel with an outside
        // pixel above), so scanning top edges finds them all. usedEdge stops a ring from being
        // walked again from another of its top edges.
        for (int py = minY; py <= maxY; py++) {
            for (int px = minX; px <= maxX; px++) {
                if (!inside(component, id, width, height, px, py)) continue;
                // top edge: the pixel above is outside; start a ring walk heading east if not yet used
                if (!inside(component, id, width, height, px, py - 1)
                        && !usedEdge.contains(edgeKey(px, py, 0))) {
                    List<double[]> ring = walk(component, id, width, height, px, py, usedEdge);
                    // Four points are a triangle plus the closing repeat. Anything shorter
                    // encloses no area.
                    if (ring.size() >= 4) {
                        // Walking east along a top edge keeps the inside on the right in this
                        // y-down frame, so shells get positive shoelace area and holes negative. A
                        // single pixel traces (0,0),(1,0),(1,1),(0,1) with area +1.
                        if (signedArea(ring) > 0) outer.add(ring); else holes.add(ring);
                    }
                }
            }
        }
        final List<List<double[]>> rings = new ArrayList<>(outer.size() + holes.size());
        // Largest shell first.
        if (outer.size() > 1) outer.sort((a, b) -> Double.compare(Math.abs(signedArea(b)), Math.abs(signedArea(a))));
        rings.addAll(outer);
        rings.addAll(holes);
        // Clean rings so each survives StreamingTessellator. Two steps per ring:
        //  (1) removeDegeneracies -- drop duplicate vertices and back-tracking spikes.
        //  (2) splitSelfTouching  -- split the ring at repeated vertices into separate loops.
        // Every resulting loop must keep at least 4 vertices including its closing one.
        final List<List<double[]>> cleaned = new ArrayList<>(rings.size());
        // Cleaning keeps the shells-then-holes order, but loops split from one ring are ordered
        // among themselves by size.
        for (int i = 0; i < rings.size(); i++) {
            List<double[]> c = removeDegeneracies(rings.get(i));
            if (c.size() < 4) continue;
            for (List<double[]> loop : splitSelfTouching(c)) {
                if (loop.size() >= 4) cleaned.add(loop);
            }
        }
        return cleaned;
    }

    private static boolean inside(int[] component, int id, int width, int height, int x, int y) {
        // Off-frame counts as outside, so a component touching the image edge still closes along
        // the frame border.
        if (x < 0 || y < 0 || x >= width || y >= height) return false;
        return component[y * width + x] == id;
    }

    private static long edgeKey(int gx, int gy, int dir) {
        // gx sits above bit 34, gy from bit 2 up, and the direction in the low two bits.
        // edgeKey(3, 5, 1) = 3·2^34 + 5·4 + 1 = 51539607573.
        return (((long) gx) << 34) | (((long) gy) << 2) | dir;
    }

    /**
     * Walk one closed boundary ring of the component starting at the top edge of pixel (sx,sy), heading east. At each
     * grid vertex {@link #nextDir} picks the outgoing edge. The walk ends when it is back at the start heading east, or
     * after {@code 4*width*height} steps. Directions in a y-down frame: 0=+x (east), 1=+y (south), 2=-x (west),
     * 3=-y (north).
     */
    private static List<double[]> walk(int[] component, int id, int width, int height, int sx, int sy, Set<Long> usedEdge) {
        List<double[]> ring = new ArrayList<>();
        int x = sx, y = sy, dir = 0; // dir 0 = +x (east), along the top edge of the start pixel
        // The step limit of 4*width*height ends the loop even if nextDir never returns to the
        // start heading east.
        do {
            // Every directed edge walked is recorded, including the first, so traceRings never
            // starts a second walk on this ring.
            usedEdge.add(edgeKey(x, y, dir));
            ring.add(new double[]{x, y});
            switch (dir) { case 0: x++; break; case 1: y++; break; case 2: x--; break; default: y--; break; }
            // choose the next direction at the new vertex
            dir = nextDir(component, id, width, height, x, y, dir);
        } while (!(x == sx && y == sy && dir == 0) && ring.size() <= 4L * width * height);
        // The start vertex is repeated so the ring is closed, as signedArea and the cleaners
        // expect.
        if (!ring.isEmpty()) ring.add(new double[]{ring.get(0)[0], ring.get(0)[1]}); // close
        return ring;
    }

    /** At grid vertex (gx,gy) with incoming direction {@code incoming}, choose the outgoing boundary edge. */
    private static int nextDir(int[] component, int id, int width, int height, int gx, int gy, int incoming) {
        // the four pixels around this vertex: NW=(gx-1,gy-1), NE=(gx,gy-1), SW=(gx-1,gy), SE=(gx,gy)
        boolean nw = inside(component, id, width, height, gx - 1, gy - 1);
        boolean ne = inside(component, id, width, height, gx, gy - 1);
        boolean sw = inside(component, id, width, height, gx - 1, gy);
        boolean se = inside(component, id, width, height, gx, gy);

        // An outgoing edge is a boundary edge when the pixel on one fixed side of it is inside and the other is outside.
        boolean canRight = se && !ne;   // moving +x: pixel below inside, pixel above outside
        boolean canDown  = sw && !se;   // moving +y: pixel left inside, pixel right outside
        boolean canLeft  = nw && !sw;   // moving -x
        boolean canUp    = ne && !nw;   // moving -y

        // Saddle: the inside pixels touch only diagonally (nw&&se, or ne&&sw, with the other two outside), so two
        // continuations exist. Prefer turning right, then turning left.
        boolean saddle = (nw && se && !ne && !sw) || (ne && sw && !nw && !se);
        // Turning right at a saddle keeps the walk around the pixel it is already following, so
        // two pixels that meet only at a corner are never joined through it, which matches the
        // 4-connected labelling. Arriving east with SW and NE inside, the right turn goes south
        // along the east side of SW.
        if (saddle) {
            int right = (incoming + 1) & 3;
            if (allowed(right, canRight, canDown, canLeft, canUp)) return right;
            int left = (incoming + 3) & 3;
            if (allowed(left, canRight, canDown, canLeft, canUp)) return left;
        }

        // Otherwise take the first boundary edge in the fixed order east, south, west, north.
        if (canRight) return 0;
        if (canDown)  return 1;
        if (canLeft)  return 2;
        if (canUp)    return 3;
        // This is reached only with all four pixels inside or all outside, which a vertex reached
        // along a boundary edge does not have.
        return incoming; // no boundary edge leaves this vertex
    }

    private static boolean allowed(int dir, boolean right, boolean down, boolean left, boolean up) {
        return switch (dir) { case 0 -> right; case 1 -> down; case 2 -> left; default -> up; };
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Ring cleaning so the emitted rings can be decomposed by StreamingTessellator: duplicate vertices, back-tracking
    // spikes and self-touching rings are removed or split.
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Remove consecutive duplicate vertices and back-tracking spikes (a vertex whose neighbours coincide), preserving
     * the closing vertex. Returns the cleaned closed ring, or an empty list if fewer than 3 vertices remain. Operates on
     * a CLOSED input ring (last == first) and returns a CLOSED ring.
     */
    static List<double[]> removeDegeneracies(List<double[]> ring) {
        // strip the closing duplicate; work on the open vertex cycle
        List<double[]> pts = new ArrayList<>(ring.subList(0, Math.max(0, ring.size() - 1)));
        // Both passes repeat until neither changes anything, because removing one spike can expose
        // another.
        boolean changed = true;
        while (changed && pts.size() > 2) {
            changed = false;
            // Iterating from the end keeps the indices below i valid while removing. Index i+1
            // wraps to 0, so the edge from the last vertex back to the first is checked too.
            for (int i = pts.size() - 1; i >= 0 && pts.size() > 2; i--) {
                double[] a = pts.get(i);
                double[] b = pts.get((i + 1) % pts.size());
                if (a[0] == b[0] && a[1] == b[1]) {          // duplicate consecutive vertex -> zero-length edge
                    pts.remove(i);
                    changed = true;
                }
            }
            for (int i = pts.size() - 1; i >= 0 && pts.size() > 2; i--) {
                double[] prev = pts.get((i - 1 + pts.size()) % pts.size());
                double[] next = pts.get((i + 1) % pts.size());
                // prev == next: the ring runs out to vertex i and straight back (zero-area spike)
                if (prev[0] == next[0] && prev[1] == next[1]) {
                    pts.remove(i); // drop the spike's tip
                    // the tip's neighbours now coincide; drop one of them as well
                    int j = Math.min(i, pts.size() - 1);
                    if (pts.size() > 2) pts.remove(j % pts.size());
                    changed = true;
                }
            }
        }
        // Fewer than three vertices enclose nothing. The empty result makes every caller's size
        // check drop the ring.
        if (pts.size() < 3) return List.of();
        List<double[]> out = new ArrayList<>(pts.size() + 1);
        out.addAll(pts);
        out.add(new double[]{pts.get(0)[0], pts.get(0)[1]}); // re-close
        return out;
    }

    /**
     * Split a CLOSED ring that touches itself at a repeated vertex into separate loops: whenever the walk returns to a
     * vertex already on the current path, the stretch between the two visits is cut off as its own closed loop (kept if
     * it has at least 3 vertices). Returns the loops largest first, or an empty list if none survives.
     */
    static List<List<double[]>> splitSelfTouching(List<double[]> ring) {
        // This view omits the closing repeat, so the start vertex is not mistaken for a return
        // visit at the end.
        List<double[]> pts = ring.subList(0, Math.max(0, ring.size() - 1));
        Map<Long, Integer> seen = new HashMap<>();          // vertex key -> position on the current path
        List<List<double[]>> loops = new ArrayList<>();
        List<double[]> current = new ArrayList<>();
        for (double[] p : pts) {
            long key = (long) Double.hashCode(p[0]) << 32 ^ Double.hashCode(p[1]);
            Integer at = seen.get(key);
            if (at != null && at < current.size()) {
                // The path A, B, C, D followed by B again cuts off B, C, D (closed as B, C, D, B)
                // and leaves A, B on the path.
                List<double[]> lobe = new ArrayList<>(current.subList(at, current.size()));
                if (lobe.size() >= 3) {
                    lobe.add(new double[]{lobe.get(0)[0], lobe.get(0)[1]}); // close
                    loops.add(lobe);
                }
                // unwind the path back to the first visit of this vertex
                while (current.size() > at) {
                    double[] removed = current.remove(current.size() - 1);
                    seen.remove((long) Double.hashCode(removed[0]) << 32 ^ Double.hashCode(removed[1]));
                }
            }
            seen.put(key, current.size());
            current.add(p);
        }
        // What remains after all cuts is the main loop, closed like the lobes.
        if (current.size() >= 3) {
            List<double[]> tail = new ArrayList<>(current);
            tail.add(new double[]{tail.get(0)[0], tail.get(0)[1]}); // close
            loops.add(tail);
        }
        if (loops.isEmpty()) return List.of();
        loops.sort((a, b) -> Double.compare(Math.abs(signedArea(b)), Math.abs(signedArea(a)))); // big loops first
        return loops;
    }

    /**
     * Bound the ring count per region to {@code maxRings} ({@code <= 0} disables the cap). All shells are kept; the
     * remaining budget goes to the largest holes, surplus holes (smallest first) are dropped.
     */
    static List<List<double[]>> capRings(List<List<double[]>> rings, int maxRings) {
        // Under the cap the list comes back unchanged, so shells and holes keep their traced
        // order.
        if (maxRings <= 0 || rings.size() <= maxRings) return rings;
        // partition: shells (positive area) and holes
        List<List<double[]>> shells = new ArrayList<>(), holes = new ArrayList<>();
        for (List<double[]> r : rings) (signedArea(r) > 0 ? shells : holes).add(r);
        // holes largest-first, keep up to the remaining budget
        holes.sort((a, b) -> Double.compare(Math.abs(signedArea(b)), Math.abs(signedArea(a))));
        List<List<double[]>> out = new ArrayList<>(maxRings);
        // Shells are never dropped, so the result is longer than maxRings when there are more
        // shells than that. maxRings 3 with 2 shells and 5 holes keeps both shells and the largest
        // hole.
        out.addAll(shells);
        for (List<double[]> h : holes) { if (out.size() >= maxRings) break; out.add(h); }
        return out;
    }

    /**
     * Signed area of a CLOSED ring (shoelace). {@code > 0} ⇒ a shell as returned by {@link #traceRings};
     * {@code < 0} ⇒ a hole. Magnitude is the polygon area in the ring's coordinate units squared.
     */
    static double signedArea(List<double[]> ring) {
        double a = 0;
        int n = ring.size() - 1; // closed: last == first, so skip the duplicate
        for (int i = 0; i < n; i++) {
            double[] p = ring.get(i), q = ring.get(i + 1);
            a += p[0] * q[1] - q[0] * p[1];
        }
        // (0,0),(2,0),(2,1),(0,1),(0,0) sums to 4, giving area +2.
        return a / 2.0;
    }

    private static double[] ringCentroid(List<double[]> ring) {
        double cx = 0, cy = 0, a = 0;
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            double[] p = ring.get(i), q = ring.get(i + 1);
            double cross = p[0] * q[1] - q[0] * p[1];
            a += cross;
            cx += (p[0] + q[0]) * cross;
            cy += (p[1] + q[1]) * cross;
        }
        // The test is on twice the signed area, before halving.
        if (Math.abs(a) < 1e-12) {
            // degenerate sliver: fall back to vertex-mean so the anchor is still finite.
            double sx = 0, sy = 0; int c = 0;
            for (int i = 0; i < ring.size() - 1; i++) { sx += ring.get(i)[0]; sy += ring.get(i)[1]; c++; }
            return new double[]{sx / Math.max(1, c), sy / Math.max(1, c)};
        }
        a *= 0.5;
        // For the square (0,0),(2,0),(2,2),(0,2), a = 8 (halved to 4) and cx = 24 / 24 = 1, so the
        // centroid is (1, 1).
        return new double[]{cx / (6.0 * a), cy / (6.0 * a)};
    }

    /**
     * Simplify the whole ring family so the emitted polygons are indexable.
     *
     * <p>Douglas–Peucker is tried at the requested tolerance and then at up to four successively halved tolerances; the
     * first attempt whose rings {@link #indexable} accepts wins. If none does, the rings are returned with only
     * {@link #removeDegeneracies} applied, without a further indexability check. Rings that shrink below 4 vertices
     * are dropped.
     */
    static List<List<double[]>> simplifySafely(List<List<double[]>> rings, double tolerance) {
        double tol = tolerance;
        // A tolerance of 2 tries 2, 1, 0.5, 0.25 and 0.125.
        for (int attempt = 0; attempt < 5 && tol > 0; attempt++, tol /= 2.0) {
            List<List<double[]>> out = new ArrayList<>(rings.size());
            for (List<double[]> r : rings) {
                List<double[]> s = removeDegeneracies(simplifyRing(r, tol));
                if (s.size() >= 4) out.add(s);
            }
            // The isEmpty test matters because indexable accepts an empty family: with no shells
            // nothing is streamed.
            if (!out.isEmpty() && indexable(out)) return out;
        }
        // Last resort: cleaning only, no simplification.
        List<List<double[]>> out = new ArrayList<>(rings.size());
        // This fallback result is not checked by indexable and may be empty.
        for (List<double[]> r : rings) {
            List<double[]> c = removeDegeneracies(r);
            if (c.size() >= 4) out.add(c);
        }
        return out;
    }

    /**
     * Whether {@link StreamingTessellator} decomposes this ring family. Assembles shells + holes into
     * {@link XYPolygon}s and drives a full {@code stream}: an {@link IllegalArgumentException} means the geometry is
     * rejected.
     */
    static boolean indexable(List<List<double[]>> rings) {
        for (XYPolygon polygon : assemble(rings)) {
            // Only IllegalArgumentException counts as rejection. Any other exception from the
            // tessellator reaches the caller.
            try {
                StreamingTessellator.TriangleStream triangles = StreamingTessellator.stream(polygon, true, true);
                while (triangles.hasNext()) triangles.next();   // drive the full streaming decomposition
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pair shells with their holes by containment (the first shell that encloses the hole's first vertex). Holes that
     * fall outside every shell are dropped.
     */
    private static List<XYPolygon> assemble(List<List<double[]>> rings) {
        List<List<double[]>> shells = new ArrayList<>(), holes = new ArrayList<>();
        for (List<double[]> r : rings) (signedArea(r) > 0 ? shells : holes).add(r);
        if (shells.isEmpty()) return List.of();
        List<List<XYPolygon>> attached = new ArrayList<>(shells.size());
        for (int i = 0; i < shells.size(); i++) attached.add(new ArrayList<>());
        for (List<double[]> hole : holes) {
            // Holes that fall inside no shell are left out of this check only. The ring list
            // itself is not changed.
            int owner = containingShell(shells, hole);
            if (owner >= 0) attached.get(owner).add(xy(hole));
        }
        List<XYPolygon> out = new ArrayList<>(shells.size());
        for (int i = 0; i < shells.size(); i++) {
            List<XYPolygon> h = attached.get(i);
            out.add(xy(shells.get(i), h.toArray(new XYPolygon[0])));
        }
        return out;
    }

    private static int containingShell(List<List<double[]>> shells, List<double[]> hole) {
        // The first shell in list order that encloses the hole's first vertex wins.
        double[] p = hole.get(0);
        for (int i = 0; i < shells.size(); i++) if (encloses(shells.get(i), p[0], p[1])) return i;
        return -1;
    }

    /** Ray-cast point-in-ring over the closed vertex cycle. */
    private static boolean encloses(List<double[]> ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double xi = ring.get(i)[0], yi = ring.get(i)[1];
            double xj = ring.get(j)[0], yj = ring.get(j)[1];
            // The crossing test needs yi and yj on opposite sides of y, so the division never sees
            // yj == yi. The closing repeat forms a zero-length edge that never counts.
            if (((yi > y) != (yj > y)) && (x < (xj - xi) * (y - yi) / (yj - yi) + xi)) in = !in;
        }
        return in;
    }

    private static XYPolygon xy(List<double[]> ring, XYPolygon... holes) {
        // Coordinates are narrowed to float, and the ring is passed closed, with its first point
        // repeated last.
        float[] xs = new float[ring.size()];
        float[] ys = new float[ring.size()];
        for (int i = 0; i < ring.size(); i++) { xs[i] = (float) ring.get(i)[0]; ys[i] = (float) ring.get(i)[1]; }
        return new XYPolygon(xs, ys, holes);
    }

    /**
     * Douglas–Peucker on a CLOSED ring (last == first). Splits the open vertex cycle at vertex 0 and the vertex farthest
     * from it and simplifies each arc. Returns a closed ring again. A ring that would keep fewer than 3 vertices is
     * returned as-is.
     */
    static List<double[]> simplifyRing(List<double[]> ring, double tolerance) {
        if (ring.size() <= 4) return ring; // triangle + repeat: already minimal
        List<double[]> open = ring.subList(0, ring.size() - 1); // drop the closing duplicate
        // split anchors: vertex 0 and the vertex farthest from it
        boolean[] keep = new boolean[open.size()];
        keep[0] = true;
        // Vertex 0 and the vertex farthest from it split the cycle into two arcs, each with a
        // chord whose ends differ.
        int far = 1;
        double best = -1;
        for (int i = 1; i < open.size(); i++) { double d = dist2(open.get(0), open.get(i)); if (d > best) { best = d; far = i; } }
        keep[far] = true;
        dp(open, 0, far, tolerance, keep);
        // The second arc runs from far to the end, and dp closes it back on vertex 0.
        dp(open, far, open.size(), tolerance, keep);
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < open.size(); i++) if (keep[i]) out.add(open.get(i));
        if (out.size() < 3) return ring; // never collapse a region to nothing
        out.add(new double[]{out.get(0)[0], out.get(0)[1]});
        return out;
    }

    private static void dp(List<double[]> pts, int from, int toExclusive, double tol, boolean[] keep) {
        int last = (toExclusive == pts.size()) ? 0 : toExclusive; // the closing segment wraps to index 0
        if (toExclusive - from < 2) return;
        double[] a = pts.get(from), b = pts.get(last);
        double worst = -1;
        int idx = -1;
        for (int i = from + 1; i < toExclusive; i++) {
            double d = pointSegDist(pts.get(i), a, b);
            if (d > worst) { worst = d; idx = i; }
        }
        // With tol 0.5, a vertex 0.4 off a straight run is dropped.
        if (idx > 0 && worst > tol) {
            keep[idx] = true;
            dp(pts, from, idx, tol, keep);
            dp(pts, idx, toExclusive, tol, keep);
        }
    }

    private static double dist2(double[] a, double[] b) {
        double dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    private static double pointSegDist(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        if (len2 == 0) return Math.sqrt(dist2(p, a));
        double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2;
        // The clamp makes a vertex beyond either end of the chord measure to the nearer endpoint.
        t = Math.max(0, Math.min(1, t));
        double px = a[0] + t * dx, py = a[1] + t * dy;
        double ex = p[0] - px, ey = p[1] - py;
        return Math.sqrt(ex * ex + ey * ey);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Convenience: read band samples from an image and turn continuous samples into the discrete `values` grid.
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Integer samples of one band of the image, row-major. A {@code band} past the last band reads the last band.
     */
    public static int[] classValues(BufferedImage image, int band) {
        Raster raster = image.getRaster();
        int w = raster.getWidth(), h = raster.getHeight();
        int b = Math.min(band, raster.getNumBands() - 1);
        int[] out = new int[w * h];
        // Reading starts at the raster's own origin, so rasters whose minX or minY is not zero are
        // read whole.
        raster.getSamples(raster.getMinX(), raster.getMinY(), w, h, b, out);
        return out;
    }

    /**
     * Double samples of one band of the image, row-major. A {@code band} past the last band reads the last band.
     */
    public static double[] sampleValues(BufferedImage image, int band) {
        Raster raster = image.getRaster();
        int w = raster.getWidth(), h = raster.getHeight();
        int b = Math.min(band, raster.getNumBands() - 1);
        double[] out = new double[w * h];
        raster.getSamples(raster.getMinX(), raster.getMinY(), w, h, b, out);
        return out;
    }

    /** Buckets each sample by the sorted boundaries: the bucket is the number of boundaries below the sample, a sample
     *  equal to a boundary goes to the bucket above it, and NaN maps to {@code -1}. */
    public static int[] quantize(double[] samples, double[] boundaries) {
        // Sorting a copy leaves the caller's boundaries in their original order.
        double[] sorted = boundaries.clone();
        Arrays.sort(sorted);
        int[] out = new int[samples.length];
        for (int i = 0; i < samples.length; i++) {
            double v = samples[i];
            if (Double.isNaN(v)) { out[i] = -1; continue; }
            int idx = Arrays.binarySearch(sorted, v);
            // With boundaries {10, 20}: 5 gives 0, 10 gives 1, 15 gives 1, 20 gives 2 and 25 gives
            // 2.
            out[i] = (idx >= 0) ? idx + 1 : -idx - 1;
        }
        return out;
    }

    /** Pixel count per value — the histogram, handy for diagnosing dominance / degenerate values before emitting. */
    public static Map<Integer, Long> histogram(int[] values) {
        Map<Integer, Long> counts = new HashMap<>();
        for (int v : values) counts.merge(v, 1L, Long::sum);
        return counts;
    }
}
