// Stand-in for the segment API server and its release endpoint: a small working server on localhost for tests.
package segmentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, under /api: GET skipSegments/&lt;hash prefix&gt;, POST skipSegments, POST voteOnSponsorTime,
 * POST setUsername, GET getViewsForUser, GET getSavedTimeForUser; and GET /release. It starts from
 * a JSON data file (see sample-data.json) and answers only from what it holds.
 */
public final class SegmentServer implements AutoCloseable {
    /** videoID -> (UUID -> segment object with cid, segment, UUID, category, actionType, votes, views, userID). */
    private final Map<String, Map<String, JSONObject>> videos = new LinkedHashMap<>();
    /** userID -> username. */
    private final Map<String, String> usernames = new HashMap<>();
    private final ArrayDeque<Object[]> forced = new ArrayDeque<>();
    private JSONObject release;
    private final HttpServer http;

    private SegmentServer(Path dataFile) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray list = data.optJSONArray("videos");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject video = list.getJSONObject(i);
            JSONArray segments = video.getJSONArray("segments");
            for (int j = 0; j < segments.length(); j++) {
                store(video.getString("videoID"), segments.getJSONObject(j));
            }
        }
        JSONObject users = data.optJSONObject("usernames");
        if (users != null) {
            for (java.util.Iterator<String> it = users.keys(); it.hasNext(); ) {
                String id = it.next();
                usernames.put(id, users.getString(id));
            }
        }
        release = data.optJSONObject("release");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free port of 127.0.0.1 holding the data of [dataFile]. */
    public static SegmentServer start(Path dataFile) throws IOException, JSONException {
        return new SegmentServer(dataFile);
    }

    /** Sets the system properties the module reads its addresses from to this server. */
    public SegmentServer pointModuleHere() {
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        System.setProperty("segments.api.base", base + "/api");
        System.setProperty("segments.release.url", base + "/release");
        return this;
    }

    /** The next request, whatever it asks, gets this status and body (queued in order). */
    public synchronized void failNext(int status, String body) {
        forced.add(new Object[] {status, body});
    }

    /** Votes now held for the segment with this UUID. */
    public synchronized int votes(String uuid) {
        return find(uuid).optInt("votes", 0);
    }

    public synchronized String username(String userId) {
        return usernames.get(userId);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void store(String videoId, JSONObject segment) throws JSONException {
        videos.computeIfAbsent(videoId, k -> new LinkedHashMap<>()).put(segment.getString("UUID"), segment);
    }

    private JSONObject find(String uuid) {
        for (Map<String, JSONObject> segments : videos.values()) {
            if (segments.containsKey(uuid)) return segments.get(uuid);
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] reply;
        synchronized (this) {
            reply = forced.poll();
            if (reply == null) {
                try {
                    reply = route(exchange);
                } catch (JSONException e) {
                    reply = new Object[] {400, "bad request: " + e.getMessage()};
                }
            }
        }
        byte[] bytes = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object[] route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("GET") && path.startsWith("/api/skipSegments/")) {
            return segmentsByPrefix(path.substring("/api/skipSegments/".length()));
        }
        if (method.equals("POST") && path.equals("/api/skipSegments")) {
            return submit(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (method.equals("POST") && path.equals("/api/voteOnSponsorTime")) {
            return vote(query.get("UUID"), query.get("type"));
        }
        if (method.equals("POST") && path.equals("/api/setUsername")) {
            usernames.put(query.get("userID"), query.get("username"));
            return new Object[] {200, ""};
        }
        if (method.equals("GET") && path.equals("/api/getViewsForUser")) {
            return userTotal(query.get("userID"), "viewCount");
        }
        if (method.equals("GET") && path.equals("/api/getSavedTimeForUser")) {
            return userTotal(query.get("userID"), "timeSaved");
        }
        if (method.equals("GET") && path.equals("/release")) {
            return release == null ? new Object[] {404, "no release"} : new Object[] {200, release.toString()};
        }
        return new Object[] {404, "not found"};
    }

    /** Every held video whose SHA-256 of the videoID starts with the prefix; 404 when none. */
    private Object[] segmentsByPrefix(String prefix) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Map<String, JSONObject>> video : videos.entrySet()) {
            if (!sha256(video.getKey()).startsWith(prefix)) continue;
            result.put(new JSONObject().put("videoID", video.getKey()).put("segments", new JSONArray(video.getValue().values())));
        }
        return result.length() == 0 ? new Object[] {404, "Not Found"} : new Object[] {200, result.toString()};
    }

    /** Stores each submitted segment under its UUID with 0 votes and 0 views. */
    private Object[] submit(JSONObject body) throws JSONException {
        String videoId = body.getString("videoID");
        String userId = body.getString("userID");
        JSONArray segments = body.getJSONArray("segments");
        JSONArray stored = new JSONArray();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject in = segments.getJSONObject(i);
            JSONArray range = in.getJSONArray("segment");
            JSONObject segment = new JSONObject()
                    .put("cid", in.getString("cid"))
                    .put("segment", range)
                    .put("UUID", in.getString("UUID"))
                    .put("category", in.getString("category"))
                    .put("actionType", in.getString("actionType"))
                    .put("votes", 0)
                    .put("views", 0)
                    .put("userID", userId);
            store(videoId, segment);
            stored.put(new JSONObject().put("UUID", segment.getString("UUID")).put("category", segment.getString("category")).put("segment", range));
        }
        return new Object[] {200, stored.toString()};
    }

    /** Type 1 votes up, any other type down. */
    private Object[] vote(String uuid, String type) throws JSONException {
        JSONObject segment = find(uuid);
        if (segment == null) return new Object[] {404, "segment not found"};
        segment.put("votes", segment.optInt("votes", 0) + (type.equals("1") ? 1 : -1));
        return new Object[] {200, ""};
    }

    /** Views of the user's segments, or minutes they saved (views times length); 404 for a user with none. */
    private Object[] userTotal(String userId, String key) throws JSONException {
        double total = 0;
        boolean found = false;
        for (Map<String, JSONObject> segments : videos.values()) {
            for (JSONObject segment : segments.values()) {
                if (!userId.equals(segment.optString("userID"))) continue;
                found = true;
                JSONArray range = segment.getJSONArray("segment");
                int views = segment.optInt("views", 0);
                total += key.equals("viewCount") ? views : views * (range.getDouble(1) - range.getDouble(0)) / 60.0;
            }
        }
        if (!found) return new Object[] {404, "user not found"};
        return new Object[] {200, new JSONObject().put("userID", userId).put(key, total).toString()};
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
