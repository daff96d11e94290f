package io.obronor.ingest.content.enrich.raster;

import io.obronor.ingest.content.reference.RedactedUrl;
import io.obronor.ingest.content.source.SourceAccessController;
import io.skylite.common.SuppressForbidden;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageInputStreamImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.coverage.grid.GridExtent;
import org.apache.sis.coverage.grid.GridGeometry;
import org.apache.sis.coverage.grid.IncompleteGridGeometryException;
import org.apache.sis.coverage.grid.PixelInCell;
import org.apache.sis.referencing.CRS;
import org.apache.sis.referencing.IdentifiedObjects;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.GridCoverageResource;
import org.apache.sis.storage.Resource;
import org.apache.sis.storage.StorageConnector;
import org.apache.sis.storage.geotiff.GeoTiffStore;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Apache SIS based {@link RasterSource} for GeoTIFF rasters.
 * <p>
 * Reads go through a {@link RasterReadSession}; rasters served over HTTP(S) or a presigned URL
 * are read with range requests, while other streams are buffered in memory up to
 * {@link #MAX_STREAM_BYTES}.
 */
public final class SisGeoTiffRasterSource implements RasterSource {

    private static final Logger logger = LogManager.getLogger(SisGeoTiffRasterSource.class);

    private static final Set<String> SUPPORTED_TYPES =
            Set.of("image/tiff", "image/geotiff", "image/geo+tiff");

    /**
     * Above this size a GeoTIFF is expected to be internally tiled (COG or tiled GeoTIFF).
     */
    static final long NON_COG_SIZE_THRESHOLD = 100L * 1024 * 1024; // 100 MB

    /**
     * Maximum bytes that are buffered in heap on the stream path. Larger files must come
     * through a {@code source_uri} or {@code presigned_url} so the range-read path is used.
     */
    static final long MAX_STREAM_BYTES = 100L * 1024 * 1024; // 100 MB

    private static final int IFD_BUFFER_SIZE = 64 * 1024;
    // TIFF tag numbers as they appear in ImageIO metadata trees
    private static final String TIFF_TAG_DATETIME = "306";
    private static final String TIFF_TAG_TILE_WIDTH = "322";
    private static final String TIFF_TAG_TILE_LENGTH = "323";

    // Object-store URI schemes. When the source URI uses one of these and differs from the
    // fetch URL, the source URI is authorized in place of the fetch URL.
    private static final Set<String> OBJECT_STORE_SCHEMES = Set.of("s3", "gs", "gcs", "az", "azure");

    private final Supplier<SourceAccessController> sourceAccess;

    /** Creates a source without access control. */
    public SisGeoTiffRasterSource() {
        this(() -> null);
    }

    /** Creates a source backed by the given {@code SourceAccessController} supplier. */
    public SisGeoTiffRasterSource(Supplier<SourceAccessController> sourceAccess) {
        this.sourceAccess = sourceAccess != null ? sourceAccess : () -> null;
    }

    @Override
    public boolean supports(String mimeType, Map<String, Object> metadata) {
        if (mimeType == null) return false;
        String normalized = mimeType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        return SUPPORTED_TYPES.contains(normalized);
    }

    @Override
    public RasterReadSession openSession(InputStream stream, Map<String, Object> context) throws IOException {
        // The access controller is resolved from the supplier for each session.
        return new SisRasterReadSession(stream, context, sourceAccess.get());
    }

    @Override
    public RasterMetadata metadata(InputStream stream, Map<String, Object> context) throws IOException {
        try (RasterReadSession session = openSession(stream, context)) {
            return session.metadata();
        }
    }

    @Override
    public BufferedImage readWindow(InputStream stream, TileWindow window) throws IOException {
        // Stateless callers (inline blocks) get a session of their own for this one window.
        try (RasterReadSession session = openSession(stream, Map.of())) {
            return session.readWindow(window);
        }
    }

    @Override
    public int priority() {
        return 10;
    }

    @Override
    public void close() {
        // No global resources to release
    }

    // --- TIFF IFD inspection ---

    /** Returns the internal tile width and length from the TIFF IFD, or null if the file is not tiled. */
    static int[] extractTilingInfo(InputStream stream) {
        var readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext()) return null;

        ImageReader reader = readers.next();
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(stream);
            if (iis == null) return null;
            try {
                reader.setInput(iis, true, false);
                IIOMetadata meta = reader.getImageMetadata(0);
                if (meta == null) return null;

                String[] formats = meta.getMetadataFormatNames();
                for (String fmt : formats) {
                    Node root = meta.getAsTree(fmt);
                    int tileWidth = findTiffTagValue(root, TIFF_TAG_TILE_WIDTH);
                    int tileLength = findTiffTagValue(root, TIFF_TAG_TILE_LENGTH);
                    if (tileWidth > 0 && tileLength > 0) {
                        return new int[]{tileWidth, tileLength};
                    }
                }
                return null;
            } finally {
                iis.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Could not inspect TIFF IFD for tiling info", e);
            return null;
        } finally {
            reader.dispose();
        }
    }

    /** Reads the TIFF {@code DateTime} tag (306) and converts it to an ISO 8601 local date-time, or null. */
    static String extractCapturedAt(InputStream stream) {
        var readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext()) return null;

        ImageReader reader = readers.next();
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(stream);
            if (iis == null) return null;
            try {
                reader.setInput(iis, true, false);
                IIOMetadata meta = reader.getImageMetadata(0);
                if (meta == null) return null;
                for (String fmt : meta.getMetadataFormatNames()) {
                    String tag = findTiffTagText(meta.getAsTree(fmt), TIFF_TAG_DATETIME);
                    String iso = toIsoLocalDateTime(tag);
                    if (iso != null) return iso;
                }
                return null;
            } finally {
                iis.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Could not read TIFF DateTime", e);
            return null;
        } finally {
            reader.dispose();
        }
    }

    /**
     * Ranged variant of {@link #extractCapturedAt(InputStream)} for the URL path: reads through an
     * {@link HttpRangeChannel} so only the requested byte ranges are downloaded. The content
     * length is taken from the cache when known, otherwise probed and stored in the cache.
     */
    static String extractCapturedAtFromUrl(String url, RangeCache cache) {
        try {
            URL target = URI.create(url).toURL();
            Long known = cache == null ? null : cache.length(url);
            long contentLength = known != null
                    ? known
                    : HttpRangeChannel.probeContentLength(target, HttpRangeChannel.DEFAULT_CONNECT_TIMEOUT_MS, 30000);
            if (cache != null && known == null) {
                cache.length(url, contentLength);
            }
            HttpRangeChannel channel = new HttpRangeChannel(target, contentLength).withCache(cache);
            try {
                return extractCapturedAtFromChannel(channel);
            } finally {
                channel.close();
            }
        } catch (IOException e) {
            logger.debug("Could not read TIFF DateTime from URL", e);
            return null;
        }
    }

    /**
     * Same TIFF-tag walk as {@link #extractCapturedAt(InputStream)}, but backed by a
     * {@link SeekableByteChannel} (e.g. {@link HttpRangeChannel}) instead of a {@link
     * java.io.InputStream} — ImageIO's seek/read calls hit the channel directly.
     */
    static String extractCapturedAtFromChannel(SeekableByteChannel channel) {
        var readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext()) return null;

        ImageReader reader = readers.next();
        try {
            ImageInputStream iis = new SeekableChannelImageInputStream(channel);
            try {
                reader.setInput(iis, true, false);
                IIOMetadata meta = reader.getImageMetadata(0);
                if (meta == null) return null;
                for (String fmt : meta.getMetadataFormatNames()) {
                    String tag = findTiffTagText(meta.getAsTree(fmt), TIFF_TAG_DATETIME);
                    String iso = toIsoLocalDateTime(tag);
                    if (iso != null) return iso;
                }
                return null;
            } finally {
                iis.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.debug("Could not read TIFF DateTime from channel", e);
            return null;
        } finally {
            reader.dispose();
        }
    }

    /**
     * Adapts a {@link SeekableByteChannel} to ImageIO's {@link ImageInputStream}.
     * {@link java.nio.channels.Channels#newInputStream} is forward-only and can't replace this
     * for backward seeks.
     */
    @SuppressForbidden(reason = "ImageIO TIFF IFD seeks need SeekableByteChannel.read; Channels.newInputStream is sequential")
    private static final class SeekableChannelImageInputStream extends ImageInputStreamImpl {
        private final SeekableByteChannel channel;

        SeekableChannelImageInputStream(SeekableByteChannel channel) throws IOException {
            this.channel = channel;
            this.streamPos = channel.position();
        }

        @Override
        public int read() throws IOException {
            bitOffset = 0;
            ByteBuffer buf = ByteBuffer.allocate(1);
            int n = channel.read(buf);
            if (n < 1) return -1;
            streamPos++;
            return buf.get(0) & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            bitOffset = 0;
            ByteBuffer buf = ByteBuffer.wrap(b, off, len);
            int n = channel.read(buf);
            if (n > 0) streamPos += n;
            return n;
        }

        @Override
        public void seek(long pos) throws IOException {
            super.seek(pos);
            channel.position(pos);
            streamPos = pos;
        }

        @Override
        public long length() {
            try {
                return channel.size();
            } catch (IOException e) {
                return -1;
            }
        }
    }

    /** Converts a TIFF {@code DateTime} ("YYYY:MM:DD HH:MM:SS") to an ISO 8601 local date-time, or null. */
    static String toIsoLocalDateTime(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        // The TIFF DateTime is a 19-char ASCII field; anything beyond it is ignored.
        if (value.length() < 19) return null;
        value = value.substring(0, 19);
        if (value.charAt(4) != ':' || value.charAt(7) != ':' || value.charAt(10) != ' ') return null;
        String iso = value.substring(0, 4) + "-" + value.substring(5, 7) + "-" + value.substring(8, 10)
                + "T" + value.substring(11);
        try {
            LocalDateTime.parse(iso);
        } catch (DateTimeParseException e) {
            logger.debug("TIFF DateTime [{}] is not a date", raw);
            return null;
        }
        return iso;
    }

    /** Scans the org.w3c.dom metadata tree for a TIFFField ascii value with the given tag number. */
    private static String findTiffTagText(Node node, String tagNumber) {
        if (node == null) return null;
        if ("TIFFField".equals(node.getNodeName())) {
            NamedNodeMap attrs = node.getAttributes();
            Node numAttr = attrs == null ? null : attrs.getNamedItem("number");
            if (numAttr != null && tagNumber.equals(numAttr.getNodeValue())) {
                String text = firstAsciiValue(node);
                if (text != null) return text;
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            String found = findTiffTagText(children.item(i), tagNumber);
            if (found != null) return found;
        }
        return null;
    }

    /** Finds the first non-blank {@code value="..."} attribute nested under a TIFFField. */
    private static String firstAsciiValue(Node tiffField) {
        NodeList containers = tiffField.getChildNodes();
        for (int i = 0; i < containers.getLength(); i++) {
            NodeList values = containers.item(i).getChildNodes();
            for (int j = 0; j < values.getLength(); j++) {
                NamedNodeMap attrs = values.item(j).getAttributes();
                Node value = attrs == null ? null : attrs.getNamedItem("value");
                if (value != null && value.getNodeValue() != null && !value.getNodeValue().isBlank()) {
                    return value.getNodeValue();
                }
            }
        }
        return null;
    }

    /** Scans the ImageIO metadata tree for a TIFFField with the given tag number. */
    private static int findTiffTagValue(Node node, String tagNumber) {
        if (node == null) return -1;

        if ("TIFFField".equals(node.getNodeName())) {
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                Node numAttr = attrs.getNamedItem("number");
                if (numAttr != null && tagNumber.equals(numAttr.getNodeValue())) {
                    return extractFirstValue(node);
                }
            }
        }

        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            int result = findTiffTagValue(children.item(i), tagNumber);
            if (result > 0) return result;
        }
        return -1;
    }

    /** Extracts the first {@code value="N"} attribute from a TIFFField tree node. */
    private static int extractFirstValue(Node tiffField) {
        NodeList children = tiffField.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node container = children.item(i);
            NodeList values = container.getChildNodes();
            for (int j = 0; j < values.getLength(); j++) {
                Node valNode = values.item(j);
                NamedNodeMap attrs = valNode.getAttributes();
                if (attrs != null) {
                    Node valAttr = attrs.getNamedItem("value");
                    if (valAttr != null) {
                        try {
                            return Integer.parseInt(valAttr.getNodeValue());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
        }
        return -1;
    }

    // --- Store / resource helpers ---

    static GeoTiffStore openStoreFromUrl(String url) throws IOException {
        return openStoreFromUrl(url, url, null);
    }

    /**
     * Checks that a fetch for a resolved URL (a presigned URL or a {@code source_uri})
     * is permitted before its bytes are opened.
     *
     * <p>When {@code sourceUri} differs from {@code fetchUrl} and uses an object-store scheme
     * ({@code s3://}, {@code gs://}, …), the source URI is authorized instead of the fetch URL.
     * Otherwise the fetch URL is authorized.
     *
     * <p>A {@code null} {@code sourceAccess} authorizes everything.
     */
    static void authorizeFetch(String fetchUrl, String sourceUri, SourceAccessController sourceAccess) {
        if (sourceAccess == null) return;
        if (sourceUri != null && !sourceUri.equals(fetchUrl)) {
            URI source = URI.create(sourceUri);
            String scheme = source.getScheme() == null
                    ? "" : source.getScheme().toLowerCase(Locale.ROOT);
            if (OBJECT_STORE_SCHEMES.contains(scheme)) {
                sourceAccess.authorize(source);
                return;
            }
        }
        sourceAccess.authorize(URI.create(fetchUrl));
    }

    static GeoTiffStore openStoreFromUrl(String url, String sourceUri, SourceAccessController sourceAccess)
            throws IOException {
        return openStoreFromUrl(url, sourceUri, sourceAccess, null);
    }

    static GeoTiffStore openStoreFromUrl(String url, String sourceUri, SourceAccessController sourceAccess,
                                         RangeCache cache) throws IOException {
        // Authorize before touching the bytes.
        authorizeFetch(url, sourceUri, sourceAccess);
        // SIS reads through an HttpRangeChannel, fetching only the requested byte ranges.
        try {
            URL target = URI.create(url).toURL();
            Long known = cache == null ? null : cache.length(url);
            long contentLength = known != null
                    ? known
                    : HttpRangeChannel.probeContentLength(target, HttpRangeChannel.DEFAULT_CONNECT_TIMEOUT_MS, 30000);
            if (cache != null && known == null) {
                cache.length(url, contentLength);
            }
            HttpRangeChannel channel = new HttpRangeChannel(target, contentLength).withCache(cache);
            StorageConnector connector = new StorageConnector(channel);
            return new GeoTiffStore(null, connector);
        } catch (DataStoreException e) {
            throw new IOException("Failed to open GeoTIFF store from URL [" + RedactedUrl.of(url) + "]", e);
        }
    }

    // Opens a store over an in-memory buffer, which gives SIS seekable access to the bytes.
    static GeoTiffStore openStoreFromBytes(byte[] bytes) throws IOException {
        try {
            StorageConnector connector = new StorageConnector(new ByteArraySeekableChannel(bytes));
            return new GeoTiffStore(null, connector);
        } catch (DataStoreException e) {
            throw new IOException("Failed to open GeoTIFF store from stream", e);
        }
    }

    static GeoTiffStore openStoreFromStream(InputStream stream) throws IOException {
        try {
            StorageConnector connector = new StorageConnector(stream);
            return new GeoTiffStore(null, connector);
        } catch (DataStoreException e) {
            throw new IOException("Failed to open GeoTIFF store from stream", e);
        }
    }

    // Returns the first grid coverage resource among the store's components.
    static GridCoverageResource findCoverageResource(GeoTiffStore store)
            throws DataStoreException, IOException {
        for (Resource component : store.components()) {
            if (component instanceof GridCoverageResource gcr) {
                return gcr;
            }
        }
        throw new IOException("GeoTIFF store contains no grid coverage resource");
    }

    // --- Geo-transform / metadata helpers ---

    static double[] extractGeoTransform(GridGeometry gridGeometry) {
        try {
            MathTransform gridToCrs = gridGeometry.getGridToCRS(PixelInCell.CELL_CORNER);
            if (gridToCrs instanceof AffineTransform at) {
                return new double[]{
                        at.getTranslateX(),
                        at.getScaleX(),
                        at.getShearX(),
                        at.getTranslateY(),
                        at.getShearY(),
                        at.getScaleY()
                };
            }
            Envelope envelope = gridGeometry.getEnvelope();
            GridExtent extent = gridGeometry.getExtent();
            if (envelope == null || extent == null) return null;

            double originX = envelope.getMinimum(0);
            double originY = envelope.getMaximum(1);
            double pixelWidth = envelope.getSpan(0) / extent.getSize(0);
            double pixelHeight = -envelope.getSpan(1) / extent.getSize(1);

            return new double[]{originX, pixelWidth, 0, originY, 0, pixelHeight};
        } catch (Exception e) {
            return null;
        }
    }

    static long resolveContentLength(Map<String, Object> context) {
        if (context == null) return -1L;
        Object cl = context.get("content_length");
        if (cl instanceof Number) return ((Number) cl).longValue();
        if (cl instanceof String) {
            try {
                return Long.parseLong((String) cl);
            } catch (NumberFormatException e) {
                return -1L;
            }
        }
        return -1L;
    }

    // --- Image conversion helpers ---

    static BufferedImage toBufferedImage(RenderedImage rendered) {
        if (rendered instanceof BufferedImage bi) return bi;
        SampleModel samples = rendered.getSampleModel();
        ColorModel colors = rendered.getColorModel();
        // Only 8-bit samples in 1, 3 or 4 bands fit the standard types of typeFor; any other
        // raster keeps its own sample type and band count, so no sample is truncated.
        if ((samples.getDataType() != DataBuffer.TYPE_BYTE || samples.getNumBands() == 2 || samples.getNumBands() > 4)
                && colors != null && colors.isCompatibleSampleModel(samples)) {
            WritableRaster raster = colors.createCompatibleWritableRaster(rendered.getWidth(), rendered.getHeight());
            rendered.copyData(raster);
            return new BufferedImage(colors, raster, colors.isAlphaPremultiplied(), null);
        }
        BufferedImage result = new BufferedImage(
                rendered.getWidth(), rendered.getHeight(), typeFor(rendered));
        rendered.copyData(result.getRaster());
        return result;
    }

    /** Converts and crops a RenderedImage to at most the requested size. Negative offsets are clamped to zero. */
    static BufferedImage toBufferedImage(RenderedImage rendered, int offsetX, int offsetY, int width, int height) {
        BufferedImage full = toBufferedImage(rendered);

        int fromX = Math.max(0, offsetX);
        int fromY = Math.max(0, offsetY);
        int cropW = Math.min(width, full.getWidth() - fromX);
        int cropH = Math.min(height, full.getHeight() - fromY);

        if (cropW <= 0 || cropH <= 0) {
            return new BufferedImage(width, height, typeFor(rendered));
        }

        if (fromX == 0 && fromY == 0 && cropW == full.getWidth() && cropH == full.getHeight()) {
            return full;
        }
        return full.getSubimage(fromX, fromY, cropW, cropH);
    }

    private static int typeFor(RenderedImage rendered) {
        int numBands = rendered.getSampleModel().getNumBands();
        if (numBands == 1) return BufferedImage.TYPE_BYTE_GRAY;
        return numBands >= 4 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
    }

    // --- Session implementation ---

    final static class SisRasterReadSession implements RasterReadSession {

        private final GeoTiffStore store;
        private final GridCoverageResource resource;
        private final GridGeometry gridGeometry;
        private final RasterMetadata cachedMetadata;
        private boolean closed;

        SisRasterReadSession(InputStream stream, Map<String, Object> context) throws IOException {
            this(stream, context, null);
        }

        SisRasterReadSession(InputStream stream, Map<String, Object> context,
                             SourceAccessController sourceAccess) throws IOException {
            try {
                String sourceUri = context != null
                        ? (String) context.get("source_uri") : null;
                String presignedUrl = context != null
                        ? (String) context.get("presigned_url") : null;
                long contentLength = resolveContentLength(context);
                int[] tileDims = null;
                String capturedAt = null;
                InputStream sisStream = stream;
                byte[] streamBytes = null;

                if (presignedUrl == null
                        && !(sourceUri != null && isHttpUri(sourceUri))
                        && stream != null) {
                    // Stream path: buffer the whole stream (capped) and inspect the TIFF IFD.
                    streamBytes = stream.readNBytes((int) (MAX_STREAM_BYTES + 1));
                    if (streamBytes.length > MAX_STREAM_BYTES) {
                        throw new IOException("GeoTIFF [" + (sourceUri != null ? RedactedUrl.of(sourceUri) : "<stream>")
                                + "] exceeds the " + (MAX_STREAM_BYTES / (1024 * 1024)) + " MB limit for the"
                                + " stream path, which must buffer the entire file in memory."
                                + " Serve it over an HTTP(S) or presigned URL instead: that path"
                                + " uses range reads and never materialises the whole raster.");
                    }
                    tileDims = extractTilingInfo(new ByteArrayInputStream(streamBytes));
                    capturedAt = extractCapturedAt(new ByteArrayInputStream(streamBytes));
                    // Don't hand sisStream to StorageConnector — we're going to use streamBytes.
                    sisStream = null;

                    if (contentLength > NON_COG_SIZE_THRESHOLD && tileDims == null) {
                        throw new IOException("GeoTIFF [" + (sourceUri != null ? RedactedUrl.of(sourceUri) : "<stream>")
                                + "] is " + (contentLength / (1024 * 1024)) + " MB but is not internally"
                                + " tiled (no TileWidth IFD tag)."
                                + " Large non-tiled TIFFs require full downloads for each tile"
                                + " read, which is extremely inefficient."
                                + " Convert to Cloud Optimized GeoTIFF:"
                                + " gdal_translate -of COG input.tif output_cog.tif");
                    }
                }

                // Optional range cache taken from the context.
                RangeCache rangeCache = RangeCache.from(context);
                GeoTiffStore openedStore;
                if (presignedUrl != null) {
                    openedStore = openStoreFromUrl(presignedUrl, sourceUri, sourceAccess, rangeCache);
                    // Best-effort TIFF DateTime via the same HTTP Range path.
                    capturedAt = extractCapturedAtFromUrl(presignedUrl, rangeCache);
                } else if (sourceUri != null && isHttpUri(sourceUri)) {
                    openedStore = openStoreFromUrl(sourceUri, sourceUri, sourceAccess, rangeCache);
                    capturedAt = extractCapturedAtFromUrl(sourceUri, rangeCache);
                } else if (streamBytes != null) {
                    openedStore = openStoreFromBytes(streamBytes);
                } else if (sisStream != null) {
                    openedStore = openStoreFromStream(sisStream);
                } else {
                    throw new IOException("No URL or stream available to open GeoTIFF store");
                }

                // Ownership of openedStore transfers to the session only after every step
                // below has succeeded; otherwise the store is closed here so it isn't leaked.
                boolean storeOwned = false;
                try {
                    GridCoverageResource openedResource = findCoverageResource(openedStore);
                    GridGeometry openedGeometry = openedResource.getGridGeometry();

                    GridExtent extent = openedGeometry.getExtent();
                    int width = Math.toIntExact(extent.getSize(0));
                    int height = Math.toIntExact(extent.getSize(1));

                    String crs = null;
                    try {
                        CoordinateReferenceSystem crsObj = openedGeometry.getCoordinateReferenceSystem();
                        if (crsObj != null) {
                            // Windows and bounding boxes are 2-D: a time axis beside the grid's is left out.
                            CoordinateReferenceSystem horizontal = CRS.getHorizontalComponent(crsObj);
                            crs = IdentifiedObjects.getIdentifierOrName(horizontal != null ? horizontal : crsObj);
                        }
                    } catch (IncompleteGridGeometryException ignored) {
                    }

                    double[] geoTransform = extractGeoTransform(openedGeometry);

                    int bands = openedResource.getSampleDimensions().size();
                    if (bands == 0) bands = 3;

                    // Tiling could not be verified (URL path); large files only get a warning.
                    if (tileDims == null && contentLength > NON_COG_SIZE_THRESHOLD) {
                        logger.warn("GeoTIFF [{}] is {} MB. "
                                        + "Unable to verify internal tiling via IFD inspection on URL path. "
                                        + "SIS will attempt range reads — if the TIFF is not internally tiled, "
                                        + "performance may degrade.",
                                RedactedUrl.of(sourceUri != null ? sourceUri : presignedUrl), contentLength / (1024 * 1024));
                    }

                    RasterMetadata.Builder builder = RasterMetadata.builder(width, height)
                            .bands(bands);

                    if (crs != null) builder.crs(crs);
                    if (geoTransform != null) builder.geoTransform(geoTransform);
                    if (tileDims != null) builder.internalTileSize(tileDims);
                    if (capturedAt != null) builder.capturedAt(capturedAt);

                    // Commit: the session takes ownership of the store.
                    this.store = openedStore;
                    this.resource = openedResource;
                    this.gridGeometry = openedGeometry;
                    this.cachedMetadata = builder.build();
                    this.closed = false;
                    storeOwned = true;
                } finally {
                    if (!storeOwned) {
                        try {
                            openedStore.close();
                        } catch (DataStoreException e) {
                            logger.warn("Failed to close GeoTIFF store during error cleanup", e);
                        }
                    }
                }
            } catch (DataStoreException e) {
                throw new IOException("Failed to read GeoTIFF metadata via Apache SIS", e);
            }
        }

        private static boolean isHttpUri(String uri) {
            return uri.startsWith("https://") || uri.startsWith("http://");
        }

        @Override
        public RasterMetadata metadata() {
            return cachedMetadata;
        }

        @Override
        public BufferedImage readWindow(TileWindow window) throws IOException {
            if (closed) {
                throw new IOException("Session is closed — cannot read tiles after close()");
            }
            try {
                // The requested window may extend past the raster bounds; the extent actually
                // read is used below to locate the window in the rendered image. Any dimension past
                // the first two (a time axis, say) keeps the grid's own range.
                GridExtent subExtent = gridGeometry.getExtent()
                        .withRange(0, window.x(), window.x() + window.width() - 1)
                        .withRange(1, window.y(), window.y() + window.height() - 1);

                GridGeometry subGeometry = gridGeometry.derive()
                        .subgrid(subExtent, new long[0]).build();

                GridCoverage coverage = resource.read(subGeometry, null);
                RenderedImage rendered = coverage.render(null);

                // Image pixel (0, 0) corresponds to grid coordinate actual.getLow().
                GridExtent actual = coverage.getGridGeometry().getExtent();
                int offsetX = Math.toIntExact(window.x() - actual.getLow(0));
                int offsetY = Math.toIntExact(window.y() - actual.getLow(1));
                return toBufferedImage(rendered, offsetX, offsetY,
                        window.width(), window.height());
            } catch (DataStoreException e) {
                throw new IOException(
                        "Failed to read GeoTIFF tile window via Apache SIS: " + window, e);
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            try {
                store.close();
            } catch (DataStoreException e) {
                logger.warn("Failed to close GeoTIFF store — HTTP connections may be leaked", e);
            }
        }
    }
}
