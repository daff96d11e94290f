/* Stand-in for the outside library io.skylite.compliance (no registry serves it): a stored, declarative policy. */
package io.skylite.compliance;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named policy as stored: the inline keys of the {@code compliance} processor ({@code profile},
 * {@code hash_salt}, {@code exclude}, {@code overrides}, {@code detectors}, {@code import}, {@code audit}),
 * with the same defaults, and built by {@link #toPolicy()} the same way.
 */
public record CompliancePolicyDefinition(
    String profile,
    String hashSalt,
    List<String> exclude,
    Map<String, String> overrides,
    List<Map<String, Object>> detectors,
    Map<String, Object> importDoc,
    boolean audit
) implements Writeable, ToXContentObject {

    private static final Set<String> KEYS = Set.of("profile", "hash_salt", "exclude", "overrides", "detectors", "import", "audit");

    public CompliancePolicyDefinition {
        profile = profile == null ? ComplianceProfile.NONE.toWire() : profile;
        hashSalt = hashSalt == null ? "" : hashSalt;
        exclude = exclude == null ? List.of() : List.copyOf(exclude);
        overrides = overrides == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(overrides));
        detectors = detectors == null ? List.of() : List.copyOf(detectors);
    }

    @SuppressWarnings("unchecked")
    public CompliancePolicyDefinition(StreamInput in) throws IOException {
        this(in.readString(), in.readString(), in.readStringList(), in.readMap(StreamInput::readString, StreamInput::readString),
            (List<Map<String, Object>>) in.readGenericValue(), (Map<String, Object>) in.readGenericValue(), in.readBoolean());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(profile);
        out.writeString(hashSalt);
        out.writeStringCollection(exclude);
        out.writeMap(overrides, StreamOutput::writeString, StreamOutput::writeString);
        out.writeGenericValue(detectors);
        out.writeGenericValue(importDoc);
        out.writeBoolean(audit);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject();
        builder.field("profile", profile);
        builder.field("hash_salt", hashSalt);
        builder.field("exclude", exclude);
        builder.field("overrides", overrides);
        builder.field("detectors", detectors);
        if (importDoc != null) {
            builder.field("import", importDoc);
        }
        builder.field("audit", audit);
        return builder.endObject();
    }

    /** Reads the object the parser is on (or the next one) and validates it by building the policy. */
    @SuppressWarnings("unchecked")
    public static CompliancePolicyDefinition fromXContent(XContentParser parser) throws IOException {
        Map<String, Object> map = parser.map();
        for (String key : map.keySet()) {
            if (!KEYS.contains(key)) {
                throw new ComplianceException("unknown compliance policy key [" + key + "]");
            }
        }
        List<Object> exclude = typed(map, "exclude", List.class);
        Map<String, Object> overrides = typed(map, "overrides", Map.class);
        List<Object> detectors = typed(map, "detectors", List.class);
        check(exclude == null || exclude.stream().allMatch(String.class::isInstance), "exclude", "an array of strings");
        check(overrides == null || overrides.values().stream().allMatch(String.class::isInstance), "overrides", "an object of strings");
        check(detectors == null || detectors.stream().allMatch(Map.class::isInstance), "detectors", "an array of objects");
        Boolean audit = typed(map, "audit", Boolean.class);
        CompliancePolicyDefinition def = new CompliancePolicyDefinition(
            typed(map, "profile", String.class),
            typed(map, "hash_salt", String.class),
            (List<String>) (List<?>) exclude,
            (Map<String, String>) (Map<?, ?>) overrides,
            (List<Map<String, Object>>) (List<?>) detectors,
            typed(map, "import", Map.class),
            audit != null && audit
        );
        def.toPolicy();
        return def;
    }

    private static <T> T typed(Map<String, Object> map, String key, Class<T> type) {
        Object v = map.get(key);
        check(v == null || type.isInstance(v), key, "a " + type.getSimpleName().toLowerCase(java.util.Locale.ROOT));
        return type.cast(v);
    }

    private static void check(boolean ok, String key, String what) {
        if (!ok) {
            throw new ComplianceException("compliance policy key [" + key + "] must be " + what);
        }
    }

    /** Builds the enforceable policy; an unknown name, mode or an invalid rule fails with an argument error. */
    public CompliancePolicy toPolicy() {
        CompliancePolicy.Builder builder = CompliancePolicy.forProfile(ComplianceProfile.fromWire(profile)).hashSalt(hashSalt);
        exclude.forEach(e -> builder.exclude(EntityType.fromWire(e)));
        overrides.forEach((entity, mode) -> builder.mode(EntityType.fromWire(entity), RedactionMode.fromWire(mode)));
        List<Map<String, Object>> rules = new ArrayList<>(detectors);
        if (importDoc != null) {
            Object presidio = importDoc.get("presidio");
            if (presidio == null) {
                throw new ComplianceException("'import' requires a 'presidio' recognizer document");
            }
            Object mode = importDoc.get("mode");
            rules.addAll(PresidioImport.importRecognizers(presidio,
                mode instanceof String s ? RedactionMode.fromWire(s) : RedactionMode.MASK).rules());
        }
        Set<String> names = new HashSet<>();
        for (Map<String, Object> rule : rules) {
            DetectorSpec spec = DetectorSpec.fromMap(rule);
            if (!names.add(spec.type().name())) {
                throw new ComplianceException("duplicate custom detector name '" + spec.type().name() + "'");
            }
            builder.addDetector(spec.compile(), spec.mode());
        }
        if (audit) {
            builder.allMode(RedactionMode.TAG);
        }
        return builder.build();
    }
}
