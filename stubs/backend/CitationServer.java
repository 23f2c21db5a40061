/*
 * Stand-in for the operator's citation service, which the app reaches outside its own server at
 * https://[<rmc subdomain>.]<prod_rmc_domain>/ (no port, so 443): the API under /api/
 * (index.php/getstrings, index.php/getstates, violation_index.php/searchviolation, and
 * violation_index.php/payviolation, which the payment page calls) and the payment page itself at
 * /. It is a JDK HttpsServer on 127.0.0.1:443 with a self-signed certificate made with keytool at
 * start; whoever runs it points the host name at 127.0.0.1 (jdk.net.hosts.file) and trusts
 * trustedContext(). Citations live in the backend's data ("citations": {number, lpn, stateid,
 * vin, amountincents, description, paid}), states in "citation_states", labels in
 * "citation_strings"; a payment is charged to the card of the parker whose session key is the
 * ppsessiondata cookie (or field).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CitationServer {
    private static final char[] PASSWORD = "citation".toCharArray();
    private static KeyStore keyStore;

    private final LocalServer backend;
    private final HttpsServer server;

    private CitationServer(LocalServer backend, int port) throws Exception {
        this.backend = backend;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::serve);
    }

    /** Serves the citation service for the backend's data on 127.0.0.1:443. */
    public static CitationServer start(LocalServer backend) throws Exception {
        CitationServer citations = new CitationServer(backend, 443);
        citations.server.start();
        return citations;
    }

    public void stop() {
        server.stop(0);
    }

    /** A TLS context that trusts this server's certificate (and only it). */
    public static SSLContext trustedContext() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        Certificate certificate = keyStore().getCertificate("citation");
        trusted.setCertificateEntry("citation", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** The self-signed key pair for the service's host names, made once per JVM with keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("citation", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "citation", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=rmcpay.example", "-ext", "SAN=dns:rmcpay.example,dns:*.rmcpay.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        if (!path.startsWith("/api/")) {
            body = PAGE.getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            JSONObject answer;
            try {
                Map<String, String> params = LocalServer.parseForm(exchange.getRequestURI().getRawQuery());
                params.putAll(LocalServer.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String cookies = exchange.getRequestHeaders().getFirst("Cookie");
                for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
                    if (cookie.startsWith("ppsessiondata=") && !params.containsKey("ppsessiondata")) {
                        params.put("ppsessiondata", cookie.substring("ppsessiondata=".length()));
                    }
                }
                synchronized (backend) {
                    answer = answer(path.substring("/api/".length()), params);
                }
            } catch (Exception e) {
                e.printStackTrace();
                answer = LocalServer.reply(500);
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "index.php/getstrings":
                return LocalServer.reply(200, backend.data.getJSONObject("citation_strings"));
            case "index.php/getstates":
                return LocalServer.reply(200, backend.list("citation_states"));
            case "violation_index.php/searchviolation": {
                JSONArray found = search(params);
                return found.length() == 0 ? LocalServer.reply(404) : LocalServer.reply(200, found);
            }
            case "violation_index.php/payviolation": {
                JSONObject parker = backend.sessions.get(params.get("ppsessiondata"));
                if (parker == null) {
                    return LocalServer.reply(401);
                }
                JSONObject citation = citation(params.get("violationnumber"));
                if (citation == null) {
                    return LocalServer.reply(404).put("reasonclient", "No citation has this number.");
                }
                if ("1".equals(citation.optString("paid"))) {
                    return LocalServer.reply(409).put("reasonclient", "This citation has already been paid.");
                }
                JSONArray cards = parker.getJSONObject("paymentmethods").optJSONArray("cards");
                if (cards == null || cards.length() == 0) {
                    return LocalServer.reply(101).put("reasonclient", "Add a payment card to pay the citation.");
                }
                citation.put("paid", "1").put("paidby", parker.getString("parkerid"))
                        .put("cardid", cards.getJSONObject(0).getString("cardid"));
                return LocalServer.reply(200, new JSONObject().put("amountincents", citation.getInt("amountincents")));
            }
            default:
                return LocalServer.reply(404);
        }
    }

    /** Unpaid citations matching the number, the plate in the state, or the VIN. */
    private JSONArray search(Map<String, String> params) throws JSONException {
        JSONArray found = new JSONArray();
        JSONArray citations = backend.list("citations");
        String number = params.get("violationnumber");
        String lpn = params.get("lpn");
        String vin = params.get("vin");
        for (int i = 0; i < citations.length(); i++) {
            JSONObject citation = citations.getJSONObject(i);
            boolean match = number != null && number.equalsIgnoreCase(citation.optString("number"))
                    || lpn != null && lpn.equalsIgnoreCase(citation.optString("lpn"))
                    && citation.optString("stateid").equals(params.get("stateid"))
                    || vin != null && vin.equalsIgnoreCase(citation.optString("vin"));
            if (match && !"1".equals(citation.optString("paid"))) {
                found.put(citation);
            }
        }
        return found;
    }

    private JSONObject citation(String number) throws JSONException {
        JSONArray citations = backend.list("citations");
        for (int i = 0; number != null && i < citations.length(); i++) {
            if (number.equalsIgnoreCase(citations.getJSONObject(i).optString("number"))) {
                return citations.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The payment page: it reads the search from the #results fragment, lists what
     * searchviolation finds, pays with payviolation and then hands back to the app.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pay a citation</title></head>"
            + "<body><h1>Citations</h1><ul id=\"results\"></ul><script>\n"
            + "function post(path, fields) {\n"
            + "  return fetch('/api/violation_index.php/' + path, {method: 'POST', credentials: 'include',\n"
            + "    headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(fields)})\n"
            + "    .then(function (r) { return r.json(); });\n"
            + "}\n"
            + "function pay(number) {\n"
            + "  post('payviolation', {violationnumber: number}).then(function (answer) {\n"
            + "    if (answer.status === 200 && window.PPInApp) { PPInApp.doneWithTicketing(); }\n"
            + "    else { alert(answer.reasonclient || 'Payment failed'); }\n"
            + "  });\n"
            + "}\n"
            + "function show() {\n"
            + "  var hash = location.hash;\n"
            + "  if (hash.indexOf('#results?') !== 0) { return; }\n"
            + "  if (window.PPInApp) { PPInApp.setHeading('Citations'); }\n"
            + "  post('searchviolation', Object.fromEntries(new URLSearchParams(hash.substring(9)))).then(function (answer) {\n"
            + "    var list = document.getElementById('results');\n"
            + "    list.innerHTML = '';\n"
            + "    (answer.data || []).forEach(function (c) {\n"
            + "      var item = document.createElement('li');\n"
            + "      item.textContent = c.number + ' ' + c.description + ' $' + (c.amountincents / 100).toFixed(2) + ' ';\n"
            + "      var button = document.createElement('button');\n"
            + "      button.textContent = 'Pay';\n"
            + "      button.onclick = function () { pay(c.number); };\n"
            + "      item.appendChild(button);\n"
            + "      list.appendChild(item);\n"
            + "    });\n"
            + "  });\n"
            + "}\n"
            + "function setImageFile(files) {}\n"
            + "window.onhashchange = show;\n"
            + "show();\n"
            + "</script></body></html>";
}
