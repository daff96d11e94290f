/*
 * Exercises the node's image processors end to end (tiling, vectorizing, OCR, segmentation,
 * reranking and the FindImageRegions tool) over HTTP calls inherited from the base class. scene
 * paints a 64x64 layout with 2560 background pixels, a 1024-pixel square and a 512-pixel block.
 * png or geoTiff encode it, and the bytes are sent inline as base64 or fetched from a URL that
 * serve returns. simulate posts one processor and one document to the simulate route and hands
 * back the resulting source, so most expected values follow from that fixed geometry and the
 * GeoTIFF's 0.01-degree grid anchored at (10, 50).
 */
package io.obronor.ingest.content.images;

import io.obronor.ingest.content.NodeTestCase;
import org.junit.jupiter.api.Test;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.stream.ImageOutputStream;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The image, raster and inference jobs run from the node on images made here. */
@SuppressWarnings("unchecked")
class ImageJobsTest extends NodeTestCase {

    /** Blue background, a 32x32 green square at (8,8) and a 16x32 red block at the top right. */
    private static final int[] COLOURS = {0x0000c8, 0x64b400, 0xdc1e1e};
    /** The same layout as single-band classes 1, 2 and 3. */
    private static final int[] CLASSES = {1, 2, 3};
    /**
     * Provider config for the http provider, whose endpoint is the infer route under the base
     * class's model server; it is shared by the OCR, segmentation, rerank and tool calls.
     */
    private static final Map<String, Object> HTTP = Map.of("endpoint", model() + "/infer");
    /**
     * Region and key pair handed to the bedrock provider as its provider_config.
     */
    private static final Map<String, Object> BEDROCK = Map.of("region", "us-east-1", "access_key", "AK", "secret_key", "SK");

