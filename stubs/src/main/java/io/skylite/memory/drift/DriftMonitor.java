/* Stand-in for the outside library io.skylite.memory.drift (no registry serves it): measures topic drift. */
package io.skylite.memory.drift;

import io.skylite.vectorize.VectorMath;

import java.util.List;

/**
 * Stateless, so one instance serves every thread. Distances are cosine distances {@code 1 - cos}, clamped to
 * [0, 1] (orthogonal or opposite count as fully off-topic):
 * <ul>
 *   <li>goal distance: to the nearest goal anchor;</li>
 *   <li>centroid distance: to the mean of all anchors;</li>
 *   <li>novelty: to the nearest anchor of any kind.</li>
 * </ul>
 * The score is their mean weighted by the policy; the verdict is the highest threshold the score reaches.
 */
public final class DriftMonitor {

    public DriftSignal assess(ConversationAnchors anchors, float[] current, DriftPolicy policy) {
        List<Anchor> all = anchors.anchors();
        if (all.isEmpty()) {
            throw new IllegalArgumentException("drift needs at least one goal anchor");
        }
        float[] centroid = new float[current.length];
        float goalDistance = 1f;
        float novelty = 1f;
        for (Anchor anchor : all) {
            float distance = distance(current, anchor.vector());
            novelty = Math.min(novelty, distance);
            if (anchor.kind() == Anchor.Kind.GOAL) {
                goalDistance = Math.min(goalDistance, distance);
            }
            for (int i = 0; i < centroid.length; i++) {
                centroid[i] += anchor.vector()[i] / all.size();
            }
        }
        float centroidDistance = distance(current, centroid);
        float score = (policy.goalWeight() * goalDistance + policy.centroidWeight() * centroidDistance
                + policy.noveltyWeight() * novelty)
                / (policy.goalWeight() + policy.centroidWeight() + policy.noveltyWeight());
        DriftSignal.Verdict verdict = score >= policy.blockAt() ? DriftSignal.Verdict.BLOCK
                : score >= policy.correctAt() ? DriftSignal.Verdict.CORRECT
                : score >= policy.nudgeAt() ? DriftSignal.Verdict.NUDGE
                : DriftSignal.Verdict.ON_TRACK;
        return new DriftSignal(score, goalDistance, centroidDistance, novelty, verdict);
    }

    private static float distance(float[] a, float[] b) {
        return (float) Math.max(0, Math.min(1, 1 - VectorMath.cosine(a, b)));
    }
}
