/*
 * Stand-in for the app's server API, which can't be had here: a small working replacement on
 * 127.0.0.1 (JDK HttpServer, port 0), with in-memory state seeded from stubs/backend/data.json.
 * It reads requests the way RestService sends them (form fields; the encrypted field is the
 * Base64 of the url-encoded params; ppsessiondata is the session key) and answers every path with
 * a JSON object holding an integer "status", computed from the request and its state.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class LocalServer {
    /** One endpoint: the request's fields in, the JSON answer out. */
    public interface Route {
        JSONObject handle(Request request) throws Exception;
    }

    /** The fields of one request, with the parker its session key belongs to (or null). */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final JSONObject parker;

        Request(String path, Map<String, String> params, JSONObject parker) {
            this.path = path;
            this.params = params;
            this.parker = parker;
        }

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String fallback) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? fallback : value;
        }
    }

    /** The seed data and everything the calls change. */
    public final JSONObject data;
    /** Parkers by session key. */
    public final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    /** Static HTML pages served under /pages/, by file name. */
    private final Map<String, String> pages = new HashMap<>();
    private final HttpServer server;

    private LocalServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        CoreRoutes.register(this);
        ParkerRoutes.register(this);
        GatedRoutes.register(this);
        CoreAppRoutes.register(this);
        SessionRoutes.register(this);
        AccountRoutes.register(this);
        PaymentRoutes.register(this);
        ZoneRoutes.register(this);
        OnboardingRoutes.register(this);
    }

    /** Starts a server with fresh state from the data file. */
    public static LocalServer start() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), StandardCharsets.UTF_8);
        try {
            LocalServer local = new LocalServer(new JSONObject(text));
            local.server.start();
            return local;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** The host and port, as AppData VIRTUAL_BOX_URL takes it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Serves html at /pages/name (the operator's terms, privacy and FAQ pages, say). */
    public void page(String name, String html) {
        pages.put(name, html);
    }

    public static JSONObject reply(int status) {
        try {
            return new JSONObject().put("status", status);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONObject reply(int status, Object data) throws org.json.JSONException {
        return reply(status).put("data", data);
    }

    /** Key of an answer that is an HTML page (a page the app shows in a WebView), sent as is. */
    public static final String HTML = "html_page";

    public static JSONObject htmlReply(String html) throws org.json.JSONException {
        return reply(200).put(HTML, html);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/pages/") && pages.containsKey(name)) {
            byte[] html = pages.get(name).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(html);
            }
            return;
        }
        JSONObject answer;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String encrypted = params.remove(data.optString("encrypted_parameter_param_name", "ppparams"));
            if (encrypted != null) {
                params.putAll(parseForm(new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8)));
            }
            Route route = routes.get(name);
            if (route == null) {
                answer = reply(404).put("reasonclient", "Unknown path " + name);
            } else {
                Request request = new Request(name, params, sessions.get(params.get("ppsessiondata")));
                synchronized (this) {
                    answer = route.handle(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = reply(500);
        }
        boolean html = answer.has(HTML);
        byte[] body = (html ? answer.optString(HTML) : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The array under key in the data, created empty when missing. */
    public JSONArray list(String key) throws org.json.JSONException {
        if (!data.has(key)) {
            data.put(key, new JSONArray());
        }
        return data.getJSONArray(key);
    }
}
