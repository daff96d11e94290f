package io.obronor.ingest.content.enrich.raster;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * SPI for reading raster format data, one tile window at a time.
 *
 * <p>Implementations are selected by MIME type via {@link RasterSourceRegistry}.
 * A built-in {@link ImageIORasterSource} handles standard formats (JPEG, PNG, BMP,
 * GIF, TIFF). Format-specific implementations can be registered with higher priority.
 *
 * <p>Implementations must be thread-safe after construction — multiple threads
 * call {@link #readWindow} concurrently.
 */
public interface RasterSource extends Closeable {

    /**
     * Whether this source can handle the given MIME type and optional format metadata.
     *
     * @param mimeType MIME type of the raster format (e.g. "image/geotiff", "image/jpeg")
     * @param metadata optional format-specific metadata (may be null)
     * @return true if this source can handle the format
     */
    boolean supports(String mimeType, Map<String, Object> metadata);

    /**
     * Read raster metadata from the input stream without decoding pixel data.
     *
     * @param stream  the raw image bytes
     * @param context optional context (format hints, COG config, etc.)
     * @return raster metadata
     * @throws IOException on I/O failure
     */
    RasterMetadata metadata(InputStream stream, Map<String, Object> context) throws IOException;

    /**
     * Read a specific tile window from the raster image.
     *
     * <p>Window read minimization: implementations should fetch only the bytes
     * needed for the requested window, not the entire image.
     *
     * @param stream  the raw image bytes
     * @param window  the tile coordinates and dimensions to read
     * @return the image data for the requested window
     * @throws IOException on I/O failure
     * @throws IllegalArgumentException if the window is outside the image bounds
     */
    BufferedImage readWindow(InputStream stream, TileWindow window) throws IOException;

    /**
     * Priority for this source when multiple sources support the same MIME type.
     * Higher values = tried first. Built-in ImageIO has priority 0.
     */
    int priority();

    /**
     * Opens a read session bound to a single document, for callers that read many windows of
     * the same document. The default implementation returns {@code null}, meaning the source
     * offers no session and callers use the stateless {@link #metadata} and
     * {@link #readWindow} calls.
     *
     * <p>Strategies with non-trivial per-document setup override this to pay that cost once.
     */
    default RasterReadSession openSession(final InputStream stream, final Map<String, Object> context) throws IOException {
        // A null return is the normal answer, not an error. Callers must check for it and fall
        // back to the stateless metadata and readWindow calls, each given its own stream. A
        // non-null session holds per-document resources and is Closeable, so the caller closes it
        // once the document's windows are done.
        return null;
    }
}
