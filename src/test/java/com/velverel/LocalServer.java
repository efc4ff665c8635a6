/*
 * Runs a JDK HttpServer on the loopback address, records each request as text and hands it to the
 * one Handler given at construction. Tests read requests, build addresses with url and answer with
 * reply. Closing stops the server without delay.
 */
package com.velverel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 for the tests, standing in for the game's own servers. */
public final class LocalServer implements AutoCloseable {
    public interface Handler {
        void handle(HttpExchange exchange, String body) throws IOException;
    }

    /** Each request as "METHOD /path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LocalServer(Handler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody());
            // The request is recorded before the handler runs, so it appears in requests even when
            // the handler throws.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            try {
                handler.handle(exchange, body);
            } finally {
                // The exchange is closed whatever the handler did, so the client's request is
                // always ended.
                exchange.close();
            }
        });
        server.start();
    }

    /** The server's address, e.g. http://127.0.0.1:12345, followed by path. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The exact body length is sent as the content length, so the client knows where the body
        // ends.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reading stops when read returns zero or -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
