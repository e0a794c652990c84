/*
 * Binds and starts the server in the constructor, so requests are answered as soon as it returns;
 * close stops it without waiting. bytes reads the same files directly, so a test can compare a
 * download with its source.
 */
package com.zennorex.kalthoum.music;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves stubs/media on loopback inside the JVM, as audio/wav; a name that is not there gets an
 * HTML page, as a captive portal would answer.
 */
final class MediaServer implements AutoCloseable {
    private final HttpServer server;

    MediaServer(int port) throws IOException {
        // Listens on loopback only; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/media from the working directory;
            // "/track2.wav" becomes stubs/media/track2.wav.
            File file = new File("stubs/media", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/wav" : "text/html");
            // The HTML fallback also gets status 200, so only the content type tells it apart from
            // a real file.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static byte[] bytes(String name) throws IOException {
        return Files.readAllBytes(new File("stubs/media", name).toPath());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
