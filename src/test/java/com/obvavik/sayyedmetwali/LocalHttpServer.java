/*
 * Serves fixed bodies over HTTP on the loopback address for the tests. Tests register a body and a
 * content type for each path with serve, and one handler on the root context looks them up on
 * every request. Both maps are concurrent because the handler runs on the server's dispatcher
 * thread while tests register from their own thread.
 */
package com.obvavik.sayyedmetwali;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local server that the tracks' URLs in res/values point at (127.0.0.1, port {@link #PORT}).
 * Tests put the bodies it serves by path; any other path answers 404.
 */
public class LocalHttpServer implements AutoCloseable {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    public LocalHttpServer() throws IOException {
        // The port is fixed, so only one instance can be open at a time; constructing a second one
        // while the first is open fails to bind. A backlog of 0 lets the system choose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                // For this server a length of 0 means chunked encoding, so an empty body is sent
                // chunked rather than with a fixed length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public LocalHttpServer serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    public LocalHttpServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Stops at once without waiting for open exchanges, which frees the port for the next
        // test.
        server.stop(0);
    }
}
