package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card brand recognition for typed card numbers: the brand from the leading digits (BIN), the
 * number grouped for display, and full-number validity (length and Luhn check).
 *
 * Brand names: {@link #getType()} is the display name ("Visa", as PRestService.CardTypes), and
 * {@link #getOperatorSetting()} its lower-cased form ("visa"), the form the operator's and the
 * offers' accepted-card-type lists use.
 */
public class CardType {

    private static final String DEFAULT_CVV_REGEX = "^[0-9]{3,4}$";

    /**
     * Replaced whole by setDefinedCardTypes. Instances made later use the new list; existing ones
     * keep their own definition.
     */
    private static List<Definition> definitions = defaultDefinitions();

    private final Definition definition;
    private final String cardNumber;
    private final boolean valid;

    private CardType(Definition definition, String cardNumber, boolean valid) {
        this.definition = definition;
        this.cardNumber = cardNumber;
        this.valid = valid;
    }

    /**
     * Brand of a partly typed number. Valid as soon as the leading digits name a known brand; the
     * number is cut to that brand's longest length.
     */
    public static CardType fromBin(String input) {
        // Separators the user typed do not affect matching or cutting.
        String digits = deformat(input);
        Definition definition = find(digits);
        if (definition == null) {
            // Unknown brand: the digits are kept uncut and the result is never valid.
            return new CardType(null, digits, false);
        }
        int max = definition.maxLength();
        // Cut to the brand's longest length, e.g. 16 digits starting with 34 become the first 15.
        return new CardType(definition, digits.length() > max ? digits.substring(0, max) : digits, !digits.isEmpty());
    }

    /**
     * Brand of a complete number. Valid when the brand is known, the length is one of its lengths
     * and the Luhn check passes.
     */
    public static CardType fromNumber(String input) {
        String digits = deformat(input);
        Definition definition = find(digits);
        // The length must be one of the listed lengths, not just within range: 14 digits starting
        // with 4 fail.
        boolean valid = definition != null && definition.lengths.contains(digits.length()) && luhn(digits);
        return new CardType(definition, digits, valid);
    }

    /** The input without anything but its digits, e.g. "4111 1111" gives "41111111". */
    public static String deformat(String input) {
        // Null reads as no digits; every other non-digit, spaces and dashes included, is dropped.
        return input == null ? "" : input.replaceAll("[^0-9]", "");
    }

    /**
     * Replaces the known brands with the operator's list ({@code getwhitelabelappsettings}
     * {@code data.cardTypes}). Each entry: {@code type} (display name), {@code operatorsetting}
     * (lower-case name used in accepted-type lists; defaults to the lower-cased type),
     * {@code binregex} (matched at the start of the digits), {@code lengths} (array of valid
     * lengths) and {@code cvvregex} (optional, whole CVV).
     */
    public static void setDefinedCardTypes(JSONArray cardTypes) throws JSONException {
        // Built in a new list and swapped in at the end, so an exception part way through leaves
        // the previous definitions in place.
        List<Definition> defined = new ArrayList<>();
        for (int i = 0; i < cardTypes.length(); i++) {
            JSONObject entry = cardTypes.getJSONObject(i);
            String type = entry.getString("type");
            JSONArray lengthArray = entry.getJSONArray("lengths");
            List<Integer> lengths = new ArrayList<>();
            for (int j = 0; j < lengthArray.length(); j++) {
                lengths.add(lengthArray.getInt(j));
            }
            defined.add(new Definition(
                    type,
                    entry.optString("operatorsetting", type.toLowerCase()),
                    entry.getString("binregex"),
                    lengths,
                    entry.optString("cvvregex", DEFAULT_CVV_REGEX)));
        }
        // Order matters: find returns the first entry whose pattern matches, so a broad pattern
        // early in the list hides the brands after it.
        definitions = defined;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * The number grouped with spaces: 4-6-5 for 15-digit brands (American Express), else groups
     * of four.
     */
    public String format() {
        // Only a brand whose longest length is 15 gets 4-6-5; brands that also allow 16, and
        // unknown brands, get fours.
        int[] groups = definition != null && definition.maxLength() == 15 ? new int[]{4, 6, 5} : null;
        StringBuilder formatted = new StringBuilder();
        int start = 0;
        int group = 0;
        while (start < cardNumber.length()) {
            // Past the third group the size stays 5; without groups every group is 4.
            int size = groups != null ? groups[Math.min(group, groups.length - 1)] : 4;
            int end = Math.min(start + size, cardNumber.length());
            // No leading space; each later group is preceded by one. Example: "341234567890123"
            // gives "3412 345678 90123", and "41234" gives "4123 4".
            if (formatted.length() > 0) {
                formatted.append(' ');
            }
            formatted.append(cardNumber, start, end);
            start = end;
            group++;
        }
        return formatted.toString();
    }

    /** Display name, e.g. "Visa"; "" when the brand is unknown. */
    public String getType() {
        return definition != null ? definition.type : "";
    }

    /** Digits only. */
    public String getCardNumber() {
        return cardNumber;
    }

    /** Name in accepted-card-type lists, e.g. "visa"; "" when the brand is unknown. */
    public String getOperatorSetting() {
        return definition != null ? definition.operatorSetting : "";
    }

    /** Anchored pattern for the whole CVV of this brand. */
    public String getCvvRegex() {
        return definition != null ? definition.cvvRegex : DEFAULT_CVV_REGEX;
    }

    private static Definition find(String digits) {
        // No digits never match, not even a pattern that would accept an empty start.
        if (digits.isEmpty()) {
            return null;
        }
        for (Definition definition : definitions) {
            // lookingAt anchors at the first digit only, so "4" matches any number starting with
            // 4, whatever follows.
            if (definition.bin.matcher(digits).lookingAt()) {
                return definition;
            }
        }
        return null;
    }

    /**
     * From the rightmost digit, every second digit is doubled, less 9 when over 9, and the sum
     * must end in 0. Example: "79927398713" sums to 70.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        boolean doubled = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            // Assumes digits only, which deformat ensures for both callers.
            int digit = digits.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static List<Definition> defaultDefinitions() {
        List<Definition> list = new ArrayList<>();
        list.add(new Definition(PRestService.CardTypes.VISA, "visa", "4", lengths(13, 16, 19), "^[0-9]{3}$"));
        // Covers 51-55 and 2221-2720, built from prefixes of different lengths.
        list.add(new Definition(PRestService.CardTypes.MASTERCARD, "mastercard", "(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)", lengths(16), "^[0-9]{3}$"));
        // The only default brand with 15 digits; format() keys its 4-6-5 grouping on that length.
        list.add(new Definition(PRestService.CardTypes.AMEX, "americanexpress", "3[47]", lengths(15), "^[0-9]{4}$"));
        list.add(new Definition(PRestService.CardTypes.DISCOVER, "discover", "(6011|65|64[4-9]|622)", lengths(16, 19), "^[0-9]{3}$"));
        return list;
    }

    private static List<Integer> lengths(Integer... lengths) {
        List<Integer> list = new ArrayList<>();
        Collections.addAll(list, lengths);
        return list;
    }

    private static class Definition {
        final String type;
        final String operatorSetting;
        final Pattern bin;
        final List<Integer> lengths;
        final String cvvRegex;

        Definition(String type, String operatorSetting, String binRegex, List<Integer> lengths, String cvvRegex) {
            this.type = type;
            this.operatorSetting = operatorSetting;
            // A bad binregex throws PatternSyntaxException, unchecked, out of setDefinedCardTypes
            // rather than a JSONException.
            this.bin = Pattern.compile(binRegex);
            this.lengths = lengths;
            this.cvvRegex = cvvRegex;
        }

        int maxLength() {
            // lengths must not be empty: Collections.max throws NoSuchElementException.
            return Collections.max(lengths);
        }
    }
}
