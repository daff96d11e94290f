/*
 * The checked failure of an embedding provider call. It carries a retry hint: transport failures,
 * throttling and server errors are retryable, while configuration, input and parse errors are not.
 * ContributedEmbeddingProvider copies the hint onto the host's exception.
 */
package io.obronor.ingest.content.enrich.provider;

/**
 * Thrown when an embedding provider cannot produce embeddings.
 */
public class EmbeddingException extends Exception {

    /** Whether the same call may succeed if repeated later. */
    private final boolean retryable;

    /** A non-retryable failure. */
    public EmbeddingException(String message) {
        this(message, false);
    }

    public EmbeddingException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    public EmbeddingException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
