/* Stand-in for the outside library io.skylite.compliance (no registry serves it): an enforceable policy. */
package io.skylite.compliance;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/** An immutable policy: the detectors to run, the mode for each, and the salt for hashing. */
public final class CompliancePolicy {

    /** One detector with its mode; built-in types bring their checksum, custom ones accept every match. */
    record Rule(SensitiveType type, Pattern pattern, Predicate<String> valid, RedactionMode mode) {
    }

    final List<Rule> rules;
    final String hashSalt;

    private CompliancePolicy(List<Rule> rules, String hashSalt) {
        this.rules = rules;
        this.hashSalt = hashSalt;
    }

    /** A builder seeded with the profile's entity types, each in the profile's default mode. */
    public static Builder forProfile(ComplianceProfile profile) {
        Builder b = new Builder();
        for (EntityType t : profile.types()) {
            b.modes.put(t, profile.defaultMode());
        }
        return b;
    }

    public static final class Builder {
        private final Map<SensitiveType, RedactionMode> modes = new LinkedHashMap<>();
        private final Map<SensitiveType, Pattern> custom = new LinkedHashMap<>();
        private final Set<EntityType> excluded = EnumSet.noneOf(EntityType.class);
        private String hashSalt = "";

        private Builder() {
        }

        public Builder hashSalt(String salt) {
            this.hashSalt = salt == null ? "" : salt;
            return this;
        }

        /** Drops a built-in type; a later {@link #mode} for it is ignored. */
        public Builder exclude(EntityType type) {
            excluded.add(type);
            modes.remove(type);
            return this;
        }

        /** Sets the mode for a built-in type, adding it when the profile lacks it. */
        public Builder mode(EntityType type, RedactionMode mode) {
            if (!excluded.contains(type)) {
                modes.put(type, mode);
            }
            return this;
        }

        public Builder addDetector(DetectorSpec.Compiled detector, RedactionMode mode) {
            modes.put(detector.type(), mode);
            custom.put(detector.type(), detector.pattern());
            return this;
        }

        /** Sets every type added so far, built-in or custom, to one mode. */
        public Builder allMode(RedactionMode mode) {
            modes.replaceAll((t, m) -> mode);
            return this;
        }

        public CompliancePolicy build() {
            List<Rule> rules = new ArrayList<>();
            modes.forEach((t, m) -> rules.add(t instanceof EntityType e
                ? new Rule(t, e.pattern, e.valid, m)
                : new Rule(t, custom.get(t), s -> true, m)));
            return new CompliancePolicy(List.copyOf(rules), hashSalt);
        }
    }
}
