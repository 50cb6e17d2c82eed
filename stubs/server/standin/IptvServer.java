/*
 * Answers an IPTV client's HTTP requests from the JSON data set. Each request is logged, and its
 * query and form body are merged into one parameter map, with body values winning. The first path
 * segment then picks a handler. catalogue.json is read again on every request, so edits to the
 * data and the setAppVersion override apply from the next call. start must run before any request;
 * clearRequests resets the shared log, the version override and the failing actions. Any JSON or
 * runtime error in a handler becomes a 500 whose body is the exception's text.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the services the app talks to, which can't be had here: the Xtream-style IPTV
 * server (player_api.php and its live, movie, series and timeshift streams), the MAG lookup
 * service and the update service. It listens on 127.0.0.1:31000, and every answer is computed
 * from the request and the data set in stubs/data (catalogue.json, a short MPEG-TS media file,
 * an image and the update package). It keeps a log of the requests it served.
 */
public final class IptvServer {
    public static final int PORT = 31000;
    private static final Path DATA = Path.of("stubs/data");
    private static HttpServer server;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static volatile String appVersion;
    private static final Set<String> failing = Collections.synchronizedSet(new HashSet<>());

    private IptvServer() {
    }

    /** Starts the server, once. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", IptvServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Stops the server; the port refuses connections until the next start. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The requests served so far, each as "METHOD /path?query" with " body" for a POST. */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Forgets the requests served so far, any version set by setAppVersion and failing actions. */
    public static void clearRequests() {
        requests.clear();
        appVersion = null;
        failing.clear();
    }

    /** Makes player_api.php answer the action with a server error, as a failing server does. */
    public static void fail(String action) {
        failing.add(action);
    }

