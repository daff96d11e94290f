/* Stand-in for the outside library io.skylite.memory.drift (no registry serves it): drift weights and thresholds. */
package io.skylite.memory.drift;

/**
 * How the three distances (each in [0, 1]) weigh into the drift score, and the scores at which the verdict
 * becomes {@code NUDGE}, {@code CORRECT} and {@code BLOCK}.
 */
public record DriftPolicy(float goalWeight, float centroidWeight, float noveltyWeight,
                          float nudgeAt, float correctAt, float blockAt) {

    public DriftPolicy {
        if (goalWeight < 0 || centroidWeight < 0 || noveltyWeight < 0 || goalWeight + centroidWeight + noveltyWeight <= 0) {
            throw new IllegalArgumentException("drift weights must be non-negative with a positive sum");
        }
        if (!(0 <= nudgeAt && nudgeAt <= correctAt && correctAt <= blockAt && blockAt <= 1)) {
            throw new IllegalArgumentException("drift thresholds must satisfy 0 <= nudge_at <= correct_at <= block_at <= 1, got ["
                    + nudgeAt + ", " + correctAt + ", " + blockAt + "]");
        }
    }

    /** Goal distance weighs most; a score of 0.4 (cosine similarity 0.6) starts nudging. */
    public static DriftPolicy defaults() {
        return new DriftPolicy(0.6f, 0.25f, 0.15f, 0.4f, 0.6f, 0.8f);
    }
}
