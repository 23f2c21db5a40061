/*
 * Part of the stand-in for the app's server (see LocalServer): the paths the launch uses
 * (server time, operator and white-label settings, strings, countries, states).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class CoreRoutes {
    static void register(LocalServer server) {
        JSONObject data = server.data;

        server.route("servertime", request -> LocalServer.reply(200, new JSONObject()
                .put("servertime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("timestamp", System.currentTimeMillis() / 1000))
                // The session screen reads the time at the top level, in GMT like the *_utc fields.
                .put("servertime", gmt(new Date())));

        server.route("getoperatorsettings", request -> {
            JSONObject settings = new JSONObject(data.getJSONObject("operator_settings").toString());
            // Page addresses are kept as "VBOX/pages/..." and point at this server.
            for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (settings.optString(key).startsWith("VBOX/")) {
                    settings.put(key, settings.getString(key).replaceFirst("^VBOX", "http://" + server.address()));
                }
            }
            if ("1".equals(request.get("get_encrypted_parameter_param_name"))) {
                settings.put("encrypted_parameter_param_name", data.optString("encrypted_parameter_param_name", "ppparams"));
            }
            if (!"1".equals(request.get("get_pubnub_keys"))) {
                settings.remove("pubnub_publish_key");
                settings.remove("pubnub_subscribe_key");
            }
            return LocalServer.reply(200, settings);
        });

        server.route("getwhitelabelappsettings", request ->
                LocalServer.reply(200, data.getJSONObject("whitelabel_app_settings")));

        // 204 when the app already holds the current version of the texts.
        server.route("getstrings", request -> {
            JSONObject strings = data.getJSONObject("strings");
            if (strings.getString("0_version").equals(request.get("version"))) {
                return LocalServer.reply(204);
            }
            return LocalServer.reply(200, strings);
        });

        server.route("getcountries", request -> LocalServer.reply(200, data.getJSONArray("countries")));

        // The plate states of the countries named (comma-separated, as the operator setting
        // countriesInLPNentryStateSelect gives them) under "stateabbreviation"; 404 when none has states.
        server.route("getstates", request -> {
            JSONArray abbreviations = new JSONArray();
            for (String country : request.get("iso_code", "US").toUpperCase(Locale.US).split(",")) {
                JSONArray states = data.getJSONObject("states").optJSONArray(country.trim());
                for (int i = 0; states != null && i < states.length(); i++) {
                    abbreviations.put(states.getJSONObject(i).getString("abbreviation"));
                }
            }
            return abbreviations.length() == 0 ? LocalServer.reply(404)
                    : LocalServer.reply(200, new JSONObject().put("stateabbreviation", abbreviations));
        });
    }

    private static String gmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
