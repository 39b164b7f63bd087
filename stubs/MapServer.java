/*
 * Stand-in for the map download server, which can't be had here. It answers the form POST that
 * mozz.MapDownloader sends to URLS.mapDownload(id) (fields filename, version, key, mapid, type):
 * 200 with the file from its folder, 204 when the client's version is not older than the
 * version in the file's .ver entry, 400 when it has no such file.
 *
 * Run: java stubs/MapServer.java [port, 8080] [folder, stubs/data]
 * then start the library's host with -Dubimap.server=http://127.0.0.1:<port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class MapServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = start(port, folder);
        System.out.println("map server on http://127.0.0.1:" + server.getAddress().getPort()
                + " serving " + folder.getAbsolutePath());
    }

    /** Serves folder on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/maps/", exchange -> {
            try {
                answer(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String name = form.get("filename");
        File file = name == null || name.contains("/") || name.contains("\\") || name.startsWith(".")
                ? null : new File(folder, name);
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        if (clientVersion(form) >= version(file)) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The client's version; one that is missing or not a number is older than any. */
    private static int clientVersion(Map<String, String> form) {
        try {
            return Integer.parseInt(form.get("version").trim());
        } catch (RuntimeException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The number in the zip's .ver entry (res.ver or {@code <id>.ver}); 0 when it has none. */
    private static int version(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith(".ver")) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                    }
                }
            }
        }
        return 0;
    }
}
