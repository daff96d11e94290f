/* Stand-in for the host node API (no registry serves it): the node's settings and home. */
package io.skylite.core.env;

import io.skylite.core.settings.Settings;

public class Environment {
    private final Settings settings;

    public Environment(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }
}
