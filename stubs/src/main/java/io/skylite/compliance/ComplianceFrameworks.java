/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the framework catalogue. */
package io.skylite.compliance;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The framework catalogue, looked up by exact id. */
public final class ComplianceFrameworks {

    private static final Map<String, OscalFramework> ALL = new LinkedHashMap<>();

    static {
        for (OscalFramework f : List.of(
            new OscalFramework("nist_800_53_r5", "NIST SP 800-53 Rev. 5", ComplianceProfile.FEDRAMP, ordered(
                "AC-3", "Access Enforcement",
                "AU-2", "Event Logging",
                "SC-28", "Protection of Information at Rest",
                "SI-12", "Information Management and Retention")),
            new OscalFramework("pci_dss_v4", "PCI DSS v4.0", ComplianceProfile.PCI_DSS, ordered(
                "3.4.1", "PAN is masked when displayed",
                "3.5.1", "PAN is rendered unreadable anywhere it is stored")),
            new OscalFramework("hipaa_security", "HIPAA Security and Privacy Rules", ComplianceProfile.HIPAA, ordered(
                "164.312(a)(1)", "Access control",
                "164.312(b)", "Audit controls",
                "164.514(b)", "De-identification of protected health information")),
            new OscalFramework("gdpr", "EU General Data Protection Regulation", ComplianceProfile.GDPR, ordered(
                "Art. 5(1)(c)", "Data minimisation",
                "Art. 25", "Data protection by design and by default",
                "Art. 32", "Security of processing (pseudonymisation)")))) {
            ALL.put(f.id(), f);
        }
    }

    private ComplianceFrameworks() {
    }

    public static OscalFramework get(String id) {
        return ALL.get(id);
    }

    public static Iterable<OscalFramework> all() {
        return List.copyOf(ALL.values());
    }

    /** Pairs of id and title, kept in order. */
    static Map<String, String> ordered(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
