/*
 * Resolves the user's country code and display locale by trying a chain of sources in a fixed
 * order, and turns locale strings such as "es_ES" into readable names. getCountryCode tries the
 * sources in this order: a stored value, the country of the locale from getLocale, a geocoded
 * position from getUserLocation, the telephony network, the SIM, and finally operator settings.
 * getLocale prefers the stored in-app language, then the device locale when the operator enables
 * it, then the operator default, then en_US. Both validity checks use regex find, so a pattern
 * match anywhere in the string counts.
 */
package com.veldavik.mobile.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.services.GPSService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;

public class LocaleUtils {
    private static final String defaultLocale = "en_US";

    /**
     * Display names keyed by two-letter language code; formatLocale returns "" for any language
     * not listed here.
     */
    private static final HashMap<String, String> LANGUAGE_TRANSLATIONS = new HashMap<String, String>() {{
        put("en", "English");
        put("es", "Español");
        put("fr", "Français");
        put("ca", "Català");
        put("it", "Italiano");
    }};

    /**
     * Display names keyed by upper-case country code; a locale whose country is missing here, such
     * as "en_NZ", formats to "".
     */
    private static final HashMap<String, String> COUNTRY_TRANSLATIONS = new HashMap<String, String>() {{
        put("US", "United States");
        put("ES", "España");
        put("AU", "Australia");
        put("CA", "Canada");
        put("GB", "United Kingdom");
        put("AR", "Argentina");
        put("IN", "India");
        put("IT", "Italy");
        put("UY", "Uruguay");
        put("CH", "Switzerland");
        put("FR", "France");
        put("MX", "Mexico");
    }};

    /**
     * Each source is used only if countryCodeIsValid accepts it, and a stored "us" is rejected
     * because the check wants upper case. Example: nothing is stored and the locale is en_US, so
     * getCountry gives "US" and the method returns "US" without touching location or telephony. If
     * every source fails, the operator value is returned, which is "" when that setting is absent.
     */
    public static String getCountryCode() {
        String countryCode = AppData.getString("COUNTRY_ISO_CODE");

        if (!countryCodeIsValid(countryCode)) {
            countryCode = getLocale().getCountry();
        } else {
            return countryCode.toUpperCase(Locale.US);
        }

        if (!countryCodeIsValid(countryCode)) {
            countryCode = getCountryCodeFromLocation();
        } else {
            return countryCode.toUpperCase(Locale.US);
        }

        // Network and SIM codes are lower case by platform convention, such as "us", so they are
        // upper-cased before the check.
        if (!countryCodeIsValid(countryCode)) {
            countryCode = getCountryCodeFromNetwork();
        } else {
            return countryCode.toUpperCase(Locale.US);
        }

        if (!countryCodeIsValid(countryCode)) {
            countryCode = getCountryCodeFromSim();
        } else {
            return countryCode.toUpperCase(Locale.US);
        }

        if (!countryCodeIsValid(countryCode)) {
            countryCode = Whitelabel.getOperatorSettings().getString(OperatorSettings.Keys.COUNTRY_ISO_CODE);
        }

        return countryCode.toUpperCase(Locale.US);
    }

    private static String getCountryCodeFromLocation() {
        try {
            // getUserLocation returns a LatLng on every path, whether from GPS, operator defaults
            // or the fixed fallback, so the geocoder always gets coordinates.
            LatLng userLocation = getUserLocation();
            Geocoder geocoder = new Geocoder(MobileApp.getCustomAppContext());
            // Asks for at most one address; null comes back when no geocoder is available. The
            // first address's country code may be null, and the next validity check handles that.
            List<Address> addresses = geocoder.getFromLocation(userLocation.latitude, userLocation.longitude, 1);
            return (addresses != null && addresses.size() > 0)
                    ? addresses.get(0).getCountryCode()
                    : "";
        } catch (IOException e) {
            // Only IOException is caught here, so a failed geocoding lookup yields "" and the
            // chain moves on to the network code.
            return "";
        }
    }

