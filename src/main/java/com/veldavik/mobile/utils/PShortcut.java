package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONObject;

/**
 * One rate shortcut from "getrateshortcuts". Type 1 is a fixed duration ("valueinseconds"), type 2
 * opens the custom duration picker with its limits, and any other type is a fixed exit time
 * ("value", yyyy-MM-dd HH:mm:ss).
 */
public class PShortcut {

    private final int type;
    private final String label;
    private final String quotedLocalTime;
    private final String value;
    private final String valueInSeconds;
    private final int totalRateInCents;
    private final Integer defaultTimeInMinutes;
    private final Integer incrementalMinutes;
    private final Integer maxTimeInSeconds;
    private final Integer minTimeInSeconds;
    private final boolean convFeeBreakBasedOnThreshold;

    public PShortcut(JSONObject shortcut) {
        // A missing type reads as 0 and so falls into the fixed exit time case.
        type = shortcut.optInt(JSONKeys.TYPE);
        label = shortcut.optString(JSONKeys.LABEL);
        // These three stay null when their key is absent, so a shortcut carries only the ones its
        // type uses.
        quotedLocalTime = shortcut.optString(JSONKeys.QUOTED_LOCALTIME, null);
        value = shortcut.optString(JSONKeys.VALUE, null);
        valueInSeconds = shortcut.optString(JSONKeys.VALUE_IN_SECONDS, null);
        totalRateInCents = shortcut.optInt(JSONKeys.TOTALRATEINCENTS);
        // optInt never yields null: these Integer fields hold 0 when the key is missing or not
        // numeric.
        defaultTimeInMinutes = shortcut.optInt(JSONKeys.DEFAULT_PICKER_DURATION);
        incrementalMinutes = shortcut.optInt(JSONKeys.INCREMENTAL_MINUTES);
        maxTimeInSeconds = shortcut.optInt(JSONKeys.MAX_TIME_IN_SECONDS);
        minTimeInSeconds = shortcut.optInt(JSONKeys.MIN_TIME_IN_SECONDS);
        String convFee = shortcut.optString(JSONKeys.CONV_FEE_BREAK_BASED_ON_THRESHOLD);
        // "1" and "true" in any case count as on. Anything else, a missing key included, is off.
        convFeeBreakBasedOnThreshold = "1".equals(convFee) || "true".equalsIgnoreCase(convFee);
    }

    public int getType() {
        return type;
    }

    /**
     * The text shown for this shortcut in the shortcut list.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Server-local time the quote was made at; it becomes the session's entry time.
     */
    public String getQuotedlocaltime() {
        return quotedLocalTime;
    }

    /**
     * Exit date and time for shortcuts that are neither type 1 nor type 2.
     */
    public String getValue() {
        return value;
    }

    /**
     * Duration of a type 1 shortcut.
     */
    public String getValueInSeconds() {
        return valueInSeconds;
    }

    public int getTotalRateInCents() {
        return totalRateInCents;
    }

    public Integer getDefaultTimeInMinutes() {
        return defaultTimeInMinutes;
    }

    public Integer getIncrementalMinutes() {
        return incrementalMinutes;
    }

    /**
     * 0 means no maximum.
     */
    public Integer getMaxtimeInSeconds() {
        return maxTimeInSeconds;
    }

    public Integer getMintimeInSeconds() {
        return minTimeInSeconds;
    }

    /**
     * True when the convenience fee is waived for durations up to the zone's threshold.
     */
    public boolean isConvFeeBreakBasedOnThreshold() {
        return convFeeBreakBasedOnThreshold;
    }
}
