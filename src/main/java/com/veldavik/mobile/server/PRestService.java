/*
 * Wraps the parking server's HTTP API for the app. Static methods turn caller arguments into
 * request parameter maps, send them through RestService and return the parsed JSON. Most methods
 * use one of two styles. Callback methods go through getJSONWithPath, which runs each request on a
 * new background thread and posts the success or error callback to the main looper. PResponse
 * methods run on the caller's thread and return a status plus the parsed body. Base URLs sit in
 * static fields that setServerMode and setCitationApiBase fill; each method reads the field when
 * it is called, so these setters must run before any request that uses them.
 */
package com.veldavik.mobile.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.server.PResponse.RequestStatus;
import com.veldavik.mobile.server.utils.JSONCallback;
import com.veldavik.mobile.server.utils.RestService;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method of the outer class is static, so the URL fields act as process-wide
 * state. Every caller sees whatever the last setServerMode or setCitationApiBase call wrote, and a
 * mode change affects only requests started afterwards.
 */
@SuppressLint("SimpleDateFormat")
public class PRestService {

    /**
     * Taken once when the class loads. setServerMode and setCitationApiBase read all their string
     * resources through this one context, so whatever getCustomAppContext returned at that moment
     * is used for every later lookup.
     */
    @SuppressLint("StaticFieldLeak")
    private static final Context appContext = MobileApp.getCustomAppContext();
    /**
     * One formatter shared by startParking and startParkingByDateTime for the entrytime and
     * exittime parameters. The pattern writes 24-hour local wall-clock time in the device's
     * default time zone and puts no zone offset in the text.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns the current SERVER_MODE value, which setServerMode overwrites from AppData; compare
     * it with the ServerModes constants rather than with literal numbers.
     */
    public static int getServerMode() {
        return SERVER_MODE;
    }
    /**
     * Reads the field at call time. A value copied before setServerMode runs keeps the field's
     * initial contents and will not follow later mode changes.
     */
    public static String getApiBaseUrl() {
        return API_BASE_URL;
    }
    public static String getOurDomain() {
        return OUR_DOMAIN;
    }
    /**
     * Filled from the PayPal URL resource of the current server mode; it is not used by any
     * request method in this class.
     */
    public static String getPaypalUrl() {
        return PAYPAL_URL;
    }
    /**
     * Filled from the log URL resource of the current mode; in staging it includes the substituted
     * build number.
     */
    public static String getPlogbackUrl() { return PLOGBACK_URL; }

    /**
     * API_BASE_URL is the base for almost every request here. Synchronous methods concatenate it
     * with the endpoint name, and callback methods pass it to getJSONWithPath as the api argument
     * alongside the endpoint path.
     */
    private static String API_BASE_URL = "";
    /**
     * Only storeCard sends to this base, and it does so unencrypted and with API error display
     * turned off.
     */
    private static String CARDSTORE_API_URL = "";
    private static String PAYPAL_URL = "";
    private static String OUR_DOMAIN = "";
    private static String PLOGBACK_URL = "";

    /**
     * These are the second arguments to AppData.getString when setServerMode reads the stored
     * virtual-box host and staging build number.
     */
    private static final String virtualBoxUrl = "";
    private static final String stagingBuildNumber = "";

    /**
     * Public and mutable. It starts at PRODUCTION (1) and is replaced by the stored mode on every
     * setServerMode call, so code outside this class can also change it between calls.
     */
    public static int SERVER_MODE = ServerModes.PRODUCTION;

    /**
     * Chooses one of four resource sets from the stored mode and fills all five URL fields. It has
     * to run before requests, because every request method reads the fields when it is invoked.
     * Calling it again switches later requests to the new set.
     */
    public static void setServerMode() {
        PLog.i("-----", "Set server mode called");
        // The current value is passed along with the key, and whatever AppData returns replaces
        // SERVER_MODE. A value outside 0..3 matches no case, so all five URL fields keep whatever
        // they held before the call.
        SERVER_MODE = AppData.getInt("SERVER_MODE", SERVER_MODE);
        switch (SERVER_MODE) {
            // Development and production are plain resource lookups with no text substitution.
            case ServerModes.DEVELOPMENT:
                API_BASE_URL = appContext.getString(R.string.dev_api_base_url);
                CARDSTORE_API_URL = appContext.getString(R.string.dev_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.dev_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.dev_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.dev_plogback_url);
                break;
            case ServerModes.PRODUCTION:
                API_BASE_URL = appContext.getString(R.string.prod_api_base_url);
                CARDSTORE_API_URL =  appContext.getString(R.string.prod_cardstore_api_url);
                PAYPAL_URL =  appContext.getString(R.string.prod_paypal_url);
                OUR_DOMAIN =  appContext.getString(R.string.prod_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.prod_plogback_url);
                break;
            case ServerModes.STAGING:
                // In staging, only the API URL and the log URL have the STAGING_BUILD_NUMBER
                // placeholder replaced by the stored build number. The card store, PayPal and
                // domain URLs are used exactly as the resources give them.
                API_BASE_URL = appContext.getString(R.string.staging_api_base_url)
                        .replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                CARDSTORE_API_URL = appContext.getString(R.string.staging_cardstore_api_url);
                PAYPAL_URL = appContext.getString(R.string.staging_paypal_url);
                OUR_DOMAIN = appContext.getString(R.string.staging_our_domain);
                PLOGBACK_URL = appContext.getString(R.string.staging_plogback_url)
                        .replace("STAGING_BUILD_NUMBER", AppData.getString("STAGING_BUILD_NUMBER", stagingBuildNumber));
                break;
            case ServerModes.VIRTUALBOX:
                API_BASE_URL = appContext.getString(R.string.vbox_api_base_url)
                        .replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                CARDSTORE_API_URL = appContext.getString(R.string.vbox_cardstore_api_url)
                        .replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PAYPAL_URL = appContext.getString(R.string.vbox_paypal_url)
                        .replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                OUR_DOMAIN = appContext.getString(R.string.vbox_our_domain)
                        .replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                PLOGBACK_URL = appContext.getString(R.string.vbox_plogback_url)
                        .replace("VIRTUAL_BOX_URL", "http://" + AppData.getString("VIRTUAL_BOX_URL", virtualBoxUrl));
                break;
        }
        // Logs the chosen API base so the active mode can be confirmed at run time.
        PLog.i("-----", "Server URL set: " + API_BASE_URL);
    }

    // --------------------------------------------------------------------------------------------
    // Pay Citation API methods
    // --------------------------------------------------------------------------------------------
    
    private static String PAY_CITATION_BASE_URL = "";

    /**
     * Script names that the citation methods append, followed by "/", to PAY_CITATION_BASE_URL:
     * index.php for strings and states, violation_index.php for violation searches.
     */
    private static final String RMCPAY_BASE_INDEX = "index.php";
    private static final String RMCPAY_VIOLATION_INDEX = "violation_index.php";

    public static void setCitationApiBase() {
        PAY_CITATION_BASE_URL = (!"".equals(Whitelabel.getRmcSubDomain())
                ? "https://" + Whitelabel.getRmcSubDomain() + "." : "https://")
                + appContext.getString(R.string.prod_rmc_domain) + "/api/";
    }

    /**
     * Values compared with a response's "status" field, and with its "errorcode" field for the
     * fleet-membership case. NO_CHANGE and EXTEND_PARKING_MAX_TIME are package-private; the rest
     * are public so that screens can test returned statuses themselves.
     */
    public class StatusCodes {
        public static final int SUCCESS = 200;
        /**
         * getStrings and scanGatedTicket treat 204 as a separate outcome with its own callback,
         * not as an error.
         */
        static final int NO_CHANGE = 204;
        /**
         * getRateShortcuts sends 305 to its maxTimeCallback when one is supplied, and to
         * errorCallback otherwise.
         */
        static final int EXTEND_PARKING_MAX_TIME = 305;
        public static final int BLACKLISTED_PARKER = 815;
        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int TRANSACTION_ERROR = 100;
        public static final int CANNOT_UPDATE_SESSION_ACTIVE = 205;
        public static final int ZONECASH_AUTO_RECHARGE_DISABLED = 217;
        public static final int NO_PAYMENT_CARD = 101;
        public static final int INVALID_CARD = 103;
        public static final int DECLINED = 104;
        public static final int ZONECASH_PAYMENT_FAILURE = 105;
        public static final int INVALID_SPACE = 301;
        /**
         * getParkerStatus handles 302 like 200, but sends it to noParkingCallback.
         * getZoneCashOffers accepts it as a success status as long as the data array is not empty.
         */
        public static final int NO_ACTIVE_PARKING = 302;
        public static final int PAYPAL_ACTIVE_SESSION_ERROR = 853;
        public static final int INVALID_PARKING_SESSION = 303;
        public static final int STOP_PARKING_DENIED = 854;
        public static final int MAX_PARK_TIME_ERROR = 307;
        public static final int MIN_PARK_TIME_ERROR = 306;
        public static final int REPARK_SPACE_TIME = 308;
        public static final int REPARK_ZONE_TIME = 313;
        /**
         * A 401 logs the parker out in getParkerStatus, and in zoneCheck when errorcode 866
         * accompanies it. Other methods pass a 401 to their error path.
         */
        public static final int UNAUTHORIZED = 401;
        public static final int NOT_FOUND = 404;
        public static final int E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR = 861;
        /**
         * Always read from "errorcode", never from "status", and only after the status has been
         * found to be 401.
         */
        public static final int E_FLEET_MEMBERSHIP_REQUIRED = 866;
        public static final int FAMILYACCOUNT_INVALID_CONTACT_INFO = 860;
        public static final int FAMILYACCOUNT_MEMBER_ALREADY_EXISTS = 858;
        public static final int FAMILYACCOUNT_INVITE_ALREADY_EXISTS = 859;
        public static final int EMAIL_ADDRESS_NOT_FOUND = 706;
        public static final int SPACE_LOCKOUT = 311;
        public static final int ZONE_LOCKOUT = 310;
        public static final int CARD_NOT_ACCEPTED = 851;
        public static final int FAMILY_WALLET_INSUFFICIENT_FUNDING = 106;
        public static final int EXTEND_PARKING_ERROR = 700;
        public static final int NOT_ENOUGH_BALANCE = 812;
        public static final int QUOTED_PRICES_EXPIRED = 813;
        public static final int INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION = 863;
        public static final int INSUFFICIENT_BALANCE_RECHARGE_DISABLED = 507;
    }

