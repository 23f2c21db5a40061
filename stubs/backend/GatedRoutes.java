/*
 * Part of the stand-in for the app's server (see LocalServer): gated garages (QR entry tokens,
 * tickets, their quotes and sessions), validation codes, eligibility deals, tickets paid from the
 * history and the support e-mail. The garage's gate reader is not the app's: gateEntry / gateExit
 * are what it would do, and its events reach the app on PubNub (Pubnub.publishToChannel).
 * Seed data in data.json: operator setting "gated_parking", zones of type "1", "gated_tickets"
 * ({barcode, zoneid, entered_minutes_ago}), "validation_codes" ({code, amountincents}),
 * "eligibility_deals" (the deal fields the app reads plus "members", the partner's ids allowed
 * to enroll) and "pay_tickets" ({number, amountincents, payable, expired, paid}), which the
 * ticket screen reaches through PRestService.callApiFunction ("queryticket", "payticket").
 */
package backend;

import com.pubnub.api.Pubnub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class GatedRoutes {
    private static final int FIRST_ENTRY_ID = 90001;

    static void register(LocalServer server) {
        try {
            new SupportDesk(server);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        // A token for the QR code the gate reads, tied to the parker, the card and the device.
        server.route("generategatedidentifier", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            if (card(request.parker, request.get("cardId", "")) == null) {
                return error(404, "No card", "Choose one of your cards to enter the garage.");
            }
            String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            server.list("gated_identifiers").put(new JSONObject().put("token", token)
                    .put("parkerid", request.parker.getString("parkerid"))
                    .put("cardid", request.get("cardId")).put("deviceid", request.get("deviceId", "")));
            return LocalServer.reply(200, new JSONObject().put("userToken", token));
        });

        // 200 with the ticket (and its garage) the first time; 204 when it already pays for a
        // running session of this parker; 404 unknown; 409 once its session has ended.
        server.route("scangatedticket", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject ticket = find(server.list("gated_tickets"), "barcode", request.get("ticketbarcode", ""));
            if (ticket == null) {
                return error(404, "Ticket not found", "This ticket is not from a garage we know.");
            }
            JSONObject session = sessionOf(server, "ticketid", ticket.getString("barcode"));
            if (session != null && "1".equals(session.optString("stopped"))) {
                return error(409, "Ticket used", "This ticket has already been paid for.");
            }
            if (session != null) {
                return LocalServer.reply(204);
            }
            String zoneId = request.get("zoneid", ticket.getString("zoneid"));
            if (!zoneId.equals(ticket.getString("zoneid"))) {
                return error(404, "Wrong garage", "This ticket is from another garage.");
            }
            return LocalServer.reply(200, new JSONObject().put("ticketid", ticket.getString("barcode"))
                    .put("zone", find(server.list("zones"), "zoneid", zoneId)));
        });

        // The price of the stay so far, less the validation codes among the payment options.
        server.route("quotegatedparking", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject ticket = find(server.list("gated_tickets"), "barcode", request.get("ticketid", ""));
            if (ticket == null) {
                return error(404, "Ticket not found", "Scan your ticket again.");
            }
            JSONObject zone = find(server.list("zones"), "zoneid", ticket.getString("zoneid"));
            int price = price(zone, minutesSince(ticket));
            int discount = Math.min(price, validationAmount(server, request.get("paymentoptions", "[]")));
            if (discount < 0) {
                return error(404, "Invalid code", "This validation code is not valid or has been used.");
            }
            return LocalServer.reply(200).put("confirmationitems", gatedItems(zone, ticket, price, discount));
        });

        // Charges the stay and opens the session the exit gate will read.
        server.route("startgatedparking", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject ticket = find(server.list("gated_tickets"), "barcode", request.get("ticketid", ""));
            if (ticket == null || sessionOf(server, "ticketid", ticket.getString("barcode")) != null) {
                return error(303, "Ticket", "This ticket can't start a session.").put("errorcode", 303);
            }
            JSONArray options = new JSONArray(request.get("paymentoptions", "[]"));
            JSONObject payment = options.length() > 0 ? options.getJSONObject(0) : new JSONObject();
            if ("1".equals(payment.optString("billingtypeid")) && card(request.parker, payment.optString("cardid")) == null) {
                return error(101, "No card", "Add a payment card to park.").put("errorcode", 101);
            }
            JSONObject zone = find(server.list("zones"), "zoneid", ticket.getString("zoneid"));
            int price = price(zone, minutesSince(ticket));
            int discount = Math.min(price, validationAmount(server, options.toString()));
            if (discount < 0) {
                return error(404, "Invalid code", "This validation code is not valid or has been used.").put("errorcode", 404);
            }
            // What a code leaves of the stay goes on the card sent with it, else on the default card.
            if (discount > 0 && discount < price) {
                JSONObject card = defaultCard(request.parker);
                for (int i = 0; i < options.length(); i++) {
                    if ("1".equals(options.getJSONObject(i).optString("billingtypeid"))) {
                        card = card(request.parker, options.getJSONObject(i).optString("cardid"));
                    }
                }
                if (card == null) {
                    return error(101, "No card", "Add a payment card to park.").put("errorcode", 101);
                }
                payment = new JSONObject().put("billingtypeid", "1").put("cardid", card.getString("cardid"));
            }
            redeem(server, options, discount);
            Date entry = new Date(System.currentTimeMillis() - minutesSince(ticket) * 60000L);
            JSONObject session = newSession(server, request.parker, zone, entry, "qrgated")
                    .put("ticketid", ticket.getString("barcode"))
                    .put("currentfeeincents", String.valueOf(price - discount))
                    .put("payment", payment)
                    .put("confirmationitems", gatedItems(zone, ticket, price, discount));
            return LocalServer.reply(200, session);
        });

        // A validation code lowers the fee of a running session, once.
        server.route("validate2", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject session = null;
            JSONArray sessions = request.parker.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject candidate = sessions.getJSONObject(i);
                if (candidate.optString("entryid").equals(request.get("parkerentryid"))
                        && !"1".equals(candidate.optString("stopped"))) {
                    session = candidate;
                }
            }
            if (session == null) {
                return error(303, "No session", "This parking session is no longer running.");
            }
            JSONObject code = find(server.list("validation_codes"), "code", request.get("validationcode", "").trim());
            if (code == null || code.optBoolean("used")) {
                return error(404, "Invalid code", code == null ? "This validation code is not valid."
                        : "This validation code has already been used.");
            }
            // A garage stay entered by QR code is priced at the exit gate, which deducts it then.
            int fee = Integer.parseInt(session.optString("currentfeeincents", "0"));
            boolean atExit = "qrgated".equals(session.optString("entryexittype")) && !session.has("ticketid");
            int amount = atExit ? code.getInt("amountincents") : Math.min(fee, code.getInt("amountincents"));
            code.put("used", true);
            JSONObject validation = session.optJSONObject("validation");
            int validated = validation == null ? 0 : Integer.parseInt(validation.optString("validatedamountincents", "0"));
            session.put("validation", new JSONObject().put("validatedamountincents", String.valueOf(validated + amount)));
            session.put("currentfeeincents", String.valueOf(atExit ? fee : fee - amount));
            SessionRoutes.showPaid(session);
            return LocalServer.reply(200);
        });

        // Deals the operator offers; 404 when there are none.
        server.route("getallavailabledeals", request -> {
            JSONArray deals = new JSONArray();
            JSONArray all = server.list("eligibility_deals");
            for (int i = 0; i < all.length(); i++) {
                deals.put(publicDeal(all.getJSONObject(i)).put("default", JSONObject.NULL));
            }
            return deals.length() == 0 ? LocalServer.reply(404) : LocalServer.reply(200, deals);
        });

        // The parker's own deals, "default" "1" for the active one; 404 when none.
        server.route("getidentifiers", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray own = eligibilities(request.parker);
            JSONArray deals = new JSONArray();
            for (int i = 0; i < own.length(); i++) {
                JSONObject mine = own.getJSONObject(i);
                JSONObject deal = find(server.list("eligibility_deals"), "verification_id", mine.getString("verification_id"));
                deals.put(publicDeal(deal).put("identifier", mine.getString("identifier"))
                        .put("default", mine.getString("default")));
            }
            return deals.length() == 0 ? LocalServer.reply(404) : LocalServer.reply(200, deals);
        });

        // Enrolls the parker with the partner's id when the partner lists it; the first deal
        // becomes the active one.
        server.route("getassociates", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject deal = find(server.list("eligibility_deals"), "verification_id", request.get("verification_type_id", ""));
            String identifier = request.get("eligibility_identifier", "").trim();
            if (deal == null || !contains(deal.optJSONArray("members"), identifier)) {
                return error(404, "Not eligible", "The partner does not know this id.");
            }
            JSONArray own = eligibilities(request.parker);
            for (int i = 0; i < own.length(); i++) {
                if (own.getJSONObject(i).getString("verification_id").equals(deal.getString("verification_id"))) {
                    return error(409, "Already enrolled", "You are already enrolled in this deal.");
                }
            }
            own.put(new JSONObject().put("verification_id", deal.getString("verification_id"))
                    .put("identifier", identifier).put("default", own.length() == 0 ? "1" : "0"));
            return LocalServer.reply(200);
        });

        server.route("setdefaultdeal", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray own = eligibilities(request.parker);
            JSONObject chosen = find(own, "identifier", request.get("identifier", ""));
            if (chosen == null) {
                return error(404, "No deal", "You are not enrolled in this deal.");
            }
            for (int i = 0; i < own.length(); i++) {
                own.getJSONObject(i).put("default", own.getJSONObject(i) == chosen ? "1" : "0");
            }
            return LocalServer.reply(200);
        });

        // A support chat transcript nobody answered, kept as the mail sent to the support desk.
        server.route("emailsupport", request -> {
            if (request.get("msg", "").trim().isEmpty()) {
                return error(400, "Empty", "Nothing to send.");
            }
            server.list("support_emails").put(new JSONObject()
                    .put("parkerid", request.parker != null ? request.parker.getString("parkerid") : JSONObject.NULL)
                    .put("msg", request.get("msg")));
            return LocalServer.reply(200);
        });

        // A ticket looked up before paying: its amount, or the error code why it can't be paid.
        server.route("queryticket", request -> {
            JSONObject ticket = find(server.list("pay_tickets"), "number", request.get("ticketnumber", "").trim());
            JSONObject refused = ticketRefusal(ticket);
            return refused != null ? refused
                    : LocalServer.reply(200, new JSONObject().put("amountincents", ticket.getInt("amountincents")));
        });

        // Pays the ticket with the parker's default card, once.
        server.route("payticket", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject ticket = find(server.list("pay_tickets"), "number", request.get("ticketnumber", "").trim());
            JSONObject refused = ticketRefusal(ticket);
            if (refused != null) {
                return refused;
            }
            JSONObject card = defaultCard(request.parker);
            if (card == null) {
                return error(101, "No card", "Add a payment card to pay the ticket.").put("errorcode", 101);
            }
            ticket.put("paid", "1").put("paidby", request.parker.getString("parkerid")).put("cardid", card.getString("cardid"));
            return LocalServer.reply(200, new JSONObject().put("amountincents", ticket.getInt("amountincents")));
        });
    }

    /**
     * The gate reader at a garage's entry read a QR code: the parker its token names gets a
     * running session there, and the device the token was made on hears "entry". Returns the
     * session's entry id, or -1 for a code the garage does not know.
     */
    public static int gateEntry(LocalServer server, String code, String zoneId) throws JSONException {
        synchronized (server) {
            String prefix = new JSONObject(server.data.getJSONObject("operator_settings").getString("gated_parking")).getString("prefix");
            if (!code.startsWith(prefix)) {
                return -1;
            }
            JSONObject identifier = find(server.list("gated_identifiers"), "token", code.substring(prefix.length()));
            JSONObject zone = find(server.list("zones"), "zoneid", zoneId);
            if (identifier == null || zone == null) {
                return -1;
            }
            JSONObject parker = find(server.list("parkers"), "parkerid", identifier.getString("parkerid"));
            JSONObject session = newSession(server, parker, zone, new Date(), "qrgated")
                    .put("deviceid", identifier.getString("deviceid"))
                    .put("currentfeeincents", "0")
                    .put("payment", new JSONObject().put("billingtypeid", "1").put("cardid", identifier.getString("cardid")))
                    .put("confirmationitems", new JSONArray()
                            .put(item("Garage", zone.getString("number") + " " + zone.optString("zonename")))
                            .put(item("Entered", local(new Date()))));
            publishGateEvent(server, identifier.getString("deviceid"), "entry", session.getInt("entryid"));
            return session.getInt("entryid");
        }
    }

    /**
     * The exit gate read a session's QR code (its qrtoken): the stay is charged unless a ticket
     * paid it, the session stops, and a QR-entered session's device hears "exit". Returns the amount charged in cents,
     * or -1 for a code of no running session.
     */
    public static int gateExit(LocalServer server, String qrToken) throws JSONException {
        synchronized (server) {
            JSONObject session = sessionOf(server, "qrtoken", qrToken);
            if (session == null || "1".equals(session.optString("stopped"))) {
                return -1;
            }
            int fee = Integer.parseInt(session.optString("currentfeeincents", "0"));
            // A session entered with a QR code pays for its stay here; a ticket's was paid at start.
            if (!session.has("ticketid")) {
                JSONObject validation = session.optJSONObject("validation");
                int validated = validation == null ? 0 : Integer.parseInt(validation.optString("validatedamountincents", "0"));
                fee = Math.max(0, price(session.getJSONObject("zone_data"), minutesSince(session)) - validated);
            }
            Date now = new Date();
            session.put("currentfeeincents", String.valueOf(fee)).put("exittime", local(now))
                    .put("exittime_utc", utc(now)).put("stopped", "1");
            if (session.has("deviceid")) {
                publishGateEvent(server, session.getString("deviceid"), "exit", session.getInt("entryid"));
            }
            return fee;
        }
    }

    private static void publishGateEvent(LocalServer server, String deviceId, String type, int entryId) throws JSONException {
        String channel = new JSONObject(server.data.getJSONObject("operator_settings").getString("gated_parking"))
                .getString("pubnub_channel") + "-" + deviceId;
        Pubnub.publishToChannel(channel, new JSONObject().put("type", type).put("parkerentry", entryId));
    }

    /** A running session in the zone, in the shape PSession reads, added to the parker's. */
    private static JSONObject newSession(LocalServer server, JSONObject parker, JSONObject zone, Date entry, String type)
            throws JSONException {
        int entryId = FIRST_ENTRY_ID;
        JSONArray parkers = server.list("parkers");
        for (int p = 0; p < parkers.length(); p++) {
            JSONArray sessions = parkers.getJSONObject(p).optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                entryId = Math.max(entryId, sessions.getJSONObject(i).optInt("entryid") + 1);
            }
        }
        JSONObject zoneData = new JSONObject(zone.toString());
        zoneData.put("operator_settings", server.data.getJSONObject("operator_settings"));
        JSONObject session = new JSONObject()
                .put("entryid", entryId)
                .put("entryexittype", type)
                .put("zoneid", zone.getInt("zoneid"))
                .put("zonenumber", zone.getString("number"))
                .put("zonename", zone.optString("zonename"))
                .put("city", zone.optString("city"))
                .put("stateabbreviation", zone.optString("stateabbreviation"))
                .put("zonetype", "gated")
                .put("entrytime", local(entry))
                .put("entrytime_utc", utc(entry))
                // Open until the gate reads the exit code, at most the garage's longest stay.
                .put("exittime", local(new Date(entry.getTime() + zone.optInt("max_minutes", 1440) * 60000L)))
                .put("exittime_utc", utc(new Date(entry.getTime() + zone.optInt("max_minutes", 1440) * 60000L)))
                .put("maxparkingtimeinsecs", String.valueOf(zone.optInt("max_minutes", 1440) * 60))
                .put("enablereminders", "0")
                .put("qrtoken", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
                .put("zone_data", zoneData);
        if (!parker.has("sessions")) {
            parker.put("sessions", new JSONArray());
        }
        parker.getJSONArray("sessions").put(session);
        return session;
    }

    /** The zone's hourly rate for each started hour (at least one). */
    private static int price(JSONObject zone, long minutes) {
        return (int) Math.max(1, (minutes + 59) / 60) * zone.optInt("rate_cents_per_hour");
    }

    private static long minutesSince(JSONObject record) throws JSONException {
        if (record.has("entered_minutes_ago")) {
            return record.getInt("entered_minutes_ago");
        }
        try {
            Date entry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(record.getString("entrytime"));
            return Math.max(0, (System.currentTimeMillis() - entry.getTime()) / 60000);
        } catch (java.text.ParseException e) {
            return 0;
        }
    }

    private static JSONArray gatedItems(JSONObject zone, JSONObject ticket, int price, int discount) throws JSONException {
        long minutes = minutesSince(ticket);
        JSONArray items = new JSONArray()
                .put(item("Garage", zone.getString("number") + " " + zone.optString("zonename")))
                .put(item("Ticket", ticket.getString("barcode")))
                .put(item("Time parked", minutes / 60 + " h " + minutes % 60 + " min"))
                .put(item("Parking", dollars(price)));
        if (discount > 0) {
            items.put(item("Validation", "-" + dollars(discount)));
        }
        return items.put(item("Total", dollars(price - discount)));
    }

    /**
     * The sum of the validation codes among the payment options (billing type 3), or -1 when one
     * of them is unknown or used.
     */
    static int validationAmount(LocalServer server, String paymentOptions) throws JSONException {
        JSONArray options = new JSONArray(paymentOptions);
        int amount = 0;
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            if ("3".equals(option.optString("billingtypeid"))) {
                JSONObject code = find(server.list("validation_codes"), "code", option.optString("validationcode").trim());
                if (code == null || code.optBoolean("used")) {
                    return -1;
                }
                amount += code.getInt("amountincents");
            }
        }
        return amount;
    }

    /** Marks the validation codes among the payment options used, when they paid something. */
    static void redeem(LocalServer server, JSONArray options, int amount) throws JSONException {
        for (int i = 0; amount > 0 && i < options.length(); i++) {
            JSONObject code = find(server.list("validation_codes"), "code", options.getJSONObject(i).optString("validationcode").trim());
            if (code != null) {
                code.put("used", true);
            }
        }
    }

    /**
     * 1101 unknown, 1102 not payable, 1103 expired, 1104 already paid (the app has a message for
     * each); null when payable.
     */
    private static JSONObject ticketRefusal(JSONObject ticket) throws JSONException {
        if (ticket == null) {
            return LocalServer.reply(404).put("errorcode", "1101");
        }
        if ("1".equals(ticket.optString("paid"))) {
            return LocalServer.reply(409).put("errorcode", "1104");
        }
        if ("1".equals(ticket.optString("expired"))) {
            return LocalServer.reply(410).put("errorcode", "1103");
        }
        if ("0".equals(ticket.optString("payable"))) {
            return LocalServer.reply(403).put("errorcode", "1102");
        }
        return null;
    }

    private static JSONObject publicDeal(JSONObject deal) throws JSONException {
        JSONObject copy = new JSONObject(deal.toString());
        copy.remove("members");
        return copy;
    }

    private static JSONArray eligibilities(JSONObject parker) throws JSONException {
        if (!parker.has("eligibilities")) {
            parker.put("eligibilities", new JSONArray());
        }
        return parker.getJSONArray("eligibilities");
    }

    private static JSONObject card(JSONObject parker, String cardId) throws JSONException {
        JSONArray cards = parker.getJSONObject("paymentmethods").optJSONArray("cards");
        return find(cards, "cardid", cardId);
    }

    /** The parker's card ranked default, else the first card; null without cards. */
    private static JSONObject defaultCard(JSONObject parker) throws JSONException {
        JSONObject card = null;
        JSONArray cards = parker.getJSONObject("paymentmethods").optJSONArray("cards");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            if (card == null || "1".equals(cards.getJSONObject(i).optString("rank"))) {
                card = cards.getJSONObject(i);
            }
        }
        return card;
    }

    /** The session of any parker whose field holds the value. */
    private static JSONObject sessionOf(LocalServer server, String key, String value) throws JSONException {
        JSONArray parkers = server.list("parkers");
        JSONObject found = null;
        for (int p = 0; p < parkers.length(); p++) {
            JSONObject session = find(parkers.getJSONObject(p).optJSONArray("sessions"), key, value);
            found = session != null ? session : found;
        }
        return found;
    }

    /** The last object of the array whose field (as text) equals the value. */
    private static JSONObject find(JSONArray array, String key, String value) {
        JSONObject found = null;
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && item.has(key) && item.optString(key).equals(value)) {
                found = item;
            }
        }
        return found;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject item(String label, String value) throws JSONException {
        return new JSONObject().put("namelabel", label).put("namevalue", value);
    }

    private static String dollars(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    private static String local(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static JSONObject error(int status, String title, String message) {
        try {
            return LocalServer.reply(status).put("reasonclienttitle", title).put("reasonclient", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
