// Stand-in for the device events server the app talks to, which is not available here: an HTTPS
// server, with the self-signed certificate for server.example in events-tls.p12 beside this
// folder (the tests' and start command's JVM trust it by javax.net.ssl.trustStore), answering GET /sdk/?svc=add_event&access_token=...&params=... as device_event.api sends it
// (params: the JSON of QueryDeviceEvent, unit_id/event/time). It keeps the events it accepted.
package net.quasanor.prometheus.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EventsServer {
    public record Event(String accessToken, String unitId, String event, long time) {}

    public static final String TLS_KEYSTORE = "stubs/servers/events-tls.p12";
    public static final String TLS_PASSWORD = "stubs-tls";

    private final HttpsServer server;
    private final List<Event> events = new CopyOnWriteArrayList<>();

    public EventsServer(int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/sdk/", this::handle);
    }

    public void start() {
        server.start();
        log("listening on https port " + getPort());
    }

    private static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(StubServers.projectFile(TLS_KEYSTORE))) {
            keys.load(in, TLS_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, TLS_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public void stop() { server.stop(0); }

    public int getPort() { return server.getAddress().getPort(); }

    /** Events accepted, in arrival order. */
    public List<Event> events() { return events; }

    private void handle(HttpExchange exchange) throws IOException {
        log("in  " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String token = query.getOrDefault("access_token", "");
        if (token.isEmpty()) {
            reply(exchange, 401, error(null, "Access token required"));
            return;
        }
        if (!"add_event".equals(query.get("svc"))) {
            reply(exchange, 200, error(0, "Unknown service " + query.get("svc")));
            return;
        }
        Event event;
        try {
            JsonObject params = JsonParser.parseString(query.getOrDefault("params", "")).getAsJsonObject();
            String unitId = params.has("unit_id") ? params.get("unit_id").getAsString() : "";
            if (unitId.isEmpty()) {
                reply(exchange, 200, error(9, "Invalid unit id"));
                return;
            }
            event = new Event(token, unitId, params.get("event").getAsString(), params.get("time").getAsLong());
        } catch (RuntimeException e) {
            reply(exchange, 200, error(28, "Invalid params: " + e.getMessage()));
            return;
        }
        events.add(event);
        JsonObject ok = new JsonObject();
        ok.addProperty("status", 1);
        reply(exchange, 200, ok);
    }

    /** Error body: {"error":code,"msg":text}; without a code (HTTP errors) only msg. */
    private static JsonObject error(Integer code, String msg) {
        JsonObject o = new JsonObject();
        if (code != null) o.addProperty("error", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        log("out " + status + " " + body);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void log(String s) {
        System.out.println("[events] " + s);
    }
}
