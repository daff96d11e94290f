/* Stand-in for the host node API io.skylite.core.embeddings (no registry serves it): the vectors of one call. */
package io.skylite.core.embeddings;

import java.util.List;

/** One vector per input, in input order. */
public record EmbeddingResult(List<float[]> vectors) {

    public static EmbeddingResult of(List<float[]> vectors) {
        return new EmbeddingResult(List.copyOf(vectors));
    }
}
