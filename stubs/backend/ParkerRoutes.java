/*
 * Part of the stand-in for the app's server (see LocalServer): sign-in with a PIN and the parker
 * status every screen reads. Parkers live in data.json's "parkers"; a session key is issued per
 * sign-in and names its parker on every later request (ppsessiondata).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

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

    /** The parker's record as the app reads it: no secrets, running sessions only. */
    static JSONObject status(JSONObject parker) throws org.json.JSONException {
        JSONObject status = new JSONObject(parker.toString());
        status.remove("pin");
        JSONArray running = new JSONArray();
        JSONArray sessions = parker.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            if (!"1".equals(sessions.getJSONObject(i).optString("stopped"))) {
                running.put(sessions.getJSONObject(i));
            }
        }
        return status.put("sessions", running);
    }
}
