// A stand-in for the app's backend, its push service and its place service, for runs and tests on this machine.
package backend;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Store.Photo;
import backend.Store.User;

/**
 * A small HTTP server on 127.0.0.1 that keeps its data in memory:
 * <ul>
 * <li>{@code /api/<endpoint>} the app's backend (GET/DELETE: JSON in the query parameter {@code json};
 * POST: JSON body; the user is known by the header {@code X-Auth-Key});</li>
 * <li>{@code /img/<photoId>} the stored images;</li>
 * <li>{@code POST /fcm/send} the push service;</li>
 * <li>{@code GET /places/suggest|lookup|reverse} the place service.</li>
 * </ul>
 * Tests start it with {@link #start(int)} and read or set its state through the public methods.
 */
public final class BackendServer {

    private static BackendServer running;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Places places = new Places();
    private final String base;
    private Store db;
    private Api api;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        reset();
    }

    /** Starts the server once per JVM; answers the running one when it already listens on that port (or port is 0). */
    public static synchronized BackendServer start(int port) {
        if (running != null && (port == 0 || running.port() == port)) {
            return running;
        }
        if (running != null) {
            running.stop();
        }
        try {
            running = new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running.http.start();
        return running;
    }

    public void stop() {
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on " + server.base + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    // ---- state for tests and the launcher ----

    /** Clears everything and loads seed.json again. */
    public synchronized void reset() {
        db = new Store();
        db.loadSeed();
        api = new Api(db, places, base);
    }

    /** The only way a membership becomes active. */
    public synchronized void setMember(String email, boolean active) {
        user(email).member = active;
    }

    public synchronized int addUser(String email, String password, String name, String gender, int age) {
        User u = db.addUser(email, password, name, gender, age);
        u.welcomeCompleted = u.created;
        return u.id;
    }

    /** Adds an album photo; returns its id. */
    public synchronized int addPhoto(int userId, byte[] jpeg) {
        if (!db.users.containsKey(userId)) {
            throw new IllegalArgumentException("no user " + userId);
        }
        return db.addPhoto(userId, "album", jpeg).id;
    }

    /** What was recorded: "flag", "reportComment", "password-recover", "membership", "push" or "device-token". */
    public synchronized List<JSONObject> records(String kind) {
        return new ArrayList<>(db.records(kind));
    }

    /** The `user` object as user GET answers it for that user, or null. */
    public synchronized JSONObject userJson(String email) {
        User u = db.userByEmail(email);
        try {
            return u == null ? null : api.userJson(u);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's album as photos GET (array shape) answers it, or null. */
    public synchronized JSONArray albumJson(String email) {
        User u = db.userByEmail(email);
        try {
            return u == null ? null : api.albumJson(u, u, Set.of("album"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private User user(String email) {
        User u = db.userByEmail(email);
        if (u == null) {
            throw new IllegalArgumentException("no user " + email);
        }
        return u;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/api/")) {
                String endpoint = URLDecoder.decode(path.substring(5), StandardCharsets.UTF_8);
                String text = "POST".equals(method)
                        ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        : query(ex, "json");
                JSONObject params = text == null || text.isBlank() ? new JSONObject() : new JSONObject(text);
                String authKey = ex.getRequestHeaders().getFirst("X-Auth-Key");
                JSONObject reply;
                synchronized (this) {
                    reply = api.handle(method, endpoint, params, authKey);
                }
                sendJson(ex, reply);
            } else if (path.startsWith("/img/")) {
                sendImage(ex, path.substring(5));
            } else if (path.equals("/fcm/send") && "POST".equals(method)) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                sendJson(ex, push(body));
            } else if (path.equals("/places/suggest")) {
                sendJson(ex, places.suggest(query(ex, "query")));
            } else if (path.equals("/places/lookup")) {
                sendJson(ex, places.lookup(query(ex, "locationid")));
            } else if (path.equals("/places/reverse")) {
                sendJson(ex, places.reverse(query(ex, "at")));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The push service: one push recorded per registered token; an error for a token no user registered. */
    private synchronized JSONObject push(JSONObject body) throws JSONException {
        JSONArray tokens = body.optJSONArray("registration_ids");
        JSONArray result = new JSONArray();
        int success = 0;
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            String token = tokens.optString(i);
            User owner = db.userByToken(token);
            if (owner == null) {
                result.put(new JSONObject().put("error", "NotRegistered"));
                continue;
            }
            JSONObject push = new JSONObject()
                    .put("token", token)
                    .put("user_id", owner.id)
                    .put("notification", body.optJSONObject("notification"))
                    .put("data", body.optJSONObject("data"));
            db.record("push", push, 0);
            result.put(new JSONObject().put("message_id", "0:" + db.records("push").size()));
            success++;
        }
        return new JSONObject().put("success", success).put("failure", result.length() - success).put("result", result);
    }

    private void sendImage(HttpExchange ex, String id) throws IOException {
        Photo photo;
        synchronized (this) {
            photo = id.matches("\\d+") ? db.photos.get(Integer.parseInt(id)) : null;
        }
        if (photo == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/jpeg", photo.jpeg);
        }
    }

    /** A query parameter, URL-decoded (UTF-8), or null. */
    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return null;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendJson(HttpExchange ex, JSONObject reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
