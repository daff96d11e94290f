/* Stand-in for the outside library io.skylite.compliance (no registry serves it): Presidio recognizers to rules. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns Presidio recognizers ({@code {"recognizers": [...]}}, {@code {"ad_hoc_recognizers": [...]}} or a bare
 * list) into {@link DetectorSpec} rule maps. A recognizer gives one rule named by its {@code name} (else its
 * {@code supported_entity}): its {@code patterns} regexes and its {@code deny_list}, matched ignoring case as
 * Presidio does. Recognizers with neither (e.g. model-based ones) are skipped; scores and context are dropped.
 */
public final class PresidioImport {

    public record ImportResult(List<Map<String, Object>> rules, List<String> skipped) {
    }

    private PresidioImport() {
    }

    public static ImportResult importRecognizers(Object doc, RedactionMode mode) {
        Object list = doc instanceof Map<?, ?> m
            ? (m.containsKey("recognizers") ? m.get("recognizers") : m.get("ad_hoc_recognizers"))
            : doc;
        if (!(list instanceof List<?> recognizers)) {
            throw new ComplianceException("a Presidio document needs a 'recognizers' or 'ad_hoc_recognizers' array");
        }
        List<Map<String, Object>> rules = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Object o : recognizers) {
            if (!(o instanceof Map<?, ?> r)) {
                throw new ComplianceException("each Presidio recognizer must be an object");
            }
            Object name = r.get("name") instanceof String s && !s.isBlank() ? s : r.get("supported_entity");
            if (!(name instanceof String n) || n.isBlank()) {
                throw new ComplianceException("a Presidio recognizer needs a 'name' or a 'supported_entity'");
            }
            List<String> regexes = new ArrayList<>();
            if (r.get("patterns") instanceof List<?> patterns) {
                for (Object p : patterns) {
                    if (!(p instanceof Map<?, ?> pm) || !(pm.get("regex") instanceof String regex)) {
                        throw new ComplianceException("recognizer [" + n + "]: each pattern needs a string 'regex'");
                    }
                    regexes.add("(?:" + regex + ")");
                }
            }
            Object deny = r.get("deny_list");
            boolean hasDeny = deny instanceof List<?> d && !d.isEmpty();
            if (regexes.isEmpty() && !hasDeny) {
                skipped.add(n);
                continue;
            }
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("name", n);
            if (!regexes.isEmpty()) {
                rule.put("regex", "(?i)" + String.join("|", regexes));
            }
            if (hasDeny) {
                rule.put("deny_list", new ArrayList<>((List<?>) deny));
            }
            rule.put("mode", mode.toWire());
            try {
                DetectorSpec.fromMap(rule);
            } catch (ComplianceException e) {
                throw new ComplianceException("recognizer [" + n + "]: " + e.getMessage());
            }
            if (!names.add(n)) {
                throw new ComplianceException("duplicate Presidio recognizer name [" + n + "]");
            }
            rules.add(rule);
        }
        return new ImportResult(List.copyOf(rules), List.copyOf(skipped));
    }
}
