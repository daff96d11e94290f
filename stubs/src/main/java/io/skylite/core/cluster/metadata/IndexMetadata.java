/* Stand-in for the host node API (no registry serves it): an index's name, settings and mapping. */
package io.skylite.core.cluster.metadata;

import io.skylite.core.settings.Settings;

public class IndexMetadata {
    private final String name;
    private final Settings settings;
    private final MappingMetadata mapping;

    public IndexMetadata(String name, Settings settings, MappingMetadata mapping) {
        this.name = name;
        this.settings = settings;
        this.mapping = mapping;
    }

    public String getIndex() {
        return name;
    }

    public Settings getSettings() {
        return settings;
    }

    /** Null when the index has no mapping. */
    public MappingMetadata mapping() {
        return mapping;
    }
}
