package io.obronor.ingest.content.extract;

import com.azure.core.util.BinaryData;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobHttpHeaders;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.sun.net.httpserver.HttpServer;
import io.obronor.ingest.content.NodeTestCase;
import io.skylite.core.content.ContentReferenceService;
import io.skylite.core.content.ContentReferences;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.GcsServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * content_extract, the multipart content ingest, the extract_content and fetch_content tools and the node's
 * content fetch service, run from the node against local S3 (s3rver), Azure Blob (azurite), GCS and http stand-ins.
 */
@SuppressWarnings("unchecked")
class ContentExtractTest extends NodeTestCase {
    /** Azurite's published development account key. */
    private static final String AZURITE_KEY =
        "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final String HTML = "<html><head><title>Harbour</title></head><body><p>Tide tables for the harbour</p></body></html>";
    private static byte[] pdf;
    private static byte[] png;
    private static Path dir;
    private static Process s3rver;
    private static Process azurite;
    private static HttpServer gcs;
    private static int s3Port;
    private static int azurePort;

    @BeforeAll
    static void startStores() throws Exception {
        pdf = pdf("Quarterly report on river levels");
        png = image("png");
        dir = Files.createTempDirectory("content-extract");
        s3Port = freePort();
        azurePort = freePort();
        s3rver = start("s3rver", "-d", dir.resolve("s3").toString(), "-a", "127.0.0.1", "-p", Integer.toString(s3Port), "--silent");
        azurite = start("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", Integer.toString(azurePort), "-l",
            dir.resolve("azure").toString(), "--silent", "--skipApiVersionCheck", "--disableTelemetry");
        Files.createDirectories(dir.resolve("gcs/media"));
        Files.write(dir.resolve("gcs/media/photo.png"), png);
        gcs = GcsServer.start(0, dir.resolve("gcs"));
        awaitPort(s3Port);
        awaitPort(azurePort);
        String s3 = "http://127.0.0.1:" + s3Port;
        put(s3 + "/docs", new byte[0], "application/octet-stream");
        put(s3 + "/docs/report.pdf", pdf, "application/pdf");
        BlobClient blob = new BlobServiceClientBuilder().endpoint(azureEndpoint())
            .credential(new StorageSharedKeyCredential("devstoreaccount1", AZURITE_KEY)).buildClient()
            .createBlobContainer("pages").getBlobClient("page.html");
        blob.upload(BinaryData.fromString(HTML));
        blob.setHttpHeaders(new BlobHttpHeaders().setContentType("text/html"));
    }

