/*
 * ImageIORasterSource accepts five image MIME types and reads them through the first ImageIO
 * reader that claims the stream. metadata and readWindow each wrap the caller's stream, pick a
 * reader, read image index 0 and dispose the reader before the wrapper closes. No state survives
 * between calls, so each call needs its own stream positioned at the start of the image.
 */
package io.obronor.ingest.content.enrich.raster;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * Raster source that uses Java's built-in ImageIO framework.
 *
 * <p>This is the universal fallback raster source. It works with any of its
 * supported formats that has a registered ImageIO reader — JPEG, PNG, BMP, GIF
 * out of the box, and TIFF when a TIFF reader is available.
 */
public final class ImageIORasterSource implements RasterSource {

    private static final Set<String> SUPPORTED_TYPES = Set.of(
        "image/jpeg",
        "image/png",
        "image/bmp",
        "image/gif",
        "image/tiff"
    );

    @Override
    public boolean supports(final String mimeType, final Map<String, Object> metadata) {
        if (mimeType == null) return false;
        // Drops case and any parameters, so "Image/PNG; q=1" becomes "image/png"; the metadata map
        // is not consulted.
        final String normalized = mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        return SUPPORTED_TYPES.contains(normalized);
    }

    @Override
    public RasterMetadata metadata(final InputStream stream, final Map<String, Object> context) throws IOException {
        // createImageInputStream returns null when no installed stream provider accepts the input,
        // which is why the null check follows.
        try (final ImageInputStream iis = ImageIO.createImageInputStream(stream)) {
            if (iis == null) {
                throw new IOException("Could not create ImageInputStream — no suitable ImageIO SPI found");
            }
            final ImageReader reader = getReader(iis);
            try {
                // Seek-forward-only and ignore-metadata let the reader discard earlier bytes, so
                // only image 0 can be read afterwards.
                reader.setInput(iis, true, true);
                final int width = reader.getWidth(0);
                final int height = reader.getHeight(0);

                final ImageTypeSpecifier rawType = reader.getRawImageType(0);
                // Three bands is assumed when the reader cannot report a raw type, matching the
                // builder's default.
                final int bands = rawType != null ? rawType.getNumComponents() : 3;

                return RasterMetadata.builder(width, height)
                    .bands(bands)
                    .build();
            } finally {
                reader.dispose();
            }
        }
    }

    @Override
    public BufferedImage readWindow(final InputStream stream, final TileWindow window) throws IOException {
        // Only negative offsets are rejected here, before the stream is touched; width and height
        // pass straight to the reader.
        if (window.x() < 0 || window.y() < 0) {
            throw new IllegalArgumentException("tile window x/y must be >= 0");
        }

        try (final ImageInputStream iis = ImageIO.createImageInputStream(stream)) {
            if (iis == null) {
                throw new IOException("Could not create ImageInputStream — no suitable ImageIO SPI found");
            }
            final ImageReader reader = getReader(iis);
            try {
                reader.setInput(iis, true, true);

                final ImageReadParam param = reader.getDefaultReadParam();
                // A window of x=512, y=0, width=256, height=256 decodes only columns 512 to 767
                // and rows 0 to 255 of image 0.
                param.setSourceRegion(new Rectangle(window.x(), window.y(), window.width(), window.height()));

                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        }
    }

    @Override
    public int priority() {
        return 0; // lowest priority — fallback
    }

    @Override
    public void close() {
        // No-op — no resources to release
    }

    /**
     * When several readers handle the format, the first one listed by ImageIO is used.
     */
    private static ImageReader getReader(final ImageInputStream iis) throws IOException {
        final Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
        if (readers.hasNext()) {
            return readers.next();
        }
        throw new IOException("No ImageIO reader found for the image format");
    }
}
