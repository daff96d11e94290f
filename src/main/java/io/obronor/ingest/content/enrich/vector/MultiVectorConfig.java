package io.obronor.ingest.content.enrich.vector;

import io.skylite.vectorize.VectorExternalType;

import java.util.Locale;
import java.util.Map;

/**
 * Post-processing configuration for {@code output.format: multi_vector}.
 *
 * <p>The embed stage can produce one vector per chunk or a bounded array of vectors for a
 * group of chunks. The vectors are processed together as a {@code VectorArray}: truncation,
 * duplicate merge, optional normalization and quantization.
 *
 * <p>{@code output.target_field} selects the field receiving the vector array;
 * {@code multi_vector.mode} selects how a 2D embedding response is interpreted.
 *
 * @param targetField            field receiving the vector array
 * @param dataType               target external vector data type (float, byte, binary)
 * @param quantizationMethod     quantization method (sign or int8_symmetric)
 * @param maxVectors             maximum vectors after duplicate merging
 * @param duplicateThreshold     cosine threshold for merging duplicate vectors
 * @param clearChunkEmbeddings   whether per-chunk embeddings are cleared
 * @param normalize              whether vectors should be L2-normalized
 * @param mode                   whether a 2D embedding response is treated as token vectors
 *                               or as multiple rows in a collect vector array
 */