    /**
     * Server field and parameter names. Several constants share one string: STATE,
     * STATE_ABBREVIATION and MAILING_ADDRESS_STATE_ABBR are all "stateabbreviation", and
     * EMAILADDRESS and EMAIL_ADDRESS are both "emailaddress". Editing one value leaves its twins
     * unchanged, while reads through either name hit the same JSON field.
     */
    public class JSONKeys {
        public static final String VALID_TO = "valid_to";
        public static final String VALID_FROM = "valid_from";
        public static final String TRANSACTION_DATE = "transactiondate";
        public static final String ENTRY_TIME = "entrytime";
        public static final String ENTRY_TIME_UTC = "entrytime_utc";
        public static final String EXIT_TIME = "exittime";
        public static final String EXIT_TIME_UTC = "exittime_utc";
        public static final String MOBILE_USE_FEE_IN_CENTS = "mobileusefeeincents";
        public static final String CONV_FEE_BREAK_BASED_ON_THRESHOLD = "convfeebreakbasedonthreshold";
        public static final String MOBILE_FINDPARKING_ENABLED = "mobilefindparkingenabled";
        /**
         * getJSONWithPath also uses this key to wrap top-level array responses, so "data" can hold
         * either the server's own object or a wrapped array.
         */
        public static final String DATA = "data";
        public static final String PARKING_ENABLED = "parking_enabled";
        public static final String MAX_PARKING_TIME_IN_SECS = "maxparkingtimeinsecs";
        public static final String ENABLE_REMINDERS = "enablereminders";
        public static final String ENABLE_VALIDATION = "enablevalidation";
        public static final String INSUFFICIENTVALIDATIONFUNDS = "insufficientvalidationfunds";
        public static final String GRACE_TIME_IN_SECS = "zonegracetimeinsecs";
        public static final String SHOW_POWERED_BY_PASSPORT_LOGO = "showpoweredbypassportlogo";
        public static final String ANDROID_APP_STORE_URL = "androidappstoreurl";
        public static final String PAYMENT_METHODS = "paymentmethods";
        public static final String TYPE = "type";
        /**
         * Response key with an underscore; the request methods here send the id literally as
         * "zonecashid".
         */
        public static final String ZONECASHID = "zonecash_id";
        public static final String ZONE_CASH = "zonecash";
        /**
         * Same string as VEHICLE_ID, so both read the same field of whichever object they are
         * applied to.
         */
        public static final String ID = "id";
        public static final String BALANCE = "balance";
        public static final String BALANCE_IN_CENTS = "balanceincents";
        public static final String AUTOREFILL = "autorefill";
        public static final String CARDS = "cards";
        public static final String FAMILY_ZONECASH = "familyzonecash";
        public static final String CARD = "card";
        public static final String VERIFIED_PARKER_KEY = "ppverifiedparker";
        public static final String QRTOKEN = "qrtoken";
        public static final String OFFER = "offer";
        public static final String ZONE_CASH_OFFERS = "zonecashoffers";
        public static final String DISCOUNT_TYPE = "type_name";
        public static final String OFFER_DESCRIPTION = "description";
        /**
         * "name" is also the value of SUB_ITEMS_NAME, NAME and VEHICLE_NAME.
         */
        public static final String OFFER_NAME = "name";
        /**
         * Differs from ZONEID ("zoneid"), which is the request parameter that zone and parking
         * calls send.
         */
        public static final String ZONE_ID = "zone_id";
        public static final String OPERATOR_ID = "operator_id";
        public static final String OFFER_TYPE_ID = "offertype_id";
        public static final String MAX_BUYABLE = "max_buyable";
        public static final String DISCOUNT_DETAILS = "discount_details";
        public static final String DISCOUNT_RATE = "rate";
        public static final String PARKER_ID = "parkerid";
        public static final String RATE_IN_CENTS = "rateincents";
        public static final String TOTALRATEINCENTS = "totalrateincents";
        public static final String CONV_FEE_IN_CENTS = "conveniencefeeincents";
        public static final String CURRENT_NOTIFICATIONS = "currentnotifications";
        public static final String CURRENT_LOCKOUTS = "currentlockouts";
        public static final String ZONE_SMS_OFFERS_ENABLED = "sms_offers_enabled";
        public static final String ENCRYPTEDSESSION = "encryptedsession";
        public static final String SESSION_PARKER_KEY = "ppsessiondata";
        public static final String EMAILADDRESS = "emailaddress";
        public static final String TERMS_URL = "termsurl";
        public static final String PRIVACY_URL = "privacyurl";
        /**
         * Same string as DISCOUNT_RATE.
         */
        public static final String RATE = "rate";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String STATUS = "status";
        public static final String SESSIONS = "sessions";
        public static final String PARKERPAYPAL_ID = "parkerpaypal_id";
        public static final String PAYPAL_APPROVED = "paypalapproved";
        public static final String ZONE_NAME = "zonename";
        public static final String ZONE_PARENT_NAME = "zoneparentname";
        /**
         * Same string as NUMBER. The request parameter for a zone number is ZONENUMBER
         * ("zonenumber").
         */
        public static final String ZONE_NUMBER = "number";
        public static final String ZONE_PARENT_NUMBER = "zoneparentnumber";
        public static final String SERVER_TIME = "servertime";
        /**
         * Most handlers read this with getInt, which throws when the key is absent.
         * getParkerStatus uses optInt, which yields 0 instead.
         */
        public static final String ERROR_CODE = "errorcode";
        public static final String DUPLICATE_SESSION = "duplicatesession";
        public static final String CARD_ID = "cardid";
        public static final String CURRENT_LOCKOUT_MESSAGE = "lockout_message";
        public static final String CURRENT_LOCKOUT_TITLE = "lockout_title";
        public static final String REASON_CLIENT = "reasonclient";
        public static final String REASON_CLIENT_TITLE = "reasonclienttitle";
        public static final String REASON_CLIENT_MSG = "reasonclientmsg";
        public static final String APP_UUID = "app_uuid";
        public static final String BUY_AMOUNT = "buyamount";
        public static final String CREDIT_AMT = "creditamount";
        public static final String REFILL_AMT = "refillamount";
        public static final String BUY_AMOUNT_IN_CENTS = "buyamountincents";
        public static final String CREDIT_AMT_IN_CENTS = "creditamountincents";
        public static final String REFILL_AMT_IN_CENTS = "refillamountincents";
        public static final String NEW_BALANCE = "newbalance";
        public static final String INCREMENT_AMT_IN_CENTS = "incrementamountincents";
        public static final String RECHARGE_THRESHOLD = "rechargethreshold";
        public static final String AUTORECHARGE_THRESHOLD = "rechargethresholdincents";
        public static final String MIN_AMT_IN_CENTS = "minamountincents";
        public static final String MAX_AMT_IN_CENTS = "maxamountincents";
        public static final String CARD_TYPE = "cardtype";
        public static final String CARD_TAIL = "tail";
        public static final String CARD_HASH = "cardhash";
        public static final String CARD_EXP_MONTH = "expmonth";
        public static final String CARD_EXP_YEAR = "expyear";
        public static final String CARD_BILLING_ENABLED = "cardbillingenabled";
        public static final String WALLET_FUNDING_CC_ENABLED = "walletfundingccenabled";
        public static final String ZONE_CASH_ENABLED = "zonecashenabled";
        public static final String PAYPAL_ENABLED = "paypalenabled";
        public static final String WALLET_FUNDING_PAYPAL_ENABLED = "walletfundingpaypalenabled";
        public static final String GET_DIRECTIONS_ENABLED = "getdirectionsenabled";
        public static final String VALIDATION_BILLING_ENABLED = "validationbillingenabled";
        public static final String EMAIL_RECEIPT = "enablereceipt";
        public static final String EMAIL_LOGIN_ENABLED = "emailloginenabled";
        public static final String PHONE_LOGIN_ENABLED = "phoneloginenabled";
        public static final String FB_LOGIN_ENABLED = "fbloginenabled";
        public static final String BACKGROUNDCOLOR = "backgroundcolor";
        public static final String SUB_ITEMS_NAME = "name";
        public static final String SUB_ITEMS_ITEMS = "items";
        public static final String CONFIRMATION_ITEMS = "confirmationitems";
        public static final String CONFIRMATION_ITEMS_LABEL = "namelabel";
        public static final String CONFIRMATION_ITEMS_VALUE = "namevalue";
        public static final String HELP_NUMBER = "helpnumber";
        public static final String LETTER = "letter";
        public static final String NUMBER = "number";
        public static final String ZONEID = "zoneid";
        public static final String PHONENUMBER = "phonenumber";
        public static final String PHONE_PREFIX = "phoneprefix";
        public static final String CHARGE_AMT = "chargeamount";
        public static final String CHARGE_AMT_IN_CENTS = "chargeamountincents";
        public static final String ENABLE_STOP_PARKING = "enablestopparking";
        public static final String PARKER_ENTRY_ID = "parkerentryid";
        public static final String PARKER_HELP_NUMBER = "parkerhelpnumber";
        public static final String PENDING = "pending";
        /**
         * requestVerificationCode and verifyCode check for this key in the caller's map to decide
         * whether the flow is email-based.
         */
        public static final String EMAIL = "email";
        public static final String TICKET = "ticket";
        public static final String DUPLICATE = "duplicate";
        public static final String REPARK_TIME = "reparktime";
        public static final String REPARK_TIME_IN_MINUTES = "reparktimeinmins";
        public static final String PARENT_ZONE_NUMBER = "parentzonenumber";
        public static final String PARENT_ZONE_NAME = "parentzonename";
        public static final String IS_SINGLE_SPACE_ZONE = "issinglespacezone";
        public static final String ZONE_TYPE = "zonetype";
        public static final String ZONE_TYPE_ID = "zonetype_id";
        public static final String TERM_URL = "term_url";
        public static final String PERMIT_OPTIONS_ZONE = "permitoptions";
        public static final String HISTORY_SUB_ITEMS = "historysubitems";
        public static final String HISTORY_CONFIRMATION_ITEMS = "historydetailitems";
        public static final String EXTENSIONS_ENABLED = "extensions_enabled";
        public static final String ACTIVE = "active";
        public static final String OWNED = "owned";
        public static final String ENTRY_INFO = "entryinfo";
        public static final String VALIDATED_AMOUNT_IN_CENTS = "validatedamountincents";
        public static final String COMMAND = "command";
        public static final String TOKENS = "tokens";
        public static final String INTERNAL_DESCRIPTION = "internaldescription";
        public static final String LICENSE_PLATE_NUMBER = "licenseplatenumber";
        public static final String STATE_ABBREVIATION = "stateabbreviation";
        /**
         * Duplicate of STATE_ABBREVIATION.
         */
        public static final String STATE = "stateabbreviation";
        public static final String LPN = "lpn";
        public static final String SINGLE_SPACE_NUMBER = "singlespacenumber";
        public static final String SINGLE_RATE_FORWARD_ENABLED = "enable_forward_for_single_rate";
        public static final String SPACE_NUMBER = "spacenumber";
        public static final String REMINDER_IN_MINUTES = "reminderinminutes";
        public static final String ENTRY_EXIT_TYPE = "entryexittype";
        public static final String AMOUNTINCENTS = "amountincents";
        public static final String PARKOPEDIA_ID = "parkopedia_id";
        public static final String PUBNUB_PUBLISHKEY = "pubnub_publishkey";
        public static final String PUBNUB_SUBSCRIBEKEY = "pubnub_subscribekey";
        public static final String TIME_TO_LOGOFF_IN_SECS = "timetologoffinsecs";
        /**
         * Duplicate of EMAILADDRESS; the four-argument parkerDispute sends the email under this
         * name.
         */
        public static final String EMAIL_ADDRESS = "emailaddress";
        public static final String MAC = "mac";
        /**
         * Differs from FASTPASS_ENABLED ("fastpass_enabled"), which is the key the vehicle save
         * and update calls send.
         */
        public static final String FAST_PASS_ENABLED = "fast_pass_enabled";
        public static final String TRANSIT_DEEPLINK_ANDROID = "transit_deeplink_android";
        public static final String TRANSIT_DEEPLINK_ALIAS = "transit_deeplink_alias";
        public static final String TRANSIT_DEEPLINK_ANDROID_PLAYSTORE_URL = "transit_deeplink_android_playstore_url";
        public static final String RECENT_ZONES = "recent_zones";
        public static final String STRING_KEY = "string_key";
        public static final String FREEFORM_INFO = "freeform_info";
        public static final String REQUIRED = "required";
        public static final String FIRST_NAME = "firstname";
        public static final String LAST_NAME = "lastname";
        public static final String FIRST_NAME_SNAKE = "first_name";
        public static final String LAST_NAME_SNAKE = "last_name";
        public static final String ADDITIONAL_INFO_ITEMS = "additionalinfoitems";
        public static final String CARD_TYPES = "cardTypes";
        public static final String CARD_DETAILS = "cardDetails";
        public static final String PERMIT_OPTIONS = "permitOptions";
        public static final String MEMBER = "member";
        public static final String INVITES = "invites";
        public static final String FAMILY_ACCOUNTS = "familyaccounts";
        public static final String VERIFICATION_TYPE_LOGO = "vt_logo";
        public static final String REMOVED = "removed";
        public static final String SMS_OFFERS_ENABLED = "smsoffersenabled";
        public static final String VALIDATION_MERCHANT_LIST_ENABLED = "validation_merchant_list_enabled";
        public static final String FACEBOOK_ID = "fb_id";
        public static final String ZONE_DATA = "zone_data";
        public static final String VALIDATION_ENABLED = "validationenabled";
        public static final String ENABLE_IN_APP = "enable_in_app";
        public static final String ENTRY_ID = "entryid";
        public static final String OPERATOR_DETAILS = "operator_details";
        public static final String ZONECASH_RECHARGED_REQUIRED = "zonecashrechargerequired";
        public static final String MANUAL_RECHARGE_ENABLED = "manualrechargeenabled";
        public static final String CARD_SCAN_ENABLED = "card_scan_enabled";
        public static final String CURRENCY_SYMBOL = "currency_symbol";
        /**
         * A few keys, such as this one, CARD_TYPES and PROFILE_SETTINGS, are camelCase. They are
         * used verbatim and org.json key lookup is case-sensitive, so their case must be kept as
         * written.
         */
        public static final String NEW_CARD_OK = "newCardOk";
        public static final String ZIP_ENABLED = "mobilepay_zipenabled";
        public static final String PROFILE_SETTINGS = "profileSettings";
        public static final String ZONE_DISPLAY_FIELD = "zonedisplayfield";
        public static final String HIDE_ZONE_INFO_OPTIONS = "hide_zone_info_options";
        public static final String EXTERNAL_DESCRIPTION = "externaldescription";
        public static final String SEND_REMINDER = "sendreminder";
        public static final String ENABLED = "enabled";
        public static final String NUMBER_OF_TICKETS = "numberoftickets";
        public static final String CALL_ENABLED = "enable_call_support";
        public static final String ALWAYS_PLAY_REMINDER_SOUND = "always_play_reminder_sound";
        public static final String FORCED_AUTO_RECHARGE = "forcedautorecharge";
        public static final String CURRENCY_CODE = "currency_iso_code";
        public static final String DEFAULT_STATE = "default_state";
        public static final String SIDEMENU_LINKS = "sideMenuLinks";
        public static final String CVV_ENABLED = "mobilepay_cvvenabled";
        public static final String OPERATOR_SETTINGS = "operator_settings";
        public static final String FORMATED_ENTRYTIME = "formatted_entrytime";
        public static final String FORMATTED_TOTALFEEINCENTS = "formatted_totalfeeincents";
        public static final String CONTACT_INFO = "contact_info";
        public static final String TERM = "term";
        public static final String VEHICLE_TYPE_ID = "vehicle_type_id";
        public static final String USED_BY = "used_by";
        public static final String CURRENT_FEE_IN_CENTS = "currentfeeincents";
        public static final String GEOMETRY = "geometry";
        public static final String QUOTED_LOCALTIME = "quotedlocaltime";
        public static final String WHITELABEL_DISABLE_CARD_FRIENDLY_NAME = "whitelabel_disable_card_friendly_name";
        public static final String BYPASS_ID = "bypassid";
        public static final String NAME = "name";
        public static final String CARD_RANK = "rank";
        public static final String ACCEPTED_CARD_TYPES = "acceptedcardtypes";
        public static final String OPTIONS = "options";
        /**
         * Mixed case inside the value; lookups must match it exactly.
         */
        public static final String DEFAULT_PICKER_DURATION = "defaulttimeInMinutes";
        public static final String HAS_PIN = "haspin";
        public static final String HAS_PHONE_NUMBER = "hasphonenumber";
        public static final String GATED_PARKONECT = "gated_parking";
        public static final String MULTITICKET = "multiticket";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String MAILING_ADDRESS_STREET = "address";
        public static final String MAILING_ADDRESS_2 = "address2";
        public static final String MAILING_ADDRESS_CITY = "city";
        public static final String MAILING_ADDRESS_COUNTRY = "country_abbreviation";
        public static final String MAILING_ADDRESS_STATE_ABBR = "stateabbreviation";
        public static final String MAILING_ADDRESS_ZIP = "zipcode";
        public static final String PLACE_ID = "place_id";
        public static final String PLACE_DESCRIPTION = "description";
        public static final String OPERATOR_NAME = "operatorname";
        public static final String EMAILTYPE_ID = "emailtype_id";
        public static final String PHONETYPE_ID = "phonetype_id";
        public static final String INCREMENTAL_MINUTES = "incrementalMinutes";
        public static final String VALUE = "value";
        public static final String MAX_TIME_IN_SECONDS = "maxtimeInSeconds";
        public static final String MIN_TIME_IN_SECONDS = "mintimeInSeconds";
        public static final String LABEL = "label";
        public static final String COUNTRIES_IN_LPN_ENTRY_STATESELECT = "countriesInLPNentryStateSelect";
        public static final String ISO_CODE = "iso_code";
        public static final String PARTNER_NAME = "partner_name";
        public static final String DISTANCE_IN_FEET = "distanceinfeet";
        public static final String ALPHANUMERIC_SPACES = "alphanumeric_spaces";
        public static final String ALPHANUMERIC_ZONES = "alphanumeric_zones";
        public static final String FASTPASS_ENABLED = "fastpass_enabled";
        public static final String COLOR = "color";
        public static final String WHITELABEL_ZONECASH_ONLY_SIGNUP = "whitelabel_zonecash_only_signup";
        public static final String WHITELABEL_ZONECASH_ONLY_PAYMENT_METHOD = "whitelabel_zonecash_only_payment_method";
        public static final String VEHICLES = "vehicles";
        public static final String VEHICLES_ENABLED = "vehicles_enabled";
        /**
         * The vehicle keys reuse generic strings: "lpn" as LPN, "name" as NAME, "id" as ID.
         * VEHICLE_STATE is "state", which is not the "stateabbreviation" used elsewhere.
         */
        public static final String VEHICLE_LPN = "lpn";
        public static final String VEHICLE_NAME = "name";
        public static final String VEHICLE_STATE = "state";
        public static final String VEHICLE_STATE_ABBR = "abbreviation";
        public static final String VEHICLE_ID = "id";
        public static final String PARKING_APP_CITATION_PAYMENTS_ENABLED = "parking_app_citation_payments_enabled";
        public static final String ZONE_MOBILE = "mobile";
        public static final String FAMILY_BILLING = "familyaccountbillingenabled";
        public static final String VALUE_IN_CENTS = "valueincents";
        public static final String CONVENIENCE_FEE_THRESHOLD_MINUTES = "conveniencefeethresholdinmins";
        public static final String INCENTS = "incents";
        public static final String MIN_PARKING_TIME_MINUTES = "minparkingtimeinmins";
        public static final String ZONE_SEARCH_FOCUS_ON_MAP = "zonesearchfocusonmap";
        public static final String VALIDATION = "validation";
        public static final String MESSAGE = "message";
        public static final String RECENT_ZONES_LIMIT = "recent_zones_limit";
        public static final String RECENT_ZONES_TYPE = "recentzonestype";
        public static final String CITY = "city";
        public static final String LOCKOUT_MESSAGE = "lockoutmessage";
        public static final String LOCKOUT_TITLE = "lockouttitle";
        public static final String FAMILY_ACCOUNT_ID = "familyaccount_id";
        public static final String ZONE_INFO_BUTTON_SHOULD_LAUNCH_ACTIVITY = "zone_info_button_should_launch_activity";
        public static final String ZONE_ENTRY_ALTERNATIVE_IMAGE_PERSISTENT = "zone_entry_alternative_image_persistent";
        public static final String LOCATION = "location";
        public static final String ANDROID_MINVERSION = "android_minversion";
        public static final String CHAT_ENABLED = "chatenabled";
        public static final String CHAT_SUPPORT_DEFAULT_CHANNEL = "chatsupport_default_channel";
        public static final String CHAT_SUPPORT_NORESPONSE_TIMEOUT_SECS = "chat_support_noresponse_timeout_in_secs";
        public static final String CONDITION_URL = "condition_url";
        /**
         * Differs from OFFER_DESCRIPTION, whose value is plain "description".
         */
        public static final String DESCRIPTION = "offer_description";
        public static final String DOMAINNAME = "domainname";
        public static final String ELIGIBILITY_DEFAULT_VALUE = "default";
        public static final String ELIGIBILITY_IDENTIFIER = "identifier";
        public static final String ELIGIBILITY_SIGNUP_INSTRUCTION = "signup_instruction";
        public static final String ELIGIBILITY_VERIFICATION_ID = "verification_id";
        public static final String END_TIME = "endtime";
        public static final String END_TIME_UTC = "endtime_utc";
        public static final String FAMILY_ACCOUNT_NAME = "familyaccount_name";
        public static final String FAQ_URL = "faqurl";
        public static final String FARENAME = "farename";
        public static final String FARE_ID = "fare_id";
        public static final String FINDPARKING_MAP_GROUPING = "findparking_map_grouping";
        public static final String FORMATTED = "formatted";
        public static final String FULL_NAME = "fulldisplaydetails";
        public static final String HAS_CHILDREN = "haschildren";
        public static final String LICENSEPLATE_STATE_ENABLED = "licenseplatestateenabled";
        public static final String LPN_HELP_OVERLAY_ENABLED = "lpn_help_overlay_enabled";
        public static final String OCCUPANCY_INPUTMETHOD_ID = "occupancy_inputmethod_id";
        public static final String OFFER_OPTIONS = "offeroptions";
        public static final String OWNER_ID = "owner_id";
        public static final String PARKING_DURATION_IN_SECS = "parkingdurationinsecs";
        public static final String RECORD_TYPE = "record_type";
        public static final String SAVE_CARD_ENABLED = "mobilepay_savecard";
        public static final String START_TIME = "starttime";
        public static final String START_TIME_UTC = "starttime_utc";
        public static final String SUBDOMAIN = "subdomain";
        public static final String UPGRADE = "upgrade";
        public static final String VALUE_IN_SECONDS = "valueinseconds";
        public static final String VERIFICATION_DESCRIPTION = "verification_description";
        public static final String VISIBLE = "visible";
        public static final String WALLET_ID = "wallet_id";
        public static final String WHITELABEL_CARDHOLDER_EMAIL_ENABLED = "whitelabel_cardholder_email_enabled";
        public static final String WHITELABEL_CARDHOLDER_NAME_ENABLED = "whitelabel_cardholder_name_enabled";
        /**
         * Request key for zone numbers in startParking, startParkingByDateTime and
         * checkDuplicateVehicleSession.
         */
        public static final String ZONENUMBER = "zonenumber";


