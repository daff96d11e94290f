/*
 * Keeps a size-bounded least-recently-used map of fixed-size byte blocks keyed by URL and block
 * index, plus a map of recorded object lengths, and is shared through a context map by from. put
 * stores a block and evicts the oldest entries until the held total fits the budget. Every map
 * access is synchronized on the instance, so channels on different threads can share one cache.
 */
package io.obronor.ingest.content.enrich.raster;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Bounded LRU block cache shared by the {@link HttpRangeChannel}s one ingest request opens over
 * the same object, so repeated reads of the same byte ranges are served from memory.
 *
 * <p>Blocks are coarse ({@link #BLOCK_BYTES}): a read is served from the blocks overlapping it,
 * and blocks missing from the cache are fetched whole with bounded GETs. Objects larger than the
 * budget are fetched in runs of missing blocks; a whole object that fits the budget is fetched
 * on its first read and then served from memory.</p>
 *
 * <p>Attached to a context under {@link #CONTEXT_KEY}, so the cache lives as long as that
 * context map.</p>
 */
final class RangeCache {

    /** Context key the cache rides under; content processors must treat it as opaque. */
    static final String CONTEXT_KEY = "_raster_range_cache";

    /** Default per-request budget. */
    static final long DEFAULT_BUDGET_BYTES = 32L * 1024 * 1024;

    /** Block size. */
    static final int BLOCK_BYTES = 512 * 1024;

    /**
     * Record equality lets (url, index) pairs serve directly as map keys.
     */
    private record Block(String url, long index) {}

    private final long budgetBytes;
    private final Map<String, Long> lengths = new HashMap<>();
    /**
     * accessOrder=true makes get and put move an entry to the tail, so iteration starts at the
     * least recently used block.
     */
    private final LinkedHashMap<Block, byte[]> blocks = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Running sum of stored block lengths, kept in step by put and compared against budgetBytes.
     */
    private long held;

    RangeCache(long budgetBytes) {
        // Guarantees one full block always fits: the budget must be at least 524,288 bytes.
        if (budgetBytes < BLOCK_BYTES) {
            throw new IllegalArgumentException("budget must hold at least one block: " + budgetBytes);
        }
        this.budgetBytes = budgetBytes;
    }

    /**
     * Returns the request-scoped cache in the context if present, creates one under
     * {@link #CONTEXT_KEY} if the context is mutable, and returns null otherwise.
     */
    static RangeCache from(Map<String, Object> context) {
        if (context == null) {
            return null;
        }
        // A value of any other type under the key is overwritten by a fresh cache below.
        Object existing = context.get(CONTEXT_KEY);
        if (existing instanceof RangeCache cache) {
            return cache;
        }
        RangeCache created = new RangeCache(DEFAULT_BUDGET_BYTES);
        try {
            context.put(CONTEXT_KEY, created);
            return created;
        } catch (UnsupportedOperationException immutable) {
            return null;
        }
    }

    long budgetBytes() {
        return budgetBytes;
    }

    /** Whether an object of this size fits the budget whole. */
    boolean holdsWhole(long contentLength) {
        return contentLength <= budgetBytes;
    }

    synchronized Long length(String url) {
        return lengths.get(url);
    }

    /** Records the content length of an object. */
    synchronized void length(String url, long contentLength) {
        lengths.put(url, contentLength);
    }

    synchronized byte[] block(String url, long index) {
        return blocks.get(new Block(url, index));
    }

    /**
     * Inserts a block and evicts least-recently-used blocks until the cache fits the budget.
     */
    synchronized void put(String url, long index, byte[] data) {
        Objects.requireNonNull(data);
        byte[] previous = blocks.put(new Block(url, index), data);
        // A replaced block adjusts by the difference: swapping 524,288 bytes for 151,424 lowers
        // held by 372,864.
        held += data.length - (previous == null ? 0 : previous.length);
        Iterator<Map.Entry<Block, byte[]>> lru = blocks.entrySet().iterator();
        while (held > budgetBytes && lru.hasNext()) {
            Map.Entry<Block, byte[]> eldest = lru.next();
            // Skipping the just-inserted block means held can stay above budget only when that
            // block alone exceeds it.
            if (eldest.getKey().url().equals(url) && eldest.getKey().index() == index) {
                // Never evict the block just inserted.
                continue;
            }
            held -= eldest.getValue().length;
            lru.remove();
        }
    }

    synchronized long heldBytes() {
        return held;
    }
}
