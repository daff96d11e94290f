package io.obronor.ingest.content;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.skylite.core.settings.Settings;
import io.skylite.node.StandInNode;
import standin.ModelServer;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts, once per test JVM, the stand-in node with the plugin and the model stand-in on 127.0.0.1, with the
 * source access settings that admit local services, and calls the node over HTTP.
 */
public abstract class NodeTestCase {
    protected static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP;
    protected static StandInNode node;
    protected static int modelPort;
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer fileServer;
    private static HttpServer tlsFileServer;

    static {
        try {
            modelPort = ModelServer.start(0).getAddress().getPort();
            System.setProperty("aws.endpointUrlBedrockRuntime", model());
            fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
            fileServer.createContext("/", NodeTestCase::serveFile);
            fileServer.start();
            tlsFileServer = tlsServer();
            // Built after the trust store is set: the JVM's default TLS context is made once, at first use.
            HTTP = HttpClient.newHttpClient();
            node = new StandInNode(Settings.builder()
                .put("http.port", 0)
                .put("plugins.ingest_content.source.allow_internal_hosts", true)
                .put("plugins.ingest_content.source.allow", "http://127.0.0.1,https://127.0.0.1,s3://*,gs://*,az://*")
                .put("test.embedding.api_key", "sk-test")
                .build());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The HTTP status and the parsed JSON body of a call. */
    protected record Reply(int status, Map<String, Object> body) {
    }

    @SuppressWarnings("unchecked")
    protected static Reply call(String method, String path, Object body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + node.port() + path))
            .header("Content-Type", "application/json");
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
            : HttpRequest.BodyPublishers.ofString(body instanceof String s ? s : JSON.writeValueAsString(body)));
        HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body().isEmpty() ? Map.of() : JSON.readValue(response.body(), Map.class));
    }

    /** Serves the bytes over http on 127.0.0.1 (with Range support) and returns their URL. */
    protected static String serve(String name, byte[] data) {
        FILES.put("/" + name, data);
        return "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/" + name;
    }

    /** Serves the bytes over https on 127.0.0.1, with a certificate the test JVM trusts, and returns their URL. */
    protected static String serveTls(String name, byte[] data) {
        FILES.put("/" + name, data);
        return "https://127.0.0.1:" + tlsFileServer.getAddress().getPort() + "/" + name;
    }

    /** A self-signed certificate for 127.0.0.1 made with keytool, which the JVM then trusts by default. */
    private static HttpServer tlsServer() throws Exception {
        java.nio.file.Path store = java.nio.file.Files.createTempDirectory("tls").resolve("local.p12");
        char[] password = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "local",
            "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (var in = java.nio.file.Files.newInputStream(store)) {
            keys.load(in, password);
        }
        // A key entry's certificate is no trust anchor: the trust store holds it as a trusted certificate.
        java.security.KeyStore trust = java.security.KeyStore.getInstance("PKCS12");
        trust.load(null, password);
        trust.setCertificateEntry("local", keys.getCertificate("local"));
        java.nio.file.Path trustStore = store.resolveSibling("trust.p12");
        try (var out = java.nio.file.Files.newOutputStream(trustStore)) {
            trust.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, password);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 16);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        server.createContext("/", NodeTestCase::serveFile);
        server.start();
        return server;
    }

    /** Under "/short/" a file's range bodies come back half as long as asked; under "/chunked/" it is sent without a length. */
    private static void serveFile(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String mode = path.startsWith("/short/") || path.startsWith("/chunked/") ? path.substring(1, path.indexOf('/', 1)) : "";
        byte[] data = FILES.get(path.substring(mode.isEmpty() ? 0 : mode.length() + 1));
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = data.length - 1;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            from = Integer.parseInt(bounds[0]);
            if (bounds.length > 1 && bounds[1].isEmpty() == false) to = Math.min(to, Integer.parseInt(bounds[1]));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            if (mode.equals("chunked") == false) exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        int length = mode.equals("short") && range != null ? (to - from + 1) / 2 : to - from + 1;
        exchange.sendResponseHeaders(range == null ? 200 : 206, mode.equals("chunked") ? 0 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, length);
        }
    }

    /** The model stand-in's base URL. */
    protected static String model() {
        return "http://127.0.0.1:" + modelPort;
    }
}
