/*
 * Part of the stand-in for the app's server (see LocalServer): paying. Saved cards (the card
 * store's savepaymentcard2 checks the number and keeps it behind a hash; savepaymentcard3 files
 * the card under the parker), the default card, PayPal linking with its login page, and zone cash
 * wallets: offers (data.json "zonecash_offers"), purchases, recharges, funding source, auto-refill
 * and the debit/credit history. Cards live in the parker's paymentmethods.cards, wallets in
 * paymentmethods.zonecash; history entries in data.json "zonecash_history".
 *
 * PayPal is billing: its login page answers "not approved" unless a test has called
 * approvePaypal(true) on this server's run.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class PaymentRoutes {
    private static volatile boolean paypalApproves = false;

    /** Whether the PayPal login page approves the linking; off at each server start. */
    public static void approvePaypal(boolean approve) {
        paypalApproves = approve;
    }

    static void register(LocalServer server) {
        paypalApproves = false;
        Map<String, JSONObject> pciTokens = new HashMap<>();
        Map<String, JSONObject> storedCards = new HashMap<>();
        Map<String, JSONObject> paypalTokens = new HashMap<>();

        // A parker resetting the PIN has no session yet; the verification key names them.
        server.route("getpcitokens", request -> {
            JSONObject parker = request.parker != null ? request.parker : OnboardingRoutes.verifiedParker(server, request);
            if (parker == null) {
                return LocalServer.reply(401);
            }
            JSONArray tokens = new JSONArray();
            for (int i = 0; i < Integer.parseInt(request.get("count", "1")); i++) {
                String token = UUID.randomUUID().toString();
                pciTokens.put(token, parker);
                tokens.put(token);
            }
            return LocalServer.reply(200, new JSONObject().put("tokens", tokens));
        });

        // The card store: a token used once, for the parker it was issued to; the number must be
        // of a known brand (length, Luhn) and not expired, the CVV of the brand's form.
        server.route("savepaymentcard2", request -> {
            JSONObject parker = pciTokens.remove(request.get("accesstoken", ""));
            if (parker == null || !parker.optString("parkerid").equals(request.get("customerid"))) {
                return LocalServer.reply(401).put("reasonclient", "The card store token is not valid.");
            }
            String number = request.get("cardnumber", "");
            JSONObject brand = brand(server, number);
            if (brand == null || expired(request.get("expmonth", "0"), request.get("expyear", "0"))
                    || (request.get("cvv") != null && !request.get("cvv").matches(brand.optString("cvvregex", "^[0-9]{3,4}$")))) {
                return LocalServer.reply(404).put("errorcode", 103);
            }
            String hash = UUID.randomUUID().toString().replace("-", "");
            storedCards.put(hash, new JSONObject().put("parker", parker.optString("parkerid"))
                    .put("cardtype", brand.getString("type")).put("tail", number.substring(number.length() - 4))
                    .put("expmonth", request.get("expmonth")).put("expyear", request.get("expyear")));
            return LocalServer.reply(200, new JSONObject().put("cardhash", hash).put("cardtype", brand.getString("type")));
        });

        // Files a stored card under the parker; refused when the operator does not accept its type.
        // A PIN reset (resetpin) files nothing: the card must be the one the reset asked to
        // confirm. A card for one payment (useOnce) stays out of the saved list (see ParkerRoutes).
        server.route("savepaymentcard3", request -> {
            JSONObject parker = request.parker != null ? request.parker : OnboardingRoutes.verifiedParker(server, request);
            if (parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject stored = storedCards.get(request.get("cardhash", ""));
            if (stored == null || !stored.getString("parker").equals(parker.optString("parkerid"))) {
                return LocalServer.reply(404).put("errorcode", 103);
            }
            String type = stored.getString("cardtype");
            if (!accepted(server.data.getJSONObject("operator_settings").optString("acceptedcardtypes"), type)) {
                return LocalServer.reply(404).put("errorcode", 851)
                        .put("reasonclienttitle", "Card not accepted").put("reasonclient", type + " cards are not accepted.");
            }
            storedCards.remove(request.get("cardhash"));
            if ("1".equals(request.get("resetpin"))) {
                JSONObject reset = parker.optJSONObject("pinreset");
                JSONObject asked = reset == null ? null : card(parker, reset.optString("cardid"));
                if (asked == null || !asked.optString("tail").equals(stored.getString("tail")) || !asked.optString("cardtype").equals(type)) {
                    return LocalServer.reply(404).put("reasonclienttitle", "Card not confirmed")
                            .put("reasonclient", "This is not the card on file.");
                }
                reset.put("confirmed", true);
                return LocalServer.reply(200, new JSONObject().put("cardid", asked.getString("cardid")).put("paymentmethods", parker.getJSONObject("paymentmethods")));
            }
            JSONArray cards = cards(parker);
            String cardId = String.valueOf(nextId(cards, "cardid", 9001));
            boolean once = "1".equals(request.get("useOnce"));
            boolean makeDefault = !once && (cards.length() == 0 || "1".equals(request.get("makeDefault")));
            if (makeDefault) {
                for (int i = 0; i < cards.length(); i++) {
                    cards.getJSONObject(i).put("rank", "0");
                }
            }
            cards.put(new JSONObject().put("cardid", cardId).put("cardtype", type).put("tail", stored.getString("tail"))
                    .put("cardname", request.get("cardName", type + " " + stored.getString("tail")))
                    .put("expmonth", stored.getString("expmonth")).put("expyear", stored.getString("expyear"))
                    .put("rank", makeDefault ? "1" : "0").putOpt("useonce", once ? "1" : null));
            return LocalServer.reply(200, new JSONObject().put("cardid", cardId).put("paymentmethods", parker.getJSONObject("paymentmethods")));
        });

        // A deleted default passes the default on to the first card left; wallets it funded have
        // no funding source left.
        server.route("deleteparkercreditcard", request -> {
            JSONObject card = card(request.parker, request.get("cardid"));
            if (card == null) {
                return notFound(request, "The card was not found.");
            }
            JSONArray cards = cards(request.parker);
            for (int i = 0; i < cards.length(); i++) {
                if (cards.getJSONObject(i) == card) {
                    cards.remove(i);
                    break;
                }
            }
            if ("1".equals(card.optString("rank")) && cards.length() > 0) {
                cards.getJSONObject(0).put("rank", "1");
            }
            JSONArray wallets = wallets(request.parker);
            for (int i = 0; i < wallets.length(); i++) {
                JSONObject funding = wallets.getJSONObject(i).optJSONObject("card");
                if (funding != null && funding.optString("cardid").equals(card.getString("cardid"))) {
                    wallets.getJSONObject(i).put("card", JSONObject.NULL);
                }
            }
            return LocalServer.reply(200);
        });

        server.route("updatedefaultcard", request -> {
            JSONObject card = card(request.parker, request.get("cardid"));
            if (card == null) {
                return notFound(request, "The card was not found.");
            }
            JSONArray cards = cards(request.parker);
            for (int i = 0; i < cards.length(); i++) {
                cards.getJSONObject(i).put("rank", cards.getJSONObject(i) == card ? "1" : "0");
            }
            return LocalServer.reply(200);
        });

        // A token for the PayPal login page (vbox_paypal_url + token).
        server.route("authorizepaypaluser", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            String token = UUID.randomUUID().toString();
            paypalTokens.put(token, request.parker);
            return LocalServer.reply(200, new JSONObject().put("token", token));
        });

        // The PayPal login page: sends the browser on to the return page, marked paypal_success=1
        // when approved (the parker's PayPal is then linked), else paypal_canceled=1.
        server.route("paypallogin", request -> {
            JSONObject parker = paypalTokens.remove(request.get("token", ""));
            if (parker == null) {
                return LocalServer.reply(404).put("reasonclient", "The PayPal token is not valid.");
            }
            String back = "http://" + server.address() + "/paypal/paypalreturn?";
            // Unlike PayPal's real login page, where the user signs in and approves the linking,
            // this page takes no account or password; past the single-use token, only the
            // approvePaypal switch decides the answer.
            if (!paypalApproves) {
                return LocalServer.reply(302).put("location", back + "paypal_canceled=1");
            }
            parker.put("paypalapproved", "1").put("paypalid", "88" + parker.optString("parkerid"));
            return LocalServer.reply(302).put("location", back + "paypal_success=1");
        });

        server.route("paypalreturn", request -> LocalServer.reply(200));

        // 404 with 853 while a running session is paid by PayPal.
        server.route("deactivatepaypaluser", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            if (!"1".equals(request.parker.optString("paypalapproved"))) {
                return LocalServer.reply(404);
            }
            JSONArray sessions = request.parker.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                if (!"1".equals(session.optString("stopped")) && "5".equals(session.optString("billingtypeid"))) {
                    return LocalServer.reply(404).put("errorcode", 853);
                }
            }
            request.parker.put("paypalapproved", "0").remove("paypalid");
            JSONArray wallets = wallets(request.parker);
            for (int i = 0; i < wallets.length(); i++) {
                wallets.getJSONObject(i).put("parkerpaypal_id", "0");
            }
            return LocalServer.reply(200);
        });

        server.route("getzonecashoffers", request -> LocalServer.reply(200, server.list("zonecash_offers")));

        // A new wallet of the offer, or (zonecashId + manualRecharge) money added to a wallet,
        // charged to the card or PayPal given. Amounts must be steps of the offer's range; a
        // discount offer (type 2) is sold at its price and credits its value.
        server.route("acceptzonecashoffer", request -> {
            if (request.parker == null) {
                return LocalServer.reply(401);
            }
            JSONObject offer = offer(server, request.get("offerid"));
            if (offer == null) {
                return notFound(request, "The offer was not found.");
            }
            String billing = request.get("billingtypeid", "");
            JSONObject card = "1".equals(billing) ? card(request.parker, request.get("cardid")) : null;
            boolean paypal = "5".equals(billing) && "1".equals(request.parker.optString("paypalapproved"));
            if (card == null && !paypal) {
                return LocalServer.reply(404).put("errorcode", 101).put("reasonclient", "No payment method to charge.");
            }
            if (request.get("zonecashId") != null) {
                JSONObject wallet = wallet(request.parker, request.get("zonecashId"));
                int amount = parse(request.get("rechargeamount"));
                if (wallet == null || !wallet.optBoolean("manualrechargeenabled") || !inRange(offer, amount)) {
                    return notFound(request, "The wallet cannot be recharged with this amount.");
                }
                credit(server, wallet, amount, amount, card);
                return LocalServer.reply(200, new JSONObject().put("zonecash", wallet));
            }
            int price = offer.optInt("offertype_id") == 2 ? offer.optInt("buyamountincents") : parse(request.get("buyamountincents"));
            JSONObject wallet = buy(server, request.parker, offer, card, price, parse(request.get("rechargeamount")));
            return wallet == null ? notFound(request, "This offer can't be bought with these amounts.")
                    : LocalServer.reply(200, new JSONObject().put("zonecash", wallet));
        });

        // billingtypeid 1: the parker's card cardid; 5: the parker's linked PayPal.
        server.route("changezonecashfundingsource", request -> {
            JSONObject wallet = wallet(request.parker, request.get("zonecashid"));
            if (wallet == null) {
                return notFound(request, "The wallet was not found.");
            }
            if ("1".equals(request.get("billingtypeid"))) {
                JSONObject card = card(request.parker, request.get("cardid"));
                if (card == null) {
                    return notFound(request, "The card was not found.");
                }
                wallet.put("card", new JSONObject(card.toString())).put("parkerpaypal_id", "0");
            } else if ("5".equals(request.get("billingtypeid")) && "1".equals(request.parker.optString("paypalapproved"))) {
                wallet.put("card", JSONObject.NULL).put("parkerpaypal_id", request.parker.optString("paypalid"));
            } else {
                return notFound(request, "PayPal is not linked.");
            }
            return LocalServer.reply(200);
        });

        // A forced auto-recharge offer stays on (217); the amount must be a step of the offer.
        server.route("updatezonecashsettings", request -> {
            JSONObject wallet = wallet(request.parker, request.get("zonecashid"));
            if (wallet == null) {
                return notFound(request, "The wallet was not found.");
            }
            JSONObject offer = wallet.getJSONObject("offer");
            boolean on = "1".equals(request.get("autorefill"));
            int amount = parse(request.get("refillamountincents"));
            if (!on && offer.optBoolean("forcedautorecharge")) {
                return LocalServer.reply(404).put("errorcode", 217).put("reasonclient", "Auto-recharge is required for this offer.");
            }
            if (!inRange(offer, amount)) {
                return notFound(request, "Choose an amount the offer allows.");
            }
            setRefill(wallet, on, amount);
            return LocalServer.reply(200);
        });

        // Newest first.
        server.route("getzonecashdebitcredithistory", request -> {
            JSONObject wallet = wallet(request.parker, request.get("zonecashid"));
            if (wallet == null) {
                return notFound(request, "The wallet was not found.");
            }
            JSONArray all = server.list("zonecash_history");
            JSONArray entries = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                if (wallet.getString("id").equals(all.getJSONObject(i).optString("zonecashid"))) {
                    entries.put(all.getJSONObject(i));
                }
            }
            return LocalServer.reply(200, entries);
        });
    }

    /**
     * Buys a new wallet of the offer for the price (a discount offer credits its value), funded
     * by the card or else the parker's PayPal, auto-refilling by refill cents when not 0. Null,
     * changing nothing, when the parker holds the offer's maximum or an amount is not a step of
     * the offer.
     */
    public static JSONObject buy(LocalServer server, JSONObject parker, JSONObject offer, JSONObject card, int price, int refill) throws JSONException {
        int held = 0;
        JSONArray wallets = wallets(parker);
        for (int i = 0; i < wallets.length(); i++) {
            held += offer.getString("id").equals(wallets.getJSONObject(i).getJSONObject("offer").getString("id")) ? 1 : 0;
        }
        if ((offer.optInt("max_buyable") > 0 && held >= offer.optInt("max_buyable"))
                || !inRange(offer, price) || (refill != 0 && !inRange(offer, refill))) {
            return null;
        }
        JSONObject wallet = newWallet(offer, nextId(wallets, "id", 7001));
        wallet.put("card", card != null ? new JSONObject(card.toString()) : JSONObject.NULL)
                .put("parkerpaypal_id", card != null ? "0" : parker.optString("paypalid", "0"));
        setRefill(wallet, offer.optBoolean("forcedautorecharge") || refill > 0, refill > 0 ? refill : offer.optInt("minamountincents"));
        wallets.put(wallet);
        credit(server, wallet, price, offer.optInt("offertype_id") == 2 ? offer.optInt("valueincents") : price, card);
        return wallet;
    }

    /**
     * A parking paid from the wallet: available is its balance after any auto-refill (recorded as
     * a purchase from its card), cents the charge. The history lists the usage by the parker.
     */
    public static void debit(LocalServer server, JSONObject wallet, JSONObject parker, int available, int cents, String lpn) throws JSONException {
        int stored = parse(wallet.optString("balanceincents"));
        if (available > stored) {
            credit(server, wallet, available - stored, available - stored, wallet.optJSONObject("card"));
        }
        JSONObject entry = history("usage", wallet, cents, setBalance(wallet, available - cents))
                .put("used_by", (parker.optString("firstname") + " " + parker.optString("lastname")).trim());
        if (lpn != null) {
            entry.put("lpn", lpn);
        }
        server.list("zonecash_history").put(entry);
    }

    private static void credit(LocalServer server, JSONObject wallet, int charged, int credited, JSONObject card) throws JSONException {
        int balance = setBalance(wallet, parse(wallet.optString("balanceincents")) + credited);
        JSONObject entry = history("purchase", wallet, charged, balance);
        entry.getJSONObject("formatted").put("creditamount", dollars(credited));
        if (card != null) {
            entry.put("cardtype", card.getString("cardtype")).put("tail", card.getString("tail"));
        }
        server.list("zonecash_history").put(entry);
    }

    private static JSONObject history(String type, JSONObject wallet, int cents, int balance) throws JSONException {
        Date now = new Date();
        return new JSONObject().put("type", type).put("zonecashid", wallet.getString("id"))
                .put("transactiondate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
                .put("formatted", new JSONObject()
                        .put("transactiondate", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(now))
                        .put("newbalance", dollars(balance)).put("chargeamount", dollars(cents)));
    }

    /** A wallet of the offer, empty, in the shape parkerstatus2's zonecash[] entries have. */
    private static JSONObject newWallet(JSONObject offer, int id) throws JSONException {
        JSONObject walletOffer = new JSONObject(offer.toString());
        JSONArray options = new JSONArray();
        for (int cents = offer.optInt("minamountincents"); cents <= offer.optInt("maxamountincents"); cents += Math.max(1, offer.optInt("incrementamountincents"))) {
            options.put(dollars(cents));
            if (offer.optInt("incrementamountincents") <= 0) {
                break;
            }
        }
        walletOffer.put("formatted", new JSONObject().put("rechargethreshold", dollars(offer.optInt("rechargethresholdincents")))
                .put("buyamount", dollars(offer.optInt("buyamountincents"))).put("offeroptions", options));
        JSONObject wallet = new JSONObject().put("id", String.valueOf(id)).put("zonecash_id", String.valueOf(id))
                .put("offer", walletOffer).put("offer_description", offer.optString("description"))
                .put("manualrechargeenabled", offer.optBoolean("manualrechargeenabled"))
                .put("formatted", new JSONObject());
        setBalance(wallet, 0);
        return wallet;
    }

    private static int setBalance(JSONObject wallet, int cents) throws JSONException {
        wallet.put("balanceincents", String.valueOf(cents));
        wallet.getJSONObject("formatted").put("balance", dollars(cents));
        return cents;
    }

    private static void setRefill(JSONObject wallet, boolean on, int cents) throws JSONException {
        wallet.put("autorefill", on).put("refillamountincents", cents);
        wallet.getJSONObject("formatted").put("refillamount", dollars(cents));
    }

    /** A step of the offer's range (the minimum alone when it has no increment). */
    private static boolean inRange(JSONObject offer, int cents) {
        int min = offer.optInt("minamountincents");
        int step = offer.optInt("incrementamountincents");
        return cents >= min && cents <= offer.optInt("maxamountincents") && (step <= 0 ? cents == min : (cents - min) % step == 0);
    }

    /** The operator's card brand of the number (whitelabel cardTypes), when the number is valid. */
    private static JSONObject brand(LocalServer server, String number) throws JSONException {
        if (!number.matches("[0-9]{12,19}") || !luhn(number)) {
            return null;
        }
        JSONArray types = server.data.getJSONObject("whitelabel_app_settings").getJSONArray("cardTypes");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            String lengths = "," + type.getJSONArray("lengths").join(",") + ",";
            if (Pattern.compile(type.getString("binregex")).matcher(number).lookingAt() && lengths.contains("," + number.length() + ",")) {
                return type;
            }
        }
        return null;
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean expired(String month, String year) {
        Calendar now = Calendar.getInstance();
        int expiryYear = parse(year);
        return expiryYear < now.get(Calendar.YEAR) || (expiryYear == now.get(Calendar.YEAR) && parse(month) < now.get(Calendar.MONTH) + 1);
    }

    /** Accepted-type lists hold lower-case names without spaces, e.g. "americanexpress". */
    private static boolean accepted(String list, String type) {
        return ("," + list + ",").contains("," + type.toLowerCase(Locale.US) + ",");
    }

    /** The offer of data.json "zonecash_offers" with the id, or null. */
    public static JSONObject offer(LocalServer server, String id) throws JSONException {
        JSONArray offers = server.list("zonecash_offers");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).optString("id").equals(id)) {
                return offers.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONArray cards(JSONObject parker) throws JSONException {
        return methods(parker, "cards");
    }

    private static JSONArray wallets(JSONObject parker) throws JSONException {
        return methods(parker, "zonecash");
    }

    private static JSONArray methods(JSONObject parker, String key) throws JSONException {
        if (!parker.has("paymentmethods")) {
            parker.put("paymentmethods", new JSONObject());
        }
        JSONObject methods = parker.getJSONObject("paymentmethods");
        if (!methods.has(key)) {
            methods.put(key, new JSONArray());
        }
        return methods.getJSONArray(key);
    }

    private static JSONObject card(JSONObject parker, String cardId) throws JSONException {
        return find(parker == null ? null : cards(parker), "cardid", cardId);
    }

    private static JSONObject wallet(JSONObject parker, String walletId) throws JSONException {
        return find(parker == null ? null : wallets(parker), "id", walletId);
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && value != null && i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static int nextId(JSONArray list, String key, int first) throws JSONException {
        int next = first;
        for (int i = 0; i < list.length(); i++) {
            next = Math.max(next, parse(list.getJSONObject(i).optString(key)) + 1);
        }
        return next;
    }

    private static JSONObject notFound(LocalServer.Request request, String reason) throws JSONException {
        return request.parker == null ? LocalServer.reply(401) : LocalServer.reply(404).put("reasonclient", reason);
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String dollars(int cents) {
        return String.format(Locale.US, "$%d.%02d", cents / 100, Math.abs(cents % 100));
    }
}
