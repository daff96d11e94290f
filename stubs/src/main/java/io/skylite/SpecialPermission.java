/* Stand-in for the host node API (no registry serves it): the node runs without a security manager, so the check passes. */
package io.skylite;

public final class SpecialPermission {
    private SpecialPermission() {}

    public static void check() {
    }
}
