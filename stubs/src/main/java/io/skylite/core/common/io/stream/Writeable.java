/* Stand-in for the host node API (no registry serves it): something written to and read from a stream. */
package io.skylite.core.common.io.stream;

import java.io.IOException;

public interface Writeable {
    void writeTo(StreamOutput out) throws IOException;

    @FunctionalInterface
    interface Writer<V> {
        void write(StreamOutput out, V value) throws IOException;
    }

    @FunctionalInterface
    interface Reader<V> {
        V read(StreamInput in) throws IOException;
    }
}
