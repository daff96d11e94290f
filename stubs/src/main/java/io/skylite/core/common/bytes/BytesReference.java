/* Stand-in for the host node API (no registry serves it): a read-only run of bytes. */
package io.skylite.core.common.bytes;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.xcontent.XContentBuilder;

import java.nio.charset.StandardCharsets;

public interface BytesReference {
    int length();

    byte get(int index);

    /** A copy of the bytes. */
    byte[] toBytesArray();

    default StreamInput streamInput() throws java.io.IOException {
        return StreamInput.wrap(toBytesArray());
    }

    default String utf8ToString() {
        return new String(toBytesArray(), StandardCharsets.UTF_8);
    }

    static byte[] toBytes(BytesReference reference) {
        return reference.toBytesArray();
    }

    static BytesReference bytes(XContentBuilder builder) {
        return new BytesArray(builder.toBytes());
    }
}
