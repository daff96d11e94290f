/* Stand-in for the host node API (no registry serves it): the authenticated user as the security layer passes it in the thread context
 * ("name|backend_role,...|role,...|tenant"). */
package io.skylite.core.security.auth;

import java.util.Arrays;
import java.util.List;

public class User {
    private final String name;
    private final List<String> backendRoles;
    private final List<String> roles;

    public User(String name, List<String> backendRoles, List<String> roles) {
        this.name = name;
        this.backendRoles = backendRoles;
        this.roles = roles;
    }

    public static User parse(String userInfo) {
        if (userInfo == null || userInfo.isBlank()) return null;
        String[] parts = userInfo.split("\\|", -1);
        return new User(parts[0], parts.length > 1 ? split(parts[1]) : List.of(), parts.length > 2 ? split(parts[2]) : List.of());
    }

    private static List<String> split(String s) {
        return s.isBlank() ? List.of() : Arrays.stream(s.split(",")).map(String::trim).toList();
    }

    public String getName() {
        return name;
    }

    public List<String> getBackendRoles() {
        return backendRoles;
    }

    public List<String> getRoles() {
        return roles;
    }
}