        /**
         * Keys for occupancy data nested in zone results.
         */
        public class Availability {
            public static final String AVAILABILITY = "availability";
            public static final String SPACES = "spaces";
            public static final String AVAILABLE_SPACES = "available_spaces";
            public static final String ICON = "icon";
            public static final String OCCUPIED_SPACES = "occupied_spaces";
            public static final String TOTAL_SPACES = "total_spaces";
            public static final String PAID = "paid";
        }
        
        /**
         * Profile keys put a "p" prefix on the address parts. updateAccountInfo forwards these
         * only when the caller's map already uses them. FIRST_NAME, LAST_NAME, PHONE and EMAIL
         * repeat strings that also exist at the top level of JSONKeys.
         */
        public class Profile {
            public static final String FIRST_NAME = "firstname";
            public static final String LAST_NAME = "lastname";
            public static final String PHONE = "phonenumber";
            public static final String EMAIL = "emailaddress";
            public static final String ADDR1 = "paddress";
            public static final String ADDR2 = "paddress2";
            public static final String CITY = "paddresscity";
            public static final String STATE = "paddressstateabbreviation";
            public static final String COUNTRY = "paddresscountry";
            public static final String ZIP = "paddresszip";
        }

        /**
         * Keys inside a zone's nonstandard_attributes object.
         */
        public class NonstandardZoneAttributes {
            public static final String NONSTANDARD_ATTRIBUTES = "nonstandard_attributes";
            public static final String OVERRIDE_COLOR = "override_color";
            public static final String CATEGORY_NAME = "category_name";
            public static final String MESSAGE = "message";
        }
    }

