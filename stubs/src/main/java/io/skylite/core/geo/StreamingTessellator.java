/* Stand-in for the host node API io.skylite.core.geo (no registry serves it): triangulation handed to Lucene's Tessellator. */
package io.skylite.core.geo;

import java.util.Iterator;

import org.apache.lucene.geo.Tessellator;
import org.apache.lucene.geo.XYPolygon;

/** Decomposes a cartesian polygon (with holes) into triangles, delivered one at a time. */
public final class StreamingTessellator {

    private StreamingTessellator() {}

    /** Triangles of one polygon, in the order the tessellator produced them. */
    public static final class TriangleStream {
        private final Iterator<Tessellator.Triangle> triangles;

        private TriangleStream(Iterator<Tessellator.Triangle> triangles) {
            this.triangles = triangles;
        }

        public boolean hasNext() {
            return triangles.hasNext();
        }

        public Tessellator.Triangle next() {
            return triangles.next();
        }
    }

    /**
     * Tessellates {@code polygon}. Throws {@link IllegalArgumentException} when the polygon (or one of its holes)
     * cannot be decomposed. The third argument is accepted for the callers' signature; Lucene's tessellator has no
     * counterpart for it.
     */
    public static TriangleStream stream(XYPolygon polygon, boolean checkSelfIntersections, boolean ignored) {
        return new TriangleStream(Tessellator.tessellate(polygon, checkSelfIntersections).iterator());
    }
}
