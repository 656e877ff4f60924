// Stands in for the taxi platform's server (the dispatch server that commands the drivers' machines):
// an HTTP service on 127.0.0.1 for the app's /vn-taxi-api/ calls, /vn-fss/ files and /operator/ steps,
// and the update service's /update/latest (the release that /operator/release published).
package taxiplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformServer {
    private static final String API = "/vn-taxi-api/call/", OPERATOR = "/operator/", FILES = "/vn-fss/",
            UPDATE = "/update/latest";
    private static final Map<Integer, PlatformServer> RUNNING = new HashMap<>();

    private final int port;
    private final HttpServer http;
    private final Platform platform;

    /** Binds 127.0.0.1:port with fresh seed state, or returns the server already running there. */
    public static synchronized PlatformServer start(int port) throws Exception {
        PlatformServer server = RUNNING.get(port);
        if (server == null) {
            server = new PlatformServer(port);
            RUNNING.put(port, server);
        }
        return server;
    }

    public void stop() {
        synchronized (PlatformServer.class) {
            http.stop(0);
            RUNNING.remove(port);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18601;
        start(port);
        System.out.println("taxi platform listening on http://127.0.0.1:" + port + "/vn-taxi-api/");
    }

    private PlatformServer(int port) throws Exception {
        this.port = port;
        try (InputStream in = PlatformServer.class.getResourceAsStream("/taxiplatform/seed.json")) {
            String seed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            platform = new Platform("http://127.0.0.1:" + port, new JSONObject(seed));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One dispatcher thread handles every exchange in turn, so the platform needs no locking.
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            JSONObject reply = null;
            if (post && path.startsWith(API) && path.endsWith(".do")) {
                reply = platform.call(path.substring(API.length(), path.length() - 3), json(body));
            } else if (post && path.startsWith(OPERATOR)) {
                reply = platform.operator(path.substring(OPERATOR.length()), json(body));
            } else if (post && path.equals(FILES + "upload")) {
                reply = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (!post && path.equals(UPDATE)) {
                reply = platform.latestRelease();
            } else if (!post && path.startsWith(FILES)) {
                String key = path.substring(FILES.length());
                byte[] file = platform.file(key);
                if (file != null) {
                    String type = key.endsWith(".png") ? "image/png" : key.endsWith(".jpg") ? "image/jpeg"
                            : "application/octet-stream";
                    send(exchange, 200, type, file);
                    return;
                }
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json;charset=UTF-8", data);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject json(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    /** The first part of a multipart/form-data body, kept as a file. */
    private JSONObject upload(String contentType, byte[] body) throws Exception {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so indices match
        int partStart = text.indexOf(boundary);
        int dataStart = text.indexOf("\r\n\r\n", partStart) + 4;
        int dataEnd = text.indexOf("\r\n" + boundary, dataStart);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(partStart, dataStart));
        return platform.upload(name.find() ? name.group(1) : "", Arrays.copyOfRange(body, dataStart, dataEnd));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
