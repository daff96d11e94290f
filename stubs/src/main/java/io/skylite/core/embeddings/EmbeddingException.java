/* Stand-in for the host node API io.skylite.core.embeddings (no registry serves it): a failed embedding call. */
package io.skylite.core.embeddings;

/** A failed embedding call; {@link #isRetryable()} tells whether the same call may succeed later. */
public class EmbeddingException extends Exception {

    private final boolean retryable;

    public EmbeddingException(String message) {
        this(message, null, false);
    }

    public EmbeddingException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
