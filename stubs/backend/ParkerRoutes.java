/*
 * Part of the stand-in for the app's server (see LocalServer): sign-in with a PIN and the parker
 * status every screen reads. Parkers live in data.json's "parkers"; a session key is issued per
 * sign-in and names its parker on every later request (ppsessiondata).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

class ParkerRoutes {
    static void register(LocalServer server) {
        // The parker whose phone number or email is the contact info (any parker with that PIN
        // when none is given) and whose PIN matches.
        server.route("verifypin", request -> {
            JSONArray parkers = server.list("parkers");
            String contact = request.get("contactInfo", "");
            for (int i = 0; i < parkers.length(); i++) {
                JSONObject parker = parkers.getJSONObject(i);
                boolean known = contact.isEmpty() || contact.equals(parker.optString("phonenumber"))
                        || contact.equalsIgnoreCase(parker.optString("emailaddress"));
                if (known && parker.optString("pin").equals(request.get("pincode"))) {
                    String key = UUID.randomUUID().toString();
                    server.sessions.put(key, parker);
                    return LocalServer.reply(200, new JSONObject().put("ppsessiondata", key)
                            .put("term", parker.optJSONArray("term") != null ? parker.getJSONArray("term") : new JSONArray()));
                }
            }
            return LocalServer.reply(404).put("reasonclienttitle", "Login failed")
                    .put("reasonclient", "The PIN is not correct.");
        });

        // 401 without a signed-in parker; 302 when none of the parker's sessions is running.
        server.route("parkerstatus2", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject status = ParkerRoutes.status(request.parker);
            return LocalServer.reply(status.getJSONArray("sessions").length() > 0 ? 200 : 302, status);
        });
    }

    /**
     * The parker's record as the app reads it: no secrets, running sessions only (each with the
     * time parked so far), saved cards only (not those for one payment), and the zones of the
     * parker's sessions as recent zones, newest first, each once.
     */
    static JSONObject status(JSONObject parker) throws Exception {
        JSONObject status = new JSONObject(parker.toString());
        status.remove("pin");
        JSONArray cards = status.getJSONObject("paymentmethods").getJSONArray("cards");
        for (int i = cards.length() - 1; i >= 0; i--) {
            if ("1".equals(cards.getJSONObject(i).optString("useonce"))) {
                cards.remove(i);
            }
        }
        JSONArray running = new JSONArray();
        JSONArray sessions = status.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            if (!"1".equals(session.optString("stopped"))) {
                if (!session.optString("entrytime").isEmpty()) {
                    long entry = SessionRoutes.local(session.getString("entrytime")).getTime();
                    session.put("parkingdurationinsecs", Math.max(0, (System.currentTimeMillis() - entry) / 1000));
                }
                running.put(session);
            }
        }
        JSONArray recent = new JSONArray();
        Set<String> zones = new HashSet<>();
        for (int i = sessions == null ? -1 : sessions.length() - 1; i >= 0; i--) {
            JSONObject session = sessions.getJSONObject(i);
            if (zones.add(session.optString("zonenumber"))) {
                recent.put(new JSONObject().put("zonenumber", session.optString("zonenumber")).put("zonename", session.optString("zonename")));
            }
        }
        return status.put("sessions", running).put("recent_zones", recent);
    }
}
