/*
 * Declares the node-scope, dynamic settings that make up the content-source policy and offers two
 * ways to use them: all() for registration and read() for a one-off policy snapshot. Scalar and
 * list settings hold the cluster defaults. Two affix settings hold per-organization allow and deny
 * lists, keyed by the organization name between the org. prefix and the allow or deny suffix.
 * read() builds the same policy shape the controller rebuilds on updates, but takes no part in
 * later changes.
 */
package io.obronor.ingest.content.source;

import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Dynamic, cluster-wide content-source access policy.
 *
 * <p>The policy is expressed as URI globs (e.g. {@code file:///data/**}) matched
 * against any scheme a caller names.
 *
 * <p>When {@link #ENFORCE} is true the policy is enforced (default-deny unless
 * {@link #DENY_BY_DEFAULT} is false). Per-organization overrides live under
 * {@code plugins.ingest_content.source.org.<name>.allow|deny} (see {@link #ORG_ALLOW},
 * {@link #ORG_DENY}). Set the setting back to false to disable enforcement at runtime.
 */
public final class SourceAccessSettings {

    /**
     * The controller's denial message spells out the allow key under this prefix literally, so a
     * rename has to change both.
     */
    private static final String PREFIX = "plugins.ingest_content.source.";

    /**
     * Not instantiable; every member is static.
     */
    private SourceAccessSettings() {
    }

    /** Enforce the access policy. Defaults to {@code true}; set false to disable. */
    public static final Setting<Boolean> ENFORCE = Setting.boolSetting(
            PREFIX + "enforce",
            true,
            Setting.Property.NodeScope,
            Setting.Property.Dynamic
    );

    /** Cluster-wide allow globs. Empty means nothing is allowed (subject to deny_by_default). */
    public static final Setting<List<String>> DEFAULT_ALLOW = Setting.listSetting(
            PREFIX + "allow",
            Collections.emptyList(),
            Function.identity(),
            Setting.Property.NodeScope,
            Setting.Property.Dynamic
    );

    /** Cluster-wide deny globs. Deny always wins over allow. */
    public static final Setting<List<String>> DEFAULT_DENY = Setting.listSetting(
            PREFIX + "deny",
            Collections.emptyList(),
            Function.identity(),
            Setting.Property.NodeScope,
            Setting.Property.Dynamic
    );

    /**
     * Default disposition when enforcing and the applicable allow list is empty.
     * {@code true} (default) means default-deny; set {@code false} for default-allow
     * (only the deny list is enforced).
     */
    public static final Setting<Boolean> DENY_BY_DEFAULT = Setting.boolSetting(
            PREFIX + "deny_by_default",
            true,
            Setting.Property.NodeScope,
            Setting.Property.Dynamic
    );

    /**
     * Permit content sources on private, loopback, link-local, cloud metadata, or other
     * non-routable hosts. Default {@code false}: internal hosts are refused even if an
     * allow rule would otherwise match.
     */
    public static final Setting<Boolean> ALLOW_INTERNAL_HOSTS = Setting.boolSetting(
            PREFIX + "allow_internal_hosts",
            false,
            Setting.Property.NodeScope,
            Setting.Property.Dynamic
    );

    /** Permit endpoint overrides together with node credentials. Default {@code false}. */
    public static final Setting<Boolean> ALLOW_ENDPOINT_OVERRIDE_WITH_NODE_CREDENTIALS =
            Setting.boolSetting(
                    PREFIX + "allow_endpoint_override_with_node_credentials",
                    false,
                    Setting.Property.NodeScope,
                    Setting.Property.Dynamic
            );

    /** Per-organization allow globs. */
    public static final Setting.AffixSetting<List<String>> ORG_ALLOW = Setting.affixKeySetting(
            PREFIX + "org.",
            "allow",
            key -> Setting.listSetting(key, Collections.emptyList(), Function.identity(),
                    Setting.Property.NodeScope, Setting.Property.Dynamic)
    );

    /** Per-organization deny globs. */
    public static final Setting.AffixSetting<List<String>> ORG_DENY = Setting.affixKeySetting(
            PREFIX + "org.",
            "deny",
            key -> Setting.listSetting(key, Collections.emptyList(), Function.identity(),
                    Setting.Property.NodeScope, Setting.Property.Dynamic)
    );

    /** All settings the plugin must register with the cluster settings module. */
    public static List<Setting<?>> all() {
        // These are exactly the settings read by the controller's constructor and by read().
        List<Setting<?>> settings = new ArrayList<>();
        settings.add(ENFORCE);
        settings.add(DEFAULT_ALLOW);
        settings.add(DEFAULT_DENY);
        settings.add(DENY_BY_DEFAULT);
        settings.add(ALLOW_INTERNAL_HOSTS);
        settings.add(ALLOW_ENDPOINT_OVERRIDE_WITH_NODE_CREDENTIALS);
        // Each affix setting is added once and covers every org namespace.
        settings.add(ORG_ALLOW);
        settings.add(ORG_DENY);
        return settings;
    }

    /** Builds a {@link SourceAccessPolicy} directly from a {@link Settings} snapshot. */
    public static SourceAccessPolicy read(Settings settings) {
        // With all defaults (enforce true, no allow globs, deny_by_default true), the resulting
        // policy refuses every URI until an allow rule is added.
        boolean enforce = ENFORCE.get(settings);
        List<String> defaultAllow = DEFAULT_ALLOW.get(settings);
        List<String> defaultDeny = DEFAULT_DENY.get(settings);
        boolean denyByDefault = DENY_BY_DEFAULT.get(settings);
        boolean allowInternalHosts = ALLOW_INTERNAL_HOSTS.get(settings);

        // An org named under only allow or only deny still appears once; the TreeSet removes
        // duplicates and sorts the names.
        Set<String> orgs = new TreeSet<>();
        orgs.addAll(ORG_ALLOW.getNamespaces(settings));
        orgs.addAll(ORG_DENY.getNamespaces(settings));

        Map<String, SourceAccessPolicy.OrgRules> perOrg = new LinkedHashMap<>();
        for (String org : orgs) {
            // The missing side reads as the empty default, e.g. org.a.deny alone gives org a an
            // empty allow list, so deny_by_default decides for it instead of the cluster allow
            // list.
            List<String> allow = ORG_ALLOW.getConcreteSettingForNamespace(org).get(settings);
            List<String> deny = ORG_DENY.getConcreteSettingForNamespace(org).get(settings);
            perOrg.put(org, new SourceAccessPolicy.OrgRules(allow, deny));
        }

        // Unlike the controller's policy, this snapshot is not updated when settings change.
        return new SourceAccessPolicy(enforce, defaultAllow, defaultDeny, denyByDefault, perOrg, allowInternalHosts);
    }
}
