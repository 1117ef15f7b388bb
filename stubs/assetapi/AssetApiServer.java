/*
 * Stand-in for the game platform's asset web API (its servers can't be reached from here): a
 * small server on 127.0.0.1 that serves assets from one folder. Point the mod at it with
 * -Dscriptbuilder.assetApi=http://127.0.0.1:<port>.
 *   /assetdelivery/v1/asset?id=N   the file N.* in the folder (not N.json)
 *   /thumbnails/v1/assets?assetIds=N,M,...   the lookup JSON; imageUrl points back here for ids
 *                                            with an image file (N.png, N.jpg)
 *   /economy/v2/assets/N/details   the asset details: the folder's N.json
 *   /images/<file>                 an image file of the folder
 * A missing id gets 404.
 */
package assetapi;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AssetApiServer {
    private static final Pattern DETAILS = Pattern.compile("/economy/v2/assets/(\\d+)/details");

    private AssetApiServer() {}

    /** Usage: AssetApiServer <folder> [port]; port 0 or none takes a free one. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Asset API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + Path.of(args[0]).toAbsolutePath());
    }

    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(folder, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        Matcher details = DETAILS.matcher(path);
        if (path.equals("/assetdelivery/v1/asset")) {
            Optional<Path> file = assetFile(folder, param(query, "id"), false);
            if (file.isPresent()) send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.get()));
            else send(exchange, 404, "text/plain", "no such asset".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/thumbnails/v1/assets")) {
            JsonArray data = new JsonArray();
            for (String id : param(query, "assetIds").split(",")) {
                if (!id.matches("\\d+")) continue;
                Optional<Path> image = assetFile(folder, id, true);
                JsonObject item = new JsonObject();
                item.addProperty("targetId", Long.parseLong(id));
                item.addProperty("state", image.isPresent() ? "Completed" : "Error");
                if (image.isPresent()) {
                    int port = exchange.getLocalAddress().getPort();
                    item.addProperty("imageUrl", "http://127.0.0.1:" + port + "/images/" + image.get().getFileName());
                } else {
                    item.add("imageUrl", JsonNull.INSTANCE);
                }
                data.add(item);
            }
            JsonObject root = new JsonObject();
            root.add("data", data);
            send(exchange, 200, "application/json", root.toString().getBytes(StandardCharsets.UTF_8));
        } else if (details.matches() && Files.isRegularFile(folder.resolve(details.group(1) + ".json"))) {
            send(exchange, 200, "application/json", Files.readAllBytes(folder.resolve(details.group(1) + ".json")));
        } else if (path.startsWith("/images/") && path.matches("/images/\\d+\\.(png|jpg)") && Files.isRegularFile(folder.resolve(path.substring(8)))) {
            send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(folder.resolve(path.substring(8))));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return "";
    }

    /** The folder's file <id>.<ext>: an image (png, jpg) when image is set, else any but json. */
    private static Optional<Path> assetFile(Path folder, String id, boolean image) throws IOException {
        if (!id.matches("\\d+")) return Optional.empty();
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> {
                String name = p.getFileName().toString();
                if (!name.startsWith(id + ".") || !Files.isRegularFile(p)) return false;
                String ext = name.substring(id.length() + 1);
                return image ? ext.equals("png") || ext.equals("jpg") : !ext.equals("json");
            }).sorted().findFirst();
        }
    }

    /** Gzips the body when the request accepts gzip, as the web API does. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        String accepts = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepts != null && accepts.contains("gzip")) {
            java.io.ByteArrayOutputStream packed = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(packed)) {
                gzip.write(body);
            }
            body = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
