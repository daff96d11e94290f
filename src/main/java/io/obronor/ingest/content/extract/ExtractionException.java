package io.obronor.ingest.content.extract;

/**
 * Thrown when a {@link ContentExtractor} cannot extract content.
 * Checked, and deliberately not an IOException, so extractors can tell it apart from read
 * failures of the underlying stream.
 */
public class ExtractionException extends Exception {

    public ExtractionException(String message) {
        super(message);
    }

    public ExtractionException(String message, Throwable cause) {
        super(message, cause);
    }
}
