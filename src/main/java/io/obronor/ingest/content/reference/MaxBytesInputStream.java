package io.obronor.ingest.content.reference;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read from a stream and fails once more than {@code maxBytes} have been read.
 *
 * <p>Each read asks the underlying stream for at most one byte past the cap, so on failure
 * {@link #bytesRead()} is exactly {@code maxBytes + 1} and a caller can tell "over the cap" apart
 * from a transport error. On close the listener learns whether the end of the stream was reached,
 * so a caller can abort a request whose body was not read to its end.
 */
public final class MaxBytesInputStream extends FilterInputStream {

    /** Told on close whether the underlying stream reported end of stream. */
    @FunctionalInterface
    public interface CloseListener {
        void closed(boolean reachedEnd);
    }

    private final long maxBytes;
    private final String label;
    private final CloseListener onClose;
    private long bytesRead;
    private boolean reachedEnd;
    private boolean closed;

    public MaxBytesInputStream(InputStream in, long maxBytes, String label, CloseListener onClose) {
        super(in);
        this.maxBytes = maxBytes;
        this.label = label;
        this.onClose = onClose;
    }

    /** @return the number of bytes read so far */
    public long bytesRead() {
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = in.read(b, off, (int) Math.min(len, maxBytes + 1 - bytesRead));
        if (n == -1) {
            reachedEnd = true;
            return -1;
        }
        bytesRead += n;
        if (bytesRead > maxBytes) {
            throw new IOException(label + " exceeds the maximum of [" + maxBytes + " bytes]");
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are read through this stream, so they count against the cap too.
        long skipped = 0;
        byte[] buf = new byte[8192];
        while (skipped < n) {
            int r = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (r == -1) {
                break;
            }
            skipped += r;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), Math.max(0, maxBytes + 1 - bytesRead));
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            // The listener runs first, so it can abort the request before the body is drained.
            if (onClose != null) {
                onClose.closed(reachedEnd);
            }
        } finally {
            in.close();
        }
    }
}
