/* Stand-in for the outside library io.skylite.compliance (no registry serves it): the built-in regimes. */
package io.skylite.compliance;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import static io.skylite.compliance.EntityType.AWS_ACCESS_KEY;
import static io.skylite.compliance.EntityType.CREDIT_CARD;
import static io.skylite.compliance.EntityType.EMAIL;
import static io.skylite.compliance.EntityType.IBAN;
import static io.skylite.compliance.EntityType.IP_ADDRESS;
import static io.skylite.compliance.EntityType.MEDICAL_RECORD;
import static io.skylite.compliance.EntityType.PHONE;
import static io.skylite.compliance.EntityType.US_SSN;

/** A regime: the entity types it detects and the mode it redacts them with. */
public enum ComplianceProfile {
    NONE(EnumSet.noneOf(EntityType.class), RedactionMode.MASK),
    PII_BASIC(EnumSet.of(EMAIL, PHONE, CREDIT_CARD, US_SSN), RedactionMode.MASK),
    GDPR(EnumSet.of(EMAIL, PHONE, CREDIT_CARD, IBAN, IP_ADDRESS), RedactionMode.HASH),
    CCPA(EnumSet.of(EMAIL, PHONE, CREDIT_CARD, US_SSN, IP_ADDRESS), RedactionMode.MASK),
    HIPAA(EnumSet.of(EMAIL, PHONE, US_SSN, IP_ADDRESS, MEDICAL_RECORD), RedactionMode.REDACT),
    PCI_DSS(EnumSet.of(CREDIT_CARD), RedactionMode.MASK),
    SOC2(EnumSet.of(EMAIL, CREDIT_CARD, US_SSN, AWS_ACCESS_KEY), RedactionMode.MASK),
    FEDRAMP(EnumSet.of(EMAIL, PHONE, US_SSN, IP_ADDRESS, AWS_ACCESS_KEY), RedactionMode.REDACT);

    private final Set<EntityType> types;
    private final RedactionMode defaultMode;

    ComplianceProfile(Set<EntityType> types, RedactionMode defaultMode) {
        this.types = Collections.unmodifiableSet(types);
        this.defaultMode = defaultMode;
    }

    public String toWire() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static ComplianceProfile fromWire(String wire) {
        for (ComplianceProfile p : values()) {
            if (p.toWire().equals(wire)) {
                return p;
            }
        }
        throw new IllegalArgumentException("unknown compliance profile [" + wire + "]");
    }

    public RedactionMode defaultMode() {
        return defaultMode;
    }

    Set<EntityType> types() {
        return types;
    }
}
