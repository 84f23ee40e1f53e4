/*
 * Stand-in for the game's update server and activation server: a small JDK HTTP server on 127.0.0.1
 * at the port that the APK's assets name. GET serves files from a folder (with "Range: bytes=N-" it
 * answers 206 from N on); POST answers 200 and keeps the body.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

    public static final int PORT = 18080;

    public final List<String> posts = new CopyOnWriteArrayList<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    private final File root;
    private final HttpServer server;

    public GameServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int code = 200;
        if (range != null && range.startsWith("bytes=")) {
            ranges.add(range);
            // Only the start of the range is read, so "bytes=N-M" still gets every byte from N to
            // the end, where HTTP would stop at M.
            from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            code = 206;
            if (from > data.length) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        int length = data.length - from;
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        exchange.getResponseBody().write(data, from, length);
    }
}
