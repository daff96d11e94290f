/* Stand-in for the host node API (no registry serves it): the registered settings of the node and the consumers of their dynamic updates. */
package io.skylite.core.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ClusterSettings {
    private final Set<Setting<?>> registered;
    private volatile Settings current;
    private final List<Runnable> watchers = new ArrayList<>();
    private final List<Consumer<Settings>> appliers = new ArrayList<>();

    public ClusterSettings(Settings settings, Set<Setting<?>> registered) {
        this.current = settings;
        this.registered = registered;
    }

    public Set<Setting<?>> registeredSettings() {
        return registered;
    }

    public Settings current() {
        return current;
    }

    public synchronized <T> void addSettingsUpdateConsumer(Setting<T> setting, Consumer<T> consumer) {
        appliers.add(next -> {
            T before = setting.get(current);
            T after = setting.get(next);
            if (Objects.equals(before, after) == false) consumer.accept(after);
        });
    }

    public synchronized <T> void addAffixMapUpdateConsumer(Setting.AffixSetting<T> setting, Consumer<Map<String, T>> consumer,
                                                          BiConsumer<String, T> validator) {
        appliers.add(next -> {
            Map<String, T> before = setting.getAsMap(current);
            Map<String, T> after = setting.getAsMap(next);
            if (before.equals(after) == false) {
                after.forEach(validator);
                consumer.accept(after);
            }
        });
    }

    /** Applies new values of dynamic settings: each consumer whose value changed is called. */
    public synchronized void applySettings(Settings next) {
        for (Consumer<Settings> applier : appliers) applier.accept(next);
        current = next;
    }
}
