/* Stand-in for the host node API (no registry serves it): a binary output stream in the host's wire style. */
package io.skylite.core.common.io.stream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StreamOutput extends OutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public byte[] bytes() {
        return out.toByteArray();
    }

    @Override
    public void write(int b) {
        out.write(b);
    }

    public void writeByte(byte b) {
        out.write(b);
    }

    public void writeBytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    public void writeByteArray(byte[] b) throws IOException {
        writeVInt(b.length);
        writeBytes(b);
    }

    public void writeBoolean(boolean b) {
        out.write(b ? 1 : 0);
    }

    public void writeInt(int i) {
        out.write(i >>> 24);
        out.write(i >>> 16);
        out.write(i >>> 8);
        out.write(i);
    }

    public void writeVInt(int i) {
        while ((i & ~0x7F) != 0) {
            out.write((i & 0x7F) | 0x80);
            i >>>= 7;
        }
        out.write(i);
    }

    public void writeLong(long l) {
        writeInt((int) (l >>> 32));
        writeInt((int) l);
    }

    public void writeVLong(long l) {
        writeLong(l);
    }

    public void writeFloat(float f) {
        writeInt(Float.floatToIntBits(f));
    }

    public void writeDouble(double d) {
        writeLong(Double.doubleToLongBits(d));
    }

    public void writeString(String s) throws IOException {
        writeByteArray(s.getBytes(StandardCharsets.UTF_8));
    }

    public void writeOptionalString(String s) throws IOException {
        writeBoolean(s != null);
        if (s != null) writeString(s);
    }

    public void writeStringCollection(Collection<String> values) throws IOException {
        writeVInt(values.size());
        for (String v : values) writeString(v);
    }

    public <K, V> void writeMap(Map<K, V> map, Writeable.Writer<K> keyWriter, Writeable.Writer<V> valueWriter) throws IOException {
        writeVInt(map.size());
        for (Map.Entry<K, V> e : map.entrySet()) {
            keyWriter.write(this, e.getKey());
            valueWriter.write(this, e.getValue());
        }
    }

    /** Writes a map, list, string, number, boolean, byte array or null, tagged with its kind. */
    public void writeGenericValue(Object v) throws IOException {
        if (v == null) {
            writeByte((byte) 0);
        } else if (v instanceof String s) {
            writeByte((byte) 1);
            writeString(s);
        } else if (v instanceof Integer i) {
            writeByte((byte) 2);
            writeInt(i);
        } else if (v instanceof Long l) {
            writeByte((byte) 3);
            writeLong(l);
        } else if (v instanceof Float f) {
            writeByte((byte) 4);
            writeFloat(f);
        } else if (v instanceof Double d) {
            writeByte((byte) 5);
            writeDouble(d);
        } else if (v instanceof Boolean b) {
            writeByte((byte) 6);
            writeBoolean(b);
        } else if (v instanceof byte[] b) {
            writeByte((byte) 7);
            writeByteArray(b);
        } else if (v instanceof Map<?, ?> m) {
            writeByte((byte) 8);
            writeVInt(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                writeString(String.valueOf(e.getKey()));
                writeGenericValue(e.getValue());
            }
        } else if (v instanceof Collection<?> c) {
            writeByte((byte) 9);
            writeVInt(c.size());
            for (Object o : c) writeGenericValue(o);
        } else {
            writeByte((byte) 1);
            writeString(v.toString());
        }
    }
}
