/* Stand-in for the host node API (no registry serves it): a change that turns one version of a part into the next. */
package io.skylite.core.cluster;

import io.skylite.core.common.io.stream.Writeable;

public interface Diff<T> extends Writeable {
    T apply(T part);
}