    /**
     * Card brand names as spelled in the card data.
     */
    public class CardTypes {
        public static final String VISA = "Visa";
        public static final String MASTERCARD = "Mastercard";
        public static final String AMEX = "AmericanExpress";
        public static final String DISCOVER = "Discover";
    }

    /**
     * Billing type codes are strings, so they can go straight into the String-valued parameter
     * maps without conversion.
     */
    public class Constants {
        public static final String TAG = "PassportMobile";
        public static final String APPNAME = "mobilepayandroid";
        public static final String BILLING_TYPE_CC = "1";
        public static final String BILLING_TYPE_ZONE_CASH = "2";
        public static final String BILLING_TYPE_VALIDATION = "3";
        public static final String BILLING_TYPE_CB = "4";
        public static final String BILLING_TYPE_PAYPAL = "5";
        public static final String ZONE_CASH_HISTORY_TYPE_USAGE = "usage";
        public static final String ZONE_CASH_HISTORY_TYPE_PURCHASE = "purchase";
        public static final int OFFER_TYPE_SIMPLE = 1;
        public static final int OFFER_TYPE_DISCOUNT = 2;
        /**
         * Used as a limit count. getParkerHistory sends its own fixed upper limit instead of this
         * value.
         */
        public static final int PARKER_HISTORY_ITEMS_LIMIT = 10;
        /**
         * storeCard sends this as the "interface" parameter.
         */
        public static final String OSNAME = "android";
        /**
         * 300000 ms is 300 s, which is 5 minutes.
         */
        public static final int REMINDER_TIME_IN_MILLISECONDS = 300000;
    }

    /**
     * These numbers match the cases in setServerMode and the value stored under "SERVER_MODE";
     * they are declared in no particular numeric order.
     */
    public class ServerModes {
        public static final int PRODUCTION = 1;
        public static final int DEVELOPMENT = 0;
        public static final int VIRTUALBOX = 3;
        public static final int STAGING = 2;
    }

    /**
     * @param path          To direct api path
     * @param callback to activity
     */
    private static void getJSONWithPath(String api, String path, JSONCallback callback, JSONCallback errorCallback) {
        // Sends an empty parameter map; encryption and API error display default to on through the
        // five-argument overload.
        getJSONWithPath(api, path, new HashMap<>(), callback, errorCallback);
    }

    /**
     * @param path          To direct api path
     * @param params        Parameters of api
     * @param callback      to activity
     */
    private static void getJSONWithPath(String api, String path, HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Fixes showApiError to true and selects the encrypted execute path for every caller that
        // does not pass the flags itself.
        getJSONWithPath(api, path, true, true, params, callback, errorCallback);
    }
    /**
     * @param path          To direct api path
     * @param params        Parameters of api
     * @param callback      to activity
     */
    private static void getJSONWithPath(String api, String path, boolean showApiError, boolean encrypt, HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Each call starts its own thread, so two requests started back to back have no guaranteed
        // order of completion or of callbacks.
        new Thread(() -> {
            // A handler bound to the main looper. Every success and error callback below is posted
            // through it, so callers may touch views inside their callbacks.
            Handler handler = new Handler(Looper.getMainLooper()); // Used to run code in UI thread
            JSONObject responseJson;

            // When offline, neither callback is called. The spinner is hidden, an error message is
            // posted, and its action routes to NoConnectionActivity, so a caller waiting on its
            // own callback to clean up will not get one.
            if (!MobileApp.isConnectedToNetwork()) {
                ViewUtils.hideCurrentActivitySpinner();
                handler.post(() -> ViewUtils.showApiErrorMessage(null, () -> Router.go(NoConnectionActivity.class)));
                return;
            }

            try {
                // The showApiError flag goes to RestService, and all of the caller's parameters
                // are added before execution.
                RestService rest = new RestService(api, path, showApiError);
                rest.addParams(params);
                // Unencrypted execution is chosen by getFavoriteZones, zoneCheck, storeCard and
                // the citation calls; everything else uses execute.
                if(encrypt)
                    rest.execute();
                else rest.executeUnencrypted();

                // A top-level array is wrapped. For example, "[{...},{...}]" becomes
                // {"data":[{...},{...}]} with no "status" key, so status-checking handlers hit a
                // JSONException and report null to their error callback. getFavoriteZones passes
                // the wrapped object straight through.
                if(rest.getResponse().startsWith("[")){
                    responseJson = new JSONObject();
                    responseJson.put("data", new JSONArray(rest.getResponse()));
                }else{
                    responseJson = new JSONObject(rest.getResponse());
                }

                // A null callback silently drops a successful response. Because the callback is
                // posted, an exception it throws happens later on the main thread and is not
                // caught by the catch below.
                if (callback != null) {
                    handler.post(() -> callback.call(responseJson));
                }
            }catch (Exception e){
                // Network errors, RestService failures and malformed JSON all land here, and the
                // error callback gets null rather than a partial response.
                e.printStackTrace();
                if(errorCallback != null){
                    handler.post(() -> errorCallback.call(null));
                }else{
                    // With no error callback, a generic API error message is shown instead.
                    handler.post(ViewUtils::showApiErrorMessage);
                }

            }

        }).start();
    }

