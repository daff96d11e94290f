/* Stand-in for the host node API (no registry serves it): a named part whose diff is the whole new value (or nothing when unchanged). */
package io.skylite.core.cluster;

import io.skylite.core.common.NamedDiff;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;

import java.io.IOException;

public abstract class AbstractNamedDiffable<T extends NamedDiffable<T>> implements NamedDiffable<T> {

    @Override
    @SuppressWarnings("unchecked")
    public Diff<T> diff(T previousState) {
        return new CompleteNamedDiff<>(this.equals(previousState) ? null : (T) this, getWriteableName());
    }

    public static <T extends NamedDiffable<T>> NamedDiff<T> readDiffFrom(Class<? extends T> tClass, String name, StreamInput in)
        throws IOException {
        return new CompleteNamedDiff<>(tClass, name, in);
    }

    private static class CompleteNamedDiff<T extends NamedDiffable<T>> implements NamedDiff<T> {
        private final T part;
        private final String name;

        CompleteNamedDiff(T part, String name) {
            this.part = part;
            this.name = name;
        }

        CompleteNamedDiff(Class<? extends T> tClass, String name, StreamInput in) throws IOException {
            this.name = name;
            if (in.readBoolean()) {
                try {
                    this.part = tClass.getConstructor(StreamInput.class).newInstance(in);
                } catch (ReflectiveOperationException e) {
                    throw new IOException("cannot read [" + name + "]", e);
                }
            } else {
                this.part = null;
            }
        }

        @Override
        public T apply(T previous) {
            return part == null ? previous : part;
        }

        @Override
        public String getWriteableName() {
            return name;
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeBoolean(part != null);
            if (part != null) part.writeTo(out);
        }
    }
}
