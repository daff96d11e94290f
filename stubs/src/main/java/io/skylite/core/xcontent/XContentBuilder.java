/* Stand-in for the host node API (no registry serves it): writes JSON through a Jackson generator. */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonGenerator;
import io.skylite.common.xcontent.json.JsonXContent;
import io.skylite.core.common.bytes.BytesReference;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public final class XContentBuilder implements Closeable {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final JsonGenerator generator;

    private XContentBuilder(XContent xContent) throws IOException {
        this.generator = JsonXContent.jsonXContent.factory().createGenerator(bytes);
    }

    public static XContentBuilder builder(XContent xContent) throws IOException {
        return new XContentBuilder(xContent);
    }

    public XContentBuilder startObject() throws IOException {
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder startObject(String name) throws IOException {
        generator.writeFieldName(name);
        generator.writeStartObject();
        return this;
    }

    public XContentBuilder endObject() throws IOException {
        generator.writeEndObject();
        return this;
    }

    public XContentBuilder startArray(String name) throws IOException {
        generator.writeFieldName(name);
        generator.writeStartArray();
        return this;
    }

    public XContentBuilder endArray() throws IOException {
        generator.writeEndArray();
        return this;
    }

    /** Writes a field name only; the next call writes its value. */
    public XContentBuilder field(String name) throws IOException {
        generator.writeFieldName(name);
        return this;
    }

    public XContentBuilder field(String name, Object value) throws IOException {
        generator.writeFieldName(name);
        return value(value);
    }

    public XContentBuilder map(Map<String, ?> map) throws IOException {
        return value(map);
    }

    /** Writes any value: null, strings, numbers, booleans, maps, iterables, arrays, bytes (base64) and ToXContent. */
    public XContentBuilder value(Object value) throws IOException {
        if (value == null) {
            generator.writeNull();
        } else if (value instanceof String s) {
            generator.writeString(s);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            generator.writeNumber(((Number) value).longValue());
        } else if (value instanceof Float f) {
            generator.writeNumber(f);
        } else if (value instanceof Double d) {
            generator.writeNumber(d);
        } else if (value instanceof Number n) {
            generator.writeNumber(n.toString());
        } else if (value instanceof Boolean b) {
            generator.writeBoolean(b);
        } else if (value instanceof byte[] data) {
            generator.writeString(Base64.getEncoder().encodeToString(data));
        } else if (value instanceof Map<?, ?> m) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                generator.writeFieldName(String.valueOf(e.getKey()));
                value(e.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof Iterable<?> it) {
            generator.writeStartArray();
            for (Object o : it) {
                value(o);
            }
            generator.writeEndArray();
        } else if (value instanceof Object[] arr) {
            generator.writeStartArray();
            for (Object o : arr) {
                value(o);
            }
            generator.writeEndArray();
        } else if (value.getClass().isArray()) {
            generator.writeStartArray();
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                value(java.lang.reflect.Array.get(value, i));
            }
            generator.writeEndArray();
        } else if (value instanceof ToXContent tx) {
            if (tx.isFragment()) {
                generator.writeStartObject();
                tx.toXContent(this, ToXContent.EMPTY_PARAMS);
                generator.writeEndObject();
            } else {
                tx.toXContent(this, ToXContent.EMPTY_PARAMS);
            }
        } else if (value instanceof BytesReference ref) {
            generator.writeRawValue(new String(BytesReference.toBytes(ref), StandardCharsets.UTF_8));
        } else if (value instanceof Enum<?> e) {
            generator.writeString(e.toString());
        } else {
            generator.writeString(value.toString());
        }
        return this;
    }

    /** The bytes written so far; the builder stays usable. */
    public byte[] toBytes() {
        try {
            generator.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        generator.close();
    }
}
