/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the industry preset catalogue. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The preset catalogue, looked up by exact id or by industry (ignoring case). */
public final class CompliancePresets {

    private static final Map<String, IndustryPreset> ALL = new LinkedHashMap<>();

    static {
        for (IndustryPreset p : List.of(
            new IndustryPreset("healthcare_phi", "healthcare", "Protected health information", ComplianceProfile.HIPAA, Map.of()),
            new IndustryPreset("payments_pan", "finance", "Card payments", ComplianceProfile.PCI_DSS, Map.of()),
            new IndustryPreset("banking_eu", "finance", "EU retail banking", ComplianceProfile.GDPR,
                ComplianceFrameworks.ordered("credit_card", "mask", "iban", "hash")),
            new IndustryPreset("retail_ccpa", "retail", "California consumer data", ComplianceProfile.CCPA,
                ComplianceFrameworks.ordered("email", "hash")),
            new IndustryPreset("saas_soc2", "technology", "SaaS operations logs", ComplianceProfile.SOC2,
                ComplianceFrameworks.ordered("aws_access_key", "redact")))) {
            ALL.put(p.id(), p);
        }
    }

    private CompliancePresets() {
    }

    public static IndustryPreset get(String id) {
        return ALL.get(id);
    }

    public static List<IndustryPreset> byIndustry(String industry) {
        List<IndustryPreset> out = new ArrayList<>();
        for (IndustryPreset p : ALL.values()) {
            if (p.industry().equalsIgnoreCase(industry)) {
                out.add(p);
            }
        }
        return out;
    }

    public static Collection<? extends IndustryPreset> all() {
        return List.copyOf(ALL.values());
    }
}
