/* Stand-in for the outside library io.skylite.memory.drift (no registry serves it): an embedded reference point. */
package io.skylite.memory.drift;

/** An embedding that a conversation is measured against. */
public record Anchor(String id, Kind kind, float[] vector) {

    /** What the anchor stands for. */
    public enum Kind {
        /** The objective the conversation should stay on. */
        GOAL
    }

    public static Anchor of(String id, Kind kind, float[] vector) {
        if (vector == null || vector.length == 0) {
            throw new IllegalArgumentException("anchor [" + id + "] needs a non-empty vector");
        }
        return new Anchor(id, kind, vector);
    }
}
