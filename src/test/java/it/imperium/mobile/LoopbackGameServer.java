package it.imperium.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays the game server: https requests of this JVM go to a loopback HTTP server that records each POST. */
final class LoopbackGameServer implements AutoCloseable {
    private final HttpServer server;
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();

    LoopbackGameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new String[]{exchange.getRequestURI().getPath(), body});
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The factory can be set once per JVM, so it reads the port of the server running now.
        System.setProperty("loopback.port", String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("loopback.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test of this JVM
        }
    }

    /** The next request that arrives, which must be a POST to the given path. */
    JSONObject next(String path) throws Exception {
        String[] request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the game server", request);
        assertEquals(path, request[0]);
        return new JSONObject(request[1]);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
