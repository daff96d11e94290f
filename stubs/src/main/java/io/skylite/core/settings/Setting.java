/* Stand-in for the host node API (no registry serves it): a typed setting with a key, a default and properties; affix settings hold one per namespace. */
package io.skylite.core.settings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Setting<T> {
    public enum Property { NodeScope, Dynamic }

    private final Function<Settings, T> reader;

    protected Setting(String key, Function<Settings, T> reader, Property... properties) {
        this.reader = reader;
    }

    public T get(Settings settings) {
        return reader.apply(settings);
    }

    public static Setting<Boolean> boolSetting(String key, boolean defaultValue, Property... properties) {
        return new Setting<>(key, s -> {
            String v = s.get(key);
            if (v == null) return defaultValue;
            if ("true".equals(v)) return true;
            if ("false".equals(v)) return false;
            throw new IllegalArgumentException("Failed to parse value [" + v + "] as only [true] or [false] are allowed for [" + key + "]");
        }, properties);
    }

    public static <T> Setting<List<T>> listSetting(String key, List<String> defaultValue, Function<String, T> parser,
                                                   Property... properties) {
        return new Setting<>(key, s -> Collections.unmodifiableList(
            s.getAsList(key, defaultValue).stream().map(parser).collect(Collectors.toList())), properties);
    }

    public static <T> AffixSetting<T> affixKeySetting(String prefix, String suffix, Function<String, Setting<T>> delegate) {
        return new AffixSetting<>(prefix, suffix, delegate);
    }

    /** Settings of the form prefix + namespace + "." + suffix, one concrete setting per namespace. */
    public static class AffixSetting<T> extends Setting<Map<String, T>> {
        private final String prefix;
        private final String suffix;
        private final Function<String, Setting<T>> delegate;
        private final Pattern pattern;

        AffixSetting(String prefix, String suffix, Function<String, Setting<T>> delegate) {
            super(prefix + "*." + suffix, null);
            this.prefix = prefix;
            this.suffix = suffix;
            this.delegate = delegate;
            this.pattern = Pattern.compile(Pattern.quote(prefix) + "([^.]+)\\." + Pattern.quote(suffix) + "(\\.\\d+)?");
        }

        public Set<String> getNamespaces(Settings settings) {
            Set<String> out = new TreeSet<>();
            for (String k : settings.keySet()) {
                Matcher m = pattern.matcher(k);
                if (m.matches()) out.add(m.group(1));
            }
            return out;
        }

        public Setting<T> getConcreteSettingForNamespace(String namespace) {
            return delegate.apply(prefix + namespace + "." + suffix);
        }

        public Map<String, T> getAsMap(Settings settings) {
            Map<String, T> out = new LinkedHashMap<>();
            for (String ns : getNamespaces(settings)) {
                out.put(ns, getConcreteSettingForNamespace(ns).get(settings));
            }
            return out;
        }

        @Override
        public Map<String, T> get(Settings settings) {
            return getAsMap(settings);
        }

    }
}
