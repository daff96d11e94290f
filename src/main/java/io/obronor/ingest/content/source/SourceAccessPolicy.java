/*
 * Decides whether a URI may be read, given cluster-wide and per-organization glob lists. A URI is
 * first reduced to a Target made of the lowercased scheme, the host from SourceHost and a
 * dot-resolved path; if that fails, the URI is refused. isAllowed then applies, in order, the
 * enforcement switch, the internal-host guard, the deny lists, the applicable allow list and the
 * deny_by_default fallback. Instances are immutable, because lists are copied or compiled in the
 * constructor, so one policy can be shared across threads.
 */
package io.obronor.ingest.content.source;

import io.skylite.core.common.regex.Regex;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cluster content-source access policy.
 *
 * <p>A URI is matched by its canonical form {@code scheme://host/path}: scheme and host
 * lowercased, host normalized, and {@code .} and {@code ..} resolved in the path. A
 * pattern with scheme and host is matched part by part; a pattern that contains no
 * {@code "://"} is matched against the whole canonical form.
 */
public final class SourceAccessPolicy {

    /** A policy that enforces nothing. */
    public static final SourceAccessPolicy DISABLED =
            new SourceAccessPolicy(false, List.of(), List.of(), true, Map.of(), false);

    private final boolean enforce;
    private final List<SourcePattern> defaultAllow;
    private final List<SourcePattern> defaultDeny;
    /**
     * Consulted only when the applicable allow list is empty.
     */
    private final boolean denyByDefault;
    private final boolean allowInternalHosts;
    /**
     * Maps an org name to its raw rules. These globs are compiled on every isAllowed call, unlike
     * the defaults.
     */
    private final Map<String, OrgRules> perOrg;

    /**
     * One organization's rules. Its allow list replaces the cluster default; its deny list
     * adds to the cluster default.
     */
    public record OrgRules(List<String> allow, List<String> deny) {
        /**
         * Copies both lists, so later changes to the caller's lists cannot reach the policy;
         * List.copyOf throws on a null list or a null element.
         */
        public OrgRules {
            allow = List.copyOf(allow);
            deny = List.copyOf(deny);
        }
    }

    public SourceAccessPolicy(
            boolean enforce,
            List<String> defaultAllow,
            List<String> defaultDeny,
            boolean denyByDefault,
            Map<String, OrgRules> perOrg
    ) {
        this(enforce, defaultAllow, defaultDeny, denyByDefault, perOrg, false);
    }

    public SourceAccessPolicy(
            boolean enforce,
            List<String> defaultAllow,
            List<String> defaultDeny,
            boolean denyByDefault,
            Map<String, OrgRules> perOrg,
            boolean allowInternalHosts
    ) {
        this.enforce = enforce;
        this.defaultAllow = SourcePattern.parseAll(defaultAllow);
        this.defaultDeny = SourcePattern.parseAll(defaultDeny);
        this.denyByDefault = denyByDefault;
        this.allowInternalHosts = allowInternalHosts;
        // Map.copyOf rejects null keys and values.
        this.perOrg = Map.copyOf(perOrg);
    }

    public boolean isEnforced() {
        return enforce;
    }

    /**
     * Whether {@code uri} may be read on behalf of {@code org}.
     *
     * @param org the caller's verified organization, or {@code null} if none resolved
     */
    public boolean isAllowed(URI uri, String org) {
        // With enforcement off nothing below runs, so even a URI with no host is allowed.
        if (!enforce) {
            return true;
        }

        Target target = Target.of(uri);
        if (target == null) {
            return false; // no host, or a path that climbs above the root
        }

        // Internal hosts are refused unless explicitly allowed. Object-store schemes are exempt.
        if (!allowInternalHosts
                && !SourceHost.OBJECT_STORE_SCHEMES.contains(target.scheme)
                && SourceHost.isInternal(target.host)) {
            return false;
        }

        // An org with no configured rules is treated like a caller without an org: only the
        // cluster defaults apply.
        OrgRules rules = org == null ? null : perOrg.get(org);

        // Deny always wins, wherever it was configured.
        if (matchesAny(defaultDeny, target)
                || (rules != null && matchesAny(SourcePattern.parseAll(rules.deny()), target))) {
            // The org deny list adds to the cluster one, so an org cannot lift a cluster-wide
            // deny.
            return false;
        }

        // The org allow list replaces the default entirely, even when it is empty.
        List<SourcePattern> allow = rules != null
                ? SourcePattern.parseAll(rules.allow())
                : defaultAllow;
        // A non-empty allow list decides alone: if nothing in it matches, the URI is refused,
        // whatever deny_by_default says.
        if (!allow.isEmpty()) {
            return matchesAny(allow, target);
        }
        // Reached only with an empty applicable allow list. True refuses the URI; false allows
        // whatever the deny lists did not catch.
        return !denyByDefault;
    }

    /**
     * The canonical form a pattern is matched against, as named in a denial message.
     * A URI without a usable host or path is reported as {@code scheme://<no host>}.
     */
    public static String canonical(URI uri) {
        // Uses the same reduction as isAllowed, so the message shows exactly the string patterns
        // see.
        Target target = Target.of(uri);
        if (target == null) {
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return scheme + "://<no host>";
        }
        return target.scheme + "://" + target.host + target.path;
    }

    private static boolean matchesAny(List<SourcePattern> patterns, Target target) {
        for (SourcePattern pattern : patterns) {
            if (pattern.matches(target)) {
                return true;
            }
        }
        return false;
    }

    /** A URI reduced to the components a pattern is matched against, normalized once. */
    private record Target(String scheme, String host, String path) {

        /** {@code null} when the URI has no host or a path that resolves outside the root. */
        static Target of(URI uri) {
            // A missing scheme becomes the empty string rather than null, so concatenation and
            // matching never see null.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = SourceHost.of(uri);
            if (host == null) {
                return null;
            }
            // getPath returns the decoded path, so percent-encoded dot segments are resolved here
            // as well.
            String path = normalizePath(uri.getPath());
            if (path == null) {
                return null;
            }
            return new Target(scheme, host, path);
        }

        /**
         * Resolves {@code .} and {@code ..} segments the way a filesystem does, without
         * leaving the root. A path that tries to leave it returns {@code null}.
         */
        private static String normalizePath(String decoded) {
            if (decoded == null || decoded.isEmpty()) {
                return "";
            }
            Deque<String> segments = new ArrayDeque<>();
            // A path begins with "/", which must not produce a leading empty segment.
            String[] parts = decoded.split("/", -1);
            // Example: /a/./b/../c splits to [, a, ., b, .., c]; skipping the first part leaves
            // segments [a, c], giving /a/c. The -1 limit keeps a trailing empty part, so /a/ stays
            // /a/.
            for (int i = decoded.startsWith("/") ? 1 : 0; i < parts.length; i++) {
                switch (parts[i]) {
                    case "." -> { }
                    case ".." -> {
                        if (segments.isEmpty()) {
                            // Climbing above the root, as in /.., rejects the whole URI rather
                            // than clamping it to "/".
                            return null;
                        }
                        segments.removeLast();
                    }
                    default -> segments.addLast(parts[i]);
                }
            }
            // A path without a leading slash gains one here.
            return "/" + String.join("/", segments);
        }
    }

    /**
     * A pattern, compiled once.
     *
     * <p>{@code legacy} is set only for a pattern without {@code "://"}, which is matched
     * against the whole canonical form.
     */
    private record SourcePattern(String scheme, String host, String path, String legacy) {

        static List<SourcePattern> parseAll(List<String> patterns) {
            // Null and blank entries are dropped and the rest trimmed, so an empty setting value
            // adds no pattern.
            List<SourcePattern> parsed = new ArrayList<>(patterns.size());
            for (String pattern : patterns) {
                if (pattern != null && !pattern.isBlank()) {
                    parsed.add(parse(pattern.trim()));
                }
            }
            return List.copyOf(parsed);
        }

        static SourcePattern parse(String pattern) {
            int separator = pattern.indexOf("://");
            if (separator < 0) {
                return new SourcePattern(null, null, null, pattern);
            }

            String scheme = pattern.substring(0, separator).toLowerCase(Locale.ROOT);
            String rest = pattern.substring(separator + 3);
            // The first slash after the authority starts the path; without one the pattern places
            // no constraint on the path.
            int slash = rest.indexOf('/');
            String hostPart = slash < 0 ? rest : rest.substring(0, slash);
            String pathPart = slash < 0 ? null : rest.substring(slash);

            String host = hostPart.toLowerCase(Locale.ROOT);
            // Trailing dots are dropped, as they are from the target host.
            while (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            return new SourcePattern(scheme, host, pathPart, null);
        }

        boolean matches(Target target) {
            if (legacy != null) {
                // Matched against the same string canonical returns.
                return Regex.simpleMatch(legacy, target.scheme + "://" + target.host + target.path, true);
            }
            // Scheme, host and path must each match, and the first part that fails ends the check.
            if (!Regex.simpleMatch(scheme, target.scheme, true)) {
                return false;
            }
            if (!Regex.simpleMatch(host, target.host, true)) {
                return false;
            }
            // A pattern with no path matches every path under its host.
            return path == null || Regex.simpleMatch(path, target.path, true);
        }
    }
}
