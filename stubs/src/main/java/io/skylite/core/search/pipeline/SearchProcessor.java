/* Stand-in for the host node API (no registry serves it): a processor of a search pipeline. */
package io.skylite.core.search.pipeline;

import java.util.Map;

public interface SearchProcessor {
    String getType();

    String getTag();

    String getDescription();

    boolean isIgnoreFailure();

    interface Factory<T extends SearchProcessor> {
        T create(Map<String, Factory<T>> processorFactories, String tag, String description, boolean ignoreFailure,
                 Map<String, Object> config, PipelineContext pipelineContext) throws Exception;
    }

    /** Where the pipeline is being built. */
    class PipelineContext {
    }
}
