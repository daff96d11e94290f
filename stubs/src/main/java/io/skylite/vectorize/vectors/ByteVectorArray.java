/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): quantized byte or binary vectors. */
package io.skylite.vectorize.vectors;

import io.skylite.vectorize.VectorExternalType;

/** Vectors quantized to BYTE or BINARY elements, packed as {@link VectorArray#data()} describes. */
public final class ByteVectorArray extends VectorArray {

    private final VectorExternalType type;
    private final byte[] data;

    public ByteVectorArray(VectorExternalType type, int numVectors, int numDimensions, byte[] data) {
        super(numVectors, numDimensions);
        int perRow = type == VectorExternalType.BINARY ? numDimensions / 8 : numDimensions;
        if (type == VectorExternalType.FLOAT || data.length != numVectors * perRow) {
            throw new IllegalArgumentException("[" + type + "] data of [" + data.length + "] bytes does not fit "
                    + numVectors + " x " + numDimensions);
        }
        this.type = type;
        this.data = data;
    }

    @Override
    public VectorExternalType type() {
        return type;
    }

    @Override
    public byte[] data() {
        return data.clone();
    }
}
