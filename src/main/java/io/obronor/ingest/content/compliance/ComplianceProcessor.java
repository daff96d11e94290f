package io.obronor.ingest.content.compliance;

import io.skylite.common.processor.AbstractProcessor;
import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.ComplianceException;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.compliance.CompliancePolicyDefinition;
import io.skylite.compliance.ComplianceProfile;
import io.skylite.compliance.ComplianceResult;
import io.skylite.compliance.DetectorSpec;
import io.skylite.compliance.EntityType;
import io.skylite.compliance.PresidioImport;
import io.skylite.compliance.RedactionMode;
import io.skylite.compliance.SensitiveType;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static io.skylite.core.ingest.ConfigurationUtils.newConfigurationException;
import static io.skylite.core.ingest.ConfigurationUtils.readBooleanProperty;
import static io.skylite.core.ingest.ConfigurationUtils.readList;
import static io.skylite.core.ingest.ConfigurationUtils.readOptionalList;
import static io.skylite.core.ingest.ConfigurationUtils.readOptionalMap;
import static io.skylite.core.ingest.ConfigurationUtils.readOptionalStringProperty;
import static io.skylite.core.ingest.ConfigurationUtils.readStringProperty;

/**
 * An ingest pipeline processor that scans and redacts sensitive values in one or more
 * string fields before the document is indexed.
 *
 * <pre>{@code
 * { "compliance": { "fields": ["message"] } }
 * }</pre>
 *
 * <p>The policy comes from one of two sources:</p>
 * <ul>
 *   <li>an <i>inline</i> policy — {@code profile}/{@code hash_salt}/{@code exclude}/{@code overrides}/
 *       {@code detectors}/{@code import}/{@code audit}; or</li>
 *   <li>a <i>named</i> policy stored in cluster state —
 *       {@code { "compliance": { "fields": ["message"], "policy": "app-security" } }}, which is
 *       resolved <b>live</b> from cluster state on each execute, so an edit to the policy takes
 *       effect without recreating the pipeline. Combining {@code policy} with any of the inline
 *       keys is a configuration error.</li>
 * </ul>
 *
 * <p>Custom {@code detectors} and a Presidio {@code import} ({@link PresidioImport}) add rules on top
 * of the profile's built-in ones. {@code exclude} lists entity types to skip and {@code overrides}
 * set the redaction mode per entity type.</p>
 */
public final class ComplianceProcessor extends AbstractProcessor implements IngestProcessor {

    /**
     * Type name under which this processor is registered; it is also passed to every configuration
     * error raised by the factory.
     */
    public static final String TYPE = "compliance";

    private static final Logger logger = LogManager.getLogger(ComplianceProcessor.class);

    private final List<String> fields;
    private final PolicySource policySource;
    private final String metadataField;
    private final boolean ignoreMissing;
    /**
     * One engine per processor instance, shared by every execute call on this processor.
     */
    private final ComplianceEngine engine = new ComplianceEngine();

    ComplianceProcessor(
        final String tag,
        final String description,
        final List<String> fields,
        final PolicySource policySource,
        final String metadataField,
        final boolean ignoreMissing
    ) {
        super(tag, description);
        // Immutable snapshot, so later changes to the caller's list cannot change which fields are
        // scanned; List.copyOf also rejects null elements.
        this.fields = List.copyOf(fields);
        this.policySource = policySource;
        this.metadataField = metadataField;
        this.ignoreMissing = ignoreMissing;
    }

    /**
     * Resolves the policy for a scan plus the wire name of the profile that built it (echoed into
     * the provenance metadata). Inline config yields a fixed {@link Resolved}; a named policy is
     * resolved live from cluster state.
     */
    interface PolicySource {

        /**
         * Called once per execute, so every field of one document is scanned against the same
         * policy.
         */
        Resolved resolve();
    }

    /** The resolved enforceable policy plus its base-profile label for provenance. */
    record Resolved(CompliancePolicy policy, String profileWire) implements PolicySource {
        @Override
        public Resolved resolve() {
            // An inline policy is fixed when the processor is created, so it serves as its own
            // source and is never rebuilt.
            return this;
        }
    }

