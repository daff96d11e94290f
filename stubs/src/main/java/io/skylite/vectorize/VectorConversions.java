/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): truncation and quantization. */
package io.skylite.vectorize;

import io.skylite.vectorize.vectors.ByteVectorArray;
import io.skylite.vectorize.vectors.FloatVectorArray;
import io.skylite.vectorize.vectors.VectorArray;

import java.util.Arrays;
import java.util.List;

/** Builds float vector arrays from provider rows and quantizes them. */
public final class VectorConversions {

    private VectorConversions() {
    }

    /**
     * Copies the first {@code dimensions} values of every row.
     *
     * @throws IllegalArgumentException if a row is shorter than {@code dimensions}
     */
    public static FloatVectorArray truncateToFloatVectors(List<float[]> rows, int dimensions) {
        if (dimensions <= 0) {
            throw new IllegalArgumentException("dimensions must be positive, got [" + dimensions + "]");
        }
        float[][] out = new float[rows.size()][];
        for (int i = 0; i < out.length; i++) {
            float[] row = rows.get(i);
            if (row == null || row.length < dimensions) {
                throw new IllegalArgumentException("vector " + i + " has [" + (row == null ? 0 : row.length)
                        + "] values, fewer than dimensions [" + dimensions + "]");
            }
            out[i] = Arrays.copyOf(row, dimensions);
        }
        return new FloatVectorArray(out, dimensions);
    }

    /**
     * Symmetric int8: each row is scaled so its largest magnitude maps to 127, and values round to the
     * nearest integer in [-127, 127]. An all-zero row stays zero.
     */
    public static VectorArray quantizeByte(FloatVectorArray vectors) {
        int dims = vectors.numDimensions();
        byte[] out = new byte[vectors.numVectors() * dims];
        for (int r = 0; r < vectors.numVectors(); r++) {
            float[] row = vectors.vector(r);
            float max = 0f;
            for (float v : row) {
                max = Math.max(max, Math.abs(v));
            }
            float scale = max > 0f ? 127f / max : 0f;
            for (int i = 0; i < dims; i++) {
                out[r * dims + i] = (byte) Math.max(-127, Math.min(127, Math.round(row[i] * scale)));
            }
        }
        return new ByteVectorArray(VectorExternalType.BYTE, vectors.numVectors(), dims, out);
    }

    /** One bit per dimension, set where the value is above zero; the dimension count must divide by 8. */
    public static VectorArray quantizeBinarySign(FloatVectorArray vectors) {
        int dims = vectors.numDimensions();
        if (dims % 8 != 0) {
            throw new IllegalArgumentException("binary vectors need dimensions divisible by 8, got [" + dims + "]");
        }
        byte[] out = new byte[vectors.numVectors() * dims / 8];
        for (int r = 0; r < vectors.numVectors(); r++) {
            float[] row = vectors.vector(r);
            for (int i = 0; i < dims; i++) {
                if (row[i] > 0f) {
                    out[(r * dims + i) / 8] |= (byte) (0x80 >>> (i % 8));
                }
            }
        }
        return new ByteVectorArray(VectorExternalType.BINARY, vectors.numVectors(), dims, out);
    }
}
