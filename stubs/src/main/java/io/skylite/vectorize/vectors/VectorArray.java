/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): a row-major array of vectors. */
package io.skylite.vectorize.vectors;

import io.skylite.vectorize.VectorExternalType;

/** A number of vectors of one dimension and one element type. */
public abstract class VectorArray {

    private final int numVectors;
    private final int numDimensions;

    protected VectorArray(int numVectors, int numDimensions) {
        this.numVectors = numVectors;
        this.numDimensions = numDimensions;
    }

    public int numVectors() {
        return numVectors;
    }

    public int numDimensions() {
        return numDimensions;
    }

    public abstract VectorExternalType type();

    /**
     * The elements, row after row: float32 little-endian for FLOAT, one signed byte per dimension for BYTE,
     * and for BINARY {@code numDimensions / 8} bytes per row, the first dimension in the highest bit.
     */
    public abstract byte[] data();
}
