/* Stand-in for the host node API (no registry serves it): mapping properties to add to indices. */
package io.skylite.core.action.admin.indices.mapping.put;

import io.skylite.core.xcontent.XContentBuilder;

public class PutMappingRequest {
    private final String[] indices;
    private String source;

    public PutMappingRequest(String... indices) {
        this.indices = indices;
    }

    public String[] indices() {
        return indices;
    }

    public PutMappingRequest source(XContentBuilder source) {
        this.source = source.toString();
        return this;
    }

    public String source() {
        return source;
    }
}
