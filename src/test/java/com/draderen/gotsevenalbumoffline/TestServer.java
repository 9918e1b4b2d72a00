package com.draderen.gotsevenalbumoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** An HTTP server on the loopback for the tests */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /** the Accept header of the last request */
    volatile String accept;

    TestServer(int port) throws IOException {
        // Port 0 takes a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool, so a handler blocked on its latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** answer the path with the code, type and body; a latch holds back the body's second half */
    TestServer serve(String path, int code, String type, byte[] body, CountDownLatch secondHalf) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is announced up front, so a client waits for bytes the latch still
            // holds back.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Example: a 5-byte body sends 2 bytes, then the remaining 3.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (secondHalf != null) secondHalf.await();
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // An interrupted wait skips the second half, and the response closes short of its
                // length.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
