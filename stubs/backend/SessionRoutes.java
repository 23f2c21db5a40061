/*
 * Part of the stand-in for the app's server (see LocalServer): buying parking and the running
 * session. Prices come from the zone's "rate_cents_per_hour" (data.json "zones") and the duration,
 * within its "min_minutes" and "max_minutes"; a new session takes its "zonegracetimeinsecs" (the
 * time it may be cancelled in). Sessions are kept on the parker record ("sessions", in the shape
 * PSession reads; "stopped":"1" once stopped or renewed) and charged to a card of the
 * parker (paymentmethods.cards; a card with "declined":"1" is declined), to a wallet's
 * "balanceincents" (paymentmethods.zonecash, or a family wallet of any parker), to a validation
 * code or to a linked PayPal account ("paypalapproved").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class SessionRoutes {
    /** Extensions and custom durations move in steps of this many minutes. */
    private static final int STEP_MINUTES = 15;
    private static final int FIRST_ENTRY_ID = 70001;

    static void register(LocalServer server) {
        // Fixed durations that fit the zone's limits (or, for an extension, the time the session
        // may still grow), a stay to the longest exit time, and a custom duration last.
        server.route("getrateshortcuts", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject zone = zone(server, request.get("zoneid", ""));
            if (zone == null) {
                return error(404, "Zone not found", "There is no such zone.");
            }
            Date now = new Date();
            Date base = now;
            int lower = minSeconds(zone);
            int upper = maxSeconds(zone);
            if (request.get("parkerentryid") != null) {
                JSONObject session = running(request.parker, request.get("parkerentryid"));
                if (session == null) {
                    return error(303, "No session", "This parking session is no longer running.");
                }
                base = local(session.getString("exittime"));
                upper = maxSeconds(zone) - session.getInt("parkingdurationinsecs");
                if (upper < 60) {
                    return LocalServer.reply(305);
                }
                lower = Math.min(STEP_MINUTES * 60, upper);
            }
            JSONArray shortcuts = new JSONArray();
            for (int hours : new int[] {1, 2, 4}) {
                int seconds = hours * 3600;
                if (seconds >= lower && seconds <= upper) {
                    shortcuts.put(new JSONObject().put("type", 1)
                            .put("label", duration(seconds))
                            .put("valueinseconds", String.valueOf(seconds))
                            .put("totalrateincents", total(zone, seconds))
                            .put("quotedlocaltime", local(now)));
                }
            }
            Date longest = new Date(base.getTime() + upper * 1000L);
            shortcuts.put(new JSONObject().put("type", 3)
                    .put("label", "Until " + new SimpleDateFormat("h:mm a", Locale.US).format(longest))
                    .put("value", local(longest))
                    .put("totalrateincents", total(zone, upper))
                    .put("quotedlocaltime", local(now)));
            shortcuts.put(new JSONObject().put("type", 2)
                    .put("label", "Other duration")
                    .put("defaulttimeInMinutes", Math.max(lower / 60, Math.min(60, upper / 60)))
                    .put("incrementalMinutes", STEP_MINUTES)
                    .put("mintimeInSeconds", lower)
                    .put("maxtimeInSeconds", upper)
                    .put("quotedlocaltime", local(now)));
            return LocalServer.reply(200, shortcuts);
        });

        server.route("calculaterate2", request ->
                quote(server, request, parseInt(request.get("durationinsecs"))));

        server.route("calculateratebydatetime2", request -> {
            Date entry = request.get("entrytime") != null ? local(request.get("entrytime")) : new Date();
            return quote(server, request, seconds(entry, local(request.get("exittime"))));
        });

        server.route("calculateextensionrate2", request ->
                extensionQuote(server, request, parseInt(request.get("durationinseconds"))));

        server.route("calculateextensionratebydatetime", request -> {
            JSONObject session = request.parker == null ? null : running(request.parker, request.get("parkerentryid"));
            int seconds = session == null ? 0 : seconds(local(session.getString("exittime")), local(request.get("exittime")));
            return extensionQuote(server, request, seconds);
        });

        server.route("startparking3", request -> start(server, request, parseInt(request.get("logofftimeinseconds"))));

        server.route("startparkingbydatetime2", request -> {
            Date entry = request.get("entrytime") != null ? local(request.get("entrytime")) : new Date();
            return start(server, request, seconds(entry, local(request.get("exittime"))));
        });

        server.route("extendparking4", request -> extend(server, request, parseInt(request.get("extensiontimeinseconds"))));

        server.route("extendparkingbydatetime3", request -> {
            JSONObject session = request.parker == null ? null : running(request.parker, request.get("parkerentryid"));
            int seconds = session == null ? 0 : seconds(local(session.getString("exittime")), local(request.get("exittime")));
            return extend(server, request, seconds);
        });

        // Ends the session now; 854 when the zone does not allow stopping.
        server.route("stopparking", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject session = running(request.parker, request.get("parkerentryid"));
            if (session == null) {
                return error(303, "No session", "This parking session is no longer running.").put("errorcode", 303);
            }
            JSONObject zone = session.optJSONObject("zone_data");
            if (zone == null || zone.optInt("enablestopparking") != 1) {
                return error(854, "Stop denied", "Parking in this zone can't be stopped early.").put("errorcode", 854);
            }
            Date now = new Date();
            Date entry = local(session.getString("entrytime"));
            int parked = Math.max(0, seconds(entry, now));
            setTimes(session, entry, now.before(entry) ? entry : now);
            session.put("stopped", "1");
            JSONArray items = new JSONArray()
                    .put(item("Zone", session.getString("zonenumber") + " " + session.optString("zonename")))
                    .put(item("Stopped at", local(now)))
                    .put(item("Time parked", duration(parked)))
                    .put(item("Total charged", dollars(parseInt(session.getString("currentfeeincents")))));
            return LocalServer.reply(200, new JSONObject().put("command", "STOP").put("confirmationitems", items));
        });

        // Whether the plate already parks in the zone (a running session of any parker).
        server.route("lpnexists", request -> {
            String state = request.get("stateabbreviation");
            int duplicate = 0;
            JSONArray parkers = server.list("parkers");
            for (int p = 0; p < parkers.length(); p++) {
                JSONArray sessions = parkers.getJSONObject(p).optJSONArray("sessions");
                for (int i = 0; sessions != null && i < sessions.length(); i++) {
                    JSONObject session = sessions.getJSONObject(i);
                    if (isRunning(session) && session.optString("zonenumber").equals(request.get("zonenumber"))
                            && session.optString("licenseplatenumber").equalsIgnoreCase(request.get("lpn", ""))
                            && (state == null || state.equalsIgnoreCase(session.optString("stateabbreviation")))) {
                        duplicate = 1;
                    }
                }
            }
            return LocalServer.reply(200, new JSONObject().put("duplicatesession", duplicate));
        });
    }

    /** The price of a new session, with what the parker is about to buy. */
    private static JSONObject quote(LocalServer server, LocalServer.Request request, int seconds) throws Exception {
        if (request.parker == null) {
            return LocalServer.reply(401);
        }
        JSONObject zone = zone(server, request.get("zoneid", ""));
        if (zone == null) {
            return error(404, "Zone not found", "There is no such zone.");
        }
        JSONObject limit = limits(zone, seconds);
        if (limit != null) {
            return limit;
        }
        Date entry = request.get("entrytime") != null ? local(request.get("entrytime")) : new Date();
        int rate = price(zone, seconds);
        int fee = zone.optInt("mobileusefeeincents", 0);
        JSONArray items = new JSONArray().put(item("Zone", zone.getString("number") + " " + zone.optString("zonename")));
        if (request.get("licenseplatenumber", null) != null) {
            items.put(item("Vehicle", request.get("licenseplatenumber")));
        } else if (request.get("spacenumber", null) != null) {
            items.put(item("Space", request.get("spacenumber")));
        }
        items.put(item("Duration", duration(seconds)))
                .put(item("Ends", local(new Date(entry.getTime() + seconds * 1000L))))
                .put(item("Parking", dollars(rate)));
        if (fee > 0) {
            items.put(item("Convenience fee", dollars(fee)));
        }
        items.put(item("Total", dollars(rate + fee)))
                .put(item("Payment", paymentLabel(server, request.parker, request.get("billingtype_id", ""),
                        request.get("cardid"), request.get("zonecashid"))));
        JSONObject wallet = "2".equals(request.get("billingtype_id")) ? wallet(server, request.get("zonecashid")) : null;
        boolean recharge = wallet != null && balance(wallet) < rate + fee && wallet.optBoolean("autorefill");
        JSONObject data = new JSONObject();
        if ("3".equals(request.get("billingtype_id"))) {
            int covered = GatedRoutes.validationAmount(server,
                    new JSONArray().put(new JSONObject().put("billingtypeid", "3").put("validationcode", request.get("validationcode", ""))).toString());
            if (covered < 0) {
                return error(404, "Invalid code", "This validation code is not valid or has been used.");
            }
            if (covered < rate + fee) {
                data.put("insufficientvalidationfunds", "1");
            }
        }
        return LocalServer.reply(200, data
                .put("entrytime", local(entry))
                .put("rateincents", rate)
                .put("conveniencefeeincents", fee)
                .put("confirmationitems", items)
                .put("zonecashrechargerequired", recharge ? 1 : 0));
    }

    /** The price of adding time to a running session; 700 past the zone's longest stay. */
    private static JSONObject extensionQuote(LocalServer server, LocalServer.Request request, int seconds) throws Exception {
        if (request.parker == null) {
            return LocalServer.reply(401);
        }
        JSONObject session = running(request.parker, request.get("parkerentryid"));
        if (session == null) {
            return error(303, "No session", "This parking session is no longer running.").put("errorcode", 303);
        }
        JSONObject zone = session.getJSONObject("zone_data");
        if (seconds <= 0 || session.getInt("parkingdurationinsecs") + seconds > maxSeconds(zone)) {
            return error(307, "Too long", "This zone allows at most " + duration(maxSeconds(zone)) + ".").put("errorcode", 700);
        }
        Date exit = new Date(local(session.getString("exittime")).getTime() + seconds * 1000L);
        JSONObject payment = session.getJSONObject("payment");
        return LocalServer.reply(200).put("errorcode", 0).put("confirmationitems", new JSONArray()
                .put(item("Zone", session.getString("zonenumber") + " " + session.optString("zonename")))
                .put(item("Added time", duration(seconds)))
                .put(item("New end", local(exit)))
                .put(item("Total", dollars(total(zone, seconds))))
                .put(item("Payment", paymentLabel(server, request.parker, payment.optString("billingtypeid"),
                        payment.optString("cardid", null), payment.optString("zonecashid", null)))))
                .put("zonecashrechargerequired", 0);
    }

    /** Starts (or, with parkerentry_id, renews) a session and charges the chosen payment. */
    private static JSONObject start(LocalServer server, LocalServer.Request request, int seconds) throws Exception {
        JSONObject parker = request.parker;
        if (parker == null) {
            return LocalServer.reply(401);
        }
        // A retried request of the same transaction gets the session it made.
        JSONArray sessions = sessions(parker);
        String uuid = request.get("transactionuuid", "");
        for (int i = 0; !uuid.isEmpty() && i < sessions.length(); i++) {
            if (uuid.equals(sessions.getJSONObject(i).optString("transactionuuid"))) {
                return LocalServer.reply(200, sessions.getJSONObject(i));
            }
        }
        JSONObject zone = zone(server, request.get("zoneid", ""));
        if (zone == null) {
            return error(301, "Zone not found", "There is no such zone.").put("errorcode", 301);
        }
        JSONObject limit = limits(zone, seconds);
        if (limit != null) {
            return limit;
        }
        String plate = request.get("licenseplatenumber", null);
        String space = plate == null ? request.get("spacenumber") : null;
        JSONArray spaces = zone.optJSONArray("spaces");
        boolean known = spaces == null;
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            known |= spaces.getString(i).equalsIgnoreCase(String.valueOf(space));
        }
        if (space != null && !known) {
            return error(301, "Invalid space", "Space " + space + " is not in this zone.").put("errorcode", 301);
        }
        JSONArray options = new JSONArray(request.get("paymentoptions", "[]"));
        JSONObject payment = options.length() > 0 ? options.getJSONObject(0) : new JSONObject().put("billingtypeid", "1");
        int amount = total(zone, seconds);
        JSONObject refused = charge(server, parker, payment, amount, false, plate);
        if (refused != null) {
            return refused;
        }

        String renewed = request.get("parkerentry_id");
        JSONObject old = renewed != null ? find(parker, renewed) : null;
        if (old != null) {
            old.put("stopped", "1");
        }
        Date entry = request.get("entrytime") != null ? local(request.get("entrytime")) : new Date();
        JSONObject zoneData = new JSONObject(zone.toString());
        zoneData.remove("spaces");
        zoneData.put("operator_settings", server.data.getJSONObject("operator_settings"));
        JSONObject session = new JSONObject()
                .put("entryid", nextEntryId(server))
                .put("transactionuuid", uuid)
                .put("zoneid", zone.getInt("zoneid"))
                .put("zonenumber", zone.getString("number"))
                .put("zonename", zone.optString("zonename"))
                .put("city", zone.optString("city"))
                .put("stateabbreviation", plate != null ? request.get("stateabbreviation", "") : zone.optString("stateabbreviation"))
                .put("maxparkingtimeinsecs", String.valueOf(maxSeconds(zone)))
                .put("zonegracetimeinsecs", zone.optInt("zonegracetimeinsecs"))
                .put("enablereminders", "1")
                .put("currentfeeincents", String.valueOf(amount))
                .put("billingtypeid", payment.optString("billingtypeid"))
                .put("payment", payment)
                .put("zone_data", zoneData);
        if (plate != null) {
            session.put("licenseplatenumber", plate);
        } else {
            session.put("spacenumber", space);
        }
        setTimes(session, entry, new Date(entry.getTime() + seconds * 1000L));

        JSONArray items = new JSONArray()
                .put(item(plate != null ? "Vehicle" : "Space", plate != null ? plate : space))
                .put(item("Paid", dollars(amount)))
                .put(item("Payment", paymentLabel(server, parker, payment.optString("billingtypeid"),
                        payment.optString("cardid", null), payment.optString("zonecashid", null))));
        // Answers to the zone's additional info questions, keyed by the question's label.
        JSONArray questions = zone.optJSONArray("additionalinfoitems");
        if (questions != null && request.get("additionalinforesponses") != null) {
            JSONObject entryInfo = new JSONObject();
            JSONArray answers = new JSONArray(request.get("additionalinforesponses"));
            for (int a = 0; a < answers.length(); a++) {
                for (int q = 0; q < questions.length(); q++) {
                    JSONObject question = questions.getJSONObject(q);
                    if (question.optString("id").equals(answers.getJSONObject(a).optString("id"))) {
                        entryInfo.put(question.getString("label"), answers.getJSONObject(a).getString("response"));
                        items.put(item(question.getString("label"), answers.getJSONObject(a).getString("response")));
                    }
                }
            }
            session.put("additionalinfoitems", questions).put("entryinfo", entryInfo);
        }
        session.put("confirmationitems", items);
        sessions.put(session);
        return LocalServer.reply(200, session);
    }

    /** Adds time to a running session, charged to the payment the session was bought with. */
    private static JSONObject extend(LocalServer server, LocalServer.Request request, int seconds) throws Exception {
        if (request.parker == null) {
            return LocalServer.reply(401);
        }
        JSONObject session = running(request.parker, request.get("parkerentryid"));
        if (session == null) {
            return error(303, "No session", "This parking session is no longer running.").put("errorcode", 303);
        }
        JSONArray done = session.optJSONArray("extensions");
        String uuid = request.get("transactionuuid", "");
        for (int i = 0; done != null && !uuid.isEmpty() && i < done.length(); i++) {
            if (uuid.equals(done.getString(i))) {
                return LocalServer.reply(200, session);
            }
        }
        JSONObject zone = session.getJSONObject("zone_data");
        if (seconds <= 0 || session.getInt("parkingdurationinsecs") + seconds > maxSeconds(zone)) {
            return error(307, "Too long", "This zone allows at most " + duration(maxSeconds(zone)) + ".").put("errorcode", 307);
        }
        int amount = total(zone, seconds);
        JSONObject refused = charge(server, request.parker, session.getJSONObject("payment"), amount, true,
                session.optString("licenseplatenumber", null));
        if (refused != null) {
            return refused;
        }
        Date entry = local(session.getString("entrytime"));
        setTimes(session, entry, new Date(local(session.getString("exittime")).getTime() + seconds * 1000L));
        session.put("currentfeeincents", String.valueOf(parseInt(session.getString("currentfeeincents")) + amount));
        if (done == null) {
            session.put("extensions", done = new JSONArray());
        }
        done.put(uuid);
        showPaid(session);
        return LocalServer.reply(200, session);
    }

    /** Sets the session's "Paid" receipt line, if it has one, to its fee. */
    static void showPaid(JSONObject session) throws JSONException {
        JSONArray items = session.optJSONArray("confirmationitems");
        for (int i = 0; items != null && i < items.length(); i++) {
            if ("Paid".equals(items.getJSONObject(i).optString("namelabel"))) {
                items.getJSONObject(i).put("namevalue", dollars(parseInt(session.getString("currentfeeincents"))));
            }
        }
    }

    /**
     * Takes the amount from the card or wallet the payment option names; the refusal the app
     * branches on otherwise (no card 101, declined 104, wallet missing 105 / family 106, balance
     * too low 507, or 812 on an extension).
     */
    private static JSONObject charge(LocalServer server, JSONObject parker, JSONObject payment, int amount, boolean extension,
            String lpn) throws JSONException {
        if (amount == 0) {
            return null;
        }
        switch (payment.optString("billingtypeid")) {
            case "1": {
                JSONObject card = card(parker, payment.optString("cardid"));
                if (card == null) {
                    return error(101, "No card", "Add a payment card to park.").put("errorcode", 101);
                }
                if ("1".equals(card.optString("declined"))) {
                    return error(104, "Card declined", "Your card was declined.").put("errorcode", 104);
                }
                payment.put("cardid", card.getString("cardid"));
                return null;
            }
            case "2": {
                JSONObject wallet = wallet(server, payment.optString("zonecashid"));
                if (wallet == null) {
                    boolean family = "true".equals(payment.optString("familywallet"));
                    return error(family ? 106 : 105, "Wallet", "This wallet can't pay for parking.").put("errorcode", family ? 106 : 105);
                }
                int balance = balance(wallet);
                if (balance < amount && wallet.optBoolean("autorefill") && wallet.optJSONObject("card") != null) {
                    balance += Math.max(wallet.optInt("refillamountincents"), amount - balance);
                }
                if (balance < amount) {
                    int code = extension ? 812 : 507;
                    return error(code, "Not enough balance", "Your wallet balance is too low.").put("errorcode", code);
                }
                PaymentRoutes.debit(server, wallet, parker, balance, amount, lpn);
                return null;
            }
            case "3": {
                // A validation code (data.json "validation_codes", see GatedRoutes) pays up to its value, once.
                JSONArray options = new JSONArray().put(payment);
                int covered = GatedRoutes.validationAmount(server, options.toString());
                if (covered < amount) {
                    return error(extension ? 863 : 100, "Validation", "This validation code doesn't cover the parking.")
                            .put("errorcode", extension ? 863 : 100);
                }
                GatedRoutes.redeem(server, options, amount);
                return null;
            }
            case "5":
                if ("1".equals(parker.optString("paypalapproved"))) {
                    return null;
                }
                return error(100, "PayPal", "Link your PayPal account to pay with it.").put("errorcode", 100);
            default:
                return error(100, "Payment", "This payment method can't pay for parking.").put("errorcode", 100);
        }
    }

    /** 306 / 307 when the duration is outside the zone's limits, else null. */
    private static JSONObject limits(JSONObject zone, int seconds) throws JSONException {
        if (seconds < minSeconds(zone)) {
            return error(306, "Too short", "Park at least " + duration(minSeconds(zone)) + ".").put("errorcode", 306)
                    .put("data", new JSONObject().put("minparkingtimeinmins", String.valueOf(minSeconds(zone) / 60)));
        }
        if (seconds > maxSeconds(zone)) {
            return error(307, "Too long", "Park at most " + duration(maxSeconds(zone)) + ".").put("errorcode", 307)
                    .put("data", new JSONObject().put("maxparkingtimeinsecs", maxSeconds(zone)));
        }
        return null;
    }

    private static JSONObject error(int status, String title, String message) {
        try {
            return LocalServer.reply(status).put("reasonclienttitle", title).put("reasonclient", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject zone(LocalServer server, String zoneId) throws JSONException {
        JSONArray zones = server.list("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).optString("zoneid").equals(zoneId)) {
                return zones.getJSONObject(i);
            }
        }
        return null;
    }

    private static int minSeconds(JSONObject zone) {
        return zone.optInt("min_minutes", 0) * 60;
    }

    private static int maxSeconds(JSONObject zone) {
        return zone.optInt("max_minutes", 24 * 60) * 60;
    }

    /** The rate for the time, rounded up to a cent. */
    private static int price(JSONObject zone, int seconds) {
        return (int) Math.ceil(zone.optInt("rate_cents_per_hour") * seconds / 3600.0);
    }

    /** Rate plus the zone's convenience fee. */
    private static int total(JSONObject zone, int seconds) {
        return price(zone, seconds) + zone.optInt("mobileusefeeincents", 0);
    }

    private static JSONArray sessions(JSONObject parker) throws JSONException {
        if (!parker.has("sessions")) {
            parker.put("sessions", new JSONArray());
        }
        return parker.getJSONArray("sessions");
    }

    private static JSONObject find(JSONObject parker, String entryId) throws JSONException {
        JSONArray sessions = sessions(parker);
        for (int i = 0; entryId != null && i < sessions.length(); i++) {
            if (sessions.getJSONObject(i).optString("entryid").equals(entryId)) {
                return sessions.getJSONObject(i);
            }
        }
        return null;
    }

    /** The parker's session with the id unless it was stopped. */
    private static JSONObject running(JSONObject parker, String entryId) throws JSONException {
        JSONObject session = find(parker, entryId);
        return session != null && !"1".equals(session.optString("stopped")) ? session : null;
    }

    /** Not stopped and not yet past its exit time. */
    private static boolean isRunning(JSONObject session) {
        try {
            return !"1".equals(session.optString("stopped")) && local(session.getString("exittime")).after(new Date());
        } catch (JSONException | ParseException e) {
            return false;
        }
    }

    private static int nextEntryId(LocalServer server) throws JSONException {
        int next = FIRST_ENTRY_ID;
        JSONArray parkers = server.list("parkers");
        for (int p = 0; p < parkers.length(); p++) {
            JSONArray sessions = parkers.getJSONObject(p).optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                next = Math.max(next, sessions.getJSONObject(i).optInt("entryid") + 1);
            }
        }
        return next;
    }

    private static void setTimes(JSONObject session, Date entry, Date exit) throws JSONException {
        session.put("entrytime", local(entry)).put("exittime", local(exit))
                .put("entrytime_utc", utc(entry)).put("exittime_utc", utc(exit))
                .put("parkingdurationinsecs", Math.max(0, seconds(entry, exit)));
    }

    private static JSONObject card(JSONObject parker, String cardId) {
        JSONObject methods = parker.optJSONObject("paymentmethods");
        JSONArray cards = methods != null ? methods.optJSONArray("cards") : null;
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && card.optString("cardid").equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /** The wallet with the id among every parker's own and family wallets. */
    private static JSONObject wallet(LocalServer server, String zoneCashId) throws JSONException {
        JSONArray parkers = server.list("parkers");
        for (int p = 0; zoneCashId != null && p < parkers.length(); p++) {
            JSONObject methods = parkers.getJSONObject(p).optJSONObject("paymentmethods");
            for (String key : new String[] {"zonecash", "familyzonecash"}) {
                JSONArray wallets = methods != null ? methods.optJSONArray(key) : null;
                for (int i = 0; wallets != null && i < wallets.length(); i++) {
                    JSONObject wallet = wallets.optJSONObject(i);
                    if (wallet != null && (zoneCashId.equals(wallet.optString("id")) || zoneCashId.equals(wallet.optString("zonecash_id")))) {
                        return wallet;
                    }
                }
            }
        }
        return null;
    }

    private static int balance(JSONObject wallet) {
        return parseInt(wallet.optString("balanceincents", "0"));
    }

    private static String paymentLabel(LocalServer server, JSONObject parker, String billingType, String cardId, String zoneCashId)
            throws JSONException {
        if ("1".equals(billingType)) {
            JSONObject card = card(parker, cardId);
            return card != null ? card.optString("cardtype") + " ending " + card.optString("tail") : "Card";
        }
        if ("2".equals(billingType)) {
            JSONObject wallet = wallet(server, zoneCashId);
            JSONObject offer = wallet != null ? wallet.optJSONObject("offer") : null;
            return offer != null && !offer.optString("name").isEmpty() ? offer.getString("name") : "Wallet";
        }
        return "5".equals(billingType) ? "PayPal" : "3".equals(billingType) ? "Validation" : "";
    }

    private static JSONObject item(String label, String value) throws JSONException {
        return new JSONObject().put("namelabel", label).put("namevalue", value);
    }

    private static String dollars(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100);
    }

    /** "2 hours 30 minutes", "1 hour", "45 minutes". */
    private static String duration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        String text = hours > 0 ? hours + (hours == 1 ? " hour" : " hours") : "";
        if (minutes > 0 || hours == 0) {
            text += (text.isEmpty() ? "" : " ") + minutes + (minutes == 1 ? " minute" : " minutes");
        }
        return text;
    }

    private static int seconds(Date from, Date to) {
        return (int) ((to.getTime() - from.getTime()) / 1000);
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Local time ("yyyy-MM-dd HH:mm:ss"), as the app sends and shows it. */
    private static String local(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    static Date local(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
    }

    private static String utc(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
