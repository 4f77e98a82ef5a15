// Stand-in, for this machine, for the surah file server that the app downloads from (README, Stand-ins).
package com.dalneren.juzamma.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the surah file server that R.string.server_host names: serves the files of one
 * folder over HTTP at their paths below it (0.png, 0.mp3, taawudz_basmallah.mp3, N/bg.png,
 * N/i.png, N/i.mp3), and answers 404 for a file the folder lacks.
 * Run: java com.dalneren.juzamma.stubs.SurahFileServer PORT FOLDER
 */
public final class SurahFileServer {
    private final HttpServer server;

    public SurahFileServer(int port, File folder) throws IOException {
        File root = folder.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (file.isFile() && file.toPath().startsWith(root.toPath())) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SurahFileServer(Integer.parseInt(args[0]), new File(args[1]));
    }
}
