/* Stand-in for the outside library io.skylite.compliance (no registry serves it): one custom detector rule. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * One custom detector, read from a rule map:
 * {@code {"name": "employee_id", "regex": "EMP-\\d{6}", "deny_list": ["Project Falcon"], "mode": "mask"}}.
 * {@code name} is required and names the detected type; at least one of {@code regex} and {@code deny_list}
 * is required; {@code mode} defaults to {@code mask}. Deny-list words match whole words, ignoring case.
 */
public final class DetectorSpec {

    private static final Set<String> KEYS = Set.of("name", "regex", "deny_list", "mode");

    /** The compiled form {@link CompliancePolicy.Builder#addDetector} takes. */
    public record Compiled(SensitiveType.Custom type, Pattern pattern) {
    }

    private final Compiled compiled;
    private final RedactionMode mode;

    private DetectorSpec(Compiled compiled, RedactionMode mode) {
        this.compiled = compiled;
        this.mode = mode;
    }

    public static DetectorSpec fromMap(Map<String, Object> rule) {
        if (!(rule.get("name") instanceof String name) || name.isBlank()) {
            throw new ComplianceException("a detector needs a non-empty string 'name'");
        }
        for (String key : rule.keySet()) {
            if (!KEYS.contains(key)) {
                throw new ComplianceException("detector [" + name + "] has unknown key [" + key + "]");
            }
        }
        List<String> alternatives = new ArrayList<>();
        Object regex = rule.get("regex");
        if (regex != null) {
            if (!(regex instanceof String r) || r.isEmpty()) {
                throw new ComplianceException("detector [" + name + "]: 'regex' must be a non-empty string");
            }
            alternatives.add("(?:" + r + ")");
        }
        Object deny = rule.get("deny_list");
        if (deny != null) {
            if (!(deny instanceof List<?> words) || words.isEmpty()) {
                throw new ComplianceException("detector [" + name + "]: 'deny_list' must be a non-empty array");
            }
            List<String> quoted = new ArrayList<>();
            for (Object w : words) {
                if (!(w instanceof String s) || s.isEmpty()) {
                    throw new ComplianceException("detector [" + name + "]: 'deny_list' entries must be non-empty strings");
                }
                quoted.add(Pattern.quote(s));
            }
            alternatives.add("(?i:(?<!\\w)(?:" + String.join("|", quoted) + ")(?!\\w))");
        }
        if (alternatives.isEmpty()) {
            throw new ComplianceException("detector [" + name + "] needs a 'regex' or a 'deny_list'");
        }
        Object modeWire = rule.getOrDefault("mode", RedactionMode.MASK.toWire());
        RedactionMode mode;
        Pattern pattern;
        try {
            mode = RedactionMode.fromWire(String.valueOf(modeWire));
        } catch (IllegalArgumentException e) {
            throw new ComplianceException("detector [" + name + "] has unknown redaction mode [" + modeWire + "]");
        }
        try {
            pattern = Pattern.compile(String.join("|", alternatives));
        } catch (PatternSyntaxException e) {
            throw new ComplianceException("detector [" + name + "] has an invalid regex: " + e.getDescription());
        }
        return new DetectorSpec(new Compiled(new SensitiveType.Custom(name), pattern), mode);
    }

    public SensitiveType type() {
        return compiled.type();
    }

    public Compiled compile() {
        return compiled;
    }

    public RedactionMode mode() {
        return mode;
    }
}
