/*
 * Gates each content-source URI against an immutable SourceAccessPolicy snapshot held in a
 * volatile field. The settings-driven constructor copies the current settings into plain fields
 * and builds the first snapshot. It then registers update consumers that overwrite one field and
 * rebuild the whole snapshot, so a reader never sees a half-applied change. The other constructors
 * install a fixed policy and register nothing. authorize reads the snapshot once, resolves the
 * caller's organization from the thread context, and throws a FORBIDDEN status exception when the
 * policy refuses the URI.
 */
package io.obronor.ingest.content.source;

import io.skylite.SkyliteStatusException;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.security.auth.VerifiedOrg;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.Settings;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Checks external URI sources against the cluster content-source access policy, which is
 * rebuilt whenever one of its dynamic settings changes.
 */
public final class SourceAccessController {

    private final ThreadContext threadContext;
    private final String orgAttribute;
    private final String orgBackendRolePrefix;

    /**
     * These raw setting values exist only so rebuild can combine them; authorize reads the policy
     * field alone, never these.
     */
    private volatile boolean enforce;
    private volatile List<String> defaultAllow;
    private volatile List<String> defaultDeny;
    private volatile boolean denyByDefault;
    private volatile boolean allowInternalHosts;
    /**
     * Keyed by organization name. Each affix update replaces the whole content, so an org removed
     * from settings disappears here too.
     */
    private final Map<String, List<String>> orgAllow = new ConcurrentHashMap<>();
    private final Map<String, List<String>> orgDeny = new ConcurrentHashMap<>();
    /**
     * Read directly by its accessor. It is not part of the policy, so its update consumer does not
     * rebuild.
     */
    private volatile boolean allowEndpointOverrideWithNodeCredentials;

    /**
     * Swapped as a whole; volatile so a thread calling authorize sees either the old or the new
     * policy, never a mix of the two.
     */
    private volatile SourceAccessPolicy policy;

    public SourceAccessController(
            ClusterSettings clusterSettings,
            Settings settings,
            ThreadContext threadContext,
            String orgAttribute,
            String orgBackendRolePrefix
    ) {
        this.threadContext = threadContext;
        this.orgAttribute = orgAttribute;
        this.orgBackendRolePrefix = orgBackendRolePrefix;

        this.enforce = SourceAccessSettings.ENFORCE.get(settings);
        this.defaultAllow = SourceAccessSettings.DEFAULT_ALLOW.get(settings);
        this.defaultDeny = SourceAccessSettings.DEFAULT_DENY.get(settings);
        this.denyByDefault = SourceAccessSettings.DENY_BY_DEFAULT.get(settings);
        this.allowInternalHosts = SourceAccessSettings.ALLOW_INTERNAL_HOSTS.get(settings);
        this.allowEndpointOverrideWithNodeCredentials =
                SourceAccessSettings.ALLOW_ENDPOINT_OVERRIDE_WITH_NODE_CREDENTIALS.get(settings);
        this.orgAllow.putAll(SourceAccessSettings.ORG_ALLOW.getAsMap(settings));
        this.orgDeny.putAll(SourceAccessSettings.ORG_DENY.getAsMap(settings));
        // The snapshot must exist before any consumer fires or authorize runs, because a null
        // policy turns enforcement off.
        rebuild();

        clusterSettings.addSettingsUpdateConsumer(SourceAccessSettings.ENFORCE, v -> { enforce = v; rebuild(); });
        clusterSettings.addSettingsUpdateConsumer(SourceAccessSettings.DEFAULT_ALLOW, v -> { defaultAllow = v; rebuild(); });
        clusterSettings.addSettingsUpdateConsumer(SourceAccessSettings.DEFAULT_DENY, v -> { defaultDeny = v; rebuild(); });
        clusterSettings.addSettingsUpdateConsumer(SourceAccessSettings.DENY_BY_DEFAULT, v -> { denyByDefault = v; rebuild(); });
        clusterSettings.addSettingsUpdateConsumer(SourceAccessSettings.ALLOW_INTERNAL_HOSTS, v -> { allowInternalHosts = v; rebuild(); });
        clusterSettings.addSettingsUpdateConsumer(
                SourceAccessSettings.ALLOW_ENDPOINT_OVERRIDE_WITH_NODE_CREDENTIALS,
                v -> allowEndpointOverrideWithNodeCredentials = v);
        // The consumer receives the full map of every org's list, not just the changed key, so
        // replace clears the old entries first; the second consumer does nothing.
        clusterSettings.addAffixMapUpdateConsumer(SourceAccessSettings.ORG_ALLOW,
                m -> { replace(orgAllow, m); rebuild(); }, (k, v) -> { });
        clusterSettings.addAffixMapUpdateConsumer(SourceAccessSettings.ORG_DENY,
                m -> { replace(orgDeny, m); rebuild(); }, (k, v) -> { });
    }

