/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.common;

import io.skylite.core.cluster.Diff;
import io.skylite.core.common.io.stream.NamedWriteable;

public interface NamedDiff<T> extends Diff<T>, NamedWriteable {
}
