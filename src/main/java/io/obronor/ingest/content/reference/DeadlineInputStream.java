package io.obronor.ingest.content.reference;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Puts an absolute wall-clock limit on reading a stream, counted from construction.
 *
 * <p>A socket read timeout bounds one stalled read; this bounds the whole body, so a server that
 * trickles bytes just fast enough to beat the read timeout still cannot hold a reader forever.
 * Once the deadline has passed, the next read fails with an IOException naming the label.
 */
public final class DeadlineInputStream extends FilterInputStream {

    private final long deadlineNanos;
    private final int deadlineSeconds;
    private final String label;

    public DeadlineInputStream(InputStream in, int deadlineSeconds, String label) {
        super(in);
        this.deadlineSeconds = deadlineSeconds;
        this.deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(deadlineSeconds);
        this.label = label;
    }

    @Override
    public int read() throws IOException {
        checkDeadline();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        checkDeadline();
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        checkDeadline();
        return in.skip(n);
    }

    private void checkDeadline() throws IOException {
        if (System.nanoTime() - deadlineNanos > 0) {
            throw new IOException(label + " was not read within the deadline of [" + deadlineSeconds + "s]");
        }
    }
}
