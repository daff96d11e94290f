package io.obronor.ingest.content.enrich.raster;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

/**
 * An open read session bound to a single document.
 *
 * <p>Unlike {@link RasterSource}, which is a stateless format factory, a session owns
 * per-document resources — typically an open file handle — so that expensive
 * operations like fetching metadata are paid at most once per document regardless of how
 * many windows are read. The {@link RasterSource#openSession} default returns
 * {@code null}, meaning the source offers no session.
 *
 * <p>Sessions should be closed when the document's tile loop finishes.
 */
public interface RasterReadSession extends Closeable {

    /**
     * Returns raster metadata for the document this session is bound to.
     */
    RasterMetadata metadata() throws IOException;

    /**
     * Reads the tile window identified by {@code window} and returns the decoded pixel data.
     */
    BufferedImage readWindow(TileWindow window) throws IOException;
}
