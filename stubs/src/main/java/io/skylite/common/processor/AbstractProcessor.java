/* Stand-in for the host node API (no registry serves it): the base of ingest and search processors: tag, description, ignore_failure, and the factory type. */
package io.skylite.common.processor;

import java.util.Map;

public abstract class AbstractProcessor {
    private final String tag;
    private final String description;
    private final boolean ignoreFailure;

    protected AbstractProcessor(String tag, String description) {
        this(tag, description, false);
    }

    protected AbstractProcessor(String tag, String description, boolean ignoreFailure) {
        this.tag = tag;
        this.description = description;
        this.ignoreFailure = ignoreFailure;
    }

    public abstract String getType();

    public String getTag() {
        return tag;
    }

    public String getDescription() {
        return description;
    }

    public boolean isIgnoreFailure() {
        return ignoreFailure;
    }

    /** Builds a processor from its config; each read key is removed, and keys left over are an error. */
    public interface Factory<P> {
        P create(Map<String, Factory<?>> processorFactories, String tag, String description, Map<String, Object> config)
            throws Exception;
    }
}
