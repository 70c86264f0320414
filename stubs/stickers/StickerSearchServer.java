// Stands in for the animated-sticker search service: a local HTTP server over a folder of GIF files.
package stickers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

/**
 * GET /search?q=words answers {"results":[{"id","title","preview","gif"}...]} for the folder's .gif
 * files whose names hold every word; GET /files/name serves a file of the folder.
 */
public final class StickerSearchServer {
    public final File folder;
    public final HttpServer server;

    public StickerSearchServer(File folder, int port) throws IOException {
        this.folder = folder.getCanonicalFile();
        if (!this.folder.isDirectory()) throw new IOException("No folder " + folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/search", this::search);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The address for the app's sticker_search_url setting. */
    public final String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/search?q=";
    }

    public final void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String raw = exchange.getRequestURI().getRawQuery();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            if (part.startsWith("q=")) query = URLDecoder.decode(part.substring(2), "UTF-8");
        }
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // The results point back at the server by the host the request used.
        String host = exchange.getRequestHeaders().getFirst("Host");
        InetSocketAddress local = exchange.getLocalAddress();
        String base = "http://" + (host != null ? host : local.getAddress().getHostAddress() + ":" + local.getPort()) + "/files/";
        String[] names = folder.list();
        Arrays.sort(names);
        StringBuilder json = new StringBuilder("{\"results\":[");
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!lower.endsWith(".gif") || !Arrays.stream(words).allMatch(lower::contains)) continue;
            String gif = quote(base + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            json.append("{\"id\":").append(quote(name)).append(",\"title\":").append(quote(name.substring(0, name.length() - 4).replaceAll("[_-]+", " ")))
                    .append(",\"preview\":").append(gif).append(",\"gif\":").append(gif).append('}');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(7), "UTF-8")).getCanonicalFile();
        // Only a file directly in the folder: "..", separators and links out of it are refused.
        if (!folder.equals(file.getParentFile()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/gif", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    /** Arguments: the GIF folder and the port (0 or none: any free port). */
    public static void main(String[] args) throws IOException {
        StickerSearchServer server = new StickerSearchServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Sticker search at " + server.url());
    }
}
