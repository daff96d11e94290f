/* Stand-in for the host node API (no registry serves it): the base of a node plugin; every contribution defaults to none. */
package io.obronor.plugins;

import io.obronor.watcher.ResourceWatcherService;
import io.skylite.core.client.Client;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.service.ClusterService;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.env.Environment;
import io.skylite.core.env.NodeEnvironment;
import io.skylite.core.repositories.RepositoriesService;
import io.skylite.core.script.ScriptService;
import io.skylite.core.settings.Setting;
import io.skylite.core.settings.Settings;
import io.skylite.core.threadpool.ExecutorBuilder;
import io.skylite.core.threadpool.ThreadPool;
import io.skylite.core.xcontent.NamedXContentRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * Every hook returns an empty immutable list and close does nothing, so a subclass contributes
 * only what it overrides; createComponents ignores all of its arguments here.
 */
public abstract class Plugin implements Closeable {

    public List<Setting<?>> getSettings() {
        return List.of();
    }

    public List<ExecutorBuilder<?>> getExecutorBuilders(Settings settings) {
        return List.of();
    }

    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        return List.of();
    }

    public List<NamedWriteableRegistry.Entry> getNamedWriteables() {
        return List.of();
    }

    public List<NamedXContentRegistry.Entry> getNamedXContent() {
        return List.of();
    }

    @Override
    public void close() throws IOException {
    }
}
