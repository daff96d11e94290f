package io.obronor.ingest.content.enrich.vector;

import io.skylite.vectorize.VectorExternalType;

import java.util.Locale;

/**
 * Supported quantization methods for multi-vector output.
 */
public enum QuantizationMethod {
    /** Sign quantization; required for data_type=binary. */
    SIGN,
    /** Symmetric int8 quantization; required for data_type=byte. */
    INT8_SYMMETRIC;

    /**
     * Parses a quantization method from string.
     *
     * @param value method name (case-insensitive); null/empty returns null
     * @return matching method or null when value is null/empty
     */
    public static QuantizationMethod fromString(String value) {
        // Null signals that no method was chosen, and callers then fall back to defaultFor.
        // Whitespace-only text is not empty and throws.
        if (value == null || value.isEmpty()) return null;
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "sign" -> SIGN;
            case "int8_symmetric" -> INT8_SYMMETRIC;
            default -> throw new IllegalArgumentException(
                    "unsupported quantization method [" + value
                            + "]; supported: [sign, int8_symmetric]");
        };
    }

    /**
     * Default quantization method for a given vector data type.
     *
     * @param dataType target vector data type
     * @return default method for the data type
     */
    public static QuantizationMethod defaultFor(VectorExternalType dataType) {
        // FLOAT maps to SIGN only so the result is never null. validateFor accepts any method for
        // FLOAT, and EmbeddingPipeline.quantize returns float vectors without applying it.
        return switch (dataType) {
            case BINARY -> SIGN;
            case BYTE -> INT8_SYMMETRIC;
            case FLOAT -> SIGN;
        };
    }

    /**
     * Validates that this method is compatible with the target data type.
     *
     * @param dataType target vector data type
     */
    public void validateFor(VectorExternalType dataType) {
        // Binary and byte each accept exactly one method; float accepts both.
        switch (dataType) {
            case BINARY -> {
                if (this != SIGN) {
                    throw new IllegalArgumentException(
                            "unsupported binary quantization method [" + wireName() + "]; supported: [sign]");
                }
            }
            case BYTE -> {
                if (this != INT8_SYMMETRIC) {
                    throw new IllegalArgumentException(
                            "unsupported byte quantization method [" + wireName() + "]; supported: [int8_symmetric]");
                }
            }
            case FLOAT -> {
            }
        }
    }

    /**
     * @return canonical lowercase wire name for config serialization
     */
    public String wireName() {
        // The lower-case names equal the strings fromString accepts, so a serialized value parses
        // back to the same constant.
        return name().toLowerCase(Locale.ROOT);
    }
}
