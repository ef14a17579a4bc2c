// Stand-in for the Dynmap web server and a Discord webhook, on 127.0.0.1: a GET serves the file
// under DATA_DIR at that path, and a POST takes a webhook message, saving its payload_json part as
// OUT_DIR/N.json and its attached file as OUT_DIR/N.png.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class WebServer {
    private WebServer() {
    }

    /** Usage: WebServer PORT DATA_DIR OUT_DIR */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Serving " + args[1] + " and taking webhook posts into " + args[2]
            + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free port. */
    public static HttpServer start(int port, Path dataDir, Path outDir) throws IOException {
        Files.createDirectories(outDir);
        AtomicInteger alerts = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                // Any POST to any path counts as a webhook message, with no id, token or payload
                // check, unlike Discord, which rejects unknown webhook paths.
                if (exchange.getRequestMethod().equals("POST")) {
                    takeWebhook(exchange, outDir, alerts.incrementAndGet());
                } else {
                    serveFile(exchange, dataDir);
                }
            } catch (RuntimeException e) {
                System.out.println("[server] " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serveFile(HttpExchange exchange, Path dataDir) throws IOException {
        Path root = dataDir.toAbsolutePath().normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        // Every file is served as application/json whatever it holds, unlike Dynmap's web server,
        // which sets the content type by the kind of file.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Splits the multipart body at its boundary and saves the two parts. */
    private static void takeWebhook(HttpExchange exchange, Path outDir, int n) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A body that is not multipart, such as a plain application/json post, gets 400 here,
        // whereas Discord also accepts webhook posts that are JSON only.
        if (type == null || !type.contains("boundary=")) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String title = "";
        int pngBytes = 0;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headersStart = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (headers.contains("name=\"payload_json\"")) {
                Files.write(outDir.resolve(n + ".json"), content);
                String json = new String(content, StandardCharsets.UTF_8);
                int t = json.indexOf("\"title\":\"");
                if (t >= 0) title = json.substring(t + 9, json.indexOf('"', t + 9));
            } else if (headers.contains("filename=")) {
                Files.write(outDir.resolve(n + ".png"), content);
                pngBytes = content.length;
            }
            at = next;
        }
        System.out.println("[webhook] alert " + n + ": " + title + " (" + n + ".json, " + (pngBytes > 0 ? n + ".png " + pngBytes + " bytes" : "no image") + ")");
        exchange.sendResponseHeaders(204, -1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