    @AfterAll
    static void stopStores() throws Exception {
        for (Process p : new Process[] {s3rver, azurite}) {
            if (p != null) p.destroyForcibly().waitFor();
        }
        if (gcs != null) gcs.stop(0);
        try (var paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    void extractsInlineTextAndAnHtmlPage() throws Exception {
        Map<String, Object> plain = extracted(simulate(Map.of("field", "body"), Map.of("body", "Plain words here")));
        assertEquals("text", block(plain).get("type"));
        assertEquals("Plain words here", block(plain).get("text"));

        Map<String, Object> html = extracted(simulate(Map.of("mime_type", "text/html"), Map.of("content", HTML)));
        assertTrue(((String) block(html).get("text")).contains("Tide tables for the harbour"), html::toString);
        assertFalse(((String) block(html).get("text")).contains("<p>"));
    }

    @Test
    void extractsAReferenceOfEachScheme() throws Exception {
        Map<String, Object> s3 = extracted(simulate(reference(Map.of("endpoint", "http://127.0.0.1:" + s3Port,
            "region", "us-east-1", "access_key", "S3RVER", "secret_key", "S3RVER")), Map.of("source_uri", "s3://docs/report.pdf")));
        assertTrue(((String) block(s3).get("text")).contains("Quarterly report on river levels"), s3::toString);
        assertEquals("s3://docs/report.pdf", ((Map<String, Object>) s3.get("reference_metadata")).get("uri"));

        Map<String, Object> gs = extracted(simulate(reference(Map.of("endpoint", "http://127.0.0.1:" + gcs.getAddress().getPort(),
            "project_id", "test", "anonymous", "true")), Map.of("source_uri", "gs://media/photo.png")));
        assertEquals("image", block(gs).get("type"));
        assertEquals(8, ((Map<String, Object>) gs.get("metadata")).get("width"), gs::toString);

        Map<String, Object> az = extracted(simulate(reference(Map.of("endpoint", azureEndpoint(), "account_key", AZURITE_KEY)),
            Map.of("source_uri", "az://devstoreaccount1/pages/page.html")));
        assertTrue(((String) block(az).get("text")).contains("Tide tables for the harbour"), az::toString);

        Map<String, Object> https = extracted(simulate(reference(Map.of()),
            Map.of("source_uri", serveTls("notes.txt", "Notes over https".getBytes(StandardCharsets.UTF_8)))));
        assertEquals("Notes over https", block(https).get("text"), https::toString);
    }

    @Test
    void multipartIngestStoresTheExtractedDocument() throws Exception {
        assertEquals(200, call("PUT", "/_ingest/pipeline/extract-stream",
            Map.of("processors", List.of(Map.of("content_extract", Map.of("input_mode", "stream"))))).status());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes("--b1\r\nContent-Type: application/json\r\n\r\n{\"title\":\"Report\"}\r\n--b1\r\nContent-Type: application/pdf\r\n\r\n"
            .getBytes(StandardCharsets.UTF_8));
        body.writeBytes(pdf);
        body.writeBytes("\r\n--b1--\r\n".getBytes(StandardCharsets.UTF_8));
        // The boundary may be quoted, with another parameter after it.
        for (String type : List.of("multipart/related; boundary=b1", "multipart/related; boundary=\"b1\"; type=\"application/json\"")) {
            assertEquals(200, ingest(type, body.toByteArray()).statusCode());

            Reply stored = call("GET", "/reports/_doc/r1", null);
            Map<String, Object> source = (Map<String, Object>) stored.body().get("_source");
            assertEquals("Report", source.get("title"), stored.body()::toString);
            assertTrue(((String) block((Map<String, Object>) source.get("extracted")).get("text")).contains("river levels"));
            assertFalse(source.toString().contains("_binary_content"));
        }
        // A delimiter line followed at once by the next gives an empty part, here the first binary part.
        HttpResponse<String> empty = ingest("multipart/related; boundary=b1",
            "--b1\r\n--b1\r\nContent-Type: text/plain\r\n\r\nlater\r\n--b1--\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body().contains("a binary part is required"), empty.body());
    }

    private static HttpResponse<String> ingest(String contentType, byte[] body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.port() + "/reports/_ingest?pipeline=extract-stream&id=r1"))
            .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void extractContentAndFetchContentAnswerThroughTheToolRoute() throws Exception {
        Map<String, Object> extracted = tool("extract_content", Map.of("content", HTML, "mime_type", "text/html"));
        assertTrue(((String) extracted.get("text")).contains("Tide tables for the harbour"), extracted::toString);
        assertEquals(1, extracted.get("block_count"));

        Map<String, Object> fetched = tool("fetch_content", Map.of("uri", serve("fetched.pdf", pdf)));
        assertEquals("application/pdf", fetched.get("mime_type"));
        assertTrue(((String) fetched.get("text")).contains("Quarterly report on river levels"), fetched::toString);
    }

    @Test
    void theNodeContentFetchServiceFetchesAReference() throws Exception {
        ContentReferenceService service = ContentReferences.getService();
        byte[] data = "fetched by another module".getBytes(StandardCharsets.UTF_8);
        ContentReferenceService.ResolvedContent fetched = service.fetch(URI.create(serve("shared.txt", data)), 1024);
        assertArrayEquals(data, fetched.data());
        assertEquals("text/plain", fetched.mimeType());
    }

    @Test
    void refusesSourcesThePolicyDeniesAndContentOverItsLimit() throws Exception {
        Map<String, Object> denied = (Map<String, Object>) simulate(reference(Map.of()),
            Map.of("source_uri", "https://example.org/doc.txt")).get("error");
        assertTrue(String.valueOf(denied.get("reason")).contains(
            "content source [https://example.org/doc.txt] is not permitted by the cluster content-source access policy"), denied::toString);

        Reply overTool = call("POST", "/_plugins/_ml/tools/_execute/fetch_content", Map.of("parameters",
            Map.of("uri", serve("long.txt", "x".repeat(64).getBytes(StandardCharsets.UTF_8)), "max_bytes", 63)));
        assertEquals(400, overTool.status());
        assertTrue(overTool.body().toString().contains("exceeds max_bytes [63]"), overTool.body()::toString);

        Map<String, Object> config = new HashMap<>(reference(Map.of("endpoint", "http://127.0.0.1:" + s3Port, "region", "us-east-1",
            "access_key", "S3RVER", "secret_key", "S3RVER")));
        config.put("max_reference_bytes", 100);
        Map<String, Object> overS3 = (Map<String, Object>) simulate(config, Map.of("source_uri", "s3://docs/report.pdf")).get("error");
        assertTrue(String.valueOf(overS3.get("reason")).contains("[843 bytes] exceeds max_reference_bytes [100 bytes]"), overS3::toString);

        // A kept image over the limit, sent without a length, fails rather than being kept cut short.
        byte[] jpeg = image("jpg");
        String chunked = serve("photo.jpg", jpeg).replace("/photo.jpg", "/chunked/photo.jpg");
        Map<String, Object> image = new HashMap<>(reference(Map.of()));
        image.put("preserve_image_data", true);
        image.put("max_reference_bytes", jpeg.length - 1);
        assertTrue(simulate(image, Map.of("source_uri", chunked)).containsKey("error"));
    }

    @Test
    void gcsReferencesWithDifferentCredentialsEachActAsTheirOwnAccount() throws Exception {
        Set<String> accounts = ConcurrentHashMap.newKeySet();
        HttpServer tokens = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        tokens.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String jwt = form.replaceAll(".*assertion=([^&]*).*", "$1");
            accounts.add((String) JSON.readValue(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), Map.class).get("iss"));
            byte[] answer = JSON.writeValueAsBytes(Map.of("access_token", "t", "expires_in", 3600, "token_type", "Bearer"));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        tokens.start();
        try {
            for (String account : List.of("a@local", "b@local")) {
                String key = Base64.getMimeEncoder().encodeToString(
                    KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
                String credentials = JSON.writeValueAsString(Map.of("type", "service_account", "client_email", account,
                    "client_id", "1", "private_key_id", "k", "private_key", "-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n",
                    "token_uri", "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token"));
                Map<String, Object> gs = extracted(simulate(reference(Map.of("endpoint", "http://127.0.0.1:" + gcs.getAddress().getPort(),
                    "project_id", "test", "credentials_json", credentials)), Map.of("source_uri", "gs://media/photo.png")));
                assertEquals("image", block(gs).get("type"));
            }
        } finally {
            tokens.stop(0);
        }
        assertEquals(Set.of("a@local", "b@local"), accounts);
    }

    // ---- helpers ----

    private static Map<String, Object> reference(Map<String, Object> referenceConfig) {
        return Map.of("input_mode", "reference", "reference_config", referenceConfig);
    }

    /** Simulates a one-processor content_extract pipeline over one document; gives the result entry (doc or error). */
    private static Map<String, Object> simulate(Map<String, Object> processor, Map<String, Object> source) throws Exception {
        Reply reply = call("POST", "/_ingest/pipeline/_simulate", Map.of("pipeline",
            Map.of("processors", List.of(Map.of("content_extract", processor))), "docs", List.of(Map.of("_source", source))));
        assertEquals(200, reply.status(), reply.body()::toString);
        return (Map<String, Object>) ((List<?>) reply.body().get("docs")).getFirst();
    }

    private static Map<String, Object> extracted(Map<String, Object> result) {
        assertTrue(result.containsKey("doc"), result::toString);
        return (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) result.get("doc")).get("_source")).get("extracted");
    }

    private static Map<String, Object> block(Map<String, Object> extracted) {
        List<Map<String, Object>> blocks = (List<Map<String, Object>>) extracted.get("blocks");
        assertEquals(1, blocks.size(), extracted::toString);
        return blocks.getFirst();
    }

    private static Map<String, Object> tool(String name, Map<String, Object> parameters) throws Exception {
        Reply reply = call("POST", "/_plugins/_ml/tools/_execute/" + name, Map.of("parameters", parameters));
        assertEquals(200, reply.status(), reply.body()::toString);
        return JSON.readValue((String) reply.body().get("result"), Map.class);
    }

    private static String azureEndpoint() {
        return "http://127.0.0.1:" + azurePort + "/devstoreaccount1";
    }

    private static byte[] pdf(String text) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static byte[] image(String format) throws IOException {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 3, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static Process start(String bin, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of("stubs/node_modules/.bin", bin).toAbsolutePath().toString()));
        command.addAll(List.of(args));
        File log = dir.resolve(bin + ".log").toFile();
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    private static void awaitPort(int port) throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on 127.0.0.1:" + port);
    }

    private static void put(String url, byte[] body, String type) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type)
            .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
    }
}
