package io.obronor.ingest.content.enrich.vector;

import io.skylite.vectorize.VectorConversions;
import io.skylite.vectorize.VectorExternalType;
import io.skylite.vectorize.VectorMath;
import io.skylite.vectorize.vectors.FloatVectorArray;
import io.skylite.vectorize.vectors.VectorArray;

import java.util.List;

/**
 * Shared embedding post-processing for ingest and query time, so the two paths cannot drift.
 *
 * <p>Single implementation of truncate → dedupe → normalize → quantize. The single-vector
 * query path skips the token-array-specific knobs ({@code max_vectors},
 * {@code duplicate_threshold}) and quantization.
 */
public final class EmbeddingPipeline {

    private EmbeddingPipeline() {
    }

    /**
     * Full multi-vector pipeline: truncate → cosine dedupe → enforce a post-dedupe
     * count cap → optional L2 normalization → quantize.
     *
     * <p>Dedupe runs before the cap so duplicate vectors do not count against the budget.
     */
    public static VectorArray processEmbeddings(
            List<float[]> providerEmbeddings,
            int dimensions,
            MultiVectorConfig config) {
        // Provider rows are cut to the configured dimensions before any other step, so dedupe and
        // the cap see the same vectors that get stored.
        FloatVectorArray floatVectors = VectorConversions.truncateToFloatVectors(providerEmbeddings, dimensions);
        FloatVectorArray deduped = VectorMath.dedupeByCosine(floatVectors, config.duplicateThreshold());
        // Exceeding the cap throws instead of truncating, so over-budget input fails rather than
        // silently losing vectors.
        if (deduped.numVectors() > config.maxVectors()) {
            throw new IllegalArgumentException(
                    "multi-vector count [" + deduped.numVectors()
                            + "] exceeds multi_vector.max_vectors [" + config.maxVectors()
                            + "] after duplicate merging; raise max_vectors or lower duplicate_threshold");
        }
        // Normalization runs after dedupe and before quantization, so the quantized values reflect
        // the normalized vectors.
        if (config.normalize()) {
            deduped.normalize();
        }
        return quantize(deduped, config.dataType(), config.quantizationMethod());
    }

    /**
     * Prepares embeddings as a {@link FloatVectorArray} for the query path.
     * Truncates to {@code dimensions} and optionally L2-normalizes.
     * No dedupe and no quantization.
     */
    public static FloatVectorArray prepareQueryVectorArray(List<float[]> embeddings, int dimensions, boolean normalize) {
        // The query path applies neither dedupe nor the max_vectors cap, and always returns float
        // vectors.
        FloatVectorArray vectors = VectorConversions.truncateToFloatVectors(embeddings, dimensions);
        if (normalize) {
            vectors.normalize();
        }
        return vectors;
    }

    /**
     * Quantizes float vectors into {@code dataType} with {@code method}.
     *
     * <p>{@code method} may be {@code null} to use {@link QuantizationMethod#defaultFor}.
     */
    public static VectorArray quantize(FloatVectorArray vectors, VectorExternalType dataType, QuantizationMethod method) {
        if (dataType == null) {
            throw new IllegalArgumentException("data_type must not be null");
        }
        // Checked against the actual vector width after truncation, mirroring the config-time
        // check in MultiVectorConfig.
        if (dataType == VectorExternalType.BINARY && (vectors.numDimensions() % 8) != 0) {
            throw new IllegalArgumentException(
                    "binary multi-vector output requires dimensions divisible by 8, got [" + vectors.numDimensions() + "]");
        }
        QuantizationMethod resolved = method != null ? method : QuantizationMethod.defaultFor(dataType);
        // The resolved method is validated here too, so a direct caller cannot pair byte with
        // sign. For FLOAT any method passes and is ignored below.
        resolved.validateFor(dataType);
        // The switch expression must cover every VectorExternalType constant. FLOAT returns the
        // input array itself, without conversion.
        return switch (dataType) {
            case FLOAT -> vectors;
            case BYTE -> VectorConversions.quantizeByte(vectors);
            case BINARY -> VectorConversions.quantizeBinarySign(vectors);
        };
    }
}
