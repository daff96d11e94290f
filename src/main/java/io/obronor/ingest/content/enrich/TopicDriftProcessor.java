/*
 * Scores how far a document's text field has moved from a fixed goal text and stores the result on
 * the document. At execute time the goal and the text are embedded together in one provider call.
 * The goal vector becomes the only anchor, and the shared DriftMonitor assesses the text vector
 * under the policy built at creation. The resulting signal is flattened into a map and written to
 * the target field. The Factory builds the policy from the default weights plus optional threshold
 * overrides, and turns provider_config values into strings.
 */
package io.obronor.ingest.content.enrich;

import io.obronor.ingest.content.enrich.provider.EmbeddingProvider;
import io.obronor.ingest.content.enrich.provider.EmbeddingProviderRegistry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.ingest.IngestDocument;
import io.skylite.core.ingest.IngestProcessor;
import io.skylite.memory.drift.Anchor;
import io.skylite.memory.drift.ConversationAnchors;
import io.skylite.memory.drift.DriftMonitor;
import io.skylite.memory.drift.DriftPolicy;
import io.skylite.memory.drift.DriftSignal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ingest processor that runs topic-drift detection on an analysis text field against
 * an explicit goal, inside the ingest pipeline.
 *
 * <p>Given the {@code analysis} text and a {@code goal}, it embeds both, builds a
 * {@code ConversationAnchors} with the goal as a {@code GOAL} anchor, runs
 * {@link DriftMonitor#assess} under the configured {@link DriftPolicy}, and writes the
 * resulting {@link DriftSignal} to a target field. When intervention is needed, the goal
 * is added as a {@code corrective} entry.
 *
 * <p>Config: {@code field} (default {@code analysis}), {@code goal} (required),
 * {@code target_field} (default {@code drift}), {@code provider}, {@code model_id},
 * {@code dimensions}, {@code provider_config}, optional {@code nudge_at} /
 * {@code correct_at} / {@code block_at} threshold overrides.
 */
public final class TopicDriftProcessor extends AbstractProcessor implements IngestProcessor {

    public static final String TYPE = "topic_drift";

    /**
     * A single static monitor is shared by every processor instance; each call passes its own
     * anchors and policy.
     */
    private static final DriftMonitor MONITOR = new DriftMonitor();

    private final EmbeddingProviderRegistry providerRegistry;
    private final String field;
    private final String targetField;
    /**
     * The goal text is embedded again for every document; its vector is not kept between calls.
     */
    private final String goal;
    private final String providerName;
    private final String modelId;
    /**
     * Defaults to 768 in the Factory and is passed to the provider on every embed call.
     */
    private final int dimensions;
    private final Map<String, String> providerConfig;
    /**
     * Fixed at creation; only the three thresholds can differ from DriftPolicy.defaults().
     */
    private final DriftPolicy policy;

    TopicDriftProcessor(
            String tag,
            String description,
            EmbeddingProviderRegistry providerRegistry,
            String field,
            String targetField,
            String goal,
            String providerName,
            String modelId,
            int dimensions,
            Map<String, String> providerConfig,
            DriftPolicy policy
    ) {
        super(tag, description);
        this.providerRegistry = providerRegistry;
        this.field = field;
        this.targetField = targetField;
        this.goal = goal;
        this.providerName = providerName;
        this.modelId = modelId;
        this.dimensions = dimensions;
        this.providerConfig = providerConfig;
        this.policy = policy;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // A missing source field leaves the document unchanged, and no target field is written.
        if (!document.hasField(field)) {
            return document; // nothing to assess
        }
        Object raw = document.getFieldValue(field, Object.class);
        // Non-string values are converted with toString, so a number 42 becomes "42" and is
        // assessed; a null or blank value skips the document.
        String analysis = raw == null ? null : raw.toString();
        if (analysis == null || analysis.isBlank()) {
            return document;
        }

        // The provider is looked up on each document, so an unknown provider name fails only when
        // a document is processed, not when the pipeline is created.
        EmbeddingProvider provider = providerRegistry.getProvider(providerName);
        if (provider == null) {
            throw new IllegalArgumentException("[" + TYPE + "] unknown embedding provider [" + providerName + "]");
        }

        // Embed the goal and the analysis in one batch; the goal anchors the session.
        List<float[]> vectors = provider.embed(List.of(goal, analysis), modelId, dimensions, "text", providerConfig);
        // Index 0 is the goal and index 1 is the analysis, matching the order of the input list;
        // this relies on the provider returning one vector per input in input order.
        float[] goalVector = vectors.get(0);
        float[] analysisVector = vectors.get(1);

        // Only the goal anchor is set; no other anchors are added before assessment.
        ConversationAnchors anchors = new ConversationAnchors()
                .goal(Anchor.of("goal", Anchor.Kind.GOAL, goalVector));

        DriftSignal signal = MONITOR.assess(anchors, analysisVector, policy);

        Map<String, Object> drift = new LinkedHashMap<>();
        drift.put("score", signal.score());
        // Locale.ROOT keeps the verdict text the same regardless of the JVM's default locale.
        drift.put("verdict", signal.verdict().name().toLowerCase(Locale.ROOT));
        drift.put("needs_intervention", signal.needsIntervention());
        drift.put("goal_distance", signal.goalDistance());
        drift.put("novelty", signal.novelty());
        if (signal.needsIntervention()) {
            // The corrective is the goal re-anchor: restate the session objective.
            drift.put("corrective", List.of(goal));
        }
        // Replaces the whole target field, so earlier drift results on the document are lost.
        document.setFieldValue(targetField, drift);
        return document;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static final class Factory implements AbstractProcessor.Factory<TopicDriftProcessor> {

        private final EmbeddingProviderRegistry providerRegistry;

        public Factory(EmbeddingProviderRegistry providerRegistry) {
            this.providerRegistry = providerRegistry;
        }

        @Override
        public TopicDriftProcessor create(
                Map<String, AbstractProcessor.Factory<?>> processorFactories,
                String tag,
                String description,
                Map<String, Object> config
        ) throws Exception {
            String field = ConfigurationUtils.readStringProperty(TYPE, tag, config, "field", "analysis");
            String targetField = ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "drift");
            // Unlike field and target_field, goal, provider and model_id are read without a
            // default.
            String goal = ConfigurationUtils.readStringProperty(TYPE, tag, config, "goal");
            String providerName = ConfigurationUtils.readStringProperty(TYPE, tag, config, "provider");
            String modelId = ConfigurationUtils.readStringProperty(TYPE, tag, config, "model_id");
            int dimensions = ConfigurationUtils.readIntProperty(TYPE, tag, config, "dimensions", 768);

            // The weights always come from the defaults; only the nudge, correct and block
            // thresholds are read from config.
            DriftPolicy defaults = DriftPolicy.defaults();
            float nudgeAt = readFloat(config, "nudge_at", defaults.nudgeAt());
            float correctAt = readFloat(config, "correct_at", defaults.correctAt());
            float blockAt = readFloat(config, "block_at", defaults.blockAt());
            DriftPolicy policy = new DriftPolicy(
                    defaults.goalWeight(), defaults.centroidWeight(), defaults.noveltyWeight(),
                    nudgeAt, correctAt, blockAt
            );

            // Each value is turned into a string with String.valueOf before being handed to the
            // provider.
            Map<String, Object> rawProviderConfig =
                    ConfigurationUtils.readOptionalMap(TYPE, tag, config, "provider_config");
            Map<String, String> providerConfig = new LinkedHashMap<>();
            if (rawProviderConfig != null) {
                for (Map.Entry<String, Object> e : rawProviderConfig.entrySet()) {
                    providerConfig.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }

            return new TopicDriftProcessor(
                    tag, description, providerRegistry, field, targetField, goal,
                    providerName, modelId, dimensions, providerConfig, policy
            );
        }

        /**
         * Removes the key from config as it reads it. Numbers use floatValue, other values go
         * through Float.parseFloat, so "0.35" gives 0.35f and a non-numeric string throws
         * NumberFormatException, while an absent key gives dflt.
         */
        private static float readFloat(Map<String, Object> config, String key, float dflt) {
            Object v = config.remove(key);
            if (v instanceof Number n) {
                return n.floatValue();
            }
            return v == null ? dflt : Float.parseFloat(v.toString());
        }
    }
}
