/*
 * Part of the stand-in for the app's server (see LocalServer): push registration. The device's
 * token is kept on the signed-in parker's record ("push"), where a push would be addressed.
 */
package backend;

import org.json.JSONObject;

class CoreAppRoutes {
    static void register(LocalServer server) {
        // 401 without a signed-in parker; 404 without a token.
        server.route("registerforpush", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String token = request.get("registrationid", "");
            if (token.isEmpty()) {
                return LocalServer.reply(404).put("reasonclient", "No registration id.");
            }
            request.parker.put("push", new JSONObject()
                    .put("registrationid", token)
                    .put("devicetype", request.get("devicetype", "android")));
            return LocalServer.reply(200);
        });
    }
}
