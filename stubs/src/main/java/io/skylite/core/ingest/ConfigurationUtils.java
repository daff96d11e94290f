/* Stand-in for the host node API (no registry serves it): reads and removes processor config keys; a missing required key or a wrong type is a 400. */
package io.skylite.core.ingest;

import java.util.List;
import java.util.Map;

public final class ConfigurationUtils {
    private ConfigurationUtils() {}

    public static RuntimeException newConfigurationException(String processorType, String processorTag, String propertyName,
                                                             String reason) {
        String prefix = propertyName == null ? "" : "[" + propertyName + "] ";
        return new IllegalArgumentException(prefix + reason);
    }

    public static String readStringProperty(String type, String tag, Map<String, Object> config, String key) {
        String v = readOptionalStringProperty(type, tag, config, key);
        if (v == null) throw newConfigurationException(type, tag, key, "required property is missing");
        return v;
    }

    public static String readStringProperty(String type, String tag, Map<String, Object> config, String key, String defaultValue) {
        String v = readOptionalStringProperty(type, tag, config, key);
        return v == null ? defaultValue : v;
    }

    public static String readOptionalStringProperty(String type, String tag, Map<String, Object> config, String key) {
        Object v = config.remove(key);
        if (v == null) return null;
        if (v instanceof String s) return s;
        throw newConfigurationException(type, tag, key, "property isn't a string, but of type [" + v.getClass().getName() + "]");
    }

    public static boolean readBooleanProperty(String type, String tag, Map<String, Object> config, String key, boolean defaultValue) {
        Object v = config.remove(key);
        if (v == null) return defaultValue;
        if (v instanceof Boolean b) return b;
        String s = v.toString();
        if ("true".equals(s) || "false".equals(s)) return Boolean.parseBoolean(s);
        throw newConfigurationException(type, tag, key, "property isn't a boolean, but of type [" + v.getClass().getName() + "]");
    }

    public static Integer readIntProperty(String type, String tag, Map<String, Object> config, String key, Integer defaultValue) {
        Object v = config.remove(key);
        if (v == null) return defaultValue;
        try {
            return Integer.parseInt(v.toString());
        } catch (NumberFormatException e) {
            throw newConfigurationException(type, tag, key, "property cannot be converted to an int [" + v + "]");
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> readOptionalList(String type, String tag, Map<String, Object> config, String key) {
        Object v = config.remove(key);
        if (v == null) return null;
        if (v instanceof List<?> l) return (List<T>) l;
        throw newConfigurationException(type, tag, key, "property isn't a list, but of type [" + v.getClass().getName() + "]");
    }

    public static <T> List<T> readList(String type, String tag, Map<String, Object> config, String key) {
        List<T> v = readOptionalList(type, tag, config, key);
        if (v == null) throw newConfigurationException(type, tag, key, "required property is missing");
        return v;
    }

    @SuppressWarnings("unchecked")
    public static <T> Map<String, T> readOptionalMap(String type, String tag, Map<String, Object> config, String key) {
        Object v = config.remove(key);
        if (v == null) return null;
        if (v instanceof Map<?, ?> m) return (Map<String, T>) m;
        throw newConfigurationException(type, tag, key, "property isn't a map, but of type [" + v.getClass().getName() + "]");
    }
}
