// Stand-in for the update server of the TSM service app: a small HTTP server on this machine.
// A POST to /tsm/update answers {"versionCode": n, "url": "..."} for the newest package file in
// its folder (files named <name>-<versionCode>.apk), and /tsm/files/<name> serves those files.
package com.melnerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern PACKAGE_FILE = Pattern.compile(".*-([0-9]+)\\.apk");
    private final HttpServer server;
    private final File folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tsm/update", this::answerNewest);
        server.createContext("/tsm/files/", this::serveFile);
    }

    public UpdateServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void answerNewest(HttpExchange exchange) throws IOException {
        File newest = null;
        int newestVersion = -1;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher m = PACKAGE_FILE.matcher(file.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > newestVersion) {
                newestVersion = Integer.parseInt(m.group(1));
                newest = file;
            }
        }
        if (newest == null) {
            send(exchange, 404, "no package".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String url = "http://localhost:" + server.getAddress().getPort() + "/tsm/files/" + newest.getName();
        send(exchange, 200, ("{\"versionCode\":" + newestVersion + ",\"url\":\"" + url + "\"}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tsm/files/".length());
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs on its own: port and folder. */
    public static void main(String[] args) throws IOException {
        new UpdateServer(Integer.parseInt(args[0]), new File(args[1])).start();
    }
}
