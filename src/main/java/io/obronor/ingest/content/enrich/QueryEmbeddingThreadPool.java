/*
 * Holds the constants for the fixed query-embedding thread pool: its name, its settings prefix and
 * its default thread and queue sizes.
 */
package io.obronor.ingest.content.enrich;

/**
 * Name, settings prefix and default sizes of the fixed thread pool for query-time embedding
 * inference.
 */
public final class QueryEmbeddingThreadPool {

    /** Pool name. */
    public static final String NAME = "query_embedding";

    /** Settings prefix for the fixed pool — {@code thread_pool.query_embedding.size} et al. */
    public static final String SETTINGS_PREFIX = "thread_pool.query_embedding";

    /** Default pool size. */
    public static final int DEFAULT_SIZE = 8;

    /** Default queue size. */
    public static final int DEFAULT_QUEUE_SIZE = 64;

    /**
     * The private constructor stops instantiation, so the class is used only for its static
     * constants.
     */
    private QueryEmbeddingThreadPool() {}
}
