/*
 * Part of the stand-in for the app's server (see LocalServer): sign-up and sign-in. A code is
 * issued per request for a phone number or email address (kept in the "outbox" as the SMS, call or
 * email that would carry it) and only that code verifies it; a verified contact gets a
 * verification key ("verifications"), which names its parker before sign-in (ppverifiedparker).
 * New parkers go into "parkers" in the shape of the first one. Also the PIN update and reset,
 * the terms acceptance and the operator's terms, privacy and FAQ pages.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class OnboardingRoutes {
    private static final SecureRandom random = new SecureRandom();

    static void register(LocalServer server) {
        // One fresh three-digit code per request; a later request replaces the earlier code.
        server.route("requestverificationcode3", request -> {
            JSONObject contact = contact(request);
            if (contact == null) {
                return LocalServer.reply(400).put("reasonclient", "A phone number or email address is needed.");
            }
            String code = String.valueOf(100 + random.nextInt(900));
            codes(server).put(key(contact), code);
            server.list("outbox").put(new JSONObject(contact.toString())
                    .put("type", request.get("type", "SMS")).put("code", code));
            return LocalServer.reply(200);
        });

        server.route("verifyphonenumber3", request -> verify(server, request));
        server.route("verifyemail2", request -> verify(server, request));

        // A Facebook user (fb_id) is found or created and signed in; otherwise the verified
        // phone number or email address of ppverifiedparker gets its parker and PIN.
        server.route("saveparker", request -> {
            String facebookId = request.get("facebookid", "");
            if (!facebookId.isEmpty()) {
                JSONObject parker = find(server, "fb_id", facebookId);
                if (parker == null && !request.get("emailaddress", "").isEmpty()) {
                    parker = find(server, "emailaddress", request.get("emailaddress"));
                }
                if (parker == null) {
                    parker = create(server);
                }
                parker.put("fb_id", facebookId);
                for (String field : new String[]{"emailaddress", "firstname", "lastname", "gender"}) {
                    if (!request.get(field, "").isEmpty()) {
                        parker.put(field, request.get(field));
                    }
                }
                String verificationKey = "vk-" + UUID.randomUUID();
                verifications(server).put(verificationKey, new JSONObject().put("facebookid", facebookId));
                String sessionKey = UUID.randomUUID().toString();
                server.sessions.put(sessionKey, parker);
                return LocalServer.reply(200, new JSONObject().put("parkerid", parker.getString("parkerid"))
                        .put("ppsessiondata", sessionKey).put("ppverifiedparker", verificationKey));
            }

            JSONObject verified = verifications(server).optJSONObject(request.get("ppverifiedparker", ""));
            JSONObject contact = new JSONObject();
            if (!request.get("emailaddress", "").isEmpty()) {
                contact.put("emailaddress", request.get("emailaddress"));
            } else {
                contact.put("phonenumber", request.get("phone", "")).put("prefix", request.get("prefix", ""));
            }
            if (verified == null || !key(verified).equals(key(contact))) {
                return LocalServer.reply(401).put("reasonclient", "The phone number or email address is not verified.");
            }
            if (!request.get("pincode", "").matches("[0-9]{4}")) {
                return LocalServer.reply(400).put("reasonclient", "The PIN must be four digits.");
            }
            JSONObject parker = parker(server, verified);
            if (parker == null) {
                parker = create(server);
                if (contact.has("emailaddress")) {
                    parker.put("emailaddress", contact.getString("emailaddress"));
                } else {
                    parker.put("phonenumber", contact.getString("phonenumber")).put("prefix", contact.getString("prefix"))
                            .put("hasphonenumber", "1");
                }
            }
            parker.put("pin", request.get("pincode"));
            return LocalServer.reply(200, new JSONObject().put("parkerid", parker.getString("parkerid")));
        });

        // The verified parker may reset the PIN with a bypass id when no card is on file, or else
        // by entering its default card again.
        server.route("beginpinreset", request -> {
            JSONObject parker = request.parker != null ? request.parker : verifiedParker(server, request);
            if (parker == null) {
                return LocalServer.reply(401).put("reasonclient", "Verify your phone number or email address first.");
            }
            JSONArray cards = parker.getJSONObject("paymentmethods").getJSONArray("cards");
            if (cards.length() == 0) {
                String bypassId = "bp-" + UUID.randomUUID();
                parker.put("pinresetbypassid", bypassId);
                return LocalServer.reply(200, new JSONObject().put("bypassid", bypassId));
            }
            JSONObject card = cards.getJSONObject(0);
            for (int i = 0; i < cards.length(); i++) {
                if ("1".equals(cards.getJSONObject(i).optString("rank"))) {
                    card = cards.getJSONObject(i);
                }
            }
            parker.put("pinreset", new JSONObject().put("tail", card.optString("tail")).put("cardid", card.optString("cardid")));
            return LocalServer.reply(200, new JSONObject().put("newCardOk", false)
                    .put("cardDetails", new JSONObject().put("tail", card.optString("tail"))));
        });

        // Signed in: the PIN and any other account field given are stored on the parker. Before
        // sign-in the verified parker may only lock its PIN ("LOCK") or reset it (bypass id, or
        // its card confirmed since beginpinreset).
        server.route("updateaccountinfo", request -> {
            String pin = request.get("pincode", "");
            if (!pin.isEmpty() && !pin.matches("[0-9]{4}|LOCK")) {
                return LocalServer.reply(400).put("reasonclient", "The PIN must be four digits.");
            }
            JSONObject parker = request.parker;
            if (parker == null) {
                parker = verifiedParker(server, request);
                String bypassId = request.get("pinresetbypassid", "");
                boolean allowed = parker != null && ("LOCK".equals(pin)
                        || !bypassId.isEmpty() && bypassId.equals(parker.optString("pinresetbypassid"))
                        || !pin.isEmpty() && cardConfirmed(parker));
                if (!allowed) {
                    return LocalServer.reply(401).put("reasonclient", "Sign in first.");
                }
                if (!"LOCK".equals(pin)) {
                    parker.remove("pinresetbypassid");
                    parker.remove("pinreset");
                }
                parker.put("pin", pin);
                return LocalServer.reply(200);
            }
            for (Map.Entry<String, String> field : request.params.entrySet()) {
                switch (field.getKey()) {
                    case "pincode":
                        if (!pin.isEmpty()) {
                            parker.put("pin", pin);
                        }
                        break;
                    case "pinresetbypassid":
                    case "ppsessiondata":
                    case "ppverifiedparker":
                    case "phonedetailjson":
                        break;
                    default:
                        parker.put(field.getKey(), field.getValue());
                }
            }
            return LocalServer.reply(200);
        });

        // Needs a signed-in parker; clears the terms it was asked to accept.
        server.route("accepttermsandconditions", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401).put("reasonclient", "Sign in first.");
            }
            request.parker.put("term", new JSONArray());
            request.parker.put("termsaccepted", String.valueOf(System.currentTimeMillis() / 1000));
            return LocalServer.reply(200);
        });

        server.page("terms.html", page("Terms and Conditions",
                "By parking with this app you agree to pay the posted rate for the time you park."));
        server.page("privacy.html", page("Privacy Policy",
                "We keep your phone number, email address and parking history to run your account."));
        server.page("faq.html", page("Frequently Asked Questions",
                "How do I pay? Enter the zone number, choose a duration and confirm."));
    }

    /** The code must be the one last issued for the contact; it is used up and a key issued. */
    private static JSONObject verify(LocalServer server, LocalServer.Request request) throws Exception {
        JSONObject contact = contact(request);
        JSONObject codes = codes(server);
        if (contact == null || !codes.optString(key(contact)).equals(request.get("code"))) {
            return LocalServer.reply(404);
        }
        codes.remove(key(contact));
        String verificationKey = "vk-" + UUID.randomUUID();
        verifications(server).put(verificationKey, contact);
        JSONObject parker = parker(server, contact);
        JSONObject answer = new JSONObject().put("ppverifiedparker", verificationKey)
                .put("haspin", parker != null && !parker.optString("pin").isEmpty());
        if (parker != null) {
            answer.put("parkerid", parker.getString("parkerid"));
        }
        return LocalServer.reply(200, answer);
    }

    /** The email address, or the phone number (digits) with its prefix, of the request. */
    private static JSONObject contact(LocalServer.Request request) throws Exception {
        String email = request.get("email", "").trim().toLowerCase(Locale.US);
        if (email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return new JSONObject().put("emailaddress", email);
        }
        String phone = request.get("phonenumber", "").replaceAll("[^0-9]", "");
        if (email.isEmpty() && phone.length() >= 7) {
            return new JSONObject().put("phonenumber", phone).put("prefix", request.get("prefix", ""));
        }
        return null;
    }

    private static String key(JSONObject contact) {
        if (contact.has("facebookid")) {
            return "facebook:" + contact.optString("facebookid");
        }
        return contact.has("emailaddress") ? contact.optString("emailaddress").toLowerCase(Locale.US)
                : contact.optString("phonenumber");
    }

    private static JSONObject codes(LocalServer server) throws Exception {
        if (!server.data.has("verificationcodes")) {
            server.data.put("verificationcodes", new JSONObject());
        }
        return server.data.getJSONObject("verificationcodes");
    }

    private static JSONObject verifications(LocalServer server) throws Exception {
        if (!server.data.has("verifications")) {
            server.data.put("verifications", new JSONObject());
        }
        return server.data.getJSONObject("verifications");
    }

    /** The parker that the request's verification key names, or null. */
    static JSONObject verifiedParker(LocalServer server, LocalServer.Request request) throws Exception {
        JSONObject verified = verifications(server).optJSONObject(request.get("ppverifiedparker", ""));
        return verified == null ? null : parker(server, verified);
    }

    /** The parker with the contact's Facebook id, email address or phone number, or null. */
    private static JSONObject parker(LocalServer server, JSONObject contact) throws Exception {
        if (contact.has("facebookid")) {
            return find(server, "fb_id", contact.getString("facebookid"));
        }
        return contact.has("emailaddress") ? find(server, "emailaddress", contact.getString("emailaddress"))
                : find(server, "phonenumber", contact.getString("phonenumber"));
    }

    private static JSONObject find(LocalServer server, String field, String value) throws Exception {
        JSONArray parkers = server.list("parkers");
        for (int i = 0; i < parkers.length(); i++) {
            if (parkers.getJSONObject(i).optString(field).equalsIgnoreCase(value)) {
                return parkers.getJSONObject(i);
            }
        }
        return null;
    }

    /** A new parker with the next id, shaped like the first parker, all its fields empty. */
    private static JSONObject create(LocalServer server) throws Exception {
        JSONArray parkers = server.list("parkers");
        int id = 1000;
        for (int i = 0; i < parkers.length(); i++) {
            id = Math.max(id, Integer.parseInt(parkers.getJSONObject(i).getString("parkerid")));
        }
        JSONObject parker = parkers.length() > 0 ? emptied(parkers.getJSONObject(0)) : new JSONObject();
        parker.put("parkerid", String.valueOf(id + 1)).put("hasphonenumber", "0");
        parkers.put(parker);
        return parker;
    }

    private static JSONObject emptied(JSONObject template) throws Exception {
        JSONObject empty = new JSONObject();
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = template.get(key);
            empty.put(key, value instanceof JSONObject ? emptied((JSONObject) value)
                    : value instanceof JSONArray ? new JSONArray() : value instanceof String ? "" : value);
        }
        return empty;
    }

    /** Whether the parker entered again the card beginpinreset asked for (savepaymentcard3). */
    private static boolean cardConfirmed(JSONObject parker) {
        JSONObject reset = parker.optJSONObject("pinreset");
        return reset != null && reset.optBoolean("confirmed");
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }
}
