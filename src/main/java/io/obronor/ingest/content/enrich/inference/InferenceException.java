package io.obronor.ingest.content.enrich.inference;

/**
 * Checked exception thrown when an inference call fails. The retryable flag tells a caller
 * whether the same call may succeed later (throttling, outages) or will fail again (bad
 * configuration, unparsable response).
 */
public class InferenceException extends Exception {

    private final boolean retryable;

    /**
     * Creates a non-retryable exception.
     *
     * @param message the error message
     */
    public InferenceException(String message) {
        this(message, false);
    }

    /**
     * Creates an exception with an explicit retryable flag.
     *
     * @param message   the error message
     * @param retryable whether the call may succeed when repeated
     */
    public InferenceException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }

    /**
     * Creates an exception with a cause and an explicit retryable flag.
     *
     * @param message   the error message
     * @param cause     the underlying failure
     * @param retryable whether the call may succeed when repeated
     */
    public InferenceException(String message, Throwable cause, boolean retryable) {
        super(message, cause);
        this.retryable = retryable;
    }

    /**
     * Whether the failed call may succeed when repeated.
     *
     * @return true if retryable
     */
    public boolean isRetryable() {
        return retryable;
    }
}
