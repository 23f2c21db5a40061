package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An operator's settings as the app reads them: from getoperatorsettings (MobileApp) or from a
 * zone's "operator_settings". Flags arrive as 0/1 and only exactly 1 counts as on; a missing key
 * reads as 0 or "" unless a default is noted.
 */
public class POperatorSettings {
    /**
     * Never null and never handed out, so the getters below only read it.
     */
    private final JSONObject settings;

    /**
     * Defaults only, until the real settings are loaded.
     */
    public POperatorSettings() {
        // Every getter then gives its default, e.g. parking on, "USD" and a recent-zones limit of
        // 5.
        settings = new JSONObject();
    }

    public POperatorSettings(JSONObject operatorSettings) throws JSONException {
        // A copy, so later changes to the answer do not reach these settings.
        settings = new JSONObject(operatorSettings.toString());
    }

    private String string(String key, String fallback) {
        // isNull covers both a missing key and a JSON null, so either one gives the fallback.
        return settings.isNull(key) ? fallback : settings.optString(key, fallback);
    }

    private int integer(String key, int fallback) {
        // A number sent as a string, e.g. "1", still parses. A value that is not a number gives
        // the fallback.
        return settings.optInt(key, fallback);
    }

    private boolean flag(String key) {
        // Any value other than exactly 1, 2 included, is off.
        return integer(key, 0) == 1;
    }

    // Strings

    /**
     * Comma separated, for example "1,0,8"; "0,0,0" when missing.
     */
    public String getMinimumVersion() {
        // Three parts are expected; splitting and comparing them is up to the caller.
        return string(JSONKeys.ANDROID_MINVERSION, "0,0,0");
    }

    public String getAndroidAppStoreURL() {
        return string(JSONKeys.ANDROID_APP_STORE_URL, "");
    }

    /**
     * ISO 4217 code; "USD" when missing.
     */
    public String getCurrencyCode() {
        return string(JSONKeys.CURRENCY_CODE, "USD");
    }

    /**
     * "$" when missing.
     */
    public String getCurrencySymbol() {
        return string(JSONKeys.CURRENCY_SYMBOL, "$");
    }

    public String getFaqURL() {
        return string(JSONKeys.FAQ_URL, "");
    }

    public String getTermsURL() {
        return string(JSONKeys.TERMS_URL, "");
    }

    public String getPrivacyURL() {
        return string(JSONKeys.PRIVACY_URL, "");
    }

    public String getHelpnumber() {
        return string(JSONKeys.HELP_NUMBER, "");
    }

    public String getPubnubPublishKey() {
        return string(JSONKeys.PUBNUB_PUBLISHKEY, "");
    }

    public String getPubnubSubscribeKey() {
        return string(JSONKeys.PUBNUB_SUBSCRIBEKEY, "");
    }

    public String getChatSupportDefaultChannel() {
        return string(JSONKeys.CHAT_SUPPORT_DEFAULT_CHANNEL, "");
    }

    /**
     * "name" to label zones by name, anything else by number; "number" when missing.
     */
    public String getZoneDisplayField() {
        return string(JSONKeys.ZONE_DISPLAY_FIELD, "number");
    }

    /**
     * "no_parent" lists recent zones without their parent zone.
     */
    public String getRecentZonesType() {
        return string(JSONKeys.RECENT_ZONES_TYPE, "");
    }

    public String getCountriesStateSelector() {
        return string(JSONKeys.COUNTRIES_IN_LPN_ENTRY_STATESELECT, "");
    }

    public String getDefaultState() {
        return string(JSONKeys.DEFAULT_STATE, "");
    }

    /**
     * Names as in PRestService.CardTypes, from a comma-separated list; all four when missing.
     */
    public String[] getAcceptedCardTypes() {
        // Split on commas only, so spaces around names stay. A stored empty string gives one empty
        // entry, not the four defaults.
        return string(JSONKeys.ACCEPTED_CARD_TYPES, PRestService.CardTypes.VISA + ","
                + PRestService.CardTypes.MASTERCARD + "," + PRestService.CardTypes.AMEX + ","
                + PRestService.CardTypes.DISCOVER).split(",");
    }

