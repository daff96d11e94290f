/*
 * Exposes a remote object as a read-only seekable byte channel whose reads become HTTP GET
 * requests carrying a Range header, each checked for a 206 status and a matching Content-Range
 * before its body is accepted. The static probeContentLength sizes an object with a one-byte Range
 * GET, while an instance takes its size as given and never re-checks it. A read goes either
 * straight through rangeGetWithRetry or, once withCache has attached a RangeCache, through
 * readCached and fetchBlocks, which fill the cache in block-aligned runs and copy the window out.
 * All network work funnels into rangeGet, and retries are decided by matching the text of the
 * exceptions it throws.
 */
package io.obronor.ingest.content.enrich.raster;

import io.obronor.ingest.content.reference.DeadlineInputStream;
import io.obronor.ingest.content.reference.RedactedUrl;
import io.skylite.common.SuppressForbidden;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Read-only SeekableByteChannel that reads via HTTP Range GET requests.
 *
 * <p>Without a cache, each {@link #read(ByteBuffer)} call issues a separate HTTP Range GET. With a
 * {@link RangeCache} attached, reads are served from cached blocks fetched with bounded Range GETs.</p>
 *
 * <p>Requires the server to support HTTP Range requests (206 Partial Content). A 200 OK response
 * to a Range request indicates the server ignored the range header and is rejected at this layer.</p>
 *
 * <p>On retryable errors (status=5xx, status=429, connection reset/refused, timeouts), read requests
 * are retried with exponential backoff and jitter. Redirects are not followed; a 3xx is surfaced as a
 * non-retryable failure.</p>
 */
final class HttpRangeChannel implements SeekableByteChannel {

    private static final Logger logger = LogManager.getLogger(HttpRangeChannel.class);

    /**
     * Both read paths clamp a single call to this, 16,777,216 bytes, and rangeGet sizes its body
     * read from it; with the default budget fetchBlocks also asks for 32 blocks of 524,288 bytes,
     * the same 16 MB.
     */
    static final int MAX_READ_BYTES = 16 * 1024 * 1024; // 16 MB cap per Range GET

    /**
     * Counts retries, not attempts: 3 gives up to four requests, sleeping about 200–300, 400–600
     * and 800–1,200 ms between them.
     */
    static final int DEFAULT_MAX_RETRIES = 3;
    static final long DEFAULT_INITIAL_BACKOFF_MS = 200;

    /** Default connect timeout for HTTP Range requests (30 seconds). */
    static final int DEFAULT_CONNECT_TIMEOUT_MS = 30_000;

    /** Default read timeout for HTTP Range requests (60 seconds). */
    static final int DEFAULT_READ_TIMEOUT_MS = 60_000;

    /** Maximum number of bytes to drain from a 206 sizing response before closing. */
    static final int PROBE_DRAIN_LIMIT_BYTES = 64;

    /** Regex to extract totalSize from Content-Range header (e.g., "bytes 0-0/519374848"). */
    private static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

    private final URL url;
    /**
     * Never refreshed: reads return -1 once position reaches it, and it bounds the last byte of
     * every Range header, so every request stays within 0 to contentLength - 1.
     */
    private final long contentLength;
    /**
     * Optional session-shared block cache. When set, reads are served from per-block fetches,
     * and objects that fit the cache budget are fetched whole on their first read. Null for
     * standalone channels.
     */
    private RangeCache cache;
    /**
     * Next byte to read; it may be set beyond contentLength, in which case read returns -1 instead
     * of failing.
     */
    private long position;
    /**
     * Cleared once by close; read and position(long) check it through ensureOpen, while
     * position(), size() and the counters still answer after close.
     */
    private boolean open;

    /** Maximum number of retry attempts for retryable HTTP errors. 0 disables retries. */
    private final int maxRetries;

    /** Initial backoff in ms; doubles each retry attempt, with up to +50% jitter. */
    private final long initialBackoffMs;

    /** Connect timeout for HTTP Range requests in milliseconds. */
    private final int connectTimeoutMs;

    /** Read timeout for HTTP Range requests in milliseconds. */
    private final int readTimeoutMs;

    /** Absolute wall-clock ceiling for one body read. See {@link DeadlineInputStream}. */
    private final int readDeadlineSeconds;

    // Observability
    private final AtomicLong rangeRequestCount = new AtomicLong();
    /**
     * Grows only inside rangeGet after a body is accepted, so reads served from the cache add
     * nothing.
     */
    private final AtomicLong bytesServed = new AtomicLong();

    HttpRangeChannel(URL url, long contentLength) {
        this(url, contentLength, DEFAULT_MAX_RETRIES, DEFAULT_INITIAL_BACKOFF_MS, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
    }

    HttpRangeChannel(URL url, long contentLength, int maxRetries, long initialBackoffMs,
                     int connectTimeoutMs, int readTimeoutMs) {
        // 300 is the per-body deadline in seconds handed to DeadlineInputStream.
        this(url, contentLength, maxRetries, initialBackoffMs, connectTimeoutMs, readTimeoutMs,
            300);
    }

    HttpRangeChannel(URL url, long contentLength, int maxRetries, long initialBackoffMs,
                     int connectTimeoutMs, int readTimeoutMs, int readDeadlineSeconds) {
        // No argument is checked here; each value is used as given on every request.
        this.url = url;
        this.contentLength = contentLength;
        this.maxRetries = maxRetries;
        this.initialBackoffMs = initialBackoffMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.readDeadlineSeconds = readDeadlineSeconds;
        this.position = 0;
        this.open = true;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        ensureOpen();
        // End of stream is reported only here, including for a position set past the end by
        // position(long).
        if (position >= contentLength) {
            return -1;
        }
        int requested = dst.remaining();
        // An empty buffer returns 0 without issuing a request.
        if (requested == 0) {
            return 0;
        }

        // A 20 MB buffer is filled with at most 16 MB per call, so callers must loop to fill it.
        int capped = Math.min(requested, MAX_READ_BYTES);
        // readCached copies exactly min(capped, contentLength - position) bytes, and position
        // advances by that count.
        if (cache != null) {
            int n = readCached(dst, capped);
            position += n;
            return n;
        }
        // Inclusive end for the header: at position 0 with a 20 MB buffer and a 50 MB object, end
        // = 16,777,215; near the end of the object it is clipped to contentLength - 1.
        long end = Math.min(position + capped - 1, contentLength - 1);
        byte[] data = rangeGetWithRetry(position, end);
        // dst always has room because data.length is at most end - position + 1, which is no more
        // than capped; a short body just advances position by less.
        dst.put(data);
        position += data.length;
        return data.length;
    }

    /**
     * Attaches a session block cache, shared across the channels a request opens over the same
     * object. Returns this channel for chaining.
     */
    HttpRangeChannel withCache(RangeCache cache) {
        // Replaces any earlier cache, and reads made before this call went uncached; close leaves
        // the cache untouched, so it outlives the channel.
        this.cache = cache;
        return this;
    }

    /**
     * Serves one read from the block cache: blocks overlapping the requested window that are
     * missing from the cache are fetched with bounded GETs, and the window is copied out of the
     * cached blocks. An object that fits the budget is fetched in full on its first read.
     */
    private int readCached(ByteBuffer dst, int capped) throws IOException {
        // Blocks are keyed by the full URL string, so channels over an identical string share
        // entries and any difference in it gives separate entries.
        String key = url.toString();
        // Exclusive end of the window: position 1,000,000 with capped 100,000 gives end 1,100,000.
        long end = Math.min(position + capped, contentLength); // exclusive
        // With 524,288-byte blocks that window covers first = 1 and last = 2.
        long first = position / RangeCache.BLOCK_BYTES;
        long last = (end - 1) / RangeCache.BLOCK_BYTES;

        // For an object within the budget block 0 acts as a marker: if it is absent every block of
        // the object is fetched, otherwise cached blocks are used and any block found missing
        // later is fetched by the copy loop.
        if (cache.holdsWhole(contentLength)) {
            if (cache.block(key, 0) == null) {
                fetchBlocks(key, 0, (contentLength - 1) / RangeCache.BLOCK_BYTES);
            }
        } else {
            // Fetch contiguous runs of missing blocks, so cached blocks between the misses
            // are not fetched again.
            long runStart = -1;
            // Trace for blocks 1–4 with only block 2 cached: b=1 opens a run, b=2 closes it with
            // fetchBlocks(1,1), b=3 opens another, and b=4, last and still missing, closes it with
            // fetchBlocks(3,4).
            for (long b = first; b <= last; b++) {
                boolean missing = cache.block(key, b) == null;
                if (missing && runStart < 0) {
                    runStart = b;
                }
                if ((!missing || b == last) && runStart >= 0) {
                    // A run that ends at a cached block excludes that block (b - 1); a run
                    // reaching the last block, which is then missing, includes it.
                    fetchBlocks(key, runStart, missing ? b : b - 1);
                    runStart = -1;
                }
            }
        }

        // Every block read here goes through cache.block, which also refreshes its place in the
        // LRU order.
        int copied = 0;
        long at = position;
        while (at < end) {
            long b = at / RangeCache.BLOCK_BYTES;
            byte[] data = cache.block(key, b);
            if (data == null) {
                // Evicted mid-copy by the misses above: refetch this block alone. put never evicts
                // the block it just inserted, so a block still missing came back short, and asking
                // again would not end.
                fetchBlocks(key, b, b);
                data = cache.block(key, b);
                if (data == null) {
                    throw new IOException("Server returned fewer bytes than the range of block [" + b
                            + "] asked for. URL: " + RedactedUrl.of(url));
                }
            }
            // Offset within the block: 1,000,000 - 524,288 = 475,712, so 48,576 bytes come from
            // block 1 and the remaining 51,424 from offset 0 of block 2.
            int offset = (int) (at - b * RangeCache.BLOCK_BYTES);
            int n = (int) Math.min(data.length - offset, end - at);
            dst.put(data, offset, n);
            copied += n;
            at += n;
        }
        return copied;
    }

    /**
     * One bounded GET per run of blocks, capped at half the default cache budget per request.
     * Each fetched block is inserted into the cache separately.
     */
    private void fetchBlocks(String key, long from, long to) throws IOException {
        // With the 32 MB default budget this is 16 MB / 512 KB = 32 blocks per GET, whatever
        // budget the attached cache was built with; max keeps the step at least 1.
        int perRequest = Math.max(1, (int) ((RangeCache.DEFAULT_BUDGET_BYTES / 2) / RangeCache.BLOCK_BYTES));
        for (long b = from; b <= to; b += perRequest) {
            long lastBlock = Math.min(to, b + perRequest - 1);
            long start = b * RangeCache.BLOCK_BYTES;
            // Inclusive last byte clipped to the object: for a 1,200,000-byte object and blocks
            // 0–2, stop = min(1,572,864, 1,200,000) - 1 = 1,199,999.
            long stop = Math.min((lastBlock + 1) * RangeCache.BLOCK_BYTES, contentLength) - 1;
            byte[] data = rangeGetWithRetry(start, stop);
            for (long i = b; i <= lastBlock; i++) {
                // Splits the body back into blocks; the final block is shorter, block 2 above
                // holding 1,200,000 - 1,048,576 = 151,424 bytes.
                int dataOffset = (int) ((i - b) * RangeCache.BLOCK_BYTES);
                int len = Math.min(RangeCache.BLOCK_BYTES, data.length - dataOffset);
                // A body shorter than requested leaves the block it cuts and the later blocks
                // uncached instead of storing empty or partly filled arrays.
                if (len < Math.min(RangeCache.BLOCK_BYTES, contentLength - i * RangeCache.BLOCK_BYTES)) {
                    break;
                }
                // Each block gets its own array, so evicting one frees only its bytes, independent
                // of the response buffer.
                cache.put(key, i, Arrays.copyOfRange(data, dataOffset, dataOffset + len));
            }
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new IOException("HttpRangeChannel is read-only");
    }

    @Override
    public long position() {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        ensureOpen();
        if (newPosition < 0) {
            throw new IllegalArgumentException("Negative position: " + newPosition);
        }
        // No upper bound: a position past contentLength makes the next read return -1.
        this.position = newPosition;
        return this;
    }

    @Override
    public long size() {
        return contentLength;
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw new IOException("HttpRangeChannel is read-only");
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // Only the first call flips the flag and logs the counters, so repeated close calls are
        // harmless; the URL is logged only through RedactedUrl.
        if (open) {
            open = false;
            logger.debug("HttpRangeChannel closed: {} Range requests, {} bytes served from {} byte resource [{}]",
                    rangeRequestCount.get(), bytesServed.get(), contentLength, RedactedUrl.of(url));
        }
    }

    /** Number of HTTP Range requests issued. */
    long rangeRequestCount() {
        return rangeRequestCount.get();
    }

    /** Total bytes served across all Range requests. */
    long bytesServed() {
        return bytesServed.get();
    }

    private void ensureOpen() throws ClosedChannelException {
        if (!open) {
            throw new ClosedChannelException();
        }
    }

    /**
     * Retries a Range GET on transient failures (see {@link #isRetryable}) with exponential backoff
     * and up to +50% jitter. Non-retryable errors (403, 416, redirects, 200-instead-of-206) propagate immediately.
     */
    private byte[] rangeGetWithRetry(long start, long end) throws IOException {
        IOException lastException = null;
        long backoff = initialBackoffMs;
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                return rangeGet(start, end);
            } catch (IOException e) {
                lastException = e;
                // The final attempt and non-retryable failures rethrow the original exception,
                // keeping its message for the caller.
                if (attempt >= maxRetries || !isRetryable(e)) {
                    throw e;
                }
                // Jitter is a fraction in [0, 0.5) of the current backoff, so the first sleep with
                // a 200 ms start falls in [200, 300) ms.
                long jitter = (long) (backoff * 0.5 * new Random(System.nanoTime()).nextDouble());
                long sleepMs = backoff + jitter;
                logger.debug("Retryable error on Range bytes={}-{} (attempt {}/{}), backoff {}ms: {}",
                        start, end, attempt + 1, maxRetries, sleepMs, e.getMessage());
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored before converting to IOException, so code
                    // higher up can still see the interrupt.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted during retry backoff", ie);
                }
                // Doubling after each sleep gives bases of 200, 400 and 800 ms for the defaults.
                backoff *= 2;
            }
        }
        throw lastException;
    }

    /** 5xx, 429, connection reset/refused and timeouts are transient and worth retrying. */
    static boolean isRetryable(IOException e) {
        // An exception without a message is never retried.
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        // rangeGet writes "status=" with the code only for 429, 5xx and other non-206 statuses, so
        // "status=503" matches while "status=404" does not; redirect messages use "status " with a
        // space and never match; other wording is compared case-insensitively.
        return msg.contains("status=5") || msg.contains("status=429")
                || msg.toLowerCase(Locale.ROOT).contains("connection reset")
                || msg.toLowerCase(Locale.ROOT).contains("connection refused")
                || msg.toLowerCase(Locale.ROOT).contains("timed out");
    }

    /**
     * Issues a single HTTP Range GET request for bytes [start, end] (inclusive).
     *
     * <p>Redirects are not followed: with {@code instanceFollowRedirects=false}, a 3xx surfaces
     * as a non-2xx status and is rejected below.</p>
     */
    @SuppressForbidden(reason = "HTTP Range GET required for COG/GeoTIFF random access reads")
    private byte[] rangeGet(long start, long end) throws IOException {
        try {
            var conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setInstanceFollowRedirects(false);

                // getResponseCode sends the request; connect failures and timeouts surface here as
                // IOExceptions that rangeGetWithRetry may retry.
                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    throw new IOException("HTTP redirect (status " + status + ") for Range: bytes=" + start + "-" + end
                            + "; redirects are not followed. URL: " + RedactedUrl.of(url));
                }
                // A 200 carries the whole object instead of the range, so it is rejected before
                // any body is read.
                if (status == 200) {
                    throw new IOException(
                            "Server returned 200 OK instead of 206 Partial Content for Range: bytes=" + start + "-" + end
                                    + ". The server does not support HTTP Range requests, which is required for "
                                    + "efficient COG tile-level access. URL: " + RedactedUrl.of(url));
                }
                if (status == 403) {
                    throw new IOException("HTTP 403 Forbidden for Range: bytes=" + start + "-" + end
                            + ". If using a presigned URL, it may have expired. "
                            + "Check presign_duration_minutes or regenerate the URL. URL: " + RedactedUrl.of(url));
                }
                if (status == 416) {
                    throw new IOException("HTTP 416 Range Not Satisfiable for Range: bytes=" + start + "-" + end
                            + ". The requested range is outside the resource boundaries "
                            + "(content_length=" + contentLength + "). URL: " + RedactedUrl.of(url));
                }
                // 429 (rate-limit) and 5xx are transient: surface as a retryable error.
                if (status == 429 || status >= 500) {
                    // The "status=" text here is exactly what isRetryable matches.
                    throw new IOException("HTTP Range request returned retryable status=" + status
                            + " for Range: bytes=" + start + "-" + end);
                }
                // Any other status, such as 404, ends here and is not retried.
                if (status != 206) {
                    throw new IOException("HTTP Range request failed: status=" + status
                            + " for Range: bytes=" + start + "-" + end + " URL: " + RedactedUrl.of(url));
                }

                // Verify Content-Range matches the requested range
                validateContentRange(conn, start, end);

                // Counted only after the status and Content-Range checks pass, so rejected
                // responses are not counted.
                rangeRequestCount.incrementAndGet();

                try (InputStream in = new DeadlineInputStream(conn.getInputStream(), readDeadlineSeconds,
                        "COG range response")) {
                    // Inclusive size: bytes=0-99 expects 100 bytes.
                    long expectedSize = (end - start + 1);
                    // Read up to expectedSize + 1 to detect server over-delivering
                    byte[] data = in.readNBytes((int) Math.min(expectedSize + 1, MAX_READ_BYTES + 1));
                    // Reading one extra byte exposes over-delivery; a shorter body is accepted and
                    // returned as is.
                    if (data.length > expectedSize) {
                        throw new IOException(
                                "Server returned " + data.length + " bytes but Range: bytes=" + start + "-" + end
                                        + " should return at most " + expectedSize
                                        + " bytes. URL: " + RedactedUrl.of(url));
                    }
                    // Counts bytes taken from the network, including whole blocks fetched for the
                    // cache beyond what a caller asked for.
                    bytesServed.addAndGet(data.length);
                    return data;
                }
            } finally {
                // Runs after try-with-resources has closed the body stream, and on every failure
                // path.
                conn.disconnect();
            }
        } catch (Exception e) {
            // IOExceptions pass through unchanged so isRetryable still sees their messages;
            // anything else, such as a NumberFormatException from a Content-Range number too large
            // for a long, is wrapped with a generic message and so is not retried.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("HTTP Range request failed", e);
        }
    }

    /**
     * Probes Content-Length for a URL by issuing an HTTP Range GET for bytes=0-0 instead of a HEAD request.
     *
     * <p>This method:</p>
     * <ol>
     *   <li>Requires 206 Partial Content with a valid Content-Range total size</li>
     *   <li>Drains at most 64 bytes of the 206 body</li>
     *   <li>Throws on 200 OK (Range not supported), 403 (auth expired), redirects, or request failure</li>
     * </ol>
     *
     * @return content length in bytes
     * @throws IOException if Range is not supported, auth fails, or the request fails
     */
    static long probeContentLength(URL url, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        return probeContentLength(url, connectTimeoutMs, readTimeoutMs,
            300);
    }

    @SuppressForbidden(reason = "HTTP Range GET required to size COG/GeoTIFF resources without a HEAD request")
    static long probeContentLength(URL url, int connectTimeoutMs, int readTimeoutMs, int readDeadlineSeconds)
            throws IOException {
        try {
            var conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestMethod("GET");
                // A one-byte range keeps the body tiny while the Content-Range total still reports
                // the full size.
                conn.setRequestProperty("Range", "bytes=0-0");
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                conn.setInstanceFollowRedirects(false);

                int status = conn.getResponseCode();
                if (status >= 300 && status < 400) {
                    throw new IOException("HTTP redirect (status " + status + ") while sizing ["
                            + RedactedUrl.of(url) + "]; redirects are not followed");
                }
                // Unlike rangeGet, 403 is checked before 200, and 416, 429 and 5xx have no branch
                // of their own and fall to the generic failure below; this method never retries.
                if (status == 403) {
                    throw new IOException("HTTP 403 Forbidden while sizing [" + RedactedUrl.of(url)
                            + "]. If using a presigned URL, it may have expired. "
                            + "Check presign_duration_minutes or regenerate the URL.");
                }
                if (status == 200) {
                    throw new IOException(
                            "Server returned 200 OK instead of 206 Partial Content for Range: bytes=0-0 " +
                            "while sizing [" + RedactedUrl.of(url) + "]. The server does not support HTTP Range requests, " +
                            "which is required for efficient COG tile-level access.");
                }
                if (status != 206) {
                    throw new IOException(
                            "Cannot determine content length: status=" + status + " for [" + RedactedUrl.of(url) + "]");
                }

                // Range request: extract totalSize from Content-Range: bytes 0-0/totalSize
                String contentRange = conn.getHeaderField("Content-Range");
                if (contentRange == null) {
                    throw new IOException(
                            "Cannot determine content length: 206 response without a Content-Range header for [" +
                            RedactedUrl.of(url) + "]");
                }
                // find, not matches, so text around the pattern is tolerated; group 3 holds the
                // total.
                Matcher m = CONTENT_RANGE_PATTERN.matcher(contentRange);
                if (!m.find()) {
                    throw new IOException("Cannot determine content length: malformed Content-Range header [" +
                            contentRange + "] for [" + RedactedUrl.of(url) + "]");
                }
                String total = m.group(3);
                // "*" means the server gave no total, and the channel cannot work without a size.
                if ("*".equals(total)) {
                    throw new IOException("Cannot determine content length: server reported an unknown total " +
                            "(Content-Range [" + contentRange + "]) for [" + RedactedUrl.of(url) + "]");
                }
                // Drain at most PROBE_DRAIN_LIMIT_BYTES from the 206 (1 byte expected from bytes=0-0)
                try (InputStream in = new DeadlineInputStream(conn.getInputStream(), readDeadlineSeconds,
                        "COG sizing probe")) {
                    // Up to 64 bytes are drained before disconnect; a failure here is ignored
                    // because the total is already known.
                    in.readNBytes(PROBE_DRAIN_LIMIT_BYTES);
                } catch (IOException ignored) {
                    // Best-effort drain; contentLength is already known
                }
                // The digits are parsed only now, so a total too large for a long throws
                // NumberFormatException, which the catch below wraps as an IOException.
                return Long.parseLong(total);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Cannot determine content length for [" + RedactedUrl.of(url) + "]", e);
        }
    }

    /**
     * Validates that the Content-Range header in a 206 response matches the requested range.
     */
    static void validateContentRange(HttpURLConnection conn, long requestedStart, long requestedEnd)
            throws IOException {
        // A 206 without this header fails the read instead of the body being trusted unchecked.
        String contentRange = conn.getHeaderField("Content-Range");
        if (contentRange == null) {
            throw new IOException("Server returned 206 without Content-Range header" +
                    " for Range: bytes=" + requestedStart + "-" + requestedEnd +
                    ". Content-Range is required to verify byte-range correctness for COG tile access.");
        }
        Matcher m = CONTENT_RANGE_PATTERN.matcher(contentRange);
        if (!m.find()) {
            throw new IOException("Malformed Content-Range header: [" + contentRange +
                    "] for Range: bytes=" + requestedStart + "-" + requestedEnd);
        }
        long actualStart = Long.parseLong(m.group(1));
        long actualEnd = Long.parseLong(m.group(2));
        // Any shift, including a server clipping the end, is an error, so requests must stay
        // within contentLength - 1, which read and fetchBlocks both keep.
        if (actualStart != requestedStart || actualEnd != requestedEnd) {
            throw new IOException("Content-Range mismatch: server returned bytes " + actualStart + "-" + actualEnd +
                    " but we requested bytes=" + requestedStart + "-" + requestedEnd);
        }
    }
}
