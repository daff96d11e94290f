/* Stand-in for the host node API (no registry serves it): reads what StreamOutput writes. */
package io.skylite.core.common.io.stream;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamInput extends InputStream {
    private final InputStream in;

    protected StreamInput(InputStream in) {
        this.in = in;
    }

    public static StreamInput wrap(byte[] bytes) {
        return new StreamInput(new ByteArrayInputStream(bytes));
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public byte readByte() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return (byte) b;
    }

    public byte[] readBytes(int n) throws IOException {
        byte[] b = in.readNBytes(n);
        if (b.length != n) throw new EOFException();
        return b;
    }

    public byte[] readByteArray() throws IOException {
        return readBytes(readVInt());
    }

    public boolean readBoolean() throws IOException {
        return readByte() != 0;
    }

    public int readInt() throws IOException {
        return ((readByte() & 0xFF) << 24) | ((readByte() & 0xFF) << 16) | ((readByte() & 0xFF) << 8) | (readByte() & 0xFF);
    }

    public int readVInt() throws IOException {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IOException("malformed vint");
    }

    public long readLong() throws IOException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public long readVLong() throws IOException {
        return readLong();
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public String readString() throws IOException {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    public String readOptionalString() throws IOException {
        return readBoolean() ? readString() : null;
    }

    public List<String> readStringList() throws IOException {
        return readList(StreamInput::readString);
    }

    public <T> List<T> readList(Writeable.Reader<T> reader) throws IOException {
        int n = readVInt();
        List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.read(this));
        return out;
    }

    public <K, V> Map<K, V> readMap(Writeable.Reader<K> keyReader, Writeable.Reader<V> valueReader) throws IOException {
        int n = readVInt();
        Map<K, V> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            K k = keyReader.read(this);
            out.put(k, valueReader.read(this));
        }
        return out;
    }

    public Object readGenericValue() throws IOException {
        byte kind = readByte();
        switch (kind) {
            case 0: return null;
            case 1: return readString();
            case 2: return readInt();
            case 3: return readLong();
            case 4: return readFloat();
            case 5: return readDouble();
            case 6: return readBoolean();
            case 7: return readByteArray();
            case 8: {
                int n = readVInt();
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < n; i++) {
                    String k = readString();
                    m.put(k, readGenericValue());
                }
                return m;
            }
            case 9: {
                int n = readVInt();
                List<Object> l = new ArrayList<>(n);
                for (int i = 0; i < n; i++) l.add(readGenericValue());
                return l;
            }
            default: throw new IOException("unknown generic value kind " + kind);
        }
    }
}
