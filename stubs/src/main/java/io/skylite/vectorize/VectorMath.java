/* Stand-in for the outside library io.skylite.vectorize (no registry serves it): vector similarity. */
package io.skylite.vectorize;

import io.skylite.vectorize.vectors.FloatVectorArray;

import java.util.ArrayList;
import java.util.List;

/** Cosine-based operations on float vector arrays. */
public final class VectorMath {

    /** Absorbs float rounding, so that a vector is a duplicate of itself at threshold 1. */
    private static final double EPSILON = 1e-6;

    private VectorMath() {
    }

    /**
     * Keeps, in order, each vector whose cosine similarity to every vector kept before it is below
     * {@code threshold}; the others are dropped as duplicates. An all-zero vector has similarity 0 to any.
     *
     * @throws IllegalArgumentException if the threshold is outside [0, 1]
     */
    public static FloatVectorArray dedupeByCosine(FloatVectorArray vectors, float threshold) {
        if (!(threshold >= 0f && threshold <= 1f)) {
            throw new IllegalArgumentException("duplicate threshold must be in [0, 1], got [" + threshold + "]");
        }
        List<float[]> kept = new ArrayList<>();
        for (int i = 0; i < vectors.numVectors(); i++) {
            float[] candidate = vectors.vector(i);
            boolean duplicate = false;
            for (float[] earlier : kept) {
                if (cosine(candidate, earlier) >= threshold - EPSILON) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                kept.add(candidate);
            }
        }
        return new FloatVectorArray(kept.toArray(new float[0][]), vectors.numDimensions());
    }

    /** Cosine similarity of two equally long vectors; 0 when either is all zero. */
    public static double cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("vectors differ in length: [" + a.length + "] and [" + b.length + "]");
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            na += (double) a[i] * a[i];
            nb += (double) b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }
}
