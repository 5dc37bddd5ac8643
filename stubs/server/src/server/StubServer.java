/*
 * Answers the quote and video protocols over HTTP on the loopback address. start binds the port
 * and builds a Store from seed text, read from the classpath or else from a file relative to the
 * working directory, then routes every request through handle on a four-thread daemon pool. handle
 * passes POST /api.php to Store's quote, upload or video method according to the form fields and
 * writes the reply as JSON. It serves stored files under /files/, answers 405 or 404 otherwise,
 * and turns runtime errors into a 500 carrying the exception text.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's HTTP server, which can't be had: one endpoint POST /api.php for the quote
 * protocol (multipart, field "method") and the video protocol (field "method_name"), and GET
 * /files/name for the pictures and videos it serves, all on 127.0.0.1. The protocol is written in
 * stubs/server/README.md. Run alone: java server.StubServer PORT (0 = any free port).
 */
public final class StubServer {
    private static final String SEED_RESOURCE = "/server/seed.txt";
    private static final String SEED_FILE = "stubs/server/data/seed.txt";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;

    private StubServer(HttpServer http, ExecutorService executor, Store store) {
        this.http = http;
        this.executor = executor;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        System.out.println("Stub server: " + server.getApiUrl());
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port), seeded from seed.txt. */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Store store = new Store(readSeed(), "http://127.0.0.1:" + http.getAddress().getPort());
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, executor, store);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/api.php";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    private static String readSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = Paths.get(SEED_FILE);
        if (Files.isRegularFile(file)) return Files.readString(file, StandardCharsets.UTF_8);
        throw new IOException("seed data not found: classpath " + SEED_RESOURCE + " or " + file.toAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api.php")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain; charset=utf-8", "POST only".getBytes(StandardCharsets.UTF_8), true);
                    return;
                }
                Form form = Form.parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
                Object reply;
                if (!form.get("method").trim().isEmpty()) {
                    reply = store.quoteApi(form);
                } else if (form.get("method_name").trim().equals("upload_video")) {
                    reply = store.uploadVideo(form);
                } else {
                    int from = Store.toInt(Form.query(exchange.getRequestURI().getRawQuery()).get("from"));
                    reply = store.videoApi(form, from);
                }
                send(exchange, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8), true);
            } else if (path.startsWith("/files/") && (method.equals("GET") || method.equals("HEAD"))) {
                Store.StoredFile file = store.file(path.substring("/files/".length()));
                if (file == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), true);
                } else {
                    send(exchange, 200, file.contentType, file.data, method.equals("GET"));
                }
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), true);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), true);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean withBody) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, withBody && body.length > 0 ? body.length : -1);
        if (withBody && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
