/* Stand-in for the host node API (no registry serves it): cluster metadata: named customs and index metadata, immutable, changed through a builder. */
package io.skylite.core.cluster.metadata;

import io.skylite.core.cluster.NamedDiffable;
import io.skylite.core.xcontent.ToXContent;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Metadata {
    public static final Metadata EMPTY = new Metadata(Map.of(), Map.of());

    public enum XContentContext { API, GATEWAY, SNAPSHOT }

    public static final EnumSet<XContentContext> API_AND_GATEWAY = EnumSet.of(XContentContext.API, XContentContext.GATEWAY);

    /** A plugin-defined part of the metadata, kept under its writeable name. */
    public interface Custom extends NamedDiffable<Custom>, ToXContent {
        EnumSet<XContentContext> context();
    }

    private final Map<String, Custom> customs;
    private final Map<String, IndexMetadata> indices;

    private Metadata(Map<String, Custom> customs, Map<String, IndexMetadata> indices) {
        this.customs = Map.copyOf(customs);
        this.indices = Map.copyOf(indices);
    }

    public Custom custom(String type) {
        return customs.get(type);
    }

    public IndexMetadata index(String name) {
        return indices.get(name);
    }

    public boolean hasIndex(String name) {
        return indices.containsKey(name);
    }

    public SortedMap<String, IndexAbstraction> getIndicesLookup() {
        SortedMap<String, IndexAbstraction> lookup = new TreeMap<>();
        indices.forEach((name, meta) -> lookup.put(name, new IndexAbstraction(meta)));
        return lookup;
    }

    public static Builder builder(Metadata metadata) {
        return new Builder(metadata);
    }

    public static class Builder {
        private final Map<String, Custom> customs;
        private final Map<String, IndexMetadata> indices;

        Builder(Metadata from) {
            customs = new LinkedHashMap<>(from.customs);
            indices = new LinkedHashMap<>(from.indices);
        }

        public Builder putCustom(String type, Custom custom) {
            customs.put(type, custom);
            return this;
        }

        public Builder removeCustom(String type) {
            customs.remove(type);
            return this;
        }

        public Builder put(IndexMetadata index) {
            indices.put(index.getIndex(), index);
            return this;
        }

        public Metadata build() {
            return new Metadata(customs, indices);
        }
    }
}
