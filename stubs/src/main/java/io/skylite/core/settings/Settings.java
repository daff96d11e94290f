/* Stand-in for the host node API (no registry serves it): flat, immutable key/value settings; a list is comma-separated or spread over key.0, key.1, ... */
package io.skylite.core.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Settings {
    public static final Settings EMPTY = new Settings(Map.of());

    private final Map<String, String> values;

    private Settings(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new TreeMap<>(values));
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        String v = values.get(key);
        return v == null ? defaultValue : v;
    }

    public List<String> getAsList(String key, List<String> defaultValue) {
        String v = values.get(key);
        if (v != null) {
            String s = v.trim();
            if (s.startsWith("[") && s.endsWith("]")) s = s.substring(1, s.length() - 1);
            List<String> out = new ArrayList<>();
            for (String part : s.split(",")) {
                if (part.isBlank() == false) out.add(part.trim());
            }
            return out;
        }
        if (values.containsKey(key + ".0")) {
            List<String> out = new ArrayList<>();
            for (int i = 0; values.containsKey(key + "." + i); i++) out.add(values.get(key + "." + i));
            return out;
        }
        return defaultValue;
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> values = new TreeMap<>();

        public Builder put(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder put(String key, int value) {
            return put(key, Integer.toString(value));
        }

        public Builder put(String key, boolean value) {
            return put(key, Boolean.toString(value));
        }

        public Settings build() {
            return new Settings(values);
        }
    }
}
