/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): the wire form of a vector array. */
package io.skylite.vectorize;

import io.skylite.vectorize.vectors.VectorArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

/**
 * Encodes a vector array as base64 of: a version byte (1), the type ordinal byte (0 float, 1 byte, 2 binary),
 * the vector count and the dimension count as little-endian int32, then {@link VectorArray#data()}.
 */
public final class MultiVectorSerializer {

    static final byte VERSION = 1;

    private MultiVectorSerializer() {
    }

    public static String encodeWireBase64(VectorArray vectors) {
        byte[] data = vectors.data();
        ByteBuffer buffer = ByteBuffer.allocate(2 + 2 * Integer.BYTES + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(VERSION).put((byte) vectors.type().ordinal())
                .putInt(vectors.numVectors()).putInt(vectors.numDimensions()).put(data);
        return Base64.getEncoder().encodeToString(buffer.array());
    }
}
