/*
 * Keeps decoded strips keyed by their strip-aligned Y, evicting least-recently-used strips once
 * their summed byte size exceeds a budget. Strip.of picks compact byte storage when every value
 * fits in 0–255, and otherwise keeps the int array. copyRow widens the stored values back to ints.
 * The field held must always equal the sum of sizeBytes over the map, and put keeps it that way on
 * insert, replace and eviction.
 */
package io.obronor.ingest.content.enrich;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte-budgeted, LRU-evictable holder for decoded TIFF strips.
 *
 * <p>A decoded strip is an immutable {@code width × height} array. Storing the common
 * 0–255 case as a {@code byte} (unsigned-widened at read) quarters the footprint versus a
 * per-pixel {@code int[]}.
 */
final class DecodedStrips {

    /** Default memory budget for decoded strips. */
    static final long DEFAULT_BUDGET_BYTES = 48L * 1024 * 1024;

    /**
     * One decoded strip: strip-local pixel {@code (col, row)} sits at {@code row * width + col}.
     * Exactly one of {@code bytes} (all values 0–255) / {@code ints} (any other value) is populated.
     */
    static final class Strip {
        final int width;
        final int height;
        private final byte[] bytes;
        private final int[] ints;

        private Strip(int width, int height, byte[] bytes, int[] ints) {
            this.width = width;
            this.height = height;
            this.bytes = bytes;
            this.ints = ints;
        }

        /**
         * A single value outside 0–255 keeps the caller's int array itself. For a 100×16 strip of
         * 8-bit values, the byte form takes 1600 bytes instead of 6400.
         */
        static Strip of(int[] values, int width, int height) {
            for (int v : values) {
                if (v < 0 || v > 255) return new Strip(width, height, null, values);
            }
            byte[] b = new byte[values.length];
            // The cast keeps the low 8 bits, so 200 is stored as -56 and restored to 200 by the &
            // 0xff in copyRow.
            for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
            return new Strip(width, height, b, null);
        }

        long sizeBytes() {
            return bytes != null ? bytes.length : 4L * ints.length;
        }

        /** Unsigned-copies {@code count} pixels of strip-local row {@code row} into {@code dst}. */
        void copyRow(int row, int[] dst, int dstOffset, int count) {
            // No check against width or height: the caller must keep row below height and count
            // within width.
            int from = row * width;
            if (ints != null) {
                System.arraycopy(ints, from, dst, dstOffset, count);
            } else {
                for (int i = 0; i < count; i++) dst[dstOffset + i] = bytes[from + i] & 0xff;
            }
        }
    }

    private final long budgetBytes;
    // Access-ordered LinkedHashMap as the LRU: touching via get() moves the entry to MRU.
    private final LinkedHashMap<Integer, Strip> strips = new LinkedHashMap<>(16, 0.75f, true);
    private long held;

    DecodedStrips(long budgetBytes) {
        this.budgetBytes = budgetBytes;
    }

    /**
     * Looks up a strip by its strip-aligned base Y and refreshes its recency.
     *
     * @return the strip, or null on a cache miss
     */
    Strip get(int alignedY) {
        return strips.get(alignedY);
    }

    /**
     * Stores a freshly decoded strip and evicts least-recently-used strips until the holdings
     * fit the budget (the just-inserted strip is never evicted by its own insertion — a single
     * strip larger than the whole budget stays held).
     */
    void put(int alignedY, Strip strip) {
        Strip previous = strips.put(alignedY, strip);
        // Replacing a strip under the same key subtracts the old size, so a 1600-byte strip
        // replaced by a 6400-byte one adds 4800.
        held += strip.sizeBytes() - (previous == null ? 0 : previous.sizeBytes());
        // Access order means iteration starts at the least recently used strip.
        Iterator<Map.Entry<Integer, Strip>> lru = strips.entrySet().iterator();
        while (held > budgetBytes && lru.hasNext()) {
            Map.Entry<Integer, Strip> eldest = lru.next();
            // The new strip is the most recently used, so the loop reaches it only after every
            // other strip has gone.
            if (eldest.getKey() == alignedY) continue; // never evict the strip being inserted
            held -= eldest.getValue().sizeBytes();
            // Removal goes through the iterator so the map and the iteration stay consistent.
            lru.remove();
        }
    }

    /** Current memory holdings, for accounting assertions. */
    long heldBytes() {
        return held;
    }

    /** Current strip count, for accounting assertions. */
    int size() {
        return strips.size();
    }
}
