/* Stand-in for the outside library io.skylite.compliance (no registry serves it): scans and redacts text. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/** Runs a policy's detectors over a text and replaces each match; holds no state, so it is thread-safe. */
public final class ComplianceEngine {

    private record Hit(CompliancePolicy.Rule rule, int start, int end) {
    }

    public ComplianceResult scan(String text, CompliancePolicy policy) {
        List<Hit> hits = new ArrayList<>();
        for (CompliancePolicy.Rule rule : policy.rules) {
            Matcher m = rule.pattern().matcher(text);
            while (m.find()) {
                if (m.end() > m.start() && rule.valid().test(m.group())) {
                    hits.add(new Hit(rule, m.start(), m.end()));
                }
            }
        }
        // Where matches overlap, the earliest wins, then the longest, then the rule added first.
        hits.sort(Comparator.comparingInt(Hit::start).thenComparingInt(h -> h.start() - h.end()));
        StringBuilder out = new StringBuilder(text.length());
        List<Detection> detections = new ArrayList<>();
        Map<SensitiveType, Integer> counts = new LinkedHashMap<>();
        int pos = 0;
        for (Hit h : hits) {
            if (h.start() < pos) {
                continue;
            }
            SensitiveType type = h.rule().type();
            out.append(text, pos, h.start()).append(h.rule().mode().apply(text.substring(h.start(), h.end()), type, policy.hashSalt));
            pos = h.end();
            detections.add(new Detection(type, h.start(), h.end()));
            counts.merge(type, 1, Integer::sum);
        }
        out.append(text, pos, text.length());
        return new ComplianceResult(out.toString(), Collections.unmodifiableMap(counts), detections.size(), List.copyOf(detections));
    }
}
