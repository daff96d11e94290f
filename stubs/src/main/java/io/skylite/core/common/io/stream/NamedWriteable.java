/* Stand-in for the host node API (no registry serves it). */
package io.skylite.core.common.io.stream;

public interface NamedWriteable extends Writeable {
    String getWriteableName();
}
