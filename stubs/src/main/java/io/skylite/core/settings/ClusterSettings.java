/* Stand-in for the host node API (no registry serves it): the registered settings of the node. The stand-in node
 * takes its settings at start and has no route that changes them, so update consumers are accepted and never called. */
package io.skylite.core.settings;

import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ClusterSettings {
    public ClusterSettings(Settings settings, Set<Setting<?>> registered) {
    }

    public <T> void addSettingsUpdateConsumer(Setting<T> setting, Consumer<T> consumer) {
    }

    public <T> void addAffixMapUpdateConsumer(Setting.AffixSetting<T> setting, Consumer<Map<String, T>> consumer,
                                              BiConsumer<String, T> validator) {
    }
}
