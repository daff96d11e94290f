/* Stand-in for the Google Cloud Storage JSON API (no served emulator): files under a directory, read as objects {root}/{bucket}/{object}. */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the read requests google-cloud-storage sends when its host is set to this server:
 * <ul>
 *   <li>{@code GET /storage/v1/b/{bucket}/o/{object}}: the object's metadata as JSON (404 if absent);</li>
 *   <li>the same path, or {@code /download/storage/v1/b/{bucket}/o/{object}}, with {@code alt=media}:
 *       the object's bytes, honouring a {@code Range: bytes=a-b} header with 206.</li>
 * </ul>
 * The object name is the file's path below the bucket directory; the generation is the file's
 * modification time in microseconds.
 */
public final class GcsServer {

    /**
     * Serves files below a root directory as GCS objects on loopback: handle checks the path stays
     * in its bucket directory, then sends metadata JSON or, for alt=media, the bytes, with
     * generation and type read from the file each time.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern OBJECT_PATH = Pattern.compile("^(?:/download)?/storage/v1/b/([^/]+)/o/(.+)$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d*)$");

    private GcsServer() {
    }

    /** Usage: {@code GcsServer [port] [root dir]}; defaults 4443 and /tmp/gcs-data. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4443,
            Path.of(args.length > 1 ? args[1] : "/tmp/gcs-data"));
        System.out.println("GCS stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 over {@code root}; port 0 picks a free port. Stop it with {@code stop(0)}. */
    public static HttpServer start(int port, Path root) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, base));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gcs-standin");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, Path root) throws IOException {
        try (ex) {
            Matcher m = OBJECT_PATH.matcher(ex.getRequestURI().getPath());
            // Only single-object GET is served; listing, uploads and deletes, which GCS supports,
            // get 404.
            if ("GET".equals(ex.getRequestMethod()) == false || m.matches() == false) {
                error(ex, 404, "Not Found");
                return;
            }
            String bucket = m.group(1), object = m.group(2);
            Path file = root.resolve(bucket).resolve(object).normalize();
            if (file.startsWith(root.resolve(bucket)) == false || Files.isRegularFile(file) == false) {
                error(ex, 404, "No such object: " + bucket + "/" + object);
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            if (query != null && ("&" + query + "&").contains("&alt=media&")) {
                media(ex, file);
            } else {
                byte[] body = JSON.writeValueAsBytes(metadata(bucket, object, file));
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
        }
    }

    private static Map<String, Object> metadata(String bucket, String object, Path file) throws IOException {
        Instant updated = Files.getLastModifiedTime(file).toInstant();
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("kind", "storage#object");
        meta.put("id", bucket + "/" + object + "/" + generation(file));
        meta.put("name", object);
        meta.put("bucket", bucket);
        meta.put("generation", Long.toString(generation(file)));
        // Metageneration stays 1 and timeCreated is the modification time, whereas GCS tracks both
        // per object.
        meta.put("metageneration", "1");
        meta.put("contentType", contentType(file));
        meta.put("size", Long.toString(Files.size(file)));
        meta.put("etag", "\"" + Long.toHexString(generation(file)) + "-" + Long.toHexString(Files.size(file)) + "\"");
        meta.put("timeCreated", updated.toString());
        meta.put("updated", updated.toString());
        return meta;
    }

    private static void media(HttpExchange ex, Path file) throws IOException {
        long size = Files.size(file);
        long start = 0, end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range.trim());
        // A suffix range like bytes=-500, honoured by GCS, does not match here and returns the
        // whole file.
        if (r != null && r.matches()) {
            start = Long.parseLong(r.group(1));
            if (r.group(2).isEmpty() == false) {
                end = Math.min(end, Long.parseLong(r.group(2)));
            }
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                error(ex, 416, "Requested range not satisfiable");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(file));
        ex.getResponseHeaders().set("x-goog-generation", Long.toString(generation(file)));
        ex.getResponseHeaders().set("x-goog-stored-content-length", Long.toString(size));
        ex.sendResponseHeaders(r != null && r.matches() ? 206 : 200, length == 0 ? -1 : length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[8192];
            for (long left = length; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    /**
     * Generation tracks modification time, so touching a file changes it; GCS changes it only on
     * rewrites.
     */
    private static long generation(Path file) throws IOException {
        Instant t = Files.getLastModifiedTime(file).toInstant();
        return t.getEpochSecond() * 1_000_000L + t.getNano() / 1_000;
    }

    private static String contentType(Path file) throws IOException {
        String type = Files.probeContentType(file);
        return type != null ? type : "application/octet-stream";
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        byte[] body = JSON.writeValueAsBytes(Map.of("error", Map.of("code", code, "message", message)));
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
