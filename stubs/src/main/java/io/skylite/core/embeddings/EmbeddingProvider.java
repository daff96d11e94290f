/* Stand-in for the host node API io.skylite.core.embeddings (no registry serves it): an embedding provider. */
package io.skylite.core.embeddings;

import java.util.List;

/**
 * An embedding provider the node can call. {@link #embedInputs(List)} returns one vector per input,
 * in input order. Providers configured per call override {@link #embedInputs(List, EmbeddingRequest)}.
 */
public interface EmbeddingProvider extends AutoCloseable {

    EmbeddingResult embedInputs(List<EmbeddingInput> inputs) throws EmbeddingException;

    /** Embeds with the model, dimensions and config of the request; by default ignores them. */
    default EmbeddingResult embedInputs(List<EmbeddingInput> inputs, EmbeddingRequest request) throws EmbeddingException {
        return embedInputs(inputs);
    }

    /** @throws IllegalArgumentException if the request cannot be served */
    default void validate(EmbeddingRequest request) {
    }

    /** Largest number of inputs per call; 0 means no limit. */
    default int maxBatchSize() {
        return 0;
    }

    default boolean supportsImages() {
        return false;
    }

    /** Dimension of the vectors returned, or 0 when it is chosen per call. */
    default int dimension() {
        return 0;
    }

    default String modelId() {
        return "";
    }

    String name();

    @Override
    default void close() {
    }
}