    /**
     * Resolves a <i>named</i> policy live from cluster state, building (and caching) it when its
     * definition changes so a steady-state scan reuses the resolved policy.
     */
    static final class NamedPolicySource implements PolicySource {

        private final String name;
        private final Supplier<CompliancePolicyMetadata> metadata;
        /**
         * The last built policy with the definition that produced it, held together so that a
         * thread never pairs one definition with another definition's policy.
         */
        private volatile Map.Entry<CompliancePolicyDefinition, Resolved> cached;

        NamedPolicySource(final String name, final Supplier<CompliancePolicyMetadata> metadata) {
            this.name = name;
            this.metadata = metadata;
        }

        @Override
        public Resolved resolve() {
            CompliancePolicyMetadata md = metadata.get();
            // No cluster state, no custom metadata and no entry under this name all end the same
            // way. Execution fails instead of passing the document through unscanned.
            CompliancePolicyDefinition def = md == null ? null : md.getPolicy(name);
            if (def == null) {
                throw new ComplianceException("compliance policy [" + name + "] not found");
            }
            Map.Entry<CompliancePolicyDefinition, Resolved> current = cached;
            // Equality against the last built definition means an edited policy is rebuilt on the
            // next resolve. An unchanged one reuses the compiled policy.
            if (current != null && def.equals(current.getKey())) {
                return current.getValue();
            }
            Resolved resolved = new Resolved(def.toPolicy(), def.profile());
            cached = Map.entry(def, resolved);
            return resolved;
        }
    }

    @Override
    public IngestDocument execute(final IngestDocument document) {
        Resolved resolved = policySource.resolve();
        // Insertion order keeps entity types in first-detected order, and the counts metadata is
        // written in that order.
        Map<SensitiveType, Integer> totals = new LinkedHashMap<>();
        int total = 0;

        for (String field : fields) {
            String value = document.getFieldValue(field, String.class, ignoreMissing);
            // A missing field only reaches here as null when ignore_missing is set; otherwise it
            // is skipped silently.
            if (value == null) {
                continue; // ignore_missing — field absent
            }
            ComplianceResult result = engine.scan(value, resolved.policy());
            // A field is rewritten only when something was detected, so text with no findings is
            // left exactly as read.
            if (result.hasDetections()) {
                document.setFieldValue(field, result.text());
                for (Map.Entry<SensitiveType, Integer> e : result.counts().entrySet()) {
                    // Counts add up per type across fields. For example, a type found 2 times in
                    // one field and 1 time in another is reported as 3.
                    totals.merge(e.getKey(), e.getValue(), Integer::sum);
                }
                total += result.total();
            }
        }

        // Metadata is written even when nothing was found, recording total 0 and redacted false.
        writeMetadata(document, total, totals, resolved.profileWire());
        return document;
    }

