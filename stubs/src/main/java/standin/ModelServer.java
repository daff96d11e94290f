/* Stand-in for the outside model services (openai, azure, azure_vision, vertex, http and bedrock embeddings; http and bedrock inference): every answer is computed from the request. */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.concurrent.Executors;

/**
 * Small HTTP model server on 127.0.0.1 that answers the wire formats the providers speak (POST only).
 * <ul>
 *   <li>{@code /v1/embeddings} (openai) and {@code /openai/deployments/{d}/embeddings} (azure):
 *       {@code {input,dimensions}} gives {@code {data:[{index,embedding}]}}</li>
 *   <li>{@code /embed} (http): {@code {texts}} or {@code {inputs:[{text|image}]}} gives
 *       {@code {embeddings:[[..]]}}; {@code /embed/multi} gives per input one vector per word
 *       (an image gives one vector per cell of an 8x8 grid: position plus colour)</li>
 *   <li>{@code .../models/{model}:predict} (vertex): text instances {@code {content}} and multimodal
 *       instances {@code {text,image:{bytesBase64Encoded}}}</li>
 *   <li>{@code /computervision/retrieval:vectorizeText} ({@code {text}}) and {@code :vectorizeImage}
 *       (raw bytes) (azure_vision): {@code {modelVersion,vector}}</li>
 *   <li>{@code /model/{modelId}/invoke} (bedrock): titan text/image, cohere and anthropic messages bodies</li>
 *   <li>{@code /infer} (http inference): {@code {inputs,task_type,model}} gives {@code {outputs:[..]}}</li>
 * </ul>
 * Vectors are dense random-sign projections of hashed features (lower-cased words; for images a
 * colour grid and histogram of the decoded pixels, or a byte histogram when ImageIO cannot decode),
 * L2-normalised, so texts sharing words get similar vectors and any prefix of a vector is still a
 * projection. The length is the request's dimensions, else the {@code dimensions} query parameter,
 * else {@link #DEFAULT_DIM}.
 */
public final class ModelServer {

    /** Vector length when neither the body nor the query names one. */
    static final int DEFAULT_DIM = 1536;
    /** Segmentation works on a grid of at most this many cells per side. */
    private static final int GRID = 64;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Object[][] PALETTE = {
        {"black", 0, 0, 0}, {"white", 255, 255, 255}, {"gray", 128, 128, 128}, {"red", 220, 30, 30},
        {"green", 30, 160, 30}, {"blue", 30, 60, 220}, {"yellow", 240, 220, 40}, {"cyan", 40, 200, 220},
        {"magenta", 200, 40, 200}, {"orange", 245, 140, 20}, {"brown", 120, 70, 30}};

