// Replacement for the app's backend (not available here): users by Google ID token and their openings with versions.
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves what network/AccountApi asks for. A user is known by the e-mail inside the Google ID token
 * (the middle part of a JWT), sent in the "google-access-token" header or as googleAuthToken in the
 * body. An unreadable token gets 401, an e-mail without a user 404, a stale opening version 409.
 */
public class BackendServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    /** e-mail -> user id */
    private final Map<String, String> users = new LinkedHashMap<>();
    /** user id -> (opening id -> opening as sent, with its _id and version) */
    private final Map<String, Map<String, JsonObject>> openings = new LinkedHashMap<>();
    private long nextId = 1;

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, null);
            }
        });
    }

    public static BackendServer start() {
        try {
            BackendServer backend = new BackendServer();
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The e-mail in an unsigned JWT, or null when the token can't be read. */
    static String emailOf(String token) {
        if (token == null) return null;
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            JsonElement email = JsonParser.parseString(payload).getAsJsonObject().get("email");
            return email == null || email.isJsonNull() ? null : email.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/compliancetos.html")) {
            sendHtml(exchange, "<html><body><h1>Privacy Policy &amp; Terms of Service</h1>"
                    + "<p>Your e-mail address and your openings are stored to back up and synchronise your repertoire."
                    + " Deleting the account deletes them.</p></body></html>");
            return;
        }
        JsonObject body = readBody(exchange);
        String token = exchange.getRequestHeaders().getFirst("google-access-token");
        if (token == null && body != null && body.has("googleAuthToken") && !body.get("googleAuthToken").isJsonNull()) {
            token = body.get("googleAuthToken").getAsString();
        }
        String email = emailOf(token);
        if (!path.startsWith("/api/users/") && !path.startsWith("/api/openings/")) {
            send(exchange, 404, null);
            return;
        }
        if (email == null) {
            send(exchange, 401, null);
            return;
        }
        String userId = users.get(email);

        if (path.equals("/api/users/") && method.equals("POST")) {
            if (userId != null) {
                send(exchange, 409, null);
                return;
            }
            userId = newId();
            users.put(email, userId);
            openings.put(userId, new LinkedHashMap<>());
            send(exchange, 200, account(email, userId));
            return;
        }
        if (userId == null) {
            send(exchange, 404, null);
            return;
        }
        if (path.equals("/api/users/") && method.equals("GET")) {
            JsonObject account = account(email, userId);
            account.addProperty("type", 1);
            send(exchange, 200, account);
        } else if (path.equals("/api/users/delete/") && method.equals("DELETE")) {
            users.remove(email);
            openings.remove(userId);
            send(exchange, 200, null);
        } else if (path.equals("/api/openings/")) {
            handleOpenings(exchange, method, openings.get(userId), body);
        } else {
            handleOpening(exchange, method, openings.get(userId), path.substring("/api/openings/".length()), body);
        }
    }

    private void handleOpenings(HttpExchange exchange, String method, Map<String, JsonObject> own, JsonObject body) throws IOException {
        if (method.equals("GET")) {
            com.google.gson.JsonArray stamps = new com.google.gson.JsonArray();
            for (JsonObject opening : own.values()) {
                JsonObject stamp = new JsonObject();
                stamp.add("_id", opening.get("_id"));
                stamp.add("version", opening.get("version"));
                stamps.add(stamp);
            }
            JsonObject response = new JsonObject();
            response.add("openings", stamps);
            send(exchange, 200, response);
        } else if (method.equals("POST") && body != null && body.has("opening")) {
            JsonObject opening = body.getAsJsonObject("opening");
            String id = newId();
            opening.addProperty("_id", id);
            if (!opening.has("version")) opening.addProperty("version", 0);
            own.put(id, opening);
            JsonObject response = new JsonObject();
            response.addProperty("_id", id);
            send(exchange, 200, response);
        } else {
            send(exchange, 400, null);
        }
    }

    private void handleOpening(HttpExchange exchange, String method, Map<String, JsonObject> own, String id, JsonObject body) throws IOException {
        JsonObject stored = own.get(id);
        if (stored == null) {
            send(exchange, 404, null);
            return;
        }
        switch (method) {
            case "GET": {
                JsonObject response = new JsonObject();
                response.add("opening", stored);
                send(exchange, 200, response);
                break;
            }
            case "PATCH":
            case "PUT": {
                if (body == null || !body.has("opening")) {
                    send(exchange, 400, null);
                    return;
                }
                JsonObject opening = body.getAsJsonObject("opening");
                long version = opening.has("version") ? opening.get("version").getAsLong() : 0;
                // The client sends the version it had plus one; anything else was based on an older copy.
                if (version != stored.get("version").getAsLong() + 1) {
                    send(exchange, 409, null);
                    return;
                }
                opening.addProperty("_id", id);
                opening.addProperty("version", version);
                own.put(id, opening);
                send(exchange, 200, null);
                break;
            }
            case "DELETE":
                own.remove(id);
                send(exchange, 200, null);
                break;
            default:
                send(exchange, 405, null);
        }
    }

    private String newId() {
        return String.format("%024x", nextId++);
    }

    private static JsonObject account(String email, String userId) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("_id", userId);
        return account;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendHtml(HttpExchange exchange, String html) throws IOException {
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
