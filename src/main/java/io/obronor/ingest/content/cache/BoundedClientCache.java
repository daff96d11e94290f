/*
 * Caches one value per string key, bounded by a maximum entry count. getOrBuild reads the
 * concurrent map first and runs the builder only on a miss. It publishes the result with
 * putIfAbsent, records the winning (key, value) pair in a FIFO queue, then trims the map back to
 * the bound. The map and the queue are shared state that can disagree after a concurrent remove or
 * close. Eviction and close therefore remove only an exact key-value match before closing a value.
 */
package io.obronor.ingest.content.cache;

import java.io.Closeable;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small bounded, build-once lazy map: each key is built at most once, and the cache holds at
 * most a fixed number of entries, evicting in best-effort insertion order.
 *
 * <p>Eviction closes a discarded value (when it implements {@link AutoCloseable}) so the client
 * stops opening fresh connections; an in-flight {@link #getOrBuild} holding that value may
 * transiently observe closed-client errors, which callers treat as a failed lookup.
 *
 * @param <V> the cached value type (a network client or a local reader)
 */
public final class BoundedClientCache<V> implements Closeable {

    private static final Logger logger = LogManager.getLogger(BoundedClientCache.class);
    public static final int DEFAULT_MAX_ENTRIES = 64;

    private final String kind;
    private final int maxEntries;
    private final ConcurrentHashMap<String, V> values = new ConcurrentHashMap<>();
    /**
     * Pairs rather than bare keys, so eviction removes only the value it recorded and never a
     * newer value built later under the same key.
     */
    private final Queue<Map.Entry<String, V>> insertionOrder = new ConcurrentLinkedQueue<>();

    public BoundedClientCache(String kind) {
        this(kind, DEFAULT_MAX_ENTRIES);
    }

    public BoundedClientCache(String kind, int maxEntries) {
        // A non-positive bound would make evictToBound empty the map on every insert.
        if (maxEntries <= 0) throw new IllegalArgumentException("maxEntries must be positive");
        this.kind = kind;
        this.maxEntries = maxEntries;
    }

    /**
     * Returns the cached value for {@code key}, building it at most once. If two callers race on
     * the same key the loser's build is discarded (and closed) and the winner's value is shared.
     * Inserting beyond the bound evicts and closes the oldest retained values.
     */
    public <E extends Exception> V getOrBuild(String key, Builder<V, E> builder) throws E {
        V existing = values.get(key);
        if (existing != null) return existing;
        // The build runs outside any lock, so callers racing on one key may each build;
        // putIfAbsent below picks the single value that is kept.
        V built = builder.build();
        if (built == null) {
            throw new IllegalStateException("builder returned null for a cached " + kind);
        }
        V raced = values.putIfAbsent(key, built);
        if (raced != null) {
            closeQuietly(built);
            return raced;
        }
        // Only the winning value is queued, so each published value has exactly one queue pair.
        insertionOrder.add(Map.entry(key, built));
        evictToBound();
        return built;
    }

    private void evictToBound() {
        // With maxEntries 2, a third successful insert makes size 3; the oldest pair is polled and
        // removed, size drops to 2 and the loop stops.
        while (values.size() > maxEntries) {
            Map.Entry<String, V> eldest = insertionOrder.poll();
            // An empty queue ends the loop even if other threads' inserts have not yet queued
            // their pairs.
            if (eldest == null) return;
            // The two-argument remove fails for a pair whose mapping is already gone or replaced,
            // so that stale pair is dropped without closing anything.
            if (values.remove(eldest.getKey(), eldest.getValue())) {
                logger.debug("Evicting the oldest cached {} to bound the cache at {} entries", kind, maxEntries);
                closeQuietly(eldest.getValue());
            }
        }
    }

    private void closeQuietly(V value) {
        if (value instanceof AutoCloseable) {
            try {
                ((AutoCloseable) value).close();
            } catch (Exception e) {
                // Close failures are swallowed after a debug log, so the race and eviction paths
                // in getOrBuild never throw because of them.
                logger.debug(() -> "Failed to close a cached " + kind, e);
            }
        }
    }

    public int size() {
        return values.size();
    }

    public int maxEntries() {
        return maxEntries;
    }

    /** Closes every retained value that implements {@link AutoCloseable}. */
    @Override
    public void close() {
        for (Map.Entry<String, V> entry : values.entrySet()) {
            // The conditional remove lets only one path, close or a concurrent eviction, win each
            // value and close it.
            if (values.remove(entry.getKey(), entry.getValue())) {
                closeQuietly(entry.getValue());
            }
        }
        // After close the cache stays usable; later inserts start from an empty queue.
        insertionOrder.clear();
    }

    /** Lazy builder for one cache key; may throw the caller's checked exception. */
    @FunctionalInterface
    public interface Builder<V, E extends Exception> {
        V build() throws E;
    }
}
