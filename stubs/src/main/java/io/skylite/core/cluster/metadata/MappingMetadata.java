/* Stand-in for the host node API (no registry serves it): an index mapping as a map ({"properties": ...}, no type wrapper). */
package io.skylite.core.cluster.metadata;

import java.util.Map;

public class MappingMetadata {
    private final Map<String, Object> source;

    public MappingMetadata(Map<String, Object> source) {
        this.source = source;
    }

    public Map<String, Object> sourceAsMap() {
        return source;
    }
}
