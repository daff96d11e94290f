/* Stand-in for the host node API (no registry serves it): a plugin that contributes transport actions and REST handlers. */
package io.obronor.plugins;

import io.skylite.core.action.ActionType;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.cluster.metadata.IndexNameExpressionResolver;
import io.skylite.core.cluster.node.DiscoveryNodes;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.settings.ClusterSettings;
import io.skylite.core.settings.IndexScopedSettings;
import io.skylite.core.settings.Settings;
import io.skylite.core.settings.SettingsFilter;
import org.opensearch.rest.RestController;

import java.util.List;
import java.util.function.Supplier;

public interface ActionPlugin {
    default List<ActionHandler> getActions() {
        return List.of();
    }

    default List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                              IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                              IndexNameExpressionResolver indexNameExpressionResolver,
                                              Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of();
    }

    /** An action and the transport action class that serves it; the node builds the class through its @Inject constructor. */
    final class ActionHandler {
        private final ActionType<?> action;
        private final Class<? extends TransportAction<?, ?>> transportAction;

        public ActionHandler(ActionType<?> action, Class<? extends TransportAction<?, ?>> transportAction) {
            this.action = action;
            this.transportAction = transportAction;
        }

        public ActionType<?> getAction() {
            return action;
        }

        public Class<? extends TransportAction<?, ?>> getTransportAction() {
            return transportAction;
        }
    }
}
