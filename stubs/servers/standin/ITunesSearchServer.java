/*
 * Stand-in for the iTunes Search API, which cannot be reached here. On 127.0.0.1, /search?term=...
 * finds the songs of data/catalog.tsv (artist, track, album, cover file; tab-separated) whose
 * artist and track hold every word of the term, and answers iTunes-shaped JSON (resultCount,
 * results[] with artistName, trackName, collectionName and artworkUrl100, at most limit of them);
 * /covers/<file> serves the cover images of data/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ITunesSearchServer {

    private final HttpServer server;
    private final Path dataDir;
    private final List<String> catalog;

    public ITunesSearchServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        catalog = Files.readAllLines(dataDir.resolve("catalog.tsv"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/search", this::search);
        server.createContext("/covers/", this::cover);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String searchUrl() {
        return baseUrl() + "/search";
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String[] words = query.getOrDefault("term", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        // limit has no upper bound here, while the iTunes Search API caps it at 200.
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));

        try {
            JSONArray results = new JSONArray();
            for (String line : catalog) {
                String[] song = line.split("\t");
                // Only artist and track are searched here, whereas the iTunes Search API also
                // matches the term against other fields such as the album name.
                String searched = (song[0] + " " + song[1]).toLowerCase(Locale.ROOT);
                boolean match = !words[0].isEmpty();
                for (String word : words) {
                    match &= searched.contains(word);
                }
                if (match && results.length() < limit) {
                    // Each result carries only these four fields, whereas the iTunes Search API
                    // also returns ids, kinds, prices and more.
                    results.put(new JSONObject()
                            .put("artistName", song[0])
                            .put("trackName", song[1])
                            .put("collectionName", song[2])
                            .put("artworkUrl100", baseUrl() + "/covers/" + song[3]));
                }
            }
            String body = new JSONObject().put("resultCount", results.length()).put("results", results).toString();
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", new byte[0]);
        }
    }

    private void cover(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve(exchange.getRequestURI().getPath().substring("/covers/".length()));
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