    @Test
    void imageTilingTilesPngAndTiffBlocksAndAGeoTiffReadOverRanges() throws Exception {
        // Two blocks, an inline PNG and a GeoTIFF marked geo_raster by MIME type, so one run
        // covers both the georeferenced and the plain path.
        Map<String, Object> blocks = Map.of("extracted", Map.of("blocks", List.of(
            Map.of("type", "image", "image_data", b64(png(scene(BufferedImage.TYPE_INT_RGB, COLOURS)))),
            Map.of("type", "geo_raster", "image_mime_type", "image/tiff",
                "image_data", b64(geoTiff(scene(BufferedImage.TYPE_INT_RGB, COLOURS)))))));
        // A 64-pixel side cut into 32-pixel tiles without overlap gives 2x2 tiles per block, four
        // from each of the two blocks.
        List<Map<String, Object>> tiles = (List<Map<String, Object>>) simulate(
            Map.of("image_tiling", Map.of("tile_size", 32, "overlap", 0, "tile_format", "png")), blocks).get("chunks");
        assertEquals(8, tiles.size());
        // Tiles are expected row by row, so index 3 is the PNG's bottom-right tile, after (0,0),
        // (32,0) and (0,32).
        assertEquals(Map.of("x", 32, "y", 32, "width", 32, "height", 32), tiles.get(3).get("pixel_window"));
        // The PNG has no georeference, so its tiles carry no bbox.
        assertNull(tiles.get(3).get("bbox"));
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode((String) tiles.get(3).get("image_data")))).getWidth());
        // Index 7 is the GeoTIFF's bottom-right tile: west 10 + 32*0.01 = 10.32, east 10.64, north
        // 50 - 0.32 = 49.68, south 49.36.
        assertEquals(Map.of("west", 10.32, "east", 10.64, "south", 49.36, "north", 49.68), rounded(tiles.get(7).get("bbox")));

        // JPEG tiles (the default) of PNGs with other transparency: a palette with a transparent entry, and gray with alpha.
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[]{0, -1}, new byte[]{0, -1}, new byte[]{0, -1}, 0);
        // Entry 0 of the two-entry palette is the transparent index; the second image is 8-bit
        // gray with an alpha band. Each still yields 2x2 tiles.
        for (BufferedImage translucent : List.of(new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_INDEXED, palette),
            ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false, false).createBufferedImage(64, 64))) {
            tiles = (List<Map<String, Object>>) simulate(Map.of("image_tiling", Map.of("tile_size", 32, "overlap", 0)),
                Map.of("extracted", Map.of("blocks", List.of(Map.of("type", "image", "image_data", b64(png(translucent))))))).get("chunks");
            assertEquals(4, tiles.size(), translucent::toString);
        }

        // The TIFF DateTime tag (306) gives the grid a time axis in SIS's reading.
        String url = serve("scene.tif", geoTiff(scene(BufferedImage.TYPE_INT_RGB, COLOURS), tag(BaselineTIFFTagSet.TAG_DATE_TIME, "Ascii", "2024:05:01 10:30:00")));
        // With overlap the last step (x = 48) would lie wholly inside the tile before it: max_tiles still holds.
        tiles = (List<Map<String, Object>>) simulate(Map.of("image_tiling", Map.of("source_uri_field", "uri",
            "tile_size", 40, "overlap", 16, "max_tiles", 4)), Map.of("uri", url)).get("chunks");
        assertEquals(4, tiles.size());
        // The last tile starts at (24,24) and reaches the edge at 64.
        assertEquals(Map.of("x", 24, "y", 24, "width", 40, "height", 40), tiles.get(3).get("pixel_window"));
        // The window spans pixels 24 to 64: west 10.24, east 10.64, north 50 - 0.24 = 49.76, south
        // 49.36.
        assertEquals(Map.of("west", 10.24, "east", 10.64, "south", 49.36, "north", 49.76), rounded(tiles.get(3).get("bbox")));
        assertEquals("CRS:84", tiles.get(3).get("crs")); // SIS reads the GeoTIFF's 4326 longitude first
        // Tiles read from a URL record that URL as their parent.
        assertEquals(url, tiles.get(3).get("parent_uri"));
    }

    @Test
    void vectorizeTurnsAClassifiedGeoTiffIntoLabelledPolygons() throws Exception {
        // A single-band byte raster whose samples are the class numbers themselves, with the same
        // DateTime tag so captured_at can be checked.
        String url = serve("classes.tif", geoTiff(scene(BufferedImage.TYPE_BYTE_GRAY, CLASSES), tag(BaselineTIFFTagSet.TAG_DATE_TIME, "Ascii", "2024:05:01 10:30:00")));
        // Only classes 2 and 3 are vectorized; the labels map their string keys to names.
        List<Map<String, Object>> segments = (List<Map<String, Object>>) simulate(Map.of("vectorize", Map.of(
            "values", List.of(2, 3), "class_labels", Map.of("2", "forest", "3", "urban"))), Map.of("source_uri", url)).get("segments");
        assertEquals(2, segments.size());
        Map<String, Object> forest = segments.get(0);
        assertEquals("forest", forest.get("label"));
        // Class 2 is the 32x32 square: 1024 pixels, which is 1024/4096 = 0.25 of the raster.
        assertEquals(1024, forest.get("pixel_count"));
        assertEquals(0.25, forest.get("area_fraction"));
        assertEquals("CRS:84", forest.get("crs"));
        // captured_at is the DateTime tag rewritten from its colon form into ISO form, and
        // captured_at_source records that it came from the raster.
        assertEquals("2024-05-01T10:30:00", forest.get("captured_at"));
        assertEquals("raster_metadata", forest.get("captured_at_source"));
        Map<String, Object> mask = (Map<String, Object>) forest.get("mask_xy_shape");
        assertEquals("polygon", mask.get("type"));
        List<List<Double>> ring = ((List<List<List<Double>>>) mask.get("coordinates")).get(0);
        var xs = ring.stream().mapToDouble(p -> p.get(0)).summaryStatistics();
        var ys = ring.stream().mapToDouble(p -> p.get(1)).summaryStatistics();
        // The square spans pixels 8 to 40 on both axes, so its ring runs from 10.08 to 10.40 in
        // longitude and from 50 - 0.40 = 49.60 to 50 - 0.08 = 49.92 in latitude.
        assertEquals(List.of(10.08, 10.4, 49.6, 49.92), List.of(round(xs.getMin()), round(xs.getMax()), round(ys.getMin()), round(ys.getMax())));
        // The ring is closed: its first point repeats as its last.
        assertEquals(ring.getFirst(), ring.getLast());
        assertEquals("urban", segments.get(1).get("label"));
        // Class 3 is the 16x32 block: 512 pixels, or 0.125 of the raster.
        assertEquals(0.125, segments.get(1).get("area_fraction"));

        // A 16-bit raster keeps its samples, which the thresholds split into three bands.
        String deep = serve("deep.tif", geoTiff(scene(BufferedImage.TYPE_USHORT_GRAY, new int[] {100, 1000, 3000})));
        // Thresholds 500 and 2000 place sample 100 in band 0, 1000 in band 1 and 3000 in band 2,
        // and the class_labels keys name those bands.
        List<Map<String, Object>> bands = (List<Map<String, Object>>) simulate(Map.of("vectorize", Map.of("thresholds", List.of(500, 2000),
            "class_labels", Map.of("0", "low", "1", "mid", "2", "high"))), Map.of("source_uri", deep)).get("segments");
        // The background fills 4096 - 1024 - 512 = 2560 pixels, the square 1024 and the block 512,
        // so each band has the count of one scene region.
        assertEquals(Map.of("low", 2560, "mid", 1024, "high", 512),
            bands.stream().collect(Collectors.toMap(b -> b.get("label"), b -> b.get("pixel_count"))));

        // Range bodies shorter than asked fail the document rather than being asked for again without end.
        Reply cut = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> call("POST", "/_ingest/pipeline/_simulate",
            pipeline(Map.of("vectorize", Map.of()), Map.of("source_uri", url.replace("/classes.tif", "/short/classes.tif")))));
        // The failure shows as a per-document error inside a normal simulate reply, not as an
        // error status.
        assertTrue(((List<Map<String, Object>>) cut.body().get("docs")).get(0).containsKey("error"), cut.body()::toString);
    }

    @Test
    void ocrFillsBlocksThroughHttpAndBedrock() throws Exception {
        // The same OCR config runs once per provider; only the provider entries differ.
        for (Map<String, Object> provider : List.of(Map.of("provider", "http", "provider_config", HTTP),
            Map.of("provider", "bedrock", "provider_config", BEDROCK))) {
            Map<String, Object> config = new HashMap<>(provider);
            config.put("model_id", "reader");
            config.put("prompt", "Read the page.\fKeep its lines."); // a form feed, as extracted text may hold
            Map<String, Object> doc = simulate(Map.of("ocr", config), Map.of("extracted", Map.of("blocks", List.of(
                Map.of("type", "image", "image_data", b64(png(scene(BufferedImage.TYPE_INT_RGB, COLOURS))))))));
            Map<String, Object> block = ((List<Map<String, Object>>) ((Map<String, Object>) doc.get("extracted")).get("blocks")).get(0);
            // Blue is the background, 2560 of 4096 pixels, and the three layout values give three
            // colours.
            assertTrue(((String) block.get("text")).startsWith("image 64x64, 3 distinct colours, mostly blue"), block::toString);
            // After OCR the block keeps its text and drops the image bytes.
            assertFalse(block.containsKey("image_data"));
            if (provider.get("provider").equals("http")) {
                // Confidence and boxes are checked for the http provider only.
                assertEquals(0.625, ((Number) block.get("ocr_confidence")).doubleValue(), 1e-6);
                Map<String, Object> box = ((List<Map<String, Object>>) block.get("ocr_bounding_boxes")).get(0);
                // The box covers both the square (x 8..40, y 8..40) and the block (x 48..64, y
                // 0..32): x from 8 with width 56, y from 0 with height 40.
                assertEquals(List.of(8.0, 0.0, 56.0, 40.0), List.of(box.get("x"), box.get("y"), box.get("width"), box.get("height")));
            }
        }
    }

    @Test
    void imageSegmentFillsSegmentsThroughHttpAndBedrockCannotSegment() throws Exception {
        // The block brings its own bbox and crs, 64 pixels over 0.64 degrees per axis, so segment
        // geometry is placed in those coordinates.
        Map<String, Object> doc = simulate(Map.of("image_segment", Map.of("model_id", "segmenter", "provider", "http",
            "provider_config", HTTP)), Map.of("extracted", Map.of("blocks", List.of(
            Map.of("type", "image", "image_data", b64(png(scene(BufferedImage.TYPE_INT_RGB, COLOURS))),
                "bbox", Map.of("west", 10.0, "east", 10.64, "south", 49.36, "north", 50.0), "crs", "EPSG:4326")))));
        List<Map<String, Object>> segments = (List<Map<String, Object>>) doc.get("segments");
        assertEquals(List.of("blue", "green", "red"), segments.stream().map(s -> s.get("label")).toList());
        Map<String, Object> green = segments.get(1);
        assertEquals(0.25, green.get("area_fraction"));
        assertEquals("EPSG:4326", green.get("crs"));
        // source_block is the index of the block the segment came from.
        assertEquals(0, green.get("source_block"));
        List<Double> centroid = (List<Double>) ((Map<String, Object>) green.get("centroid_xy_shape")).get("coordinates");
        // The square's centre pixel (24,24) maps to 10 + 0.24 = 10.24 east and 50 - 0.24 = 49.76
        // north.
        assertTrue(near(centroid.get(0), 10.24) && near(centroid.get(1), 49.76), centroid::toString);

        // The bedrock provider answers text only, and refuses the image_segment task when the pipeline is made.
        Reply bedrock = call("POST", "/_ingest/pipeline/_simulate", pipeline(Map.of("image_segment",
            Map.of("model_id", "segmenter", "provider", "bedrock", "provider_config", BEDROCK)), Map.of()));
        // The error comes as a 400 on the whole request, before any document runs.
        assertEquals(400, bedrock.status());
        assertTrue(String.valueOf(bedrock.body()).contains("Unsupported task type [image_segment]"), bedrock.body()::toString);
    }

    @Test
    void imagesOverMaxImageBytesAreRefused() throws Exception {
        byte[] image = png(scene(BufferedImage.TYPE_INT_RGB, COLOURS));
        // The limit is one byte under the PNG's size, so this exact image is over it by one byte.
        Map<String, Object> ocr = Map.of("model_id", "reader", "provider", "http", "provider_config", HTTP,
            "max_image_bytes", image.length - 1);
        // Read through a URL, the oversized image fails the document with the size limit in its
        // reason.
        Reply reference = call("POST", "/_ingest/pipeline/_simulate", pipeline(Map.of("ocr", with(ocr, "source_uri_field", "uri")),
            Map.of("uri", serve("big.png", image))));
        Map<String, Object> error = (Map<String, Object>) ((List<Map<String, Object>>) reference.body().get("docs")).get(0).get("error");
        assertTrue(String.valueOf(error.get("reason")).contains("exceeds maximum size [" + (image.length - 1) + " bytes]"), String.valueOf(error));

        // The same limit on an inline block leaves the block as it was, with no error.
        Map<String, Object> doc = simulate(Map.of("ocr", ocr), Map.of("extracted", Map.of("blocks", List.of(
            Map.of("type", "image", "image_data", b64(image))))));
        Map<String, Object> block = ((List<Map<String, Object>>) ((Map<String, Object>) doc.get("extracted")).get("blocks")).get(0);
        // The image bytes stay on the block and no text is added.
        assertEquals(b64(image), block.get("image_data"));
        assertFalse(block.containsKey("text"));
    }

    @Test
    void multimodalRerankReordersHitsForAQuery() throws Exception {
        String[] texts = {"garden tools and soil", "red wine from the valley", "red leather shoes for running"};
        for (int i = 0; i < texts.length; i++) {
            // 201 is the status for a newly created document.
            assertEquals(201, call("PUT", "/rerank-docs/_doc/d" + i, Map.of("text", texts[i])).status());
        }
        // Registers a search pipeline whose response processor reranks hits through the http
        // provider.
        assertEquals(200, call("PUT", "/_search/pipeline/rerank", Map.of("response_processors", List.of(Map.of("multimodal_rerank",
            Map.of("model_id", "ranker", "provider", "http", "provider_config", HTTP))))).status());
        Reply search = call("POST", "/rerank-docs/_search?search_pipeline=rerank",
            Map.of("ext", Map.of("query_embedding", Map.of("text", "red leather shoes"))));
        List<Map<String, Object>> hits = (List<Map<String, Object>>) ((Map<String, Object>) search.body().get("hits")).get("hits");
        // d2 holds all three query words and d1 one of them, matching the expected order and the
        // scores 1.0 and 1/3.
        assertEquals(List.of("d2", "d1", "d0"), hits.stream().map(h -> h.get("_id")).toList());
        assertEquals(1.0, ((Number) hits.get(0).get("_score")).doubleValue(), 1e-6);
        assertEquals(1 / 3.0, ((Number) hits.get(1).get("_score")).doubleValue(), 1e-6);
    }

    @Test
    void findImageRegionsAnswersThroughTheToolRouteWithAndWithoutValues() throws Exception {
        String url = serve("regions.tif", geoTiff(scene(BufferedImage.TYPE_INT_RGB, COLOURS)));
        // 100 and 220 are the first-band samples of the green square (0x64) and the red block
        // (0xdc) in the RGB GeoTIFF.
        Reply read = call("POST", "/_plugins/_ml/tools/_execute/FindImageRegions",
            Map.of("parameters", Map.of("uri", url, "values", "100,220")));
        assertEquals(200, read.status());
        String answer = (String) read.body().get("result");
        assertTrue(answer.startsWith("2 regions were found in [" + url + "], read by the pixel values themselves."), answer);
        // The square gives 1024 of 4096 pixels, reported as 25.0%.
        assertTrue(answer.contains("- 100 covering 25.0% of the window (1024 pixels), score 1.0"), answer);

        // Tool parameters are passed as strings, so the http config travels as JSON text.
        Reply segmented = call("POST", "/_plugins/_ml/tools/_execute/FindImageRegions", Map.of("parameters", Map.of("uri", url,
            "model_id", "segmenter", "provider", "http", "provider_config", JSON.writeValueAsString(HTTP))));
        answer = (String) segmented.body().get("result");
        // The model path reports all three colour regions, the background included.
        assertTrue(answer.startsWith("3 regions were found in [" + url + "], read by a segmentation model."), answer);
        assertTrue(answer.contains("- green covering 25.0% of the window"), answer);
    }

    // ---- helpers ----

    private static Map<String, Object> pipeline(Map<String, Object> processor, Map<String, Object> source) {
        // Builds the simulate body: a pipeline holding the one processor and a single document
        // with the given source.
        return Map.of("pipeline", Map.of("processors", List.of(processor)), "docs", List.of(Map.of("_source", source)));
    }

    /** Simulates one processor on one document and returns the document's source. */
    private static Map<String, Object> simulate(Map<String, Object> processor, Map<String, Object> source) throws Exception {
        // Fails the test on a non-200 status or on a per-document error, so callers get a source
        // that has been processed.
        Reply reply = call("POST", "/_ingest/pipeline/_simulate", pipeline(processor, source));
        assertEquals(200, reply.status(), reply.body()::toString);
        Map<String, Object> result = ((List<Map<String, Object>>) reply.body().get("docs")).get(0);
        assertNull(result.get("error"), result::toString);
        return (Map<String, Object>) ((Map<String, Object>) result.get("doc")).get("_source");
    }

    private static Map<String, Object> with(Map<String, Object> config, String key, Object value) {
        // The configs here are built with Map.of, which cannot be changed, so the extra key goes
        // into a HashMap copy and the shared map stays as it was.
        Map<String, Object> out = new HashMap<>(config);
        out.put(key, value);
        return out;
    }

    /** 64x64: background, a 32x32 square at (8,8) and a 16x32 block at (48,0), as RGB colours or one band of classes. */
    private static BufferedImage scene(int type, int[] values) {
        BufferedImage image = new BufferedImage(64, 64, type);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // values[1] for the square, values[2] for the block, values[0] elsewhere. The two
                // regions do not meet (the square ends at x 40, the block starts at 48), so the
                // test order does not matter. (20,20) gives 1, (50,10) gives 2 and (44,10) gives
                // 0.
                int v = values[x >= 8 && x < 40 && y >= 8 && y < 40 ? 1 : x >= 48 && y < 32 ? 2 : 0];
                // Gray types get the raw sample on band 0, so class numbers and 16-bit values are
                // stored as given. Other types take the int as an RGB colour.
                if (type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_USHORT_GRAY) image.getRaster().setSample(x, y, 0, v);
                else image.setRGB(x, y, v);
            }
        }
        return image;
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A GeoTIFF in EPSG:4326 with its top-left corner at (10, 50) and 0.01-degree pixels, by the JDK's TIFF writer. */
    private static byte[] geoTiff(BufferedImage image, IIOMetadataNode... extraTags) throws Exception {
        ImageWriter writer = null;
        // Keeps the last TIFF writer whose class is in the com.sun.imageio packages, the JDK's
        // own, which reads the native TIFF metadata tree built below.
        for (var it = ImageIO.getImageWritersByFormatName("tiff"); it.hasNext(); ) {
            ImageWriter candidate = it.next();
            if (candidate.getClass().getName().startsWith("com.sun.imageio")) writer = candidate;
        }
        // Starts from the writer's default metadata for this image type, so only the GeoTIFF
        // fields need to be merged in.
        IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), writer.getDefaultWriteParam());
        IIOMetadataNode ifd = new IIOMetadataNode("TIFFIFD");
        // Names both tag sets so the writer accepts the GeoTIFF tag numbers in this directory.
        ifd.setAttribute("tagSets", BaselineTIFFTagSet.class.getName() + "," + GeoTIFFTagSet.class.getName());
        // Each pixel is 0.01 units wide and high.
        ifd.appendChild(tag(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE, "Double", 0.01, 0.01, 0));
        // Ties raster point (0,0,0) to model point (10,50,0), the top-left corner.
        ifd.appendChild(tag(GeoTIFFTagSet.TAG_MODEL_TIE_POINT, "Double", 0, 0, 0, 10, 50, 0));
        // Header: version 1, revision 1.0, three keys. Then four shorts per key: model type
        // geographic, raster type pixel-is-area, and geographic CRS 4326.
        ifd.appendChild(tag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY, "Short", 1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326));
        for (IIOMetadataNode extra : extraTags) ifd.appendChild(extra);
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_tiff_image_1.0");
        root.appendChild(ifd);
        // Merging into the native TIFF format keeps the default fields and adds these tags next to
        // them.
        metadata.mergeTree("javax_imageio_tiff_image_1.0", root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            // No stream metadata or write parameters are needed, as everything is in the image
            // metadata.
            writer.write(null, new IIOImage(image, null, metadata), null);
        }
        return out.toByteArray();
    }

    private static IIOMetadataNode tag(int number, String kind, Object... values) {
        IIOMetadataNode field = new IIOMetadataNode("TIFFField");
        field.setAttribute("number", Integer.toString(number));
        // The element names follow the kind, so "Double" gives a TIFFDoubles list of TIFFDouble
        // entries.
        IIOMetadataNode list = new IIOMetadataNode("TIFF" + kind + "s");
        for (Object v : values) {
            IIOMetadataNode value = new IIOMetadataNode("TIFF" + kind);
            // Values are written through toString, so ints and doubles can be mixed in one call.
            value.setAttribute("value", v.toString());
            list.appendChild(value);
        }
        field.appendChild(list);
        return field;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1e-9;
    }

    private static double round(double v) {
        // Rounds to six decimals so floating sums such as 10.319999999 compare as 10.32.
        return Math.round(v * 1e6) / 1e6;
    }

    private static Map<String, Double> rounded(Object bbox) {
        Map<String, Double> out = new HashMap<>();
        ((Map<String, Number>) bbox).forEach((k, v) -> out.put(k, round(v.doubleValue())));
        return out;
    }
}
