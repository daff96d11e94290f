/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): float vectors. */
package io.skylite.vectorize.vectors;

import io.skylite.vectorize.VectorExternalType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Float vectors held as rows; {@link #normalize()} works in place. */
public final class FloatVectorArray extends VectorArray {

    private final float[][] rows;

    /** Takes the rows as they are; each must be {@code numDimensions} long. */
    public FloatVectorArray(float[][] rows, int numDimensions) {
        super(rows.length, numDimensions);
        for (float[] row : rows) {
            if (row.length != numDimensions) {
                throw new IllegalArgumentException("vector of length [" + row.length + "], expected [" + numDimensions + "]");
            }
        }
        this.rows = rows;
    }

    /** The row itself, not a copy. */
    public float[] vector(int index) {
        return rows[index];
    }

    /** Scales every row to unit L2 length; all-zero rows stay zero. */
    public void normalize() {
        for (float[] row : rows) {
            double sum = 0;
            for (float v : row) {
                sum += (double) v * v;
            }
            if (sum > 0) {
                double scale = 1.0 / Math.sqrt(sum);
                for (int i = 0; i < row.length; i++) {
                    row[i] = (float) (row[i] * scale);
                }
            }
        }
    }

    @Override
    public VectorExternalType type() {
        return VectorExternalType.FLOAT;
    }

    @Override
    public byte[] data() {
        ByteBuffer buffer = ByteBuffer.allocate(numVectors() * numDimensions() * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] row : rows) {
            for (float v : row) {
                buffer.putFloat(v);
            }
        }
        return buffer.array();
    }
}
