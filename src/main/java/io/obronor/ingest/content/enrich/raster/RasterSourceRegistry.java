package io.obronor.ingest.content.enrich.raster;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Registry that selects a {@link RasterSource} by MIME type.
 *
 * <p>Sources are sorted by priority (highest first) at construction time.
 * When {@link #getSource(String, Map)} is called, the first source that
 * returns {@code true} from {@link RasterSource#supports(String, Map)} wins.
 */
public final class RasterSourceRegistry implements Closeable {

    private final List<RasterSource> sources;

    public RasterSourceRegistry(final List<RasterSource> sources) {
        // The list is copied, so later changes to the caller's list do not alter selection.
        // List.sort is stable, so sources with equal priority keep their given order.
        this.sources = new ArrayList<>(sources);
        this.sources.sort(Comparator.comparingInt(RasterSource::priority).reversed());
    }

    /**
     * Returns the highest-priority {@link RasterSource} that supports the given MIME type.
     *
     * @param mimeType MIME type of the raster image
     * @param metadata optional format-specific metadata (may be null)
     * @return the selected source
     * @throws IllegalArgumentException if no source supports the MIME type
     */
    public RasterSource getSource(final String mimeType, final Map<String, Object> metadata) {
        for (final RasterSource source : sources) {
            if (source.supports(mimeType, metadata)) {
                return source;
            }
        }
        // An empty registry, or a MIME type no source accepts, ends here. A null MIME type is
        // passed to each source as is.
        throw new IllegalArgumentException("No raster source supports MIME type [" + mimeType + "]");
    }

    /**
     * Checks whether any source supports the given MIME type.
     */
    public boolean supports(final String mimeType, final Map<String, Object> metadata) {
        for (final RasterSource source : sources) {
            if (source.supports(mimeType, metadata)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        // Every source is closed even when one fails. The first IOException is thrown, with later
        // ones attached as suppressed.
        IOException first = null;
        for (final RasterSource source : sources) {
            try {
                source.close();
            } catch (final IOException e) {
                if (first == null) {
                    first = e;
                } else {
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
