package com.veldavik.mobile.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public final class PhoneNumberUtils {

    private static final String US_CANADA_PREFIX = "+1";

    //should return the configured ISO 3166 two-letter country code. No country code prefix should be included. US -> "US", Canada -> "CA", etc.
    static String getPhoneCountryCode() {
        String countryCode = AppData.getString("PHONE_COUNTRY_ISO_CODE");
        // Fall back to the locale's country code when no valid one is stored.
        if(!LocaleUtils.countryCodeIsValid(countryCode)) {
            countryCode = LocaleUtils.getCountryCode();
        }
        // Upper-cased with a fixed locale so the result doesn't vary with device language.
        return countryCode.toUpperCase(Locale.US);
    }

    public static String deformatPhoneNumber(String formattedPhoneNumber) {
        // Leading "+" is removed too, so "+1 (555) 010-0000" becomes "15550100000".
        return formattedPhoneNumber.replaceAll("[^0-9]", ""); // Remove everything except numbers.
    }

    public static String formatPhoneNumber(String unformattedPhoneNumber) {
        return formatPhoneNumber(unformattedPhoneNumber, getPhoneCountryCode());
    }

    public static String formatPhoneNumber(String unformattedPhoneNumber, final String countryCode) {
        // Using Google's libphonenumber to parse numbers and format numbers appropriately for the country or country region.
        // For example, for US and Canadian numbers, we can parse and display in their common formatting, which includes the area code surrounded in parentheses.

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter asYouTypeFormatter = phoneNumberUtil.getAsYouTypeFormatter(countryCode);
        String formattedPhoneNumber = "";

        // This AsYouTypeFormatter uses input/append methods to format dependent on it correctly parsing previous digits. Hence the need below to pass in one character at a time.
        unformattedPhoneNumber = deformatPhoneNumber(unformattedPhoneNumber);
        for (char currentCharacter : unformattedPhoneNumber.toCharArray()) { // Parse phone number to format appropriately for the user's country.
            // Only the last return value matters: each call returns the formatting of all digits
            // entered so far.
            formattedPhoneNumber = asYouTypeFormatter.inputDigit(currentCharacter);
        }

        return formattedPhoneNumber;
    }

    public static boolean phoneNumberIsValid(String phoneNumber) {
        return phoneNumberIsValid(phoneNumber, "");
    }

    /**
     * Country code is the dialling prefix such as "+1", not an ISO code; the public overload
     * passes "", which applies the five-digit minimum.
     */
    private static boolean phoneNumberIsValid(String phoneNumber, String countryCode) {
        // Remove everything except digits characters from the phone number
        phoneNumber = deformatPhoneNumber(phoneNumber);
        //for numbers without prefixes, we only require that they be at least 5 digits
        switch (countryCode) {
            case US_CANADA_PREFIX:
                // "+1" numbers need exactly ten digits, so an 11-digit "1"-prefixed number fails.
                return phoneNumber.length() == 10;
            default:
                return phoneNumber.length() >= 5;
        }
    }

    public static boolean parsePhoneNumber(String phoneNumber, String countryCode) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedNumber = null;

            if (phoneNumberIsValid(phoneNumber, countryCode))
                parsedNumber = util.parse(countryCode + phoneNumber, null);

            // Numbers that fail the length rule return false without calling parse.
            return parsedNumber != null && util.isValidNumber(parsedNumber);

        } catch (NumberParseException numberParseException) {
            PLog.e("NumberParseException", numberParseException.toString());
        }
        return false;
    }


}
