package com.veldavik.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.annimon.stream.Optional;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.JSONKeys;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.tutorials.ZoneEntryTutorial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared across screens: app facts, parker status parsing, landing targets and a
 * few server wrappers.
 */
public final class Utils {

    /**
     * Target and extras of a one-time landing screen that overrides the normal landing choice
     * (ViewUtils.getLandingScreenIntent).
     */
    private static Class<?> alternateLandingActivity;
    /**
     * Used as given, not copied: changes to the map before the intent is built show in its extras.
     */
    private static HashMap<String, Object> alternateLandingParams;

    private Utils() {
    }

    private static Context context() {
        return MobileApp.getCustomAppContext();
    }

    /**
     * The versionName from the manifest, for example "1.0.8"; "" when it cannot be read.
     */
    public static String getAppVersion() {
        try {
            String version = context().getPackageManager()
                    .getPackageInfo(context().getPackageName(), 0).versionName;
            // versionName can be absent from the manifest.
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * A random id made once per installation and kept in AppData.
     */
    public static String getInstallationId() {
        // Made on the first call; later calls return the stored id.
        if (!AppData.has("INSTALLATION_ID")) {
            AppData.setString("INSTALLATION_ID", UUID.randomUUID().toString());
        }
        return AppData.getString("INSTALLATION_ID");
    }

    /**
     * A boolean meta-data value of the application element in the manifest.
     */
    public static boolean getMetaDataBoolean(String name, boolean defaultValue) {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application element has no meta-data.
            return info.metaData != null ? info.metaData.getBoolean(name, defaultValue) : defaultValue;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Opens the zone entry screen as the new root of the task.
     */
    public static void goToZoneEntry() {
        Router.goFromRoot(ViewUtils.getZoneEntryIntent());
    }

    /**
     * The landing screen set with setAlternateLandingActivityWithParams, if any.
     */
    public static Optional<Intent> getAlternateLandingActivityIntent() {
        // Reading it does not clear it; it stays until set to null.
        if (alternateLandingActivity == null) {
            return Optional.empty();
        }
        return Optional.of(alternateLandingParams != null
                ? Router.newIntent(alternateLandingActivity, alternateLandingParams)
                : Router.newIntent(alternateLandingActivity));
    }

    /**
     * Sets the screen to land on after the next login; null clears it.
     */
    public static void setAlternateLandingActivityWithParams(Class<?> activityClass, HashMap<String, Object> params) {
        alternateLandingActivity = activityClass;
        alternateLandingParams = params;
    }

    public static boolean wasHelpOverlayShown(String screenName) {
        // One flag per screen: "map" uses HELP_OVERLAY_SHOWN_map.
        return AppData.getBoolean("HELP_OVERLAY_SHOWN_" + screenName);
    }

    public static void setHelpOverlayShown(String screenName) {
        AppData.setBoolean("HELP_OVERLAY_SHOWN_" + screenName, true);
    }

    /**
     * Offers the zone entry tutorial. Either answer stops the offer from coming back.
     */
    public static void showZoneEntryTutorialDialog(Activity activity) {
        PDialog dialog = new PDialog(activity,
                Strings.get(R.string.zone_entry_tutorial_dialog_title),
                Strings.get(R.string.zone_entry_tutorial_dialog_message),
                () -> {
                    // Set before begin() so the flag holds however the tutorial ends.
                    AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG", true);
                    new ZoneEntryTutorial().begin();
                },
                () -> AppData.setBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG", true));
        dialog.setPositiveButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_start));
        dialog.setNegativeButtonText(Strings.get(R.string.zone_entry_tutorial_dialog_skip));
        dialog.show();
    }

    /**
     * Stores the parker state of a parkerstatus2 answer (status 200 or 302): the parked sessions,
     * the payment methods and the profile facts other screens read from AppData and Session.
     */
    public static void parseParkerStatus(JSONObject json) {
        JSONObject data = json.optJSONObject(JSONKeys.DATA);
        if (data == null) {
            // Without data nothing changes, not even the parked sessions.
            return;
        }

        ArrayList<PSession> parkedSessions = new ArrayList<>();
        JSONArray sessions = data.optJSONArray(JSONKeys.SESSIONS);
        if (sessions != null) {
            for (int i = 0; i < sessions.length(); i++) {
                try {
                    // An entry that throws while being read is skipped; the others are kept.
                    parkedSessions.add(new PSession(sessions.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Replaced even when sessions is absent, which empties the list.
        Session.setParkedSessions(parkedSessions);

        JSONObject paymentMethods = data.optJSONObject(JSONKeys.PAYMENT_METHODS);
        // Without paymentmethods the stored methods, card flag and both wallets keep their last
        // values.
        if (paymentMethods != null) {
            AppData.setString("PAYMENT_METHODS", paymentMethods.toString());

            JSONArray cards = paymentMethods.optJSONArray(JSONKeys.CARDS);
            // Any card counts, default or not.
            Session.setParkerHasSetCard(cards != null && cards.length() > 0);

            JSONArray zoneCash = paymentMethods.optJSONArray(JSONKeys.ZONE_CASH);
            PParkerZoneCash zoneCashAccount = null;
            if (zoneCash != null && zoneCash.length() > 0) {
                try {
                    // Only the first entry is used; an empty list or an unreadable first entry
                    // clears the stored wallet.
                    zoneCashAccount = new PParkerZoneCash(zoneCash.getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Session.setWhitelabelZoneCashAccount(zoneCashAccount);

            // A fleet parker pays from the wallet of a family account.
            JSONArray familyZoneCash = paymentMethods.optJSONArray(JSONKeys.FAMILY_ZONECASH);
            // optJSONObject(0) is null for an empty array or a non-object first entry, which
            // clears the family wallet.
            Session.setFamilyZoneCashAccount(familyZoneCash != null && familyZoneCash.optJSONObject(0) != null
                    ? new Session.FamilyZoneCash(familyZoneCash.optJSONObject(0)) : null);
        }

        JSONObject familyAccounts = data.optJSONObject(JSONKeys.FAMILY_ACCOUNTS);
        JSONArray memberOf = familyAccounts != null ? familyAccounts.optJSONArray(JSONKeys.MEMBER) : null;
        // 0 when family accounts or its member list is missing.
        Session.setCurrentMemberFamilyCount(memberOf != null ? memberOf.length() : 0);

        JSONArray recentZones = data.optJSONArray(JSONKeys.RECENT_ZONES);
        // Kept from before when the answer has none.
        if (recentZones != null) {
            AppData.setString("RECENT_ZONES", recentZones.toString());
        }

        // Always written ("" when unknown): the chat trims them without a null check.
        AppData.setString("USER_FIRST_NAME", data.optString(JSONKeys.FIRST_NAME));
        AppData.setString("USER_LAST_NAME", data.optString(JSONKeys.LAST_NAME));
        // An empty address is not stored: screens test has("EMAIL_ADDRESS") to ask for one.
        if (!data.optString(JSONKeys.EMAIL_ADDRESS).isEmpty()) {
            AppData.setString("EMAIL_ADDRESS", data.optString(JSONKeys.EMAIL_ADDRESS));
        }
        // Each flag is written only when its key is present, so a missing key keeps the stored
        // value.
        if (data.has(JSONKeys.HAS_PHONE_NUMBER)) {
            AppData.setBoolean("HAS_PHONE_NUMBER", isOn(data, JSONKeys.HAS_PHONE_NUMBER));
        }
        if (data.has(JSONKeys.SMS_OFFERS_ENABLED)) {
            AppData.setBoolean("SMS_OFFERS_ENABLED", isOn(data, JSONKeys.SMS_OFFERS_ENABLED));
        }
        if (data.has(JSONKeys.PAYPAL_APPROVED)) {
            AppData.setBoolean("PAYPAL_APPROVED", isOn(data, JSONKeys.PAYPAL_APPROVED));
        }
    }

    /**
     * A flag sent as 1, "1" or true.
     */
    private static boolean isOn(JSONObject data, String key) {
        // 1 and "1" both read as the text "1"; optBoolean adds true and "true". 0, "0", "yes" and
        // a missing key give false.
        return "1".equals(data.optString(key)) || data.optBoolean(key);
    }

    /**
     * The saved map filter choices (AppData MAP_FILTER_OPTIONS) by filter name, then option name.
     * Empty when none are saved.
     */
    public static HashMap<String, HashMap<String, Boolean>> loadMapFilterSettings() {
        HashMap<String, HashMap<String, Boolean>> settings = new HashMap<>();
        String stored = AppData.getString("MAP_FILTER_OPTIONS");
        if (stored == null || stored.isEmpty()) {
            return settings;
        }
        try {
            // Any malformed entry stops the parse; filters finished before it are kept, the one in
            // progress is dropped.
            for (JSONObject filter : JSONUtils.jsonArrayToList(new JSONArray(stored))) {
                HashMap<String, Boolean> options = new HashMap<>();
                for (JSONObject option : JSONUtils.jsonArrayToList(filter.getJSONArray("options"))) {
                    // An option without "enabled" counts as enabled.
                    options.put(option.getString("name"), option.optBoolean("enabled", true));
                }
                settings.put(filter.getString("name"), options);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * The text of a raw resource, read as UTF-8; "" when it cannot be read.
     */
    public static String loadRawString(int resId) {
        // try-with-resources closes the stream on every path.
        try (InputStream in = context().getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoded once at the end, so a UTF-8 character split across two reads stays whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Parses a server local time such as "2024-05-01 13:45:00".
     */
    public static Date parseDateTime(String dateTime) throws ParseException {
        if (dateTime == null) {
            throw new ParseException("No date", 0);
        }
        // A new formatter per call, as SimpleDateFormat is not thread-safe. Uses the device time
        // zone; Locale.US keeps the digits ASCII. Text after the seconds is ignored.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
    }

    /**
     * Zone items of a zone list answer; an element with a parkopedia_id is an availability zone.
     */
    public static Iterable<ZoneItem> parseZoneItems(JSONArray items) throws JSONException {
        List<ZoneItem> zoneItems = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // has() is true even for JSON null, so a null parkopedia_id still makes an
            // availability zone.
            zoneItems.add(item.has(JSONKeys.PARKOPEDIA_ID) ? new AvailabilityZoneItem(item) : new ZoneItem(item));
        }
        return zoneItems;
    }

    /**
     * The number in the text, or 0 when it is null or not a whole number.
     */
    public static int stringToInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // " 42 " gives 42; "4.5", "" and anything beyond the int range give 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The parker's default card (rank "1") from the payment methods of the last parker status, or
     * null.
     */
    public static PCard getDefaultCard() {
        String paymentMethods = AppData.getString("PAYMENT_METHODS");
        if (paymentMethods.isEmpty()) {
            return null;
        }
        try {
            JSONArray cards = new JSONObject(paymentMethods).optJSONArray(JSONKeys.CARDS);
            if (cards == null) {
                return null;
            }
            for (int i = 0; i < cards.length(); i++) {
                // Returns the first default card; an entry that cannot be read ends the search
                // with null.
                PCard card = new PCard(cards.getJSONObject(i));
                if (card.isDefault()) {
                    return card;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zones near a position. The success callback gets the answer's data object, which holds
     * "zones".
     */
    public static void getLocationBasedZones(String latitude, String longitude, String accuracy,
                                             JSONCallback callback, JSONCallback errorCallback) {
        PRestService.nearbyZonesCheck(new HashMap<String, String>() {{
            put(JSONKeys.LATITUDE, latitude);
            put(JSONKeys.LONGITUDE, longitude);
            put("accuracy", accuracy);
        }}, callback, errorCallback);
    }

    /**
     * Buys a zone cash offer, then reloads the parker status, whose answer goes to the callback
     * (the new wallet is in data.paymentmethods.zonecash). Errors are shown here. Null amounts or
     * card are not sent.
     */
    public static void purchaseZoneCashOffer(String offerId, String billingTypeId, String cardId,
                                             String buyAmountInCents, String rechargeAmountInCents,
                                             JSONCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("offerId", offerId);
        params.put("billingTypeId", billingTypeId);
        // Null values are left out of the request rather than sent empty.
        if (cardId != null) {
            params.put("cardId", cardId);
        }
        if (buyAmountInCents != null) {
            params.put("buyAmountInCents", buyAmountInCents);
        }
        if (rechargeAmountInCents != null) {
            params.put("rechargeAmountInCents", rechargeAmountInCents);
        }

        // Hidden again on each of the three outcomes below.
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
        PRestService.acceptZoneCashOffer(params,
                purchase -> PRestService.getParkerStatus(
                        status -> {
                            ViewUtils.hideCurrentActivitySpinner();
                            callback.call(status);
                        },
                        error -> {
                            ViewUtils.hideCurrentActivitySpinner();
                            ViewUtils.showApiErrorMessage(error);
                        }),
                error -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    ViewUtils.showApiErrorMessage(error);
                });
    }
}