    private void writeMetadata(
        final IngestDocument document,
        final int total,
        final Map<SensitiveType, Integer> totals,
        final String profileWire
    ) {
        // A null or blank metadata_field turns provenance off; the factory default is
        // "_compliance".
        if (metadataField == null || metadataField.isBlank()) {
            return;
        }
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("profile", profileWire);
        meta.put("total", total);
        meta.put("redacted", total > 0);
        Map<String, Object> counts = new LinkedHashMap<>();
        for (Map.Entry<SensitiveType, Integer> e : totals.entrySet()) {
            counts.put(e.getKey().toWire(), e.getValue());
        }
        meta.put("counts", counts);
        // Replaces whatever value the document already held at metadataField.
        document.setFieldValue(metadataField, meta);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static final class Factory implements AbstractProcessor.Factory<ComplianceProcessor> {

        /**
         * Null on inline-only nodes; buildPolicySource then rejects any named policy.
         */
        private final Supplier<ClusterState> clusterState;

        /** Inline-only factory — for nodes with no cluster state. */
        public Factory() {
            this(null);
        }

        /** Factory that can also resolve named policies from the given cluster-state source. */
        public Factory(final Supplier<ClusterState> clusterState) {
            this.clusterState = clusterState;
        }

        @Override
        public ComplianceProcessor create(
            final Map<String, AbstractProcessor.Factory<?>> processorFactories,
            final String tag,
            final String description,
            final Map<String, Object> config
        ) {
            List<String> fields = readList(TYPE, tag, config, "fields");
            // An empty list is rejected at creation rather than producing a processor that never
            // scans anything.
            if (fields.isEmpty()) {
                throw newConfigurationException(TYPE, tag, "fields", "requires at least one field to scan");
            }

            String metadataField = readStringProperty(TYPE, tag, config, "metadata_field", "_compliance");
            // Defaults to true, so documents lacking a configured field pass through instead of
            // failing.
            boolean ignoreMissing = readBooleanProperty(TYPE, tag, config, "ignore_missing", true);

            PolicySource policySource = buildPolicySource(tag, config);
            return new ComplianceProcessor(tag, description, fields, policySource, metadataField, ignoreMissing);
        }

        /**
         * Builds the policy source — a named policy (when {@code policy} is set) or an inline build.
         * Package-private and shared with {@link ComplianceRedactResponseProcessor.Factory}, which
         * scans <i>search results</i> with the same policy the ingest processor scans writes with.
         */
        PolicySource buildPolicySource(final String tag, final Map<String, Object> config) {
            // Named policy path — resolved live from cluster state. Mixing it with the inline knobs
            // is a config error so the source of truth is unambiguous.
            String policyName = readOptionalStringProperty(TYPE, tag, config, "policy");
            // An empty policy name falls through to the inline path.
            if (policyName != null && !policyName.isEmpty()) {
                if (clusterState == null) {
                    throw newConfigurationException(TYPE, tag, "policy", "named compliance policies are not available on this node");
                }
                // A key is rejected whenever it is present, even when its value would equal the
                // default.
                for (String inlineKey : List.of("profile", "hash_salt", "exclude", "overrides", "detectors", "import", "audit")) {
                    if (config.containsKey(inlineKey)) {
                        throw newConfigurationException(
                            TYPE,
                            tag,
                            "policy",
                            "'" + inlineKey + "' cannot be combined with a named 'policy'"
                        );
                    }
                }
                // Cluster state is read on every resolve, not at creation, so the named policy may
                // be created or edited after the pipeline exists. The cast assumes the custom
                // stored under that key is a CompliancePolicyMetadata.
                Supplier<CompliancePolicyMetadata> md = () -> {
                    ClusterState s = clusterState.get();
                    return s == null ? null : (CompliancePolicyMetadata) s.metadata().custom(CompliancePolicyMetadata.TYPE);
                };
                return new NamedPolicySource(policyName, md);
            }

            // Inline (base profile + additive tunables).
            ComplianceProfile profile = ComplianceProfile.fromWire(
                readStringProperty(TYPE, tag, config, "profile", ComplianceProfile.NONE.toWire())
            );
            // The profile defaults to none and hash_salt to empty when unset.
            CompliancePolicy.Builder builder = CompliancePolicy.forProfile(profile)
                .hashSalt(readStringProperty(TYPE, tag, config, "hash_salt", ""));

            // exclude — entity types to skip
            List<String> exclude = readOptionalList(TYPE, tag, config, "exclude");
            if (exclude != null) {
                for (String e : exclude) {
                    // An unknown entity type fails pipeline creation.
                    builder.exclude(parseEntity(tag, "exclude", e));
                }
            }

            // overrides — per-entity redaction mode
            Map<String, String> overrides = readOptionalMap(TYPE, tag, config, "overrides");
            if (overrides != null) {
                for (Map.Entry<String, String> e : overrides.entrySet()) {
                    // The entity key is parsed before the mode, so a bad key is reported even when
                    // the mode is also invalid.
                    builder.mode(parseEntity(tag, "overrides", e.getKey()), parseMode(tag, e.getKey(), e.getValue()));
                }
            }

            // detectors + import — additive custom rules
            parseDetectorsAndImports(tag, config, builder);

            // audit — switches every type to TAG
            if (readBooleanProperty(TYPE, tag, config, "audit", false)) {
                builder.allMode(RedactionMode.TAG);
            }

            // The label is the base profile's wire name, even when exclude, overrides, detectors
            // or audit have changed the policy.
            return new Resolved(builder.build(), profile.toWire());
        }

        /**
         * Turns the enum parse failure into a configuration error naming the offending property
         * and value.
         */
        private static EntityType parseEntity(final String tag, final String property, final String wire) {
            try {
                return EntityType.fromWire(wire);
            } catch (IllegalArgumentException e) {
                throw newConfigurationException(TYPE, tag, property, "unknown entity type '" + wire + "'");
            }
        }

        private static RedactionMode parseMode(final String tag, final String key, final String wire) {
            try {
                return RedactionMode.fromWire(wire);
            } catch (IllegalArgumentException e) {
                throw newConfigurationException(TYPE, tag, "overrides", "unknown redaction mode '" + wire + "' for '" + key + "'");
            }
        }

        @SuppressWarnings("unchecked")
        private static void parseDetectorsAndImports(
            final String tag,
            final Map<String, Object> config,
            final CompliancePolicy.Builder builder
        ) {
            // One name set spans both detectors and import, so an imported rule cannot reuse a
            // name already taken by a custom detector.
            Set<String> names = new HashSet<>();

            List<Object> raw = readOptionalList(TYPE, tag, config, "detectors");
            if (raw != null) {
                for (Object o : raw) {
                    // Only the outer type is checked here; the contents of each map are validated
                    // by DetectorSpec.fromMap.
                    if (!(o instanceof Map)) {
                        throw newConfigurationException(TYPE, tag, "detectors", "each detector must be an object");
                    }
                    addRule(tag, "detectors", (Map<String, Object>) o, names, builder);
                }
            }

            Map<String, Object> imp = readOptionalMap(TYPE, tag, config, "import");
            if (imp != null) {
                Object presidio = imp.get("presidio");
                // An import block without a presidio document is an error rather than a no-op.
                if (presidio == null) {
                    throw newConfigurationException(TYPE, tag, "import", "requires a 'presidio' recognizer document");
                }
                RedactionMode mode = parseImportMode(tag, imp.get("mode"));
                PresidioImport.ImportResult result;
                try {
                    result = PresidioImport.importRecognizers(presidio, mode);
                } catch (ComplianceException e) {
                    throw newConfigurationException(TYPE, tag, "import", e.getMessage());
                }
                // Recognizers that have no patterns or deny list are dropped with a warning
                // instead of failing creation.
                if (!result.skipped().isEmpty()) {
                    logger.warn(
                        "compliance processor [{}]: skipped {} non-importable Presidio recognizer(s) (no patterns/deny_list): {}",
                        tag,
                        result.skipped().size(),
                        result.skipped()
                    );
                }
                for (Map<String, Object> rule : result.rules()) {
                    // Imported rules take the same path as detectors, so they get the same
                    // validation and duplicate check.
                    addRule(tag, "import", rule, names, builder);
                }
            }
        }

        /** Compiles a custom detector rule, rejects duplicate names, and adds it to the builder. */
        private static void addRule(
            final String tag,
            final String property,
            final Map<String, Object> ruleMap,
            final Set<String> names,
            final CompliancePolicy.Builder builder
        ) {
            DetectorSpec spec;
            try {
                spec = DetectorSpec.fromMap(ruleMap);
            } catch (ComplianceException e) {
                // Rule errors are reported under the property that supplied the rule, either
                // detectors or import.
                throw newConfigurationException(TYPE, tag, property, e.getMessage());
            }
            // Duplicates are detected by spec.type().name(), and the first rule with a given name
            // wins creation order.
            if (!names.add(spec.type().name())) {
                throw newConfigurationException(TYPE, tag, property, "duplicate custom detector name '" + spec.type().name() + "'");
            }
            builder.addDetector(spec.compile(), spec.mode());
        }

        private static RedactionMode parseImportMode(final String tag, final Object raw) {
            // A missing or non-string mode, such as a number, falls back to mask instead of
            // raising an error.
            String wire = raw instanceof String s ? s : RedactionMode.MASK.toWire();
            try {
                return RedactionMode.fromWire(wire);
            } catch (IllegalArgumentException e) {
                throw newConfigurationException(TYPE, tag, "import", "unknown redaction mode '" + wire + "'");
            }
        }
    }
}
