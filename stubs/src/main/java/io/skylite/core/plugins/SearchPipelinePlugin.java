/* Stand-in for the host node API (no registry serves it): a plugin that contributes search pipeline processors. */
package io.skylite.core.plugins;

import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.env.Environment;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.util.Map;

public interface SearchPipelinePlugin {
    default Map<String, SearchProcessor.Factory<SearchRequestProcessor>> getRequestProcessors(Parameters parameters) {
        return Map.of();
    }

    default Map<String, SearchProcessor.Factory<SearchResponseProcessor>> getResponseProcessors(Parameters parameters) {
        return Map.of();
    }

    class Parameters {
        public final Environment env;
        public final NamedXContentRegistry namedXContentRegistry;
        public final ThreadContext threadContext;

        public Parameters(Environment env, NamedXContentRegistry namedXContentRegistry, ThreadContext threadContext) {
            this.env = env;
            this.namedXContentRegistry = namedXContentRegistry;
            this.threadContext = threadContext;
        }
    }
}
