/* Stand-in for the outside library io.skylite.memory.drift (no registry serves it): the result of one assessment. */
package io.skylite.memory.drift;

/** Distances in [0, 1], their weighted score, and the verdict the policy gives that score. */
public record DriftSignal(float score, float goalDistance, float centroidDistance, float novelty, Verdict verdict) {

    /** Ascending severity. */
    public enum Verdict {
        ON_TRACK,
        NUDGE,
        CORRECT,
        BLOCK
    }

    /** True when the conversation has to be brought back to its goal. */
    public boolean needsIntervention() {
        return verdict == Verdict.CORRECT || verdict == Verdict.BLOCK;
    }
}
