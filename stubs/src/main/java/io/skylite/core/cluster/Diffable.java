/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.cluster;

import io.skylite.core.common.io.stream.Writeable;

public interface Diffable<T> extends Writeable {
    Diff<T> diff(T previousState);
}
