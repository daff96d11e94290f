/* Stand-in for the host node API (no registry serves it): a plugin that hands embedding providers to the node. */
package io.skylite.core.plugins;

import io.skylite.core.embeddings.EmbeddingProvider;
import io.skylite.core.settings.Settings;
import io.skylite.core.threadpool.ThreadPool;

import java.util.Map;

public interface EmbeddingProviderPlugin {
    Map<String, EmbeddingProvider> getEmbeddingProviders(Settings settings, ThreadPool threadPool);
}
