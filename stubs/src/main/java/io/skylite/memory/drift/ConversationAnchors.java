/* Stand-in for the outside library io.skylite.memory.drift (no registry serves it): the anchors of one conversation. */
package io.skylite.memory.drift;

import java.util.ArrayList;
import java.util.List;

/** The anchors a conversation is assessed against, in the order they were added. */
public final class ConversationAnchors {

    private final List<Anchor> anchors = new ArrayList<>();

    /** Adds a goal anchor. */
    public ConversationAnchors goal(Anchor anchor) {
        if (anchor.kind() != Anchor.Kind.GOAL) {
            throw new IllegalArgumentException("anchor [" + anchor.id() + "] is not a goal");
        }
        anchors.add(anchor);
        return this;
    }

    public List<Anchor> anchors() {
        return List.copyOf(anchors);
    }
}
