/* Stand-in for the host node API (no registry serves it): declares a named executor the node builds from its settings. */
package io.skylite.core.threadpool;

import io.skylite.core.settings.Settings;

import java.util.concurrent.ExecutorService;

public abstract class ExecutorBuilder<U> {
    private final String name;

    protected ExecutorBuilder(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    public abstract ExecutorService build(Settings settings);
}
