/* Stand-in for the host node API (no registry serves it): a document being ingested, its metadata
 * (_index, _id) and its ingest metadata (_ingest.*), read and written by dotted paths. */
package io.skylite.core.ingest;

import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IngestDocument {
    public enum Metadata {
        INDEX("_index"), ID("_id"), ROUTING("_routing");

        private final String fieldName;

        Metadata(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    private static final String INGEST_KEY = "_ingest";
    private static final String SOURCE_KEY = "_source";

    private final Map<String, Object> sourceAndMetadata;
    private final Map<String, Object> ingestMetadata;

    public IngestDocument(String index, String id, Map<String, Object> source) {
        this.sourceAndMetadata = new LinkedHashMap<>(source);
        sourceAndMetadata.put(Metadata.INDEX.getFieldName(), index);
        if (id != null) sourceAndMetadata.put(Metadata.ID.getFieldName(), id);
        this.ingestMetadata = new HashMap<>();
        ingestMetadata.put("timestamp", ZonedDateTime.now(ZoneOffset.UTC));
    }

    public Map<String, Object> getSourceAndMetadata() {
        return sourceAndMetadata;
    }

    public Map<String, Object> getIngestMetadata() {
        return ingestMetadata;
    }

    /** The source without the metadata fields. */
    public Map<String, Object> getSource() {
        Map<String, Object> out = new LinkedHashMap<>(sourceAndMetadata);
        for (Metadata m : Metadata.values()) out.remove(m.getFieldName());
        return out;
    }

    public <T> T getFieldValue(String path, Class<T> clazz) {
        return getFieldValue(path, clazz, false);
    }

    public <T> T getFieldValue(String path, Class<T> clazz, boolean ignoreMissing) {
        Object current = rootFor(path);
        String[] parts = partsOf(path);
        for (String part : parts) {
            Object next = child(current, part, path);
            if (next == MISSING) {
                if (ignoreMissing) return null;
                throw new IllegalArgumentException("field [" + part + "] not present as part of path [" + path + "]");
            }
            current = next;
        }
        if (current == null) return null;
        if (clazz.isInstance(current) == false) {
            throw new IllegalArgumentException("field [" + path + "] of type [" + current.getClass().getName()
                + "] cannot be cast to [" + clazz.getName() + "]");
        }
        return clazz.cast(current);
    }

    public boolean hasField(String path) {
        Object current = rootFor(path);
        for (String part : partsOf(path)) {
            current = child(current, part, path);
            if (current == MISSING) return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(String path, Object value) {
        Object parent = rootFor(path);
        String[] parts = partsOf(path);
        for (int i = 0; i < parts.length - 1; i++) {
            String part = parts[i];
            if (parent instanceof Map<?, ?> m) {
                Object next = m.get(part);
                if (next == null) {
                    next = new LinkedHashMap<String, Object>();
                    ((Map<String, Object>) m).put(part, next);
                }
                parent = next;
            } else if (parent instanceof List<?> l && isIndex(part, l.size())) {
                parent = l.get(Integer.parseInt(part));
            } else {
                throw new IllegalArgumentException("cannot set [" + part + "] with parent object of type ["
                    + (parent == null ? "null" : parent.getClass().getName()) + "] as part of path [" + path + "]");
            }
        }
        String last = parts[parts.length - 1];
        if (parent instanceof Map<?, ?> m) {
            ((Map<String, Object>) m).put(last, value);
        } else if (parent instanceof List<?> l && isIndex(last, l.size())) {
            ((List<Object>) l).set(Integer.parseInt(last), value);
        } else {
            throw new IllegalArgumentException("cannot set [" + last + "] as part of path [" + path + "]");
        }
    }

    private static final Object MISSING = new Object();

    private Object rootFor(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("path cannot be null nor empty");
        return path.startsWith(INGEST_KEY + ".") ? ingestMetadata : sourceAndMetadata;
    }

    private static String[] partsOf(String path) {
        String p = path;
        if (p.startsWith(INGEST_KEY + ".")) p = p.substring(INGEST_KEY.length() + 1);
        else if (p.startsWith(SOURCE_KEY + ".")) p = p.substring(SOURCE_KEY.length() + 1);
        String[] parts = p.split("\\.");
        for (String part : parts) {
            if (part.isEmpty()) throw new IllegalArgumentException("path [" + path + "] is not valid");
        }
        return parts;
    }

    private static Object child(Object current, String part, String path) {
        if (current instanceof Map<?, ?> m) {
            return m.containsKey(part) ? m.get(part) : MISSING;
        }
        if (current instanceof List<?> l) {
            if (isIndex(part, l.size())) return l.get(Integer.parseInt(part));
            return MISSING;
        }
        return MISSING;
    }

    private static boolean isIndex(String part, int size) {
        try {
            int i = Integer.parseInt(part);
            return i >= 0 && i < size;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