public record MultiVectorConfig(
        String targetField,
        VectorExternalType dataType,
        QuantizationMethod quantizationMethod,
        int maxVectors,
        float duplicateThreshold,
        boolean clearChunkEmbeddings,
        boolean normalize,
        MultiVectorMode mode
) {
    /**
     * Ingest defaults from parseOptional. parseQueryEncoding falls back to the
     * SINGLE_VECTOR_QUERY_* values instead unless the mode is token.
     */
    public static final String DEFAULT_TARGET_FIELD = "embeddings";
    public static final int DEFAULT_MAX_VECTORS = 10000;
    public static final float DEFAULT_DUPLICATE_THRESHOLD = 1.0f;
    public static final VectorExternalType DEFAULT_DATA_TYPE = VectorExternalType.BYTE;
    public static final boolean DEFAULT_NORMALIZE = true;
    public static final MultiVectorMode DEFAULT_MODE = MultiVectorMode.TOKEN;

    /** Query encoding defaults: raw float vectors without L2 normalization. */
    public static final VectorExternalType SINGLE_VECTOR_QUERY_DATA_TYPE = VectorExternalType.FLOAT;
    public static final boolean SINGLE_VECTOR_QUERY_NORMALIZE = false;
    public static final MultiVectorMode SINGLE_VECTOR_QUERY_MODE = MultiVectorMode.COLLECT;

    /**
     * Parses optional multi-vector output configuration from a mutable config map.
     *
     * <p>When {@code output.format} is absent or {@code per_chunk}, returns {@code null}
     * (single-vector path). When {@code output.format} is {@code multi_vector},
     * a {@link MultiVectorConfig} is returned after validation.
     *
     * @param config    mutable mapping containing optional {@code output} and {@code multi_vector}
     * @param dimensions resolved embedding dimensions for validation
     * @return parsed config, or null when {@code output.format} is per_chunk / absent
     */
    @SuppressWarnings("unchecked")
    public static MultiVectorConfig parseOptional(Map<String, Object> config, int dimensions) {
        // Both keys are removed from the caller's map before the format is known, so they are
        // consumed even when the result is per_chunk.
        Object outputObj = config.remove("output");
        Object multiObj = config.remove("multi_vector");

        // A missing or non-map output value leaves the format as per_chunk, and null is returned.
        String format = "per_chunk";
        String targetField = DEFAULT_TARGET_FIELD;
        VectorExternalType dataType = DEFAULT_DATA_TYPE;
        QuantizationMethod quantizationMethod = null;

        if (outputObj instanceof Map<?, ?> outputMapRaw) {
            Map<String, Object> outputMap = (Map<String, Object>) outputMapRaw;
            Object formatObj = outputMap.remove("format");
            // Only format is trimmed and lower-cased; target_field is taken as given.
            if (formatObj != null) format = formatObj.toString().trim().toLowerCase(Locale.ROOT);

            Object targetObj = outputMap.remove("target_field");
            if (targetObj != null) targetField = targetObj.toString();

            // data_type and quantization are parsed before the format check, so they are read even
            // when the format turns out to be per_chunk.
            Object dataTypeObj = outputMap.remove("data_type");
            if (dataTypeObj != null) {
                dataType = VectorExternalType.fromString(dataTypeObj.toString());
            }

            Object quantizationObj = outputMap.remove("quantization");
            // quantization must be a map with a method key; any other shape is ignored and the
            // data-type default applies.
            if (quantizationObj instanceof Map<?, ?>) {
                Map<String, Object> quantizationMap = (Map<String, Object>) quantizationObj;
                Object methodObj = quantizationMap.get("method");
                if (methodObj != null) {
                    quantizationMethod = QuantizationMethod.fromString(methodObj.toString());
                }
            }
        }

        // The single-vector path ignores the multi_vector block entirely, and none of its settings
        // are validated.
        if ("per_chunk".equals(format)) {
            return null;
        }
        if (!"multi_vector".equals(format)) {
            throw new IllegalArgumentException(
                    "output.format must be [per_chunk] or [multi_vector], got [" + format + "]");
        }

        int maxVectors = DEFAULT_MAX_VECTORS;
        float duplicateThreshold = DEFAULT_DUPLICATE_THRESHOLD;
        boolean clearChunkEmbeddings = true;
        boolean normalize = DEFAULT_NORMALIZE;
        MultiVectorMode mode = DEFAULT_MODE;

        // A missing or non-map multi_vector value keeps all the defaults above.
        if (multiObj instanceof Map<?, ?>) {
            Map<String, Object> multiMap = (Map<String, Object>) multiObj;

            Object maxObj = multiMap.remove("max_vectors");
            if (maxObj instanceof Number) {
                // intValue drops any fraction, so 2.9 becomes 2. Non-integer text throws
                // NumberFormatException.
                maxVectors = ((Number) maxObj).intValue();
            } else if (maxObj != null) {
                maxVectors = Integer.parseInt(maxObj.toString());
            }

            Object threshObj = multiMap.remove("duplicate_threshold");
            if (threshObj instanceof Number) {
                duplicateThreshold = ((Number) threshObj).floatValue();
            } else if (threshObj != null) {
                duplicateThreshold = Float.parseFloat(threshObj.toString());
            }

            Object clearObj = multiMap.remove("clear_chunk_embeddings");
            if (clearObj instanceof Boolean) {
                clearChunkEmbeddings = (Boolean) clearObj;
            } else if (clearObj != null) {
                // Any string other than "true" in any case, such as "yes", yields false.
                clearChunkEmbeddings = Boolean.parseBoolean(clearObj.toString());
            }

            Object normObj = multiMap.remove("normalize");
            if (normObj instanceof Boolean) {
                normalize = (Boolean) normObj;
            } else if (normObj != null) {
                normalize = Boolean.parseBoolean(normObj.toString());
            }

            Object modeObj = multiMap.remove("mode");
            if (modeObj != null) {
                mode = MultiVectorMode.fromString(modeObj.toString());
            }
        }

        // The default is non-empty, so this only fails for an explicit empty target_field.
        if (targetField == null || targetField.isEmpty()) {
            throw new IllegalArgumentException("output.target_field is required when output.format is multi_vector");
        }
        // Resolving the default here guarantees the record holds a non-null method compatible with
        // dataType.
        if (quantizationMethod == null) {
            quantizationMethod = QuantizationMethod.defaultFor(dataType);
        }
        quantizationMethod.validateFor(dataType);
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive");
        }
        if (dataType == VectorExternalType.BINARY && (dimensions % 8) != 0) {
            throw new IllegalArgumentException(
                    "binary multi-vector output requires dimensions divisible by 8, got [" + dimensions + "]");
        }
        // Both bounds are inclusive.
        if (duplicateThreshold < 0.0f || duplicateThreshold > 1.0f) {
            throw new IllegalArgumentException(
                    "multi_vector.duplicate_threshold must be in [0, 1], got [" + duplicateThreshold + "]");
        }
        if (maxVectors <= 0) {
            throw new IllegalArgumentException("multi_vector.max_vectors must be positive");
        }

        return new MultiVectorConfig(targetField, dataType, quantizationMethod, maxVectors, duplicateThreshold,
                clearChunkEmbeddings, normalize, mode);
    }

    /**
     * Parses {@code output.data_type}, {@code output.quantization}, and {@code multi_vector}
     * encoding-shaping fields from a query-time config.
     *
     * <p>Defaults are split by {@code multi_vector.mode}:
     *
     * <ul>
     *   <li>{@code collect} (default) — {@code data_type = float}, {@code normalize = false}.</li>
     *   <li>{@code token} — {@code data_type = byte} with its default quantization,
     *       {@code normalize = true}.</li>
     * </ul>
     *
     * <p>Explicit {@code data_type} and {@code normalize} fields override the mode defaults.
     *
     * @param config         request config (may contain {@code output} / {@code multi_vector})
     * @param dimensions     resolved embedding dimensionality
     * @return encoding config whose {@link #mode} controls single vs 2D interpretation
     */
    @SuppressWarnings("unchecked")
    public static MultiVectorConfig parseQueryEncoding(Map<String, Object> config, int dimensions) {
        VectorExternalType explicitDataType = null;
        QuantizationMethod quantizationMethod = null;
        Boolean explicitNormalize = null;
        MultiVectorMode explicitMode = null;

        // The nested maps are read with get, not remove, so their entries stay put, unlike in
        // parseOptional. format, target_field and the dedupe settings are not read here.
        Object outputObj = config.remove("output");
        if (outputObj instanceof Map<?, ?>) {
            Map<String, Object> outputMap = (Map<String, Object>) outputObj;
            Object dataTypeObj = outputMap.get("data_type");
            if (dataTypeObj != null) {
                explicitDataType = VectorExternalType.fromString(dataTypeObj.toString());
            }
            Object quantizationObj = outputMap.get("quantization");
            if (quantizationObj instanceof Map<?, ?>) {
                Map<String, Object> quantizationMap = (Map<String, Object>) quantizationObj;
                Object methodObj = quantizationMap.get("method");
                if (methodObj != null) {
                    quantizationMethod = QuantizationMethod.fromString(methodObj.toString());
                }
            }
        }

        Object multiObj = config.remove("multi_vector");
        if (multiObj instanceof Map<?, ?>) {
            Map<String, Object> multiMap = (Map<String, Object>) multiObj;
            Object normObj = multiMap.get("normalize");
            if (normObj instanceof Boolean) {
                explicitNormalize = (Boolean) normObj;
            } else if (normObj != null) {
                explicitNormalize = Boolean.parseBoolean(normObj.toString());
            }
            Object modeObj = multiMap.get("mode");
            if (modeObj != null) {
                explicitMode = MultiVectorMode.fromString(modeObj.toString());
            }
        }

        // With no mode given, queries default to collect, whereas ingest defaults to token.
        MultiVectorMode mode = explicitMode != null ? explicitMode : SINGLE_VECTOR_QUERY_MODE;
        boolean tokenMode = mode == MultiVectorMode.TOKEN;

        // Example: mode token with no data_type gives byte with int8_symmetric and normalize true.
        // No mode gives float with sign, which FLOAT accepts, and normalize false.
        VectorExternalType dataType = explicitDataType != null ? explicitDataType
                : (tokenMode ? DEFAULT_DATA_TYPE : SINGLE_VECTOR_QUERY_DATA_TYPE);
        boolean normalize = explicitNormalize != null ? explicitNormalize
                : (tokenMode ? DEFAULT_NORMALIZE : SINGLE_VECTOR_QUERY_NORMALIZE);

        if (quantizationMethod == null) {
            quantizationMethod = QuantizationMethod.defaultFor(dataType);
        }
        quantizationMethod.validateFor(dataType);
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive");
        }
        if (dataType == VectorExternalType.BINARY && (dimensions % 8) != 0) {
            throw new IllegalArgumentException(
                    "binary multi-vector output requires dimensions divisible by 8, got [" + dimensions + "]");
        }

        // The fields not parsed at query time take fixed defaults.
        return new MultiVectorConfig(DEFAULT_TARGET_FIELD, dataType, quantizationMethod,
                DEFAULT_MAX_VECTORS, DEFAULT_DUPLICATE_THRESHOLD, true, normalize, mode);
    }
}
