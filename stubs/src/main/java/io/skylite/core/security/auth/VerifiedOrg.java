/* Stand-in for the host node API (no registry serves it): the caller's org, from the user the security layer verified: the first backend role
 * with the prefix (prefix removed). The stand-in node has no security layer, so there is no user and no org. */
package io.skylite.core.security.auth;

import io.skylite.core.common.concurrent.ThreadContext;

public final class VerifiedOrg {
    private VerifiedOrg() {}

    public static String resolveOrg(ThreadContext threadContext, String orgAttribute, String backendRolePrefix) {
        if (threadContext == null) return null;
        User user = User.parse(threadContext.getTransient("_opendistro_security_user_info"));
        if (user == null || backendRolePrefix == null || backendRolePrefix.isEmpty()) return null;
        for (String role : user.getBackendRoles()) {
            if (role.startsWith(backendRolePrefix) && role.length() > backendRolePrefix.length()) {
                return role.substring(backendRolePrefix.length());
            }
        }
        return null;
    }
}
