/* Stand-in for the host node API (no registry serves it): bytes held in an array slice. */
package io.skylite.core.common.bytes;

import java.util.Arrays;

public final class BytesArray implements BytesReference {
    private final byte[] bytes;
    private final int offset;
    private final int length;

    public BytesArray(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    public BytesArray(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public byte get(int index) {
        return bytes[offset + index];
    }

    @Override
    public byte[] toBytesArray() {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }

    @Override
    public String toString() {
        return utf8ToString();
    }
}
