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
                .put("timestamp", System.currentTimeMillis() / 1000)));

        server.route("getoperatorsettings", request -> {
            JSONObject settings = new JSONObject(data.getJSONObject("operator_settings").toString());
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

        // 404 for a country with no states.
        server.route("getstates", request -> {
            JSONArray states = data.getJSONObject("states").optJSONArray(request.get("iso_code", "US").toUpperCase(Locale.US));
            return states == null ? LocalServer.reply(404) : LocalServer.reply(200, states);
        });
    }
}
