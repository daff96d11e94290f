/* Stand-in for the host node API (no registry serves it): an index to create, with its mapping and settings. */
package io.skylite.core.action.admin.indices.create;

import io.skylite.core.settings.Settings;
import io.skylite.core.xcontent.XContentBuilder;

public class CreateIndexRequest {
    private final String index;
    private String mapping;
    private Settings settings = Settings.EMPTY;

    public CreateIndexRequest(String index) {
        this.index = index;
    }

    public String index() {
        return index;
    }

    public CreateIndexRequest mapping(XContentBuilder mapping) {
        this.mapping = mapping.toString();
        return this;
    }

    /** The mapping as JSON, or null. */
    public String mapping() {
        return mapping;
    }

    public CreateIndexRequest settings(Settings settings) {
        this.settings = settings;
        return this;
    }

    public Settings settings() {
        return settings;
    }
}