    private static String getCountryCodeFromNetwork() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileApp.getCustomAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);

            // On CDMA phones the network ISO is not read and "" is returned, which hands the
            // decision to the SIM lookup. Otherwise the value is upper-cased so it can pass the
            // check.
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA)
                    ? telephonyManager.getNetworkCountryIso().toUpperCase(Locale.US)
                    : "";
        } catch (Exception ex) {
            // Catching Exception also covers a null TelephonyManager or a null ISO string, and
            // both end in "".
            ex.printStackTrace();
            return "";
        }
    }

    private static String getCountryCodeFromSim() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileApp.getCustomAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // This is the last telephony source; if it fails, getCountryCode falls back to the
            // operator's country setting.
            return telephonyManager.getSimCountryIso().toUpperCase(Locale.US);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Package-private; because find() is used, "US" and "xUSx" both pass while "us" and "U" fail.
     */
    static boolean countryCodeIsValid(String countryCode) {
        if (countryCode == null) return false;
        Pattern pattern = Pattern.compile("[A-Z]{2}");
        Matcher matcher = pattern.matcher(countryCode);

        return matcher.find();
    }

    private static boolean localeIsValid(String locale) {
        if (locale == null) return false;
        // The same find() rule applies: "en_US" passes, while "en-US" and "EN_us" fail.
        Pattern pattern = Pattern.compile("[a-z]{2}_[A-Z]{2}");
        Matcher matcher = pattern.matcher(locale);

        return matcher.find();
    }

    public static Locale getLocale() {
        // Use the in-app language setting if it is well formed, otherwise fall through to the device and operator locales
        if (LocaleUtils.localeIsValid(AppData.getString("IN_APP_LANGUAGE_SETTING"))) {
            return org.apache.commons.lang3.LocaleUtils.toLocale(
                    AppData.getString("IN_APP_LANGUAGE_SETTING"));
        }

        Locale deviceLocale = Locale.getDefault();

        // Entries must equal Locale.toString exactly, such as "es_ES", so a space after a comma or
        // a language-only device locale like "es" will not match. The key literal has the same
        // value as OperatorSettings.Keys.LANGUAGES_ENABLED.
        String[] languagesEnabled = Whitelabel.getOperatorSettings().getString("languagesenabled").split(",");

        if (ArrayUtils.contains(languagesEnabled, deviceLocale.toString())) {
            return deviceLocale;
        }

        if (LocaleUtils.localeIsValid(Whitelabel.getOperatorSettings().getString(OperatorSettings.Keys.DEFAULT_LOCALE))) {
            return org.apache.commons.lang3.LocaleUtils.toLocale(
                    Whitelabel.getOperatorSettings().getString(OperatorSettings.Keys.DEFAULT_LOCALE));
        }

        // This is the last resort, so getLocale returns a Locale on every path that does not
        // throw.
        return org.apache.commons.lang3.LocaleUtils.toLocale(defaultLocale);
    }

    public static String formatLocale(String locale) {
        if (!LocaleUtils.localeIsValid(locale)) return "";
        // Example: "es_ES" gives "Español (España)" and "fr_CA" gives "Français (Canada)", while
        // "de_DE" gives "" because de is not in the language map.
        if (!LANGUAGE_TRANSLATIONS.containsKey(locale.split("_")[0])
                || !COUNTRY_TRANSLATIONS.containsKey(locale.split("_")[1])) return "";
        return LANGUAGE_TRANSLATIONS.get(locale.split("_")[0])
                + " (" + COUNTRY_TRANSLATIONS.get(locale.split("_")[1]) + ")";
    }

    public static LatLng getUserLocation() {
        LatLng userLocation = GPSService.getUserLocation();
        if (userLocation != null) {
            return userLocation;
        }
        try {
            // Expects "lat,lng", such as "40.0,-3.5". A missing setting yields "", parseDouble
            // then throws, and the catch supplies the fixed coordinate; a value with no comma ends
            // the same way.
            String[] mapCoords = Whitelabel.getOperatorSettings().getString(OperatorSettings.Keys.DEFAULT_MAP_COORDINATES)
                    .split(",");
            return new LatLng(
                    Double.parseDouble(mapCoords[0]),
                    Double.parseDouble(mapCoords[1]));
        } catch (Exception e) {
            return new LatLng(35.228958, -80.841586); // hard-coded default
        }
    }
}