    // 0/1 values, compared by callers

    public int getWhitelabelZonecashOnlySignup() {
        // These return the raw int, not a boolean, so each caller decides how to read values other
        // than 0 and 1.
        return integer(JSONKeys.WHITELABEL_ZONECASH_ONLY_SIGNUP, 0);
    }

    public int getWhitelabelZonecashOnlyPaymentMethod() {
        return integer(JSONKeys.WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD, 0);
    }

    public int getCardBillingEnabled() {
        return integer(JSONKeys.CARD_BILLING_ENABLED, 0);
    }

    public int getCvvEnabled() {
        return integer(JSONKeys.CVV_ENABLED, 0);
    }

    public int getSaveCardEnabled() {
        return integer(JSONKeys.SAVE_CARD_ENABLED, 0);
    }

    public int getCardScanEnabled() {
        return integer(JSONKeys.CARD_SCAN_ENABLED, 0);
    }

    public int getWhitelabelDisableCardFriendlyName() {
        return integer(JSONKeys.WHITELABEL_DISABLE_CARD_FRIENDLY_NAME, 0);
    }

    /**
     * Named like a boolean but returns the raw int; compare it with 1.
     */
    public int isZipEnabled() {
        return integer(JSONKeys.ZIP_ENABLED, 0);
    }

    public int isCardHolderNameEnabled() {
        return integer(JSONKeys.WHITELABEL_CARDHOLDER_NAME_ENABLED, 0);
    }

    public int isCardHolderEmailEnabled() {
        return integer(JSONKeys.WHITELABEL_CARDHOLDER_EMAIL_ENABLED, 0);
    }

    public int getZoneInfoButtonShouldLaunchActivity() {
        return integer(JSONKeys.ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY, 0);
    }

    public int getValidationMerchantListEnabled() {
        return integer(JSONKeys.VALIDATION_MERCHANT_LIST_ENABLED, 0);
    }

    public int getSingleRateForwardEnabled() {
        return integer(JSONKeys.SINGLE_RATE_FORWARD_ENABLED, 0);
    }

    // Numbers

    /**
     * 60 when missing.
     */
    public int getChatSupportNoResponseTimeoutSecs() {
        return integer(JSONKeys.CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS, 60);
    }

    /**
     * 5 when missing.
     */
    public int getRecentZonesLimit() {
        return integer(JSONKeys.RECENT_ZONES_LIMIT, 5);
    }

    /**
     * How long before the end a session reminder fires; 5 when missing.
     */
    public int getReminderTimeInMinutes() {
        // The default uses integer division: 300000 ms gives 5, and a time that is not a whole
        // minute is rounded down.
        return integer(JSONKeys.REMINDER_IN_MINUTES, PRestService.Constants.REMINDER_TIME_IN_MILLISECONDS / 60000);
    }

    // Flags

    /**
     * On when missing.
     */
    public boolean isParkingEnabled() {
        // Unlike flag(), a missing key counts as on. Only a stored value other than 1 turns
        // parking off.
        return integer(JSONKeys.PARKING_ENABLED, 1) == 1;
    }

    public boolean isWalletFundingCCEnabled() {
        return flag(JSONKeys.WALLET_FUNDING_CC_ENABLED);
    }

    public boolean isWalletFundingPaypalEnabled() {
        return flag(JSONKeys.WALLET_FUNDING_PAYPAL_ENABLED);
    }

    public boolean isPhoneLoginEnabled() {
        return flag(JSONKeys.PHONE_LOGIN_ENABLED);
    }

    public boolean isEmailLoginEnabled() {
        return flag(JSONKeys.EMAIL_LOGIN_ENABLED);
    }