    private ModelServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9400);
        System.out.println("model stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. Stop it with {@code stop(0)}. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ModelServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "model-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object out;
        try (ex) {
            try {
                String path = ex.getRequestURI().getPath();
                Map<String, String> query = query(ex.getRequestURI().getRawQuery());
                byte[] body = ex.getRequestBody().readAllBytes();
                out = "POST".equals(ex.getRequestMethod()) ? route(path, query, body) : null;
                if (out == null) {
                    status = 404;
                    out = Map.of("error", "no route for " + ex.getRequestMethod() + " " + path);
                }
            } catch (Exception e) {
                status = 400;
                out = Map.of("error", String.valueOf(e));
            }
            byte[] bytes = JSON.writeValueAsBytes(out);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
    }

    private static Object route(String path, Map<String, String> query, byte[] body) throws IOException {
        int qdim = query.containsKey("dimensions") ? Integer.parseInt(query.get("dimensions")) : DEFAULT_DIM;
        if (path.endsWith(":vectorizeImage")) {
            return Map.of("modelVersion", query.getOrDefault("model-version", "standin"),
                    "vector", normalize(imageVector(body, qdim)));
        }
        JsonNode in = JSON.readTree(body);
        int dim = in.path("dimensions").asInt(qdim);
        // The OpenAI and Azure OpenAI embedding responses also carry model and usage fields, and
        // they return base64 strings when encoding_format is base64. This stub ignores model and
        // encoding_format and returns only object and data, always as float arrays.
        if (path.equals("/v1/embeddings") || path.matches("/openai/deployments/[^/]+/embeddings")) {
            List<Object> data = new ArrayList<>();
            JsonNode input = in.path("input");
            List<String> texts = new ArrayList<>();
            // OpenAI reads a flat array of token ids as one input. Here each id is turned into its
            // own text, so each id gets its own embedding.
            if (input.isArray()) input.forEach(t -> texts.add(t.asText())); else texts.add(input.asText());
            for (int i = 0; i < texts.size(); i++) {
                data.add(Map.of("index", i, "object", "embedding", "embedding", normalize(textVector(texts.get(i), dim))));
            }
            return Map.of("object", "list", "data", data);
        }
        if (path.equals("/embed") || path.equals("/embed/multi")) {
            boolean multi = path.endsWith("/multi");
            List<Object> vectors = new ArrayList<>();
            for (JsonNode item : in.has("texts") ? in.path("texts") : in.path("inputs")) {
                if (!multi) {
                    vectors.add(inputVector(item.isTextual() ? item.asText() : text(item, "text"),
                            bytes(item.path("image")), dim));
                    continue;
                }
                List<float[]> tokens = new ArrayList<>();
                String text = item.isTextual() ? item.asText() : text(item, "text");
                if (text != null) words(text).forEach(w -> tokens.add(normalize(project(Map.of(w, 1.0), dim))));
                byte[] image = bytes(item.path("image"));
                BufferedImage img = image == null ? null : decode(image);
                if (image != null && img == null) tokens.add(normalize(imageVector(image, dim)));
                if (img != null) {
                    int[][] cells = grid(img, 8);
                    for (int r = 0; r < cells.length; r++) {
                        for (int c = 0; c < cells[0].length; c++) {
                            tokens.add(normalize(project(Map.of("cell" + r + "_" + c, 0.5,
                                    "colour" + quantize(cells[r][c]), 1.0), dim)));
                        }
                    }
                }
                vectors.add(tokens);
            }
            return Map.of("embeddings", vectors);
        }
        // Vertex text predictions also carry statistics such as the token count and a truncation
        // flag, and the service accepts only the dimensions that the model supports. Here each
        // prediction holds only values, and any outputDimensionality or dimension is taken as
        // given.
        if (path.matches(".*/models/[^/]+:predict")) {
            JsonNode params = in.path("parameters");
            int d = params.path("outputDimensionality").asInt(params.path("dimension").asInt(qdim));
            List<Object> predictions = new ArrayList<>();
            for (JsonNode inst : in.path("instances")) {
                if (inst.has("content")) {
                    predictions.add(Map.of("embeddings", Map.of("values", normalize(textVector(inst.path("content").asText(), d)))));
                    continue;
                }
                Map<String, Object> p = new LinkedHashMap<>();
                if (inst.has("text")) p.put("textEmbedding", normalize(textVector(inst.path("text").asText(), d)));
                byte[] image = bytes(inst.path("image").path("bytesBase64Encoded"));
                if (image != null) p.put("imageEmbedding", normalize(imageVector(image, d)));
                predictions.add(p);
            }
            return Map.of("predictions", predictions);
        }
        // Azure AI Vision vectors have a length fixed by the model version. Here the length comes
        // from the dimensions query parameter, else 1536, and model-version is only echoed back.
        if (path.endsWith(":vectorizeText")) {
            return Map.of("modelVersion", query.getOrDefault("model-version", "standin"),
                    "vector", normalize(textVector(in.path("text").asText(), qdim)));
        }
        if (path.matches("/model/.+/invoke")) {
            // Anthropic Messages responses also carry id, model, stop_reason and usage. This stub
            // returns only type, role and content, and it ignores max_tokens and the model id. Its
            // text is computed from the first message's blocks rather than generated.
            if (in.has("messages")) return Map.of("type", "message", "role", "assistant",
                    "content", List.of(Map.of("type", "text", "text", messagesAnswer(in))));
            // Cohere embed responses on Bedrock also include id, response_type and texts. Here
            // only embeddings is returned, and input_type and truncate are ignored.
            if (in.has("texts")) {
                List<Object> vectors = new ArrayList<>();
                in.path("texts").forEach(t -> vectors.add(normalize(textVector(t.asText(), dim))));
                return Map.of("embeddings", vectors);
            }
            // Any invoke body without messages or texts is read as a Titan request, whatever the
            // model id says. Titan responses also include inputTextTokenCount, and Titan honours a
            // normalize flag of false. Here that flag is ignored, and the vector always comes back
            // unit length.
            return Map.of("embedding", inputVector(text(in, "inputText"), bytes(in.path("inputImage")), dim));
        }
        if (path.equals("/infer")) {
            String task = in.path("task_type").asText();
            List<Object> outputs = new ArrayList<>();
            for (JsonNode item : in.path("inputs")) {
                outputs.add(inferOne(task, text(item, "text"), bytes(item.path("image"))));
            }
            return Map.of("outputs", outputs);
        }
        return null;
    }

    // ---- inference ----

    /** One http inference output: rerank gives a confidence, image_segment regions, ocr text and a box, else a description. */
    private static Map<String, Object> inferOne(String task, String text, byte[] image) {
        Map<String, Object> out = new LinkedHashMap<>();
        switch (task) {
            case "rerank" -> out.put("confidence", rerankScore(text));
            case "image_segment" -> out.put("regions", image == null ? List.of() : segment(decode(image)));
            case "ocr" -> {
                BufferedImage img = image == null ? null : decode(image);
                if (img == null) {
                    out.put("text", image == null ? text : image.length + " bytes, not a decodable image");
                    out.put("confidence", image == null ? 1.0 : 0.0);
                    break;
                }
                String read = describe(img);
                int[] box = foregroundBox(img);
                double conf = dominantShare(img);
                out.put("text", read);
                out.put("confidence", conf);
                out.put("boxes", List.of(Map.of("text", read, "x", box[0], "y", box[1],
                        "width", box[2], "height", box[3], "confidence", conf)));
            }
            default -> out.put("text", answer(text, image));
        }
        return out;
    }

    /** Answers an anthropic messages body: a relevance score when the system prompt asks for one, else a description. */
    private static String messagesAnswer(JsonNode in) {
        StringBuilder text = new StringBuilder();
        byte[] image = null;
        for (JsonNode block : in.path("messages").path(0).path("content")) {
            if ("image".equals(block.path("type").asText())) image = bytes(block.path("source").path("data"));
            if ("text".equals(block.path("type").asText())) text.append(block.path("text").asText());
        }
        if (in.path("system").asText().toLowerCase(Locale.ROOT).contains("relevan")) {
            return String.format(Locale.ROOT, "%.4f", rerankScore(text.toString()));
        }
        return answer(text.isEmpty() ? null : text.toString(), image);
    }

    private static String answer(String text, byte[] image) {
        if (image != null) {
            BufferedImage img = decode(image);
            String seen = img == null ? image.length + " bytes, not a decodable image" : describe(img);
            return text == null ? seen : seen + "; text: " + wordSummary(text);
        }
        return text == null ? "no input" : wordSummary(text);
    }

    /** Share of query words (before the first blank line) that occur in the passage (after it). */
    static double rerankScore(String text) {
        if (text == null) return 0;
        int cut = text.indexOf("\n\n");
        Set<String> query = new HashSet<>(words(cut < 0 ? text : text.substring(0, cut)));
        if (cut < 0 || query.isEmpty()) return 0;
        Set<String> passage = new HashSet<>(words(text.substring(cut + 2)));
        return query.stream().filter(passage::contains).count() / (double) query.size();
    }

    private static String wordSummary(String text) {
        Map<String, Integer> tf = new HashMap<>();
        List<String> words = words(text);
        words.forEach(w -> tf.merge(w, 1, Integer::sum));
        List<String> top = tf.keySet().stream()
                .sorted((a, b) -> tf.get(b) - tf.get(a) != 0 ? tf.get(b) - tf.get(a) : a.compareTo(b))
                .limit(5).toList();
        return words.size() + " words; most frequent: " + String.join(", ", top);
    }

    // ---- vectors ----

    static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    private static double[] textVector(String text, int dim) {
        Map<String, Double> features = new HashMap<>();
        for (String w : words(text == null ? "" : text)) features.merge(w, 1.0, Double::sum);
        if (features.isEmpty()) features.put("<empty>", 1.0);
        return project(features, dim);
    }

    private static double[] imageVector(byte[] image, int dim) {
        return project(imageFeatures(image), dim);
    }

    /** Text, image or both (the sum of the two unit vectors), L2-normalised. */
    private static float[] inputVector(String text, byte[] image, int dim) {
        double[] v = new double[dim];
        if (text != null || image == null) add(v, normalize(textVector(text, dim)));
        if (image != null) add(v, normalize(imageVector(image, dim)));
        return normalize(v);
    }

    /**
     * Centred pixel features: mean colour of each cell of an 8x8 grid and a 64-bin colour
     * histogram. Undecodable bytes give a byte histogram.
     */
    private static Map<String, Double> imageFeatures(byte[] bytes) {
        Map<String, Double> f = new LinkedHashMap<>();
        BufferedImage img = decode(bytes);
        if (img == null) {
            int[] hist = new int[256];
            for (byte b : bytes) hist[b & 0xff]++;
            for (int i = 0; i < 256; i++) f.put("b" + i, hist[i] / (double) Math.max(1, bytes.length) - 1 / 256.0);
            return f;
        }
        int[][] cells = grid(img, 8);
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[0].length; c++) {
                for (int ch = 0; ch < 3; ch++) {
                    f.put("g" + r + "_" + c + "_" + ch, ((cells[r][c] >> (16 - 8 * ch)) & 255) / 255.0 - 0.5);
                }
            }
        }
        int[] hist = new int[64];
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) hist[quantize(img.getRGB(x, y))]++;
        for (int i = 0; i < 64; i++) f.put("h" + i, 4 * (hist[i] / (double) (w * h) - 1 / 64.0));
        return f;
    }

    /** Sum over features of weight times a pseudo-random sign vector seeded by the feature's hash. */
    private static double[] project(Map<String, Double> features, int dim) {
        double[] v = new double[dim];
        features.forEach((name, weight) -> {
            long seed = 0xcbf29ce484222325L;
            for (byte b : name.getBytes(StandardCharsets.UTF_8)) seed = (seed ^ (b & 0xff)) * 0x100000001b3L;
            SplittableRandom rnd = new SplittableRandom(seed);
            for (int i = 0; i < dim; i++) v[i] += rnd.nextBoolean() ? weight : -weight;
        });
        return v;
    }

    private static void add(double[] v, float[] w) {
        for (int i = 0; i < v.length; i++) v[i] += w[i];
    }

    private static float[] normalize(double[] v) {
        double n = 0;
        for (double x : v) n += x * x;
        n = n == 0 ? 1 : Math.sqrt(n);
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (float) (v[i] / n);
        return out;
    }

    // ---- pixels ----

    private static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** 4 levels per channel: 64 colour classes. */
    private static int quantize(int rgb) {
        return ((rgb >> 22) & 3) << 4 | ((rgb >> 14) & 3) << 2 | ((rgb >> 6) & 3);
    }

    /** Mean colour of each cell of a grid at most n cells per side (fewer for smaller images), as [row][col]. */
    private static int[][] grid(BufferedImage img, int n) {
        int w = img.getWidth(), h = img.getHeight();
        int[][] cells = new int[Math.min(n, h)][Math.min(n, w)];
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[0].length; c++) {
                int x0 = c * w / cells[0].length, x1 = Math.max(x0 + 1, (c + 1) * w / cells[0].length);
                int y0 = r * h / cells.length, y1 = Math.max(y0 + 1, (r + 1) * h / cells.length);
                long sr = 0, sg = 0, sb = 0, cnt = 0;
                for (int y = y0; y < Math.min(y1, h); y++) {
                    for (int x = x0; x < Math.min(x1, w); x++) {
                        int p = img.getRGB(x, y);
                        sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255; cnt++;
                    }
                }
                cnt = Math.max(cnt, 1);
                cells[r][c] = (int) (sr / cnt) << 16 | (int) (sg / cnt) << 8 | (int) (sb / cnt);
            }
        }
        return cells;
    }

    private static String colourName(int rgb) {
        String best = null;
        long bestD = Long.MAX_VALUE;
        for (Object[] p : PALETTE) {
            long dr = ((rgb >> 16) & 255) - (int) p[1], dg = ((rgb >> 8) & 255) - (int) p[2], db = (rgb & 255) - (int) p[3];
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = (String) p[0]; }
        }
        return best;
    }

    /** "image WxH, N distinct colours, mostly C (P%)" from the decoded pixels. */
    private static String describe(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        Set<Integer> distinct = new HashSet<>();
        Map<String, Integer> names = new HashMap<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y) & 0xffffff;
                distinct.add(p);
                names.merge(colourName(p), 1, Integer::sum);
            }
        }
        StringBuilder sb = new StringBuilder("image " + w + "x" + h + ", " + distinct.size() + " distinct colours, mostly ");
        names.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(2).forEach(e ->
                sb.append(sb.charAt(sb.length() - 1) == ' ' ? "" : ", then ").append(e.getKey())
                        .append(" (").append(Math.round(100.0 * e.getValue() / (w * h))).append("%)"));
        return sb.toString();
    }

    /** Share of pixels in the most common quantised colour. */
    private static double dominantShare(BufferedImage img) {
        int[] hist = histogram(img);
        int max = 0;
        for (int c : hist) max = Math.max(max, c);
        return max / (double) (img.getWidth() * img.getHeight());
    }

    private static int[] histogram(BufferedImage img) {
        int[] hist = new int[64];
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) hist[quantize(img.getRGB(x, y))]++;
        return hist;
    }

    /** Pixel box {x,y,w,h} around every pixel not in the dominant quantised colour (the whole image if none). */
    private static int[] foregroundBox(BufferedImage img) {
        int[] hist = histogram(img);
        int bg = 0;
        for (int i = 1; i < 64; i++) if (hist[i] > hist[bg]) bg = i;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (quantize(img.getRGB(x, y)) == bg) continue;
                minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
            }
        }
        return maxX < 0 ? new int[]{0, 0, img.getWidth(), img.getHeight()}
                : new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /**
     * Connected regions (4-neighbour) of one quantised colour on a grid of at most 64x64 cells, each
     * covering at least 1% of the grid, largest first. Coordinates are normalised to [0,1]; the
     * polygon is the convex hull of the region's cells, the score its share of its bounding box.
     */
    private static List<Object> segment(BufferedImage img) {
        if (img == null) return List.of();
        int[][] cells = grid(img, GRID);
        int gh = cells.length, gw = cells[0].length;
        int[] label = new int[gw * gh];
        List<Object[]> found = new ArrayList<>();
        for (int start = 0; start < label.length; start++) {
            if (label[start] != 0) continue;
            int cls = quantize(cells[start / gw][start % gw]);
            ArrayDeque<Integer> todo = new ArrayDeque<>(List.of(start));
            label[start] = found.size() + 1;
            List<Integer> members = new ArrayList<>();
            while (!todo.isEmpty()) {
                int i = todo.pop(), x = i % gw, y = i / gw;
                members.add(i);
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = x + d[0], ny = y + d[1], n = ny * gw + nx;
                    if (nx < 0 || ny < 0 || nx >= gw || ny >= gh || label[n] != 0) continue;
                    if (quantize(cells[ny][nx]) != cls) continue;
                    label[n] = label[start];
                    todo.push(n);
                }
            }
            found.add(new Object[]{members, cells[start / gw][start % gw]});
        }
        found.sort((a, b) -> ((List<?>) b[0]).size() - ((List<?>) a[0]).size());
        List<Object> regions = new ArrayList<>();
        for (Object[] f : found) {
            @SuppressWarnings("unchecked") List<Integer> members = (List<Integer>) f[0];
            if (members.size() * 100 < gw * gh) break;
            int minX = gw, minY = gh, maxX = 0, maxY = 0;
            List<double[]> corners = new ArrayList<>();
            for (int i : members) {
                int x = i % gw, y = i / gw;
                minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x + 1); maxY = Math.max(maxY, y + 1);
                for (int[] d : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                    corners.add(new double[]{(x + d[0]) / (double) gw, (y + d[1]) / (double) gh});
                }
            }
            List<List<Double>> polygon = new ArrayList<>();
            for (double[] p : hull(corners)) polygon.add(List.of(p[0], p[1]));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("label", colourName((int) f[1]));
            r.put("score", members.size() / (double) ((maxX - minX) * (maxY - minY)));
            r.put("x", minX / (double) gw);
            r.put("y", minY / (double) gh);
            r.put("width", (maxX - minX) / (double) gw);
            r.put("height", (maxY - minY) / (double) gh);
            r.put("area_fraction", members.size() / (double) (gw * gh));
            r.put("polygon", polygon);
            regions.add(r);
        }
        return regions;
    }

    /** Convex hull (monotone chain), counter-clockwise, collinear points dropped. */
    private static List<double[]> hull(List<double[]> pts) {
        pts.sort((a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0]) : Double.compare(a[1], b[1]));
        int n = pts.size(), k = 0;
        double[][] h = new double[2 * n][];
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(h[k - 2], h[k - 1], pts.get(i)) <= 0) k--;
            h[k++] = pts.get(i);
        }
        return new ArrayList<>(Arrays.asList(h).subList(0, Math.max(1, k - 1)));
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    // ---- request helpers ----

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.path(field).asText() : null;
    }

    private static byte[] bytes(JsonNode base64) {
        return base64.isTextual() ? Base64.getMimeDecoder().decode(base64.asText()) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }
}