    /**
     * Shows the status split that most callback methods below repeat. Status 200 goes to callback;
     * any other number goes to errorCallback with the full JSON; a missing or non-numeric status
     * makes getInt throw, and errorCallback gets null. Transport failures reach errorCallback with
     * null through getJSONWithPath.
     */
    public static void getServerTime(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "servertime", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    // --------------------------------------------------------------------------------------------
    // Account API methods
    // --------------------------------------------------------------------------------------------

    public static void requestVerificationCode(HashMap<String, String> params, JSONCallback callback, JSONCallback fleetMembershipCallback, JSONCallback errorCallback) {
        // The keys the caller passes (camelCase) are translated to server parameter names; only
        // the email, phone and prefix entries actually present are forwarded.
        getJSONWithPath(API_BASE_URL, "requestverificationcode3",
                new HashMap<String, String>() {{
                    if (params.containsKey(JSONKeys.EMAIL)) {
                        put("email", params.get(JSONKeys.EMAIL));
                    }
                    if (params.containsKey("phoneNumber")) {
                        put("phonenumber", params.get("phoneNumber"));
                    }
                    if (params.containsKey("phonePrefix")) {
                        put("prefix", params.get("phonePrefix"));
                    }
                    // The type entry is put even when the caller's map has no "type" key, in which
                    // case the map holds null for it.
                    put("type", params.get("type"));
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            // The && short-circuits, so errorcode is read only when the status is
                            // 401. A 401 without errorcode makes getInt throw and ends in
                            // errorCallback with null, not in fleetMembershipCallback.
                            if (json.getInt(JSONKeys.STATUS) == StatusCodes.UNAUTHORIZED
                                    && json.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                                fleetMembershipCallback.call(json);
                            } else {
                                errorCallback.call(json);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    /**
     * The endpoint follows the presence of the "email" key: verifyemail2 when it is present,
     * verifyphonenumber3 otherwise. A map with both keys is treated as email.
     */
    public static void verifyCode(HashMap<String, String> params, JSONCallback callback, JSONCallback accountDoesNotExist, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL,
                (params.containsKey(JSONKeys.EMAIL)) ? "verifyemail2" : "verifyphonenumber3",
                new HashMap<String, String>() {{
                    put("code", params.get("code"));
                    // Email takes precedence. The prefix is sent only alongside a phone number,
                    // and with neither key present only the code is sent.
                    if (params.containsKey(JSONKeys.EMAIL)) {
                        put("email", params.get(JSONKeys.EMAIL));
                    } else if (params.containsKey("phoneNumber")) {
                        put("phonenumber", params.get("phoneNumber"));
                        if (params.containsKey("phonePrefix")) {
                            put("prefix", params.get("phonePrefix"));
                        }
                    }
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else if (json.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND) {
                            accountDoesNotExist.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    /**
     * The same Runnable runs on success, on no active parking and on error, so the caller cannot
     * tell these outcomes apart.
     */
    public static void getParkerStatus(Runnable callback) {
        getParkerStatus(callback, callback);
    }

    /**
     * Adapts Runnables to JSON callbacks by dropping the JSON.
     */
    private static void getParkerStatus(Runnable callback, Runnable errorCallback) {
        getParkerStatus(json -> callback.run(), json -> errorCallback.run());
    }

    /**
     * Active-parking (200) and no-parking (302) responses both go to parkingCallback.
     */
    public static void getParkerStatus(JSONCallback parkingCallback, JSONCallback errorCallback) {
        getParkerStatus(parkingCallback, parkingCallback, errorCallback);
    }

    /**
     * Fetches the parker's current status with zone info. The 200 and 302 cases are parsed into
     * app state before the caller sees them, and a 401 is handled here by logging out.
     */
    public static void getParkerStatus(JSONCallback parkingCallback, JSONCallback noParkingCallback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "parkerstatus2", new HashMap<String, String>() {{
            // The map is built on the caller's thread, so getPhoneDetails runs there before the
            // worker thread starts.
            put("getzoneinfo", "1");
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, json -> {
            try {
                switch (json.getInt(JSONKeys.STATUS)) {
                    case StatusCodes.SUCCESS:
                        // parseParkerStatus runs before the callback in both the 200 and 302
                        // cases, so whatever it records is already in place when the callback
                        // reads it.
                        Utils.parseParkerStatus(json);
                        parkingCallback.call(json);
                        break;
                    case StatusCodes.NO_ACTIVE_PARKING:
                        Utils.parseParkerStatus(json);
                        noParkingCallback.call(json);
                        break;
                    // A 401 calls none of the caller's callbacks. With errorcode 866, logout waits
                    // for the fleet dialog's action. Because optInt returns 0 for a missing
                    // errorcode, a plain 401 logs out at once.
                    case StatusCodes.UNAUTHORIZED:
                        if (json.optInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                            ViewUtils.showApiErrorMessage(json, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> {
                                LoginUtils.logout();
                            });
                        } else {
                            LoginUtils.logout();
                        }
                        break;
                    // Every other status, including ones this class names, goes to errorCallback
                    // with the JSON.
                    default:
                        errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends only the fixed report type "5" and an upper limit of "20"; results follow the usual
     * 200-or-error split.
     */
    public static void getParkerHistory(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getparkerhistory", new HashMap<String, String>() {{
            put("reporttype", "5");
            put("upperlimit", "20");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void saveParker(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            // Both flags are sent on every save, whatever the caller passes.
            put("disablesendreminder", "1");
            put("verified", "1");
            // The pinCode entry is read unconditionally; prefix, phone and email are added only
            // when the caller supplies them.
            put("pincode", params.get("pinCode"));
            if (params.containsKey("prefix")) {
                put("prefix", params.get("prefix"));
            }
            if (params.containsKey("phone")) {
                put("phone", params.get("phone"));
            }
            // The caller's "emailAddress" is sent under "emailaddress".
            if (params.containsKey("emailAddress")) {
                put(JSONKeys.EMAILADDRESS, params.get("emailAddress"));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Registers a parker from Facebook profile data. Every field is put whether or not the caller
     * supplied it, so missing entries become null values in the map.
     */
    public static void saveFacebookParker(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "saveparker", new HashMap<String, String>() {{
            put("disablesendreminder", "1");
            put(JSONKeys.EMAILADDRESS, params.get("emailAddress"));
            put("facebookid", params.get("facebookId"));
            put(JSONKeys.FIRST_NAME, params.get("firstName"));
            put("gender", params.get("gender"));
            put(JSONKeys.LAST_NAME, params.get("lastName"));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
            put("timezone", params.get("timezone"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Uses the same updateaccountinfo endpoint as updateAccountInfo, but sends only the PIN and an
     * optional reset bypass id.
     */
    public static void updateParkerPin(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            put("pincode", params.get("pinCode"));
            if (params.containsKey("pinResetBypassId")) {
                put("pinresetbypassid", params.get("pinResetBypassId"));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void verifyPin(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // The contact info comes from the phone number saved in AppData, or the email address for
        // an account verified by email, not from params. An empty string is sent when none is saved.
        getJSONWithPath(API_BASE_URL, "verifypin", new HashMap<String, String>() {{
            put("pincode", params.get("pinCode"));
            put("contactInfo", AppData.getString("PHONE_NUMBER", AppData.getString("EMAIL_ADDRESS", "")));
            put("phonedetailjson", ViewUtils.getPhoneDetails());
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    // For a 401 with errorcode 866, the fleet dialog is shown and errorCallback
                    // gets the JSON only when the dialog's action runs. A 401 without errorcode
                    // throws here and reports null.
                    if (json.getInt(JSONKeys.STATUS) == StatusCodes.UNAUTHORIZED
                            && json.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                        ViewUtils.showApiErrorMessage(json, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> errorCallback.call(json));
                    } else {
                        errorCallback.call(json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Runs on the calling thread and returns nothing. The response is not read, and any exception
     * ends the call without output.
     */
    public static void setUserNotifiedFamily(String familyId) {
        try {
            RestService rest = new RestService(API_BASE_URL + "setparkerfamilyalertshown");
            rest.addParam("family_id", familyId);
            rest.execute();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the synchronous pattern used by every PResponse method. SUCCESS means only that the
     * request ran and the body parsed as a JSON object; the server's own status inside the
     * response is not checked. The status is set before parsing, so a parse failure resets it to
     * FAILURE with a null response. Unlike getJSONWithPath, an array body is not wrapped and ends
     * as FAILURE.
     */
    public static PResponse createFamilyAccount(String familyAccountName, String walletId, String emailAddress) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "createfamilyaccount");
            rest.addParam(JSONKeys.FAMILY_ACCOUNT_NAME, familyAccountName);
            rest.addParam(JSONKeys.WALLET_ID, walletId);
            // The contact email goes under camelCase "contactEmail", unlike the other keys in this
            // call.
            rest.addParam("contactEmail", emailAddress);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    public static PResponse deleteFamilyAccount(String familyAccountsId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "deletefamilyaccount");
            // This endpoint takes camelCase "familyAccountId", while leaveFamily and
            // sendFamilyAccountInvite send "familyaccount_id".
            rest.addParam("familyAccountId", familyAccountsId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Invites someone to a family account by email or by phone, on the calling thread.
     */
    public static PResponse sendFamilyAccountInvite(String inviteAddress, String familyAccountId, String name, String phonePrefix) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "sendfamilyaccountinvite");
            rest.addParam("invite_name", name);
            rest.addParam("invite_contact_info", inviteAddress);
            rest.addParam(JSONKeys.FAMILY_ACCOUNT_ID, familyAccountId);
            // An address containing "@" is treated as email and sent without a prefix; anything
            // else also gets the phone prefix. A null address throws here and the method returns
            // FAILURE.
            if (!inviteAddress.contains("@")) {
                rest.addParam("prefix", phonePrefix);
            }
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Lists the parker's family accounts; there are no parameters.
     */
    public static PResponse getFamilyAccounts() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getfamilyaccounts");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Fetches owner details by id, using the key "ownerid".
     */
    public static PResponse getFamilyAccountOwnerDetails(String ownerId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getfamilyaccountownerdetails");
            rest.addParam("ownerid", ownerId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Removes a member by id, using the key "memberid".
     */
    public static PResponse removeFamilyMember(String memberId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "deletefamilyaccountmember");
            rest.addParam("memberid", memberId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * The caller leaves the given family account.
     */
    public static PResponse leaveFamily(String familyAccountId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "leavefamilyaccount");
            rest.addParam(JSONKeys.FAMILY_ACCOUNT_ID, familyAccountId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Joins a family account using an invite code.
     */
    public static PResponse joinFamilyAccount(String inviteCode) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "joinfamilyaccount");
            rest.addParam("invite_code", inviteCode);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Deletes an invite that has not yet been accepted.
     */
    public static PResponse removePendingFamilyAccountInvite(String inviteId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "deletependingfamilyaccountinvite");
            rest.addParam("invite_id", inviteId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Sends no parameters; the result follows the usual 200-or-error split.
     */
    public static void acceptTermsAndConditions(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "accepttermsandconditions", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * The place lookup goes through the app's own API base, not to a places service directly.
     */
    public static void googlePlacesDetail(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "googleplacesdetail", new HashMap<String, String>() {{
            put("placeId", params.get("placeId"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends the search text with the device position so results are biased near the parker,
     * through the app's own API base.
     */
    public static void googlePlacesAutocomplete(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "googleplacesautocomplete", new HashMap<String, String>() {{
            put("input", params.get("input"));
            put("latitude", params.get("latitude"));
            put("longitude", params.get("longitude"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    // --------------------------------------------------------------------------------------------
    // Zone API methods
    // --------------------------------------------------------------------------------------------

    public static void getNearZonesWithOccupancy(HashMap<String, String> data, JSONCallback callback, JSONCallback errorCallback) {
        // Sends the position, search radius and rate request. When map availability is enabled,
        // the saved filter flags are added as extra top-level parameters.
        getJSONWithPath(API_BASE_URL, "getnearzoneswithoccupancy", new HashMap<String, String>() {{
            put("latitude", data.get("latitude"));
            put("longitude", data.get("longitude"));
            put("searchradiusinfeet", data.get("searchRadiusInFeet"));
            put("getrateinfo", "1");
            // The filter settings are nested by availability group and then flattened. For
            // example, {"a":{"x":true},"b":{"y":false}} becomes x=1 and y=0.
            if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")) {
                HashMap<String, HashMap<String, Boolean>> filterSettings = Utils.loadMapFilterSettings();
                for (String availability : filterSettings.keySet()) {
                    for (Map.Entry<String, Boolean> entry : filterSettings.get(availability).entrySet()) {
                        // If two groups share an inner key, whichever HashMap iteration reaches
                        // last wins, and that order is unspecified.
                        put(entry.getKey(), entry.getValue() ? "1" : "0");
                    }
                }
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void getFavoriteZones(HashMap<String, String> data, JSONCallback callback, JSONCallback errorCallback) {
        // Runs unencrypted and passes both callbacks straight through, so callback receives any
        // parsed response, including non-200 statuses and array bodies wrapped under "data".
        getJSONWithPath(API_BASE_URL, "getparkopediaspaceinfo", true, false, new HashMap<String, String>() {{
            put("parkopedia_id", data.get("parkopediaIds"));
            put("return_json", "true");
        }}, callback, errorCallback);
    }

    public static void nearbyZonesCheck(HashMap<String, String> data, JSONCallback callback, JSONCallback errorCallback) {
        // The caller's map is sent as-is, so its keys must already be server parameter names.
        getJSONWithPath(API_BASE_URL, "getnearestzonesforselection", data, json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            // Only the "data" object reaches the callback. A missing or non-object
                            // "data" throws, and errorCallback gets null.
                            callback.call(json.getJSONObject(JSONKeys.DATA));
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    public static void getMapFilters(JSONCallback callback, JSONCallback errorCallback) {
        // Sends no parameters; the filter definitions come back in the response.
        getJSONWithPath(API_BASE_URL, "mapfilters", json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    public static void zoneCheck(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Unencrypted zone lookup by zone number, by zone id, or by a list of zone ids.
        getJSONWithPath(API_BASE_URL, "zoneexists", true, false, new HashMap<String, String>() {{
            // Precedence is zoneNumber, then zoneId, then zoneIds; only the first key found is
            // used. With none present, only the fixed flags are sent.
            if (params.containsKey("zoneNumber")) {
                put("zonenumber", params.get("zoneNumber"));
            } else if (params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            } else if (params.containsKey("zoneIds")) {
                // A comma list is spread over indexed keys. For example, "5,9" becomes zoneid[0]=5
                // and zoneid[1]=9.
                String[] zoneIds = params.get("zoneIds").split(",");
                for (int i = 0; i < zoneIds.length; i++) {
                    put(JSONKeys.ZONEID + "[" + i + "]", zoneIds[i]);
                }
            }
            // Lockouts, notifications, operator settings, rate info and zone cash offers are
            // always requested together with the zone.
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");
            put("getrateinfo", "true");
            put("getzonecashoffers", "true");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    // For a 401 with errorcode 866, a dialog is shown and then logout runs, and
                    // errorCallback is not called. A 401 without errorcode throws here and reports
                    // null.
                    if (json.getInt(JSONKeys.STATUS) == StatusCodes.UNAUTHORIZED
                            && json.getInt(JSONKeys.ERROR_CODE) == StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED) {
                        ViewUtils.showApiErrorMessage(json, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message), () -> {
                            LoginUtils.logout();
                        });
                    } else {
                        errorCallback.call(json);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void getZoneFromParentAndSpace(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Resolves a zone from a parent id and a space number, asking for the same extras as
        // zoneCheck except rate info.
        getJSONWithPath(API_BASE_URL, "getzonefromparentandspace", new HashMap<String, String>() {{
            put("parentid", params.get("parentId"));
            put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
            put("getoperatorsettings", "true");
            put("getzonecashoffers", "true");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void spaceExists(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Checks a space within a zone and requests only lockouts and notifications as extras.
        getJSONWithPath(API_BASE_URL, "spaceexists", new HashMap<String, String>() {{
            put("zonenumber", params.get("zoneNumber"));
            put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            put("getcurrentlockouts", "true");
            put("getcurrentnotifications", "true");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }


    // --------------------------------------------------------------------------------------------
    // Parking API methods
    // --------------------------------------------------------------------------------------------

    public static PResponse startParking(
            String zoneNumber,
            String zoneId,
            String spaceNumber,
            String parkerEntryId,
            String stateAbbreviation,
            String licensePlateNumber,
            Date entryTime,
            String parkingTimeInSeconds,
            String paymentOptions,
            String phoneDetails
    ) {
        // Starts a parking session on the calling thread. The space number or the plate is sent
        // depending on licensePlateNumber, and the result follows the PResponse pattern.
        PResponse pResponse = new PResponse();

        try {
            RestService restService = new RestService(API_BASE_URL + "startparking3");
            restService.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            restService.addParam(JSONKeys.ZONEID, zoneId);
            restService.addParam("paymentoptions", paymentOptions);
            // The transaction uuid comes from SessionHelper at call time; extendTime and
            // extendTimeByDateTime send one the same way.
            restService.addParam("transactionuuid", SessionHelper.getTransactionUuid());

            // TextUtils.isEmpty covers both null and "", so an empty entry id is left out instead
            // of being sent blank.
            if (!TextUtils.isEmpty(parkerEntryId)) {
                restService.addParam("parkerentry_id", parkerEntryId);
            }

            PLog.i("PaymentOptions " + paymentOptions);

            // A null plate means space-based parking. Any non-null plate, even an empty one, sends
            // state and plate instead, and the space number is dropped.
            if (licensePlateNumber == null) {
                restService.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                restService.addParam(JSONKeys.STATE_ABBREVIATION, stateAbbreviation);
                restService.addParam("licenseplatenumber", licensePlateNumber);
            }

            // A null entryTime makes format throw, which returns FAILURE before anything is sent.
            restService.addParam(JSONKeys.ENTRY_TIME, sdf.format(entryTime));
            // The logoff time is sent only when given, in seconds as passed.
            if (parkingTimeInSeconds != null) {
                restService.addParam("logofftimeinseconds", parkingTimeInSeconds);
            }
            restService.addParam("phonedetailjson", phoneDetails);
            // Additional-info answers are sent as JSON text only when the controller holds at
            // least one.
            if (AdditionalInfoItemController.getInstance().getResponseArray().length() > 0)
                restService.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());

            restService.execute();

            // The status is set before parsing so that a parse failure in the next line falls to
            // the catch and becomes FAILURE.
            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(restService.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Asks the server to send the receipt for the given entry id, under the key "entryid".
     */
    public static PResponse sendParkingReceipt(String entryId) {
        PResponse pResponse = new PResponse();
        try {
            RestService rest = new RestService(API_BASE_URL + "sendreceipt");
            rest.addParam(JSONKeys.ENTRY_ID, entryId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());

        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Files a dispute against an entry with citation text and comment.
     */
    public static PResponse parkerDispute(String parkerEntryId, String citation, String comment) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "parkerdispute");
            rest.addParam(JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            rest.addParam("citation", citation);
            rest.addParam("parkercomment", comment);

            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Same as the three-argument form, plus the parker's email under "emailaddress".
     */
    public static PResponse parkerDispute(String parkerEntryId, String citation, String comment, String emailAddress) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "parkerdispute");
            rest.addParam(PRestService.JSONKeys.PARKER_ENTRY_ID, parkerEntryId);
            rest.addParam("citation", citation);
            rest.addParam("parkercomment", comment);
            rest.addParam(PRestService.JSONKeys.EMAIL_ADDRESS, emailAddress);

            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Links a Facebook identity to the current parker; timezone and birthday are sent as the
     * strings given.
     */
    public static PResponse linkFbToParker(String facebookId, String firstName, String lastName, String emailAddress, String gender, String timezoneOffset,
                                           String birthday) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "linkfbtoparker");
            rest.addParam("facebookid", facebookId);
            rest.addParam(JSONKeys.FIRST_NAME, firstName);
            rest.addParam(JSONKeys.LAST_NAME, lastName);
            rest.addParam(JSONKeys.EMAILADDRESS, emailAddress);
            rest.addParam("gender", gender);
            rest.addParam("timezone", timezoneOffset);
            rest.addParam("birthday", birthday);

            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    public static void changeZoneCashFundingSource(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "changezonecashfundingsource", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
            put("billingtypeid", params.get("billingTypeId"));
            // With no cardId supplied, "0" is sent as the card id.
            put(JSONKeys.CARD_ID, params.containsKey("cardId") ? params.get("cardId") : "0");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Forwards the offer id and billing type plus whichever optional card, amount and zone cash
     * entries the caller supplied.
     */
    public static void acceptZoneCashOffer(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "acceptzonecashoffer", new HashMap<String, String>() {{
            put("offerid", params.get("offerId"));
            put("billingtypeid", params.get("billingTypeId"));

            if (params.containsKey("cardId")) {
                put(JSONKeys.CARD_ID, params.get("cardId"));
            }
            if (params.containsKey("buyAmountInCents")) {
                put(JSONKeys.BUY_AMOUNT_IN_CENTS, params.get("buyAmountInCents"));
            }
            // The two recharge keys are alternatives sent under one name; "rechargeAmountInCents"
            // wins when both are present.
            if (params.containsKey("rechargeAmountInCents")) {
                put("rechargeamount", params.get("rechargeAmountInCents"));
            } else if (params.containsKey("rechargeamount")) {
                put("rechargeamount", params.get("rechargeamount"));
            }
            // These two keys are forwarded in mixed case exactly as the caller spelled them.
            if (params.containsKey("zonecashId")) {
                put("zonecashId", params.get("zonecashId"));
            }
            if (params.containsKey("manualRecharge")) {
                put("manualRecharge", params.get("manualRecharge"));
            }

        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends zoneId and fareId only when present, so an empty map asks for offers with no filter.
     */
    public static void getZoneCashOffers(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getzonecashoffers", new HashMap<String, String>() {{
            if (params.containsKey("zoneId")) {
                put("zoneId", params.get("zoneId"));
            }
            if (params.containsKey("fareId")) {
                put("fareId", params.get("fareId"));
            }
        }}, json -> {
            try {
                // Success needs status 200 or 302 and a non-empty data array. An empty array goes
                // to errorCallback with the JSON; a missing or non-array "data" throws and reports
                // null.
                if ((json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS || json.getInt(JSONKeys.STATUS) == StatusCodes.NO_ACTIVE_PARKING)
                        && json.getJSONArray(JSONKeys.DATA).length() > 0) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Always asks the server to calculate rates for the zone; entry, plate, state and space are
     * added when supplied.
     */
    public static void getRateShortcuts(HashMap<String, String> params, JSONCallback callback, JSONCallback maxTimeCallback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getrateshortcuts", new HashMap<String, String>() {{
            put("calculaterate", "1");
            put(JSONKeys.ZONEID, params.get("zoneId"));
            if (params.containsKey("parkerEntryId")) {
                put(PRestService.JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
            }
            if (params.containsKey("licensePlateNumber")) {
                put(JSONKeys.LICENSE_PLATE_NUMBER, params.get("licensePlateNumber"));
            }
            if (params.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
            }
            if (params.containsKey("spaceNumber")) {
                put(JSONKeys.SPACE_NUMBER, params.get("spaceNumber"));
            }
        }}, json -> {
            try {
                int status = json.getInt(JSONKeys.STATUS);

                if (status == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else if (status == StatusCodes.EXTEND_PARKING_MAX_TIME && maxTimeCallback != null) {
                    maxTimeCallback.call(json);
                } else {
                    errorCallback.call(json);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Both flags ask for extra fields in the operator settings response.
     */
    public static void getOperatorSettings(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getoperatorsettings", new HashMap<String, String>() {{
            put("get_pubnub_keys", "1");
            put("get_encrypted_parameter_param_name", "1");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends no parameters.
     */
    public static void getWhitelabelAppSettings(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getwhitelabelappsettings", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Ends the session identified by the parker entry id.
     */
    public static PResponse stopParking(String entryId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "stopparking");
            rest.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * The four rate calculators forward the caller's map verbatim, so keys must already be server
     * names; they differ only in endpoint.
     */
    public static PResponse calculateRate(HashMap<String, String> params) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "calculaterate2");
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Calculates a rate from date and time values given in the caller's map.
     */
    public static PResponse calculateRateByDateTime(HashMap<String, String> params) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "calculateratebydatetime2");
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Calculates the rate for extending a session.
     */
    public static PResponse calculateExtensionRate(HashMap<String, String> params) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "calculateextensionrate2");
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Calculates the extension rate from date and time values given in the caller's map.
     */
    public static PResponse calculateExtensionRateByDateTime(HashMap<String, String> params) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "calculateextensionratebydatetime");
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * The transaction number is sent as "validationcode" against the entry.
     */
    public static PResponse validate(String transactionNumber, String entryId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "validate2");
            rest.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            rest.addParam("validationcode", transactionNumber);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Starts a session with a fixed end time instead of a duration. The space-or-plate choice and
     * the optional fields follow startParking.
     */
    public static PResponse startParkingByDateTime(
            String zoneNumber,
            String zoneId,
            String spaceNumber,
            String parkerEntryId,
            String stateAbbreviation,
            String licensePlateNumber,
            Date entryTime,
            Date exitTime,
            String paymentOptions,
            String phoneDetails
    ) {
        PResponse pResponse = new PResponse();

        try {
            RestService restService = new RestService(API_BASE_URL + "startparkingbydatetime2");
            restService.addParam(JSONKeys.ZONENUMBER, zoneNumber);
            restService.addParam(JSONKeys.ZONEID, zoneId);
            restService.addParam("paymentoptions", paymentOptions);
            restService.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            if (!TextUtils.isEmpty(parkerEntryId)) {
                restService.addParam("parkerentry_id", parkerEntryId);
            }

            // True exactly when no plate was passed; the same rule as in startParking.
            Boolean initWithSpaceNumber = licensePlateNumber == null;

            if (initWithSpaceNumber) {
                restService.addParam(JSONKeys.SPACE_NUMBER, spaceNumber);
            } else {
                restService.addParam(JSONKeys.STATE_ABBREVIATION, stateAbbreviation);
                restService.addParam("licenseplatenumber", licensePlateNumber);
            }

            restService.addParam(PRestService.JSONKeys.ENTRY_TIME, sdf.format(entryTime));
            // Both times use the shared sdf pattern, and a null exitTime throws and returns
            // FAILURE.
            restService.addParam(PRestService.JSONKeys.EXIT_TIME, sdf.format(exitTime));
            restService.addParam("phonedetailjson", phoneDetails);
            if (AdditionalInfoItemController.getInstance().getResponseArray().length() > 0)
                restService.addParam("additionalinforesponses", AdditionalInfoItemController.getInstance().getResponseArray().toString());

            restService.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(restService.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * The device type is fixed to "android"; only the registration id comes from the caller.
     */
    public static void registerForPush(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "registerforpush", new HashMap<String, String>() {{
            put("registrationid", params.get("registrationId"));
            put("devicetype", "android");
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Extends a session by a number of seconds. For example, a duration of 900 is sent as "900",
     * which is 15 minutes.
     */
    public static PResponse extendTime(String entryId, int duration) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "extendparking4");
            rest.addParam(JSONKeys.PARKER_ENTRY_ID, entryId);
            rest.addParam("extensiontimeinseconds", Integer.toString(duration));
            rest.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    public static PResponse extendTimeByDateTime(HashMap<String, String> params) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "extendparkingbydatetime3");
            // The uuid is added before the caller's entries; the rest of the map is forwarded as
            // given.
            rest.addParam("transactionuuid", SessionHelper.getTransactionUuid());
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Starts gated parking for a scanned ticket with the chosen payment options.
     */
    public static PResponse startGatedParking(String paymentOptions, String ticketId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "startgatedparking");
            rest.addParam("paymentoptions", paymentOptions);
            rest.addParam("ticketid", ticketId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Asks for a price for the ticket with the given payment options before startGatedParking is
     * called.
     */
    public static void quoteGatedParking(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "quotegatedparking", new HashMap<String, String>() {{
            put("paymentoptions", params.get("paymentOptions"));
            put("ticketid", params.get("ticketId"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends whichever barcode, vendor and zone entries are present. Two different success statuses
     * reach two separate callbacks.
     */
    public static void scanGatedTicket(HashMap<String, String> params, JSONCallback callback, JSONCallback successCallback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "scangatedticket", new HashMap<String, String>() {{
            if (params.containsKey("ticketBarcode")) {
                put("ticketbarcode", params.get("ticketBarcode"));
            }
            if (params.containsKey("ticketVendorId")) {
                put("ticketvendorid", params.get("ticketVendorId"));
            }
            if (params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else if (json.getInt(JSONKeys.STATUS) == StatusCodes.NO_CHANGE) {
                    successCallback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Requests a gated-entry identifier from session data, card, device and parker ids; all four
     * are sent unconditionally.
     */
    public static void getGatedToken(String sessionData, String cardId, String deviceId, String parkerId,
                                     JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "generategatedidentifier", new HashMap<String, String>() {{
            put(JSONKeys.SESSION_PARKER_KEY, sessionData);
            put("cardId", cardId);
            put("deviceId", deviceId);
            put(JSONKeys.PARKER_ID, parkerId);
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }


    // --------------------------------------------------------------------------------------------
    // Card & Wallet API methods
    // --------------------------------------------------------------------------------------------

    public static void getVehicleTypes(JSONCallback callback, JSONCallback errorCallback) {
        // Sends no parameters.
        getJSONWithPath(API_BASE_URL, "getvehicletypes", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    public static void saveParkerVehicle(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "saveparkervehicle", new HashMap<String, String>() {{
            // The plate and state are read with the same JSONKeys names the server uses, so the
            // caller's map must use "lpn" and "state".
            put(JSONKeys.LPN, params.get(JSONKeys.LPN));
            put(JSONKeys.VEHICLE_STATE, params.get(JSONKeys.VEHICLE_STATE));
            put("friendlyname", params.get("friendlyName"));
            if (params.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
            }
            // The type is tested with get != null rather than containsKey, so a key present with a
            // null value is also left out.
            if (params.get(JSONKeys.TYPE) != null) {
                put("vehicle_type", params.get(JSONKeys.TYPE));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Deletes a vehicle by id.
     */
    public static void deleteParkerVehicle(String vehicleId, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "deleteparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", vehicleId);
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Updates only the name, fast-pass flag and type; the plate and state cannot be changed here.
     */
    public static void updateParkerVehicle(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "updateparkervehicle", new HashMap<String, String>() {{
            put("vehicleid", params.get("vehicleId"));
            put("friendlyname", params.get("friendlyName"));
            if (params.containsKey("fastPassEnabled")) {
                put(JSONKeys.FASTPASS_ENABLED, params.get("fastPassEnabled"));
            }
            if (params.get(JSONKeys.TYPE) != null) {
                put("vehicle_type", params.get(JSONKeys.TYPE));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Starts a PIN reset and sends no parameters.
     */
    public static void beginPinReset(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "beginpinreset", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Deletes the given card.
     */
    public static void deleteCard(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "deleteparkercreditcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, params.get("cardId"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Makes the given card the default.
     */
    public static void updateDefaultCard(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "updatedefaultcard", new HashMap<String, String>() {{
            put(JSONKeys.CARD_ID, params.get("cardId"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Parse errors and request failures go to parkerNotVerifiedCallback with null. A non-200
     * status goes to errorCallback with the JSON.
     */
    public static void saveCard(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback, JSONCallback parkerNotVerifiedCallback) {
        getJSONWithPath(
                API_BASE_URL,
                "savepaymentcard3",
                new HashMap<String, String>() {{
                    // Every card field is put whether or not the caller supplied it, so absent
                    // entries become null values in the map.
                    put(JSONKeys.CARD_HASH, params.get("cardHash"));
                    put("cardName", params.get("cardName"));
                    put("cardtail", params.get("cardTail"));
                    put(JSONKeys.CARD_TYPE, params.get("cardType"));
                    put("cvv", params.get("cvv"));
                    put(JSONKeys.CARD_EXP_MONTH, params.get("expMonth"));
                    put(JSONKeys.CARD_EXP_YEAR, params.get("expYear"));
                    put("multiplecardsupport", params.get("multipleCardSupport"));
                    put("resetpin", params.get("resetPin"));
                    put("useOnce", params.get("useOnce"));
                    put("makeDefault", params.get("makeDefault"));
                    put("zipcode", params.get("zipCode"));
                    put("cardholdername", params.get("cardHolderName"));
                    put("cardholderemail", params.get("cardHolderEmail"));
                    put("bin", params.get("bin"));
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        parkerNotVerifiedCallback.call(null);
                    }
                }, parkerNotVerifiedCallback
        );
    }

    /**
     * Requests one token per call.
     */
    public static void getPCITokens(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(
                API_BASE_URL,
                "getpcitokens",
                new HashMap<String, String>() {{
                    put("count", "1");
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback);
    }

    /**
     * Synchronous form of the account info request; the callback form below goes through
     * getJSONWithPath.
     */
    public static PResponse getAccountInfo() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getaccountinfo");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());

        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Same endpoint as the synchronous overload, with the usual 200-or-error split on the main
     * thread.
     */
    public static void getAccountInfo(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getaccountinfo", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Forwards only the keys present in the caller's map, so fields that are left out are not sent
     * at all.
     */
    public static void updateAccountInfo(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "updateaccountinfo", new HashMap<String, String>() {{
            // Name, phone, email and the Profile address keys are expected under their server
            // names and pass through unchanged.
            if (params.containsKey(JSONKeys.FIRST_NAME)) {
                put(JSONKeys.FIRST_NAME, params.get(JSONKeys.FIRST_NAME));
            }
            if (params.containsKey(JSONKeys.LAST_NAME)) {
                put(JSONKeys.LAST_NAME, params.get(JSONKeys.LAST_NAME));
            }
            if (params.containsKey(JSONKeys.PHONENUMBER)) {
                put(JSONKeys.PHONENUMBER, params.get(JSONKeys.PHONENUMBER));
            }
            if (params.containsKey(JSONKeys.EMAILADDRESS)) {
                put(JSONKeys.EMAILADDRESS, params.get(JSONKeys.EMAILADDRESS));
            }
            if (params.containsKey(JSONKeys.Profile.ADDR1)) {
                put(JSONKeys.Profile.ADDR1, params.get(JSONKeys.Profile.ADDR1));
            }
            if (params.containsKey(JSONKeys.Profile.ADDR2)) {
                put(JSONKeys.Profile.ADDR2, params.get(JSONKeys.Profile.ADDR2));
            }
            if (params.containsKey(JSONKeys.Profile.CITY)) {
                put(JSONKeys.Profile.CITY, params.get(JSONKeys.Profile.CITY));
            }
            if (params.containsKey(JSONKeys.Profile.STATE)) {
                put(JSONKeys.Profile.STATE, params.get(JSONKeys.Profile.STATE));
            }
            if (params.containsKey(JSONKeys.Profile.COUNTRY)) {
                put(JSONKeys.Profile.COUNTRY, params.get(JSONKeys.Profile.COUNTRY));
            }
            if (params.containsKey(JSONKeys.Profile.ZIP)) {
                put(JSONKeys.Profile.ZIP, params.get(JSONKeys.Profile.ZIP));
            }
            // The reminder, receipt, SMS and additional-info flags arrive camelCase and are
            // renamed to server keys.
            if (params.containsKey("sendReminder")) {
                put(JSONKeys.SEND_REMINDER, params.get("sendReminder"));
            }
            if (params.containsKey("reminderSound")) {
                put("remindersound", params.get("reminderSound"));
            }
            if (params.containsKey("emailReceipts")) {
                put("emailreceipts", params.get("emailReceipts"));
            }
            if (params.containsKey("setSMSOffers")) {
                put("setsmsoffers", params.get("setSMSOffers"));
            }
            if (params.containsKey("additionalInfoResponses")) {
                put("additionalinforesponses", params.get("additionalInfoResponses"));
            }

            if (params.containsKey("zoneId")) {
                put(JSONKeys.ZONEID, params.get("zoneId"));
            }
            if (params.containsKey("parkerEntryId")) {
                put(PRestService.JSONKeys.PARKER_ENTRY_ID, params.get("parkerEntryId"));
            }
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Posts raw card data to the card store base, unencrypted and with API error display off.
     * Transport and parse failures go to parkerNotVerifiedCallback with null; non-200 statuses go
     * to errorCallback.
     */
    public static void storeCard(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback, JSONCallback parkerNotVerifiedCallback) {
        getJSONWithPath(
                CARDSTORE_API_URL,
                "savepaymentcard2",
                false,
                false,
                new HashMap<String, String>() {{
                    put("accesstoken", params.get("accessToken"));
                    // The app type is sent under both spellings, "appType" and "apptype".
                    put("appType", "app");
                    put("apptype", "app");
                    put("cardnumber", params.get("cardNumber"));
                    put("customerid", params.get("customerId"));
                    if (params.containsKey("cvv")) {
                        put("cvv", params.get("cvv"));
                    }
                    put("expmonth", params.get("expMonth"));
                    put("expyear", params.get("expYear"));
                    put("interface", Constants.OSNAME);
                    // The whitelabel operator id is sent as decimal text.
                    put("whitelabel_operator_id", String.valueOf(Whitelabel.getId()));
                    if (params.containsKey("zipCode")) {
                        put("zipcode", params.get("zipCode"));
                    }
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        parkerNotVerifiedCallback.call(null);
                    }
                }, parkerNotVerifiedCallback
        );
    }

    // --------------------------------------------------------------------------------------------
    // ZoneCash API methods
    // --------------------------------------------------------------------------------------------

    public static PResponse updateZoneCashSettings(String zoneCashId, String autoRefill, String refillAmount) {
        // The refill amount is sent under "refillamountincents", so the caller passes cents.
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "updatezonecashsettings");
            rest.addParam("zonecashid", zoneCashId);
            rest.addParam(JSONKeys.AUTOREFILL, autoRefill);
            rest.addParam(JSONKeys.REFILL_AMT_IN_CENTS, refillAmount);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Fetches the debit and credit history for one zone cash account.
     */
    public static void getZoneCashHistory(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getzonecashdebitcredithistory", new HashMap<String, String>() {{
            put("zonecashid", params.get("zoneCashId"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    // --------------------------------------------------------------------------------------------
    // Static API methods
    // --------------------------------------------------------------------------------------------

    public static void getStrings(HashMap<String, String> params, JSONCallback callback, JSONCallback noChangeCallback, JSONCallback errorCallback) {
        // Sends the caller's strings version.
        getJSONWithPath(API_BASE_URL, "getstrings", new HashMap<String, String>() {{
            put("version", params.get("version"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    // On 200 the "data" object is stored before the strings are remapped, so the
                    // mapping reads the new data. A missing "data" throws first and leaves AppData
                    // unchanged.
                    AppData.setString("SERVER_STRINGS", json.getJSONObject("data").toString());
                    Strings.mapFromAppData(true);
                    callback.call(json);
                } else if (json.getInt(JSONKeys.STATUS) == StatusCodes.NO_CHANGE && noChangeCallback != null) {
                    // On 204 the caller's callback runs before the remap, which is the reverse of
                    // the 200 path. With no noChangeCallback, a 204 goes to errorCallback.
                    noChangeCallback.call(json);
                    Strings.mapFromAppData(true);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends the country code as "iso_code".
     */
    public static void getStates(HashMap<String, String> params, JSONCallback callback, JSONCallback noContent, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getstates", new HashMap<String, String>() {{
            put("iso_code", params.get("isoCode"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else if (json.getInt(JSONKeys.STATUS) == StatusCodes.NOT_FOUND && noContent != null) {
                    noContent.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Sends no parameters.
     */
    public static void getCountries(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(API_BASE_URL, "getcountries", json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    // --------------------------------------------------------------------------------------------
    // Others API methods
    // --------------------------------------------------------------------------------------------

    public static PResponse callApiFunction(String apiFunction, HashMap<String, String> params) {
        // Generic synchronous call against API_BASE_URL; the caller provides both the endpoint
        // name and server-named parameters.
        return callApiFunction(apiFunction, params, API_BASE_URL);
    }

    /**
     * Takes the base as an argument; in the shown code only API_BASE_URL is passed in.
     */
    private static PResponse callApiFunction(String apiFunction, HashMap<String, String> params, String apiBaseUrl) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(apiBaseUrl + apiFunction);
            rest.addParams(params);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    public static void checkDuplicateVehicleSession(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Checks for a session with the same plate in the zone; the state is added only when
        // supplied.
        getJSONWithPath(API_BASE_URL, "lpnexists", new HashMap<String, String>() {{
            put(JSONKeys.LPN, params.get(JSONKeys.LPN));
            if (params.containsKey("stateAbbreviation")) {
                put(JSONKeys.STATE_ABBREVIATION, params.get("stateAbbreviation"));
            }
            put(JSONKeys.ZONENUMBER, params.get("zoneNumber"));
        }}, json -> {
            try {
                if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                    callback.call(json);
                } else {
                    errorCallback.call(json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorCallback.call(null);
            }
        }, errorCallback);
    }

    /**
     * Deactivates the parker's PayPal link; there are no parameters.
     */
    public static PResponse deactivatePaypal() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "deactivatepaypaluser");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Starts PayPal authorization for the parker; there are no parameters.
     */
    public static PResponse addPaypal() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "authorizepaypaluser");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Lists available deals; there are no parameters.
     */
    public static PResponse getAllAvailableDeals() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getallavailabledeals");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Lists the eligibility identifiers; there are no parameters.
     */
    public static PResponse getIdentifiers() {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getidentifiers");
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Looks up associates for an identifier and verification type.
     */
    public static PResponse getAssociates(String identifierId, String verificationTypeId) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "getassociates");
            rest.addParam("verification_type_id", verificationTypeId);
            rest.addParam("eligibility_identifier", identifierId);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Sends the chosen identifier under JSONKeys.ELIGIBILITY_IDENTIFIER.
     */
    public static PResponse setDefaultDeal(String defaultDeal) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "setdefaultdeal");
            rest.addParam(JSONKeys.ELIGIBILITY_IDENTIFIER, defaultDeal);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    /**
     * Sends the given text as the "msg" parameter of a support email.
     */
    public static PResponse sendEmailForChatSupport(String userData) {
        PResponse pResponse = new PResponse();

        try {
            RestService rest = new RestService(API_BASE_URL + "emailsupport");
            rest.addParam("msg", userData);
            rest.execute();

            pResponse.status = RequestStatus.SUCCESS;
            pResponse.response = new JSONObject(rest.getResponse());
        } catch (Exception e) {
            e.printStackTrace();

            pResponse.status = RequestStatus.FAILURE;
            pResponse.response = null;
        }

        return pResponse;
    }

    // --------------------------------------------------------------------------------------------
    // Pay Citation API methods
    // --------------------------------------------------------------------------------------------

    public static void searchForViolations(HashMap<String, String> params, JSONCallback callback, JSONCallback errorCallback) {
        // Goes to the citation base built by setCitationApiBase, unencrypted and with API error
        // display off.
        getJSONWithPath(
                PAY_CITATION_BASE_URL + RMCPAY_VIOLATION_INDEX + "/",
                "searchviolation",
                false,
                false,
                new HashMap<String, String>() {{
                    put("operatorid", String.valueOf(Whitelabel.getId()));
                    // The violation number is sent under three keys at once: ticketnumber,
                    // violationid and violationnumber.
                    if (params.containsKey("violationNumber")) {
                        put("ticketnumber", params.get("violationNumber"));
                        put("violationid", params.get("violationNumber"));
                        put("violationnumber", params.get("violationNumber"));
                    }
                    // The plate is sent only when both plate and stateId are present; one without
                    // the other adds neither.
                    if (params.containsKey(JSONKeys.LPN) && params.containsKey("stateId")) {
                        put(JSONKeys.LPN, params.get(JSONKeys.LPN));
                        put("stateid", params.get("stateId"));
                    }
                    if (params.containsKey("vin")) {
                        put("vin", params.get("vin"));
                    }
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    public static void getRmcPayStrings(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(
                PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/",
                "getstrings",
                false,
                false,
                new HashMap<String, String>() {{
                    put("operatorid", String.valueOf(Whitelabel.getId()));
                    // The current locale's toString form selects which strings come back.
                    put("locale", LocaleUtils.getLocale().toString());
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            // The data is stored under "RMC_PAY_STRINGS" before the callback runs;
                            // unlike getStrings, no remapping follows.
                            AppData.setString("RMC_PAY_STRINGS", json.getJSONObject("data").toString());
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }

    /**
     * Sends only the operator id; states for citation search come back in the response.
     */
    public static void getRmcPayStates(JSONCallback callback, JSONCallback errorCallback) {
        getJSONWithPath(
                PAY_CITATION_BASE_URL + RMCPAY_BASE_INDEX + "/",
                "getstates",
                false,
                false,
                new HashMap<String, String>() {{
                    put("operatorid", String.valueOf(Whitelabel.getId()));
                }},
                json -> {
                    try {
                        if (json.getInt(JSONKeys.STATUS) == StatusCodes.SUCCESS) {
                            callback.call(json);
                        } else {
                            errorCallback.call(json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorCallback.call(null);
                    }
                }, errorCallback
        );
    }
}
