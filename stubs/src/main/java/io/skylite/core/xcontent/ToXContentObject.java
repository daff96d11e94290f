/* Stand-in for the host node API (no registry serves it): a ToXContent that writes a whole object. */
package io.skylite.core.xcontent;

public interface ToXContentObject extends ToXContent {
    @Override
    default boolean isFragment() {
        return false;
    }
}