    public boolean isFbLoginEnabled() {
        return flag(JSONKeys.FB_LOGIN_ENABLED);
    }

    /**
     * Exactly one of phone, email and Facebook login is on.
     */
    public boolean isOnlyOneValidLoginMethod() {
        // Counts the three flags; none, two or three give false.
        int methods = (isPhoneLoginEnabled() ? 1 : 0) + (isEmailLoginEnabled() ? 1 : 0) + (isFbLoginEnabled() ? 1 : 0);
        return methods == 1;
    }

    public boolean getAlphanumericZones() {
        return flag(JSONKeys.ALPHANUMERIC_ZONES);
    }

    public boolean isZoneEntryAlternativeImagePersistent() {
        return flag(JSONKeys.ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT);
    }

    public boolean isZoneSearchFocusOnMap() {
        return flag(JSONKeys.ZONE_SEARCH_FOCUS_ON_MAP);
    }

    public boolean isMapGroupingEnabled() {
        return flag(JSONKeys.FINDPARKING_MAP_GROUPING);
    }

    public boolean isGetDirectionsEnabled() {
        return flag(JSONKeys.GET_DIRECTIONS_ENABLED);
    }

    public boolean isFindParkingEnabled() {
        return flag(JSONKeys.MOBILE_FINDPARKING_ENABLED);
    }

    public boolean isHideZoneInfoOptionsEnabled() {
        return flag(JSONKeys.HIDE_ZONE_INFO_OPTIONS);
    }

    public boolean isFastPassEnabled() {
        return flag(JSONKeys.FASTPASS_ENABLED);
    }

    public boolean isLicenseStateEnabled() {
        return flag(JSONKeys.LICENSEPLATE_STATE_ENABLED);
    }

    public boolean isLpnHelpOverlayEnabled() {
        return flag(JSONKeys.LPN_HELP_OVERLAY_ENABLED);
    }

    public boolean isSMSOffersEnabled() {
        return flag(JSONKeys.SMS_OFFERS_ENABLED);
    }

    public boolean isValidationEnabled() {
        return flag(JSONKeys.VALIDATION_ENABLED);
    }

    public boolean isPaypalEnabled() {
        return flag(JSONKeys.PAYPAL_ENABLED);
    }

    public boolean isValidationBillingEnabled() {
        return flag(JSONKeys.VALIDATION_BILLING_ENABLED);
    }

    public boolean showPoweredByPassportLogo() {
        return flag(JSONKeys.SHOW_POWERED_BY_PASSPORT_LOGO);
    }

    /**
     * Whether the payment method screen has a single choice. Buying or funding zone cash can be
     * paid by card or PayPal (the wallet-funding flags given); parking by card, PayPal, zone cash
     * (when the zone has offers) or validation.
     */
    public boolean isOnlyOneValidPaymentMethod(int zoneCashOffersCount, boolean zcPurchaseFlow, boolean zcFundingSourceFlow,
                                               boolean walletFundingCCEnabled, boolean walletFundingPaypalEnabled) {
        int methods;
        // In the zone cash flows only the two wallet-funding flags passed in count; the operator's
        // billing flags are not read.
        if (zcPurchaseFlow || zcFundingSourceFlow) {
            methods = (walletFundingCCEnabled ? 1 : 0) + (walletFundingPaypalEnabled ? 1 : 0);
        } else {
            // Card billing is stored as an int, so it is compared with 1, the same rule flag()
            // uses.
            methods = (getCardBillingEnabled() == 1 ? 1 : 0)
                    + (isPaypalEnabled() ? 1 : 0)
                    + (zoneCashOffersCount > 0 ? 1 : 0)
                    + (isValidationBillingEnabled() ? 1 : 0);
        }
        // Zero methods gives false, the same as two or more. Example: card billing on, PayPal off,
        // no offers and validation billing off gives 1, so true.
        return methods == 1;
    }
}
