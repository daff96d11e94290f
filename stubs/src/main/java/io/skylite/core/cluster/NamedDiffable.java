/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.cluster;

import io.skylite.core.common.io.stream.NamedWriteable;

public interface NamedDiffable<T> extends Diffable<T>, NamedWriteable {
}