    /**
     * Fixed-policy form: there are no settings listeners, and endpoint override with node
     * credentials stays off. A null policy makes authorize allow everything.
     */
    public SourceAccessController(
            SourceAccessPolicy policy,
            ThreadContext threadContext,
            String orgAttribute,
            String orgBackendRolePrefix
    ) {
        this(policy, threadContext, orgAttribute, orgBackendRolePrefix, false);
    }

    public SourceAccessController(
            SourceAccessPolicy policy,
            ThreadContext threadContext,
            String orgAttribute,
            String orgBackendRolePrefix,
            boolean allowEndpointOverrideWithNodeCredentials
    ) {
        this.threadContext = threadContext;
        this.orgAttribute = orgAttribute;
        this.orgBackendRolePrefix = orgBackendRolePrefix;
        this.policy = policy;
        this.allowEndpointOverrideWithNodeCredentials = allowEndpointOverrideWithNodeCredentials;
    }

    public void authorize(URI uri) {
        // The volatile field is read once, so the enforcement check and the match use the same
        // snapshot even if a settings update lands in between.
        SourceAccessPolicy current = policy;
        if (current == null || !current.isEnforced()) {
            return;
        }
        // Resolved only when enforcing. A null org makes the policy apply the cluster defaults
        // alone.
        String org = VerifiedOrg.resolveOrg(threadContext, orgAttribute, orgBackendRolePrefix);
        if (!current.isAllowed(uri, org)) {
            String who = org == null
                    ? " (no organization resolved for the caller)"
                    : " for organization [" + org + "]";
            // The message names the canonical form, which is the exact string patterns are matched
            // against, so it can be copied into an allow rule.
            throw new SkyliteStatusException(
                    "content source [" + SourceAccessPolicy.canonical(uri)
                            + "] is not permitted by the cluster content-source access policy" + who
                            + ". Allow it with plugins.ingest_content.source.allow",
                    RestStatus.FORBIDDEN
            );
        }
    }

    public boolean allowEndpointOverrideWithNodeCredentials() {
        return allowEndpointOverrideWithNodeCredentials;
    }

    private void rebuild() {
        Map<String, SourceAccessPolicy.OrgRules> perOrg = new LinkedHashMap<>();
        // The union is the sorted set of org names from both maps. An org with only deny rules
        // gets an empty allow list, which in the policy means deny_by_default decides for it
        // rather than the cluster allow list.
        for (String org : union(orgAllow.keySet(), orgDeny.keySet())) {
            perOrg.put(org, new SourceAccessPolicy.OrgRules(
                    orgAllow.getOrDefault(org, List.of()),
                    orgDeny.getOrDefault(org, List.of())));
        }
        // Every field change produces a fresh policy, and the default patterns are compiled once
        // here rather than per request.
        policy = new SourceAccessPolicy(enforce, defaultAllow, defaultDeny, denyByDefault, perOrg, allowInternalHosts);
    }

    private static void replace(Map<String, List<String>> target, Map<String, List<String>> source) {
        target.clear();
        target.putAll(source);
    }

    private static Set<String> union(Set<String> left, Set<String> right) {
        return Stream.concat(left.stream(), right.stream())
                .collect(Collectors.toCollection(TreeSet::new));
    }
}
