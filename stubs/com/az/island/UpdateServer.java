/*
 * STAND-IN for the update server, which can't be had here (tests and the start only, never in the
 * app). A small HTTP server on 127.0.0.1, on the port of the az.update.base setting, that answers
 * /v1/check with the release file release.json of its folder and serves that folder's dl/ files
 * under /dl/.
 */
package com.az.island;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;

    /** Serves folder on the port that Updater.BASE names. */
    public UpdateServer(File folder) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Updater.BASE).getPort()), 0);
        server.createContext("/v1/check", x -> send(x, new File(folder, "release.json"), "application/json"));
        server.createContext("/dl/", x -> send(x,
                new File(folder, "dl/" + new File(x.getRequestURI().getPath()).getName()),
                "application/vnd.android.package-archive"));
        server.start();
    }

    private static void send(HttpExchange x, File f, String type) throws java.io.IOException {
        if (!f.isFile()) { x.sendResponseHeaders(404, -1); x.close(); return; }
        byte[] body = Files.readAllBytes(f.toPath());
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    public void stop() { server.stop(0); }
}
