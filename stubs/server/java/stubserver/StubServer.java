// Stand-in for the app's two REST services (the card holders' service and the promotions
// service), which can't be had here: a small JDK HttpServer that answers every call the app makes
// from stub-server-data.json, keeps registrations, profile updates and poll answers in memory and
// serves the promotions' placeholder images. /api/ answers api_url, /ilab/ ilab_api_url.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class StubServer {
    private static final Gson gson = new Gson();
    private static StubServer running;

    private final HttpServer http;
    /** The service's records: login, holders, cities, scopes, polls, promotions, answers. */
    public JsonObject data;
    /** The path of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server on this machine's port, unless it runs, with its records as shipped. */
    public static synchronized StubServer start(int port) throws IOException {
        if (running == null) {
            running = new StubServer(port);
        }
        running.reset();
        return running;
    }

    /** Closes the server and its connections, as an unreachable one; start opens it again. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private synchronized void reset() throws IOException {
        try (Reader reader = new InputStreamReader(resource("/stub-server-data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        data.add("answers", new JsonArray());
        requests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.startsWith("/images/") && !path.contains("..")) {
            try (InputStream image = resource(path)) {
                if (image != null) {
                    send(exchange, 200, "image/png", image.readAllBytes());
                    return;
                }
            }
        }
        JsonObject body = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = gson.fromJson(reader, JsonObject.class);
            }
        }
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.addProperty(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        Object reply;
        synchronized (this) {
            reply = answer(path, body, exchange.getRequestHeaders().getFirst("Host"));
        }
        if (reply == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to one call, or null for 404. */
    private Object answer(String path, JsonObject body, String host) {
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/api/checkClient": {
                JsonObject holder = holder("card_number", text(body, "card_number"));
                boolean matches = holder != null && text(holder, "phone").equals(text(body, "phone"));
                reply.addProperty("result", matches);
                reply.addProperty("card_guid", matches ? text(holder, "card_guid") : "");
                return reply;
            }
            case "/api/getCardInfoByPhone": {
                JsonObject holder = holder("phone", text(body, "phone"));
                if (holder == null) {
                    return null;
                }
                reply.add("card_number", holder.get("card_number"));
                return reply;
            }
            case "/api/registerClient": {
                if (holder("phone", text(body, "phone")) != null) {
                    reply.addProperty("err_text", "Pentru numărul " + text(body, "phone") + " există deja un card.");
                    reply.addProperty("card_guid", "");
                    return reply;
                }
                JsonObject holder = new JsonObject();
                holder.addProperty("card_guid", UUID.randomUUID().toString());
                holder.addProperty("card_number", String.valueOf(3000000 + data.getAsJsonArray("holders").size()));
                update(holder, body);
                data.getAsJsonArray("holders").add(holder);
                reply.addProperty("err_text", "");
                reply.add("card_guid", holder.get("card_guid"));
                return reply;
            }
            case "/api/userInfo":
                return holder("card_guid", text(body, "card_guid"));
            case "/api/updUser": {
                JsonObject holder = holder("card_guid", text(body, "card_guid"));
                if (holder != null) {
                    update(holder, body);
                }
                reply.addProperty("err_text", holder != null ? "" : "Cardul nu a fost găsit.");
                return reply;
            }
            case "/api/questionnaireListTested":
                data.getAsJsonArray("answers").addAll(body.getAsJsonArray("data"));
                return reply;
            case "/api/questionnaireList": {
                JsonArray polls = new JsonArray();
                for (JsonElement poll : data.getAsJsonArray("polls")) {
                    if (!answered(text(body, "card_guid"), text(poll.getAsJsonObject(), "key"))) {
                        polls.add(poll);
                    }
                }
                reply.addProperty("error", false);
                reply.addProperty("message", "");
                reply.add("polls", polls);
                return reply;
            }
            case "/api/cities":
                return data.get("cities");
            case "/api/scopes":
                return data.get("scopes");
            case "/ilab/getPromotions": {
                JsonObject login = data.getAsJsonObject("login");
                boolean allowed = text(login, "login").equals(text(body, "login")) && text(login, "pass").equals(text(body, "pass"));
                JsonArray promo = new JsonArray();
                if (allowed) {
                    for (JsonElement element : data.getAsJsonArray("promotions")) {
                        JsonObject item = element.getAsJsonObject().deepCopy();
                        item.addProperty("image", "https://" + host + text(item, "image"));
                        promo.add(item);
                    }
                }
                reply.addProperty("error", !allowed);
                reply.addProperty("message", allowed ? "" : "Login sau parolă greșită.");
                reply.add("promo", promo);
                return reply;
            }
            default:
                return null;
        }
    }

    private JsonObject holder(String field, String value) {
        for (JsonElement holder : data.getAsJsonArray("holders")) {
            if (text(holder.getAsJsonObject(), field).equals(value)) {
                return holder.getAsJsonObject();
            }
        }
        return null;
    }

    private static void update(JsonObject holder, JsonObject body) {
        for (String field : new String[]{"name", "device_id", "birthday", "sfera", "phone"}) {
            holder.addProperty(field, text(body, field));
        }
        holder.addProperty("cityid", String.valueOf(body.get("cityid").getAsInt()));
        holder.addProperty("sex", body.get("sex").getAsInt());
    }

    private boolean answered(String cardGuid, String pollKey) {
        for (JsonElement answer : data.getAsJsonArray("answers")) {
            JsonObject a = answer.getAsJsonObject();
            if (text(a, "card_guid").equals(cardGuid) && text(a, "tested").equals(pollKey)) {
                return true;
            }
        }
        return false;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static InputStream resource(String path) {
        return StubServer.class.getResourceAsStream(path);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
