/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): external vector element types. */
package io.skylite.vectorize;

import java.util.Locale;

/** Element type of stored vectors: 32-bit float, signed 8-bit integer, or one sign bit per dimension. */
public enum VectorExternalType {
    FLOAT,
    BYTE,
    BINARY;

    /** @throws IllegalArgumentException for anything but float, byte or binary (any case) */
    public static VectorExternalType fromString(String value) {
        String name = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (name) {
            case "float" -> FLOAT;
            case "byte" -> BYTE;
            case "binary" -> BINARY;
            default -> throw new IllegalArgumentException(
                    "data_type must be one of [float, byte, binary], got [" + value + "]");
        };
    }
}
