/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the governance blueprint catalogue. */
package io.skylite.compliance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The governance blueprint catalogue, looked up by exact id. */
public final class GovernanceTemplates {

    private static final Map<String, GovernanceTemplate> ALL = new LinkedHashMap<>();

    static {
        for (GovernanceTemplate t : List.of(
            new GovernanceTemplate("redact_on_ingest", "Redact before indexing",
                "Sensitive values never reach the index: the compliance processor rewrites them and records counts.",
                "ingest", obj("processors", List.of(obj("compliance", obj("fields", List.of("message"), "profile", "pii_basic"))))),
            new GovernanceTemplate("redact_on_read", "Redact search results by role",
                "Originals stay indexed; search responses are redacted for everyone outside the exempt roles.",
                "search", obj("response_processors", List.of(obj("compliance_redact",
                    obj("fields", List.of("message"), "profile", "pii_basic", "exempt_roles", List.of("compliance_officer")))))),
            new GovernanceTemplate("audit_first", "Measure before enforcing",
                "Detected values are tagged with their type, so the counts show what a policy would catch.",
                "ingest", obj("processors", List.of(obj("compliance",
                    obj("fields", List.of("message"), "profile", "pii_basic", "audit", true))))))) {
            ALL.put(t.id(), t);
        }
    }

    private GovernanceTemplates() {
    }

    /** Pairs of key and value, kept in order so the rendered body is stable. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    public static GovernanceTemplate get(String id) {
        return ALL.get(id);
    }

    public static Iterable<GovernanceTemplate> all() {
        return List.copyOf(ALL.values());
    }
}
