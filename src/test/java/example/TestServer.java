/*
 * Serves in-memory byte arrays over HTTP on a loopback port chosen by the system, for tests that
 * need a real server. handle answers every path. A path in files gets that body, and a missing
 * path gets 404 with no body. A Range header of the form bytes=start-end gets 206 with that slice
 * and a Content-Range header, unless ranges is false. Each path's request headers are kept so a
 * test can check what the client sent.
 */
package example;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** HTTP server on 127.0.0.1 for the tests: serves the given bytes by path, answers Range (unless ranges is false), keeps request headers. */
public class TestServer implements AutoCloseable {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Only the headers of the latest request for each path are kept; each new request replaces
     * them.
     */
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();
    public volatile boolean ranges = true;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestServer put(String path, String text) {
        // getBytes() uses the platform default charset.
        files.put(path, text.getBytes());
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.put(path, exchange.getRequestHeaders());
        byte[] body = files.get(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (body == null) {
            status = 404;
            body = new byte[0];
        } else if (ranges && range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            int start = Integer.parseInt(bounds[0]);
            // For a 10-byte body, "bytes=4-" gives start 4 and end 9, so the response is "bytes
            // 4-9/10" with 6 bytes. "bytes=4-100" has its end clamped to 9.
            int end = bounds.length > 1 && !bounds[1].isEmpty() ? Math.min(Integer.parseInt(bounds[1]), body.length - 1) : body.length - 1;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            body = Arrays.copyOfRange(body, start, end + 1);
            status = 206;
        }
        // A length of -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
