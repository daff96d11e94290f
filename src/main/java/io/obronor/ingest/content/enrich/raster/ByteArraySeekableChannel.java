/*
 * Serves an in-memory byte array as a read-only seekable channel: read copies from the current
 * position and advances it, position(long) moves it to any non-negative offset, and write or
 * truncate always throw IOException.
 */
package io.obronor.ingest.content.enrich.raster;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read-only {@link SeekableByteChannel} over an in-memory byte array, used to give SIS seekable
 * access to a buffered GeoTIFF on the stream path.
 */
final class ByteArraySeekableChannel implements SeekableByteChannel {

    private final byte[] data;
    /**
     * Kept as a long to match the channel API; read casts it to int only after checking that it is
     * below data.length.
     */
    private long position;
    private boolean open = true;

    ByteArraySeekableChannel(byte[] data) {
        this.data = data;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ensureOpen();
        // A position set past the end by position(long) reads as end of stream.
        if (position >= data.length) {
            return -1;
        }
        // Copies as much as fits. For example, 100 bytes at position 90 with a 64-byte buffer give
        // n = min(64, 10) = 10, and the next read returns -1.
        int n = (int) Math.min(dst.remaining(), data.length - position);
        dst.put(data, (int) position, n);
        position += n;
        return n;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new IOException("ByteArraySeekableChannel is read-only");
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        // Seeking a closed channel fails like reading it does, while position() and size() still
        // answer after close.
        ensureOpen();
        if (newPosition < 0) {
            throw new IllegalArgumentException("Negative position: " + newPosition);
        }
        this.position = newPosition;
        return this;
    }

    @Override
    public long size() {
        return data.length;
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw new IOException("ByteArraySeekableChannel is read-only");
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Only the flag changes; the array stays referenced.
        open = false;
    }

    private void ensureOpen() throws IOException {
        if (!open) {
            throw new ClosedChannelException();
        }
    }
}
