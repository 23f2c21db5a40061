/*
 * Part of the stand-in for the app's server (see LocalServer): the parker's own account. Vehicles,
 * profile reads, history (built from the sessions kept on the parker), disputes and family
 * accounts live in the state and change with each call (profile saves are OnboardingRoutes'
 * updateaccountinfo). The mail and SMS the real server would send (receipts, invite codes) are
 * kept in the data's "outbox".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class AccountRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    static void register(LocalServer server) {
        JSONObject data = server.data;

        // ---- Vehicles ----

        server.route("getvehicletypes", request -> LocalServer.reply(200, server.list("vehicle_types")));

        // A plate must be given and not already be saved for the same state.
        server.route("saveparkervehicle", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String lpn = request.get("lpn", "").trim().toUpperCase(Locale.US);
            String state = request.get("state", "");
            if (lpn.isEmpty()) {
                return error(400, "Plate missing", "Please enter the licence plate.");
            }
            JSONArray vehicles = list(request.parker, "vehicles");
            for (int i = 0; i < vehicles.length(); i++) {
                JSONObject vehicle = vehicles.getJSONObject(i);
                if (vehicle.getString("lpn").equals(lpn) && stateOf(vehicle).equals(state)) {
                    return error(409, "Vehicle already saved", "The plate " + lpn + " is already one of your vehicles.");
                }
            }
            JSONObject vehicle = new JSONObject()
                    .put("id", nextId(data))
                    .put("lpn", lpn)
                    .put("name", request.get("friendlyname", ""))
                    .put("state", state.isEmpty() ? JSONObject.NULL : new JSONObject()
                            .put("abbreviation", state).put("name", stateName(data, state)))
                    .put("vehicle_type_id", Integer.parseInt(request.get("vehicle_type", "0")))
                    .put("fastpass_enabled", request.get("fastpass_enabled", "0"));
            vehicles.put(describe(vehicle));
            return LocalServer.reply(200, new JSONObject().put("vehicles", vehicles));
        });

        // Fields not sent (the type from the detail screen's FastPass toggle) are kept.
        server.route("updateparkervehicle", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray vehicles = list(request.parker, "vehicles");
            int index = indexOf(vehicles, "id", request.get("vehicleid"));
            if (index < 0) {
                return error(404, "Vehicle not found", "This vehicle is no longer saved.");
            }
            JSONObject vehicle = vehicles.getJSONObject(index);
            if (request.params.containsKey("friendlyname")) {
                vehicle.put("name", request.get("friendlyname"));
            }
            if (!request.get("fastpass_enabled", "").isEmpty()) {
                vehicle.put("fastpass_enabled", request.get("fastpass_enabled"));
            }
            if (!request.get("vehicle_type", "").isEmpty()) {
                vehicle.put("vehicle_type_id", Integer.parseInt(request.get("vehicle_type")));
            }
            describe(vehicle);
            return LocalServer.reply(200, new JSONObject().put("vehicles", vehicles));
        });

        server.route("deleteparkervehicle", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray vehicles = list(request.parker, "vehicles");
            int index = indexOf(vehicles, "id", request.get("vehicleid"));
            if (index < 0) {
                return error(404, "Vehicle not found", "This vehicle is no longer saved.");
            }
            vehicles.remove(index);
            return LocalServer.reply(200, new JSONObject().put("vehicles", vehicles));
        });

        // ---- Profile ----

        server.route("getaccountinfo", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject parker = request.parker;
            JSONObject info = new JSONObject();
            for (String key : new String[]{"firstname", "lastname", "emailaddress", "phonenumber", "fb_id",
                    "paddress", "paddress2", "paddresscity", "paddressstateabbreviation", "paddresszip"}) {
                info.put(key, parker.has(key) ? parker.get(key) : JSONObject.NULL);
            }
            return LocalServer.reply(200, info.put("parkerid", parker.optString("parkerid")));
        });

        server.route("linkfbtoparker", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            if (request.get("facebookid", "").isEmpty()) {
                return error(400, "Facebook", "No Facebook account was given.");
            }
            request.parker.put("fb_id", request.get("facebookid"));
            for (String key : new String[]{"firstname", "lastname", "emailaddress"}) {
                if (request.parker.optString(key).isEmpty() && !request.get(key, "").isEmpty()) {
                    request.parker.put(key, request.get(key));
                }
            }
            return LocalServer.reply(200);
        });

        // ---- History, receipts, disputes ----

        // Newest first; "upperlimit" entries from "lowerlimit" on.
        server.route("getparkerhistory", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray sessions = list(request.parker, "sessions");
            int from = Integer.parseInt(request.get("lowerlimit", "0"));
            int limit = Integer.parseInt(request.get("upperlimit", "20"));
            JSONArray history = new JSONArray();
            for (int i = sessions.length() - 1 - from; i >= 0 && history.length() < limit; i--) {
                history.put(historyEntry(data, sessions.getJSONObject(i)));
            }
            return LocalServer.reply(200, history);
        });

        // Mails the receipt of one of the parker's sessions to the parker's address (706: none).
        server.route("sendreceipt", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject session = findSession(request.parker, request.get("entryid"));
            if (session == null) {
                return LocalServer.reply(404).put("errorcode", 404);
            }
            String email = request.parker.optString("emailaddress");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                return LocalServer.reply(400).put("errorcode", 706);
            }
            server.list("outbox").put(new JSONObject().put("to", email).put("kind", "receipt")
                    .put("entryid", session.get("entryid"))
                    .put("fee", historyEntry(data, session).getString("formatted_totalfeeincents")));
            return LocalServer.reply(200).put("email", email);
        });

        // One dispute per entry; a citation is required.
        server.route("parkerdispute", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String entryId = request.get("parkerentryid", "");
            if (findSession(request.parker, entryId) == null || request.get("citation", "").trim().isEmpty()) {
                return LocalServer.reply(400);
            }
            JSONArray disputes = list(request.parker, "disputes");
            if (indexOf(disputes, "entryid", entryId) >= 0) {
                return LocalServer.reply(409);
            }
            disputes.put(new JSONObject().put("entryid", entryId)
                    .put("citation", request.get("citation").trim())
                    .put("comment", request.get("parkercomment", ""))
                    .put("emailaddress", request.get("emailaddress", request.parker.optString("emailaddress"))));
            return LocalServer.reply(200);
        });

        // ---- Family accounts ----

        server.route("createfamilyaccount", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String name = request.get("familyaccount_name", "").trim();
            String walletId = request.get("wallet_id", "");
            if (name.isEmpty()) {
                return error(400, "Family name", "Please enter a family name.");
            }
            JSONArray wallets = request.parker.getJSONObject("paymentmethods").getJSONArray("zonecash");
            if (indexOf(wallets, "id", walletId) < 0) {
                return error(400, "Wallet", "Choose one of your wallets to fund the family.");
            }
            JSONArray families = server.list("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                if (isOwner(family, request.parker) && !family.optBoolean("deleted")
                        && family.getString("name").equalsIgnoreCase(name)) {
                    return LocalServer.reply(409);
                }
            }
            families.put(new JSONObject()
                    .put("id", nextId(data))
                    .put("name", name)
                    .put("owner_id", request.parker.getString("parkerid"))
                    .put("wallet_id", walletId)
                    .put("contact_email", request.get("contactEmail", ""))
                    .put("members", new JSONArray())
                    .put("invites", new JSONArray())
                    .put("deleted", false)
                    .put("alerts_shown", new JSONArray()));
            sync(server);
            return LocalServer.reply(200);
        });

        server.route("deletefamilyaccount", request -> {
            JSONObject family = ownedFamily(server, request, request.get("familyAccountId"));
            if (family == null) {
                return LocalServer.reply(404);
            }
            family.put("deleted", true);
            family.put("invites", new JSONArray());
            sync(server);
            return LocalServer.reply(200);
        });

        // 858 already a member, 859 already invited, 860 not a valid contact, 861 the owner's own.
        server.route("sendfamilyaccountinvite", request -> {
            JSONObject family = ownedFamily(server, request, request.get("familyaccount_id"));
            if (family == null) {
                return LocalServer.reply(404).put("errorcode", 404);
            }
            String contact = request.get("invite_contact_info", "").trim();
            if (contact.contains("@")) {
                if (!contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return LocalServer.reply(400).put("errorcode", 860);
                }
                contact = contact.toLowerCase(Locale.US);
            } else if (!contact.matches("[0-9]{10}")) {
                return LocalServer.reply(400).put("errorcode", 860);
            }
            if (isContactOf(request.parker, contact)) {
                return LocalServer.reply(400).put("errorcode", 861);
            }
            JSONArray members = family.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.getJSONObject(i);
                if ("active".equals(member.getString("status")) && isContactOf(member, contact)) {
                    return LocalServer.reply(400).put("errorcode", 858);
                }
            }
            JSONArray invites = family.getJSONArray("invites");
            if (indexOf(invites, "contact_info", contact) >= 0) {
                return LocalServer.reply(400).put("errorcode", 859);
            }
            String code = newCode();
            invites.put(new JSONObject().put("id", nextId(data)).put("name", request.get("invite_name", ""))
                    .put("contact_info", contact).put("code", code));
            server.list("outbox").put(new JSONObject().put("to", contact)
                    .put("kind", contact.contains("@") ? "familyinvite_email" : "familyinvite_sms")
                    .put("prefix", request.get("prefix", "")).put("family", family.getString("name")).put("code", code));
            sync(server);
            return LocalServer.reply(200);
        });

        server.route("getfamilyaccounts", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject accounts = accountsOf(server, request.parker);
            JSONArray active = new JSONArray();
            JSONArray removed = new JSONArray();
            JSONArray deleted = new JSONArray();
            String parkerId = request.parker.getString("parkerid");
            JSONArray families = server.list("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                JSONObject member = memberOf(family, parkerId);
                if (member == null) {
                    continue;
                }
                boolean seen = indexOf(family.getJSONArray("alerts_shown"), "", parkerId) >= 0;
                boolean isActive = "active".equals(member.getString("status"));
                if (family.optBoolean("deleted")) {
                    if (isActive && !seen) {
                        deleted.put(brief(family));
                    }
                } else if (isActive) {
                    active.put(brief(family));
                } else if ("removed".equals(member.getString("status")) && !seen) {
                    removed.put(brief(family));
                }
            }
            return LocalServer.reply(200, new JSONObject()
                    .put("owned", accounts.getJSONArray("owned"))
                    .put("member", new JSONObject().put("active", active).put("removed", removed).put("deleted", deleted)));
        });

        // The parker has seen that the family was deleted or that they were removed from it.
        server.route("setparkerfamilyalertshown", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject family = byId(server.list("families"), request.get("family_id"));
            if (family == null) {
                return LocalServer.reply(404);
            }
            family.getJSONArray("alerts_shown").put(request.parker.getString("parkerid"));
            return LocalServer.reply(200);
        });

        server.route("getfamilyaccountownerdetails", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray parkers = server.list("parkers");
            int index = indexOf(parkers, "parkerid", request.get("ownerid"));
            if (index < 0) {
                return LocalServer.reply(404);
            }
            JSONObject owner = parkers.getJSONObject(index);
            String contact = owner.optString("emailaddress");
            return LocalServer.reply(200, new JSONObject()
                    .put("first_name", owner.opt("firstname") != null ? owner.get("firstname") : JSONObject.NULL)
                    .put("last_name", owner.opt("lastname") != null ? owner.get("lastname") : JSONObject.NULL)
                    .put("contact_info", contact.isEmpty() ? owner.optString("phonenumber") : contact));
        });

        // The owner removes a member; the member sees it once on the family list.
        server.route("deletefamilyaccountmember", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray families = server.list("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                JSONObject member = byId(family.getJSONArray("members"), request.get("memberid"));
                if (member != null && isOwner(family, request.parker) && "active".equals(member.getString("status"))) {
                    member.put("status", "removed");
                    sync(server);
                    return LocalServer.reply(200);
                }
            }
            return LocalServer.reply(404);
        });

        server.route("leavefamilyaccount", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject family = byId(server.list("families"), request.get("familyaccount_id"));
            JSONObject member = family == null ? null : memberOf(family, request.parker.getString("parkerid"));
            if (member == null || !"active".equals(member.getString("status"))) {
                return error(404, "Family account", "You are not a member of this family.");
            }
            member.put("status", "left");
            sync(server);
            return LocalServer.reply(200);
        });

        // The code of a pending invite makes the parker a member and uses the invite up.
        server.route("joinfamilyaccount", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String code = request.get("invite_code", "").trim();
            JSONArray families = server.list("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                JSONArray invites = family.getJSONArray("invites");
                for (int j = 0; j < invites.length(); j++) {
                    JSONObject invite = invites.getJSONObject(j);
                    if (family.optBoolean("deleted") || !invite.getString("code").equalsIgnoreCase(code)) {
                        continue;
                    }
                    if (isOwner(family, request.parker)) {
                        return error(400, "Family account", "You own this family account.").put("errorcode", 861);
                    }
                    JSONObject member = memberOf(family, request.parker.getString("parkerid"));
                    if (member != null && "active".equals(member.getString("status"))) {
                        return error(400, "Family account", "You are already a member of this family.").put("errorcode", 858);
                    }
                    if (member == null) {
                        member = new JSONObject().put("id", nextId(data)).put("parker_id", request.parker.getString("parkerid"));
                        family.getJSONArray("members").put(member);
                    }
                    String name = (request.parker.optString("firstname") + " " + request.parker.optString("lastname")).trim();
                    member.put("name", name.isEmpty() ? invite.optString("name") : name)
                            .put("emailaddress", request.parker.optString("emailaddress"))
                            .put("phonenumber", request.parker.optString("phonenumber"))
                            .put("status", "active");
                    int seen = indexOf(family.getJSONArray("alerts_shown"), "", request.parker.getString("parkerid"));
                    if (seen >= 0) {
                        family.getJSONArray("alerts_shown").remove(seen);
                    }
                    invites.remove(j);
                    sync(server);
                    return LocalServer.reply(200, brief(family));
                }
            }
            return LocalServer.reply(404);
        });

        // Answers with the owned families (under data, not data.familyaccounts).
        server.route("deletependingfamilyaccountinvite", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray families = server.list("families");
            for (int i = 0; i < families.length(); i++) {
                JSONObject family = families.getJSONObject(i);
                JSONArray invites = family.getJSONArray("invites");
                int index = indexOf(invites, "id", request.get("invite_id"));
                if (index >= 0 && isOwner(family, request.parker)) {
                    invites.remove(index);
                    sync(server);
                    return LocalServer.reply(200, new JSONObject().put("owned", accountsOf(server, request.parker).getJSONArray("owned")));
                }
            }
            return error(404, "Invite", "This invite is no longer pending.");
        });

        try {
            sync(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Helpers ----

    private static JSONObject error(int status, String title, String message) throws JSONException {
        return LocalServer.reply(status).put("reasonclienttitle", title).put("reasonclient", message);
    }

    /** A new id, unique within the state. */
    private static int nextId(JSONObject data) throws JSONException {
        int id = data.optInt("next_id", 7001);
        data.put("next_id", id + 1);
        return id;
    }

    private static String newCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        }
        return code.toString();
    }

    private static JSONArray list(JSONObject owner, String key) throws JSONException {
        if (!owner.has(key) || owner.isNull(key)) {
            owner.put(key, new JSONArray());
        }
        return owner.getJSONArray(key);
    }

    /** Index of the item whose key (or, for an empty key, the item itself) reads as value; -1 if none. */
    private static int indexOf(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < items.length(); i++) {
            Object item = key.isEmpty() ? items.get(i) : ((JSONObject) items.get(i)).opt(key);
            if (item != null && value.equalsIgnoreCase(String.valueOf(item))) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject byId(JSONArray items, String id) throws JSONException {
        int index = indexOf(items, "id", id);
        return index < 0 ? null : items.getJSONObject(index);
    }

    private static String stateOf(JSONObject vehicle) {
        JSONObject state = vehicle.optJSONObject("state");
        return state == null ? "" : state.optString("abbreviation");
    }

    private static String stateName(JSONObject data, String abbreviation) throws JSONException {
        JSONObject countries = data.getJSONObject("states");
        for (java.util.Iterator<String> keys = countries.keys(); keys.hasNext(); ) {
            JSONArray states = countries.getJSONArray(keys.next());
            int index = indexOf(states, "abbreviation", abbreviation);
            if (index >= 0) {
                return states.getJSONObject(index).getString("name");
            }
        }
        return abbreviation;
    }

    /** Sets the label the lists show: "name (PLATE STATE)", or the plate and state alone. */
    private static JSONObject describe(JSONObject vehicle) throws JSONException {
        String plate = (vehicle.getString("lpn") + " " + stateOf(vehicle)).trim();
        String name = vehicle.optString("name");
        return vehicle.put("fulldisplaydetails", name.isEmpty() ? plate : name + " (" + plate + ")");
    }

    private static JSONObject findSession(JSONObject parker, String entryId) throws JSONException {
        JSONArray sessions = list(parker, "sessions");
        int index = indexOf(sessions, "entryid", entryId);
        return index < 0 ? null : sessions.getJSONObject(index);
    }

    /**
     * A session as the history lists it. Sessions may already carry the history keys (the seed
     * does); otherwise they are made from the session's own fields and its zone.
     */
    private static JSONObject historyEntry(JSONObject data, JSONObject session) throws JSONException, ParseException {
        JSONObject entry = new JSONObject(session.toString());
        entry.put("active", "1".equals(session.optString("stopped")) ? "0" : "1");
        if (!entry.has("formatted_entrytime")) {
            entry.put("formatted_entrytime", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US)
                    .format(SessionRoutes.local(session.getString("entrytime"))));
        }
        if (!entry.has("formatted_totalfeeincents")) {
            int cents = session.optInt("totalfeeincents", session.optInt("currentfeeincents", 0));
            entry.put("formatted_totalfeeincents", String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100));
        }
        entry.put("zonetype", session.optString("zonetype", "on street"));
        if (!entry.has("historydetailitems") && entry.has("confirmationitems")) {
            entry.put("historydetailitems", entry.get("confirmationitems"));
        }
        if (!entry.has("historydetailitems")) {
            JSONArray items = new JSONArray();
            String plate = session.optString("licenseplatenumber");
            if (!plate.isEmpty()) {
                items.put(new JSONObject().put("namelabel", "Vehicle").put("namevalue", plate));
            }
            items.put(new JSONObject().put("namelabel", "Start").put("namevalue", session.optString("entrytime")));
            if (session.has("exittime")) {
                items.put(new JSONObject().put("namelabel", "End").put("namevalue", session.optString("exittime")));
            }
            entry.put("historydetailitems", items);
        }
        if (entry.optJSONObject("zone_data") == null || entry.getJSONObject("zone_data").optJSONObject("operator_settings") == null) {
            JSONObject settings = new JSONObject().put("disputeticketenabled", "1").put("payticketenabled", "0")
                    .put("sessionfixenabled", "0");
            entry.put("zone_data", new JSONObject().put("operator_settings", settings));
        }
        return entry;
    }

    private static boolean isOwner(JSONObject family, JSONObject parker) throws JSONException {
        return family.getString("owner_id").equals(parker.getString("parkerid"));
    }

    private static JSONObject ownedFamily(LocalServer server, LocalServer.Request request, String id) throws JSONException {
        JSONObject family = request.parker == null ? null : byId(server.list("families"), id);
        return family != null && isOwner(family, request.parker) && !family.optBoolean("deleted") ? family : null;
    }

    private static JSONObject memberOf(JSONObject family, String parkerId) throws JSONException {
        int index = indexOf(family.getJSONArray("members"), "parker_id", parkerId);
        return index < 0 ? null : family.getJSONArray("members").getJSONObject(index);
    }

    /** Whether the email address or the 10-digit phone number is the person's. */
    private static boolean isContactOf(JSONObject person, String contact) {
        return contact.equalsIgnoreCase(person.optString("emailaddress")) || contact.equals(person.optString("phonenumber"));
    }

    private static JSONObject brief(JSONObject family) throws JSONException {
        return new JSONObject().put("id", family.get("id")).put("name", family.get("name"))
                .put("owner_id", family.get("owner_id")).put("wallet_id", family.get("wallet_id"));
    }

    /** The parker's families: owned (with members and pending invites) and those they belong to. */
    private static JSONObject accountsOf(LocalServer server, JSONObject parker) throws JSONException {
        JSONArray owned = new JSONArray();
        JSONArray member = new JSONArray();
        JSONArray families = server.list("families");
        for (int i = 0; i < families.length(); i++) {
            JSONObject family = families.getJSONObject(i);
            if (family.optBoolean("deleted")) {
                continue;
            }
            if (isOwner(family, parker)) {
                JSONArray active = new JSONArray();
                JSONArray members = family.getJSONArray("members");
                for (int j = 0; j < members.length(); j++) {
                    JSONObject familyMember = members.getJSONObject(j);
                    if ("active".equals(familyMember.getString("status"))) {
                        active.put(new JSONObject().put("id", familyMember.get("id")).put("name", familyMember.optString("name"))
                                .put("emailaddress", familyMember.optString("emailaddress")).put("phonenumber", familyMember.optString("phonenumber")));
                    }
                }
                JSONArray pending = new JSONArray();
                JSONArray invites = family.getJSONArray("invites");
                for (int j = 0; j < invites.length(); j++) {
                    JSONObject invite = invites.getJSONObject(j);
                    pending.put(new JSONObject().put("id", invite.get("id")).put("name", invite.optString("name"))
                            .put("contact_info", invite.getString("contact_info")));
                }
                owned.put(brief(family).put("members", new JSONObject().put("active", active))
                        .put("invites", new JSONObject().put("pending", pending)));
            } else {
                JSONObject membership = memberOf(family, parker.getString("parkerid"));
                if (membership != null && "active".equals(membership.getString("status"))) {
                    member.put(brief(family));
                }
            }
        }
        return new JSONObject().put("owned", owned).put("member", member);
    }

    /** Refreshes "familyaccounts" on every parker record, which the parker status returns. */
    private static void sync(LocalServer server) throws JSONException {
        JSONArray parkers = server.list("parkers");
        for (int i = 0; i < parkers.length(); i++) {
            parkers.getJSONObject(i).put("familyaccounts", accountsOf(server, parkers.getJSONObject(i)));
        }
    }
}