    /** Sets the latest app version that the update service offers, in place of the data's. */
    public static void setAppVersion(String version) {
        appVersion = version;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(body));
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            JSONObject data = new JSONObject(Files.readString(DATA.resolve("catalogue.json")));
            if (appVersion != null) data.getJSONObject("app").put("version", appVersion);
            switch (path[0]) {
                case "player_api.php":
                    if (failing.contains(params.get("action"))) {
                        send(exchange, 500, "text/plain", new byte[0]);
                        break;
                    }
                    sendJson(exchange, playerApi(data, params, base));
                    break;
                case "live":
                case "movie":
                case "series":
                    stream(exchange, data, path);
                    break;
                case "timeshift":
                    timeshift(exchange, data, path);
                    break;
                case "images":
                    // Every images path gets the same image.png whatever id it names, so each
                    // item's picture is the same image rather than its own artwork.
                    sendFile(exchange, "image.png", "image/png");
                    break;
                case "mag":
                    sendJson(exchange, mag(data, params.get("mac")));
                    break;
                case "update":
                    sendJson(exchange, update(data, params, base));
                    break;
                case "apk":
                    if (path.length == 2 && path[1].equals(apkName(data))) {
                        sendFile(exchange, data.getJSONObject("app").getString("apk"),
                                "application/vnd.android.package-archive");
                    } else {
                        send(exchange, 404, "text/plain", new byte[0]);
                    }
                    break;
                default:
                    send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** The account for the credentials, with its status and expiry worked out now, or null. */
    static JSONObject account(JSONObject data, String username, String password) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("username").equals(username) && a.getString("password").equals(password)) {
                JSONObject info = new JSONObject(a.toString());
                info.remove("expires_in_days");
                // The expiry is recomputed from the current time on every request, not stored as a
                // fixed date. For example, expires_in_days of -1 gives an exp_date one day back
                // and turns an Active status into Expired, while 30 always stays thirty days
                // ahead.
                long now = System.currentTimeMillis() / 1000;
                if (a.has("expires_in_days")) {
                    long exp = now + (long) (a.getDouble("expires_in_days") * 86400);
                    info.put("exp_date", String.valueOf(exp));
                    if (exp < now && info.getString("status").equals("Active")) info.put("status", "Expired");
                } else {
                    info.put("exp_date", JSONObject.NULL);
                }
                info.put("auth", 1);
                return info;
            }
        }
        return null;
    }

    private static boolean active(JSONObject data, String username, String password) throws JSONException {
        JSONObject account = account(data, username, password);
        return account != null && account.getString("status").equals("Active");
    }

    private static Object playerApi(JSONObject data, Map<String, String> params, String base)
            throws JSONException {
        String action = params.get("action");
        if (action == null) {
            JSONObject account = account(data, params.get("username"), params.get("password"));
            if (account == null) account = new JSONObject().put("auth", 0);
            return new JSONObject().put("user_info", account);
        }
        if (!active(data, params.get("username"), params.get("password"))) return new JSONArray();
        switch (action) {
            case "get_live_categories":
                return data.getJSONArray("live_categories");
            case "get_vod_categories":
                return data.getJSONArray("vod_categories");
            case "get_series_categories":
                return data.getJSONArray("series_categories");
            case "get_live_streams":
                return withImages(data.getJSONArray("live_streams"), "stream_id", "stream_icon", base);
            case "get_vod_streams":
                return withImages(data.getJSONArray("vod_streams"), "stream_id", "stream_icon", base);
            case "get_series":
                return withImages(data.getJSONArray("series"), "series_id", "cover", base);
            case "get_vod_info": {
                JSONObject movie = find(data.getJSONArray("vod_streams"), "stream_id", params.get("vod_id"));
                if (movie == null) return new JSONArray();
                JSONObject info = data.getJSONObject("vod_info").optJSONObject(params.get("vod_id"));
                if (info != null) {
                    info.put("name", movie.getString("name"));
                    info.put("movie_image", base + "images/" + params.get("vod_id") + ".png");
                }
                return new JSONObject().put("info", info != null ? info : new JSONArray())
                        .put("movie_data", movie);
            }
            case "get_series_info": {
                JSONObject series = find(data.getJSONArray("series"), "series_id", params.get("series_id"));
                if (series == null) return new JSONArray();
                return new JSONObject().put("info", series)
                        .put("episodes", data.getJSONObject("series_episodes").getJSONObject(params.get("series_id")));
            }
            default:
                return new JSONArray();
        }
    }

    private static JSONArray withImages(JSONArray items, String idKey, String imageKey, String base)
            throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put(imageKey, base + "images/" + item.getString(idKey) + ".png");
        }
        return items;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    /** live|movie|series/user/pass/id.ext: the media file, for an active account and a known id. */
    private static void stream(HttpExchange exchange, JSONObject data, String[] path) throws IOException, JSONException {
        if (path.length == 4 && active(data, path[1], path[2]) && knownStream(data, path[0], path[3])) {
            // Each known live, movie or episode id gets the same short media.ts, whatever its type
            // or extension, rather than that item's own content.
            sendFile(exchange, "media.ts", "video/mp2t");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static boolean knownStream(JSONObject data, String type, String file) throws JSONException {
        int dot = file.lastIndexOf('.');
        if (dot < 0) return false;
        String id = file.substring(0, dot);
        String ext = file.substring(dot + 1);
        if (type.equals("live")) {
            return ext.equals("ts") && find(data.getJSONArray("live_streams"), "stream_id", id) != null;
        }
        if (type.equals("movie")) {
            JSONObject movie = find(data.getJSONArray("vod_streams"), "stream_id", id);
            return movie != null && movie.getString("container_extension").equals(ext);
        }
        JSONObject seasons = data.getJSONObject("series_episodes");
        for (java.util.Iterator<String> s = seasons.keys(); s.hasNext(); ) {
            JSONObject series = seasons.getJSONObject(s.next());
            for (java.util.Iterator<String> k = series.keys(); k.hasNext(); ) {
                JSONObject episode = find(series.getJSONArray(k.next()), "id", id);
                if (episode != null) return episode.getString("container_extension").equals(ext);
            }
        }
        return false;
    }

    /**
     * timeshift/user/pass/duration/start/id.m3u8: an HLS playlist of the archived channel from
     * start (yyyy-MM-dd:hh-mm) on, for duration minutes, in ten-minute segments; each segment is
     * the same path ending in .ts, and the short media file stands for it.
     */
    private static void timeshift(HttpExchange exchange, JSONObject data, String[] path)
            throws IOException, JSONException {
        boolean valid = path.length == 6 && active(data, path[1], path[2]) && path[3].matches("\\d+");
        String id = valid ? path[5].replaceAll("\\.(m3u8|ts)$", "") : null;
        JSONObject channel = valid ? find(data.getJSONArray("live_streams"), "stream_id", id) : null;
        if (channel == null || !channel.getString("tv_archive").equals("1") || !path[4].matches("\\d{4}-\\d{2}-\\d{2}:\\d{2}-\\d{2}")) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path[5].endsWith(".m3u8")) {
            StringBuilder playlist = new StringBuilder(
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int minutes = 0; minutes < Integer.parseInt(path[3]); minutes += 10) {
                playlist.append("#EXTINF:600.0,\n").append(id).append(".ts\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            // The start time is only checked for its format, and every segment request gets the
            // same short file. The archive played therefore never depends on start, and only
            // duration shapes the playlist: 25 minutes gives three segments, at 0, 10 and 20.
            sendFile(exchange, "media.ts", "video/mp2t");
        }
    }

    /** The MAG lookup: the portal URL with the device's credentials, or a null message. */
    private static JSONObject mag(JSONObject data, String mac) throws JSONException {
        JSONArray devices = data.getJSONArray("mag_devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (d.getString("mac").equalsIgnoreCase(String.valueOf(mac))) {
                return new JSONObject().put("message", "http://" + d.getString("host") + ".live:80/"
                        + d.getString("username") + "/" + d.getString("password") + "/");
            }
        }
        return new JSONObject().put("message", JSONObject.NULL);
    }

    /** The update service: "success" with the package URL when the posted version is older. */
    private static JSONObject update(JSONObject data, Map<String, String> params, String base)
            throws JSONException {
        JSONObject app = data.getJSONObject("app");
        if (!app.getString("name").equals(params.get("name"))) {
            return new JSONObject().put("status", "error").put("message", "Unknown app");
        }
        if (params.get("version") != null && compareVersions(params.get("version"), app.getString("version")) < 0) {
            return new JSONObject().put("status", "success").put("message", base + "apk/" + apkName(data));
        }
        return new JSONObject().put("status", "latest")
                .put("message", "Version " + params.get("version") + " is the latest");
    }

    private static String apkName(JSONObject data) throws JSONException {
        JSONObject app = data.getJSONObject("app");
        return app.getString("name") + "-" + app.getString("version") + ".apk";
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendFile(HttpExchange exchange, String name, String type) throws IOException {
        send(exchange, 200, type, Files.readAllBytes(DATA.resolve(name)));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
