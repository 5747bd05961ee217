/*
 * Keeps at most one local HTTP server in a static field and serves files whose path under
 * stubs/server, relative to the working directory, matches the request path. start and stop are
 * synchronized: a second start reuses the running server, and stop clears the field so a later
 * start creates a new one.
 */
package de.norrenor.cardboard;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves stubs/server on 127.0.0.1:8765, where R.string.ms_url points, as
 * "python3 -m http.server 8765 --directory stubs/server" does.
 */
public final class ModelServer {

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            // The request path is taken as a child path, so /m1/m1.zip reads
            // stubs/server/m1/m1.zip.
            File file = new File("stubs/server", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
