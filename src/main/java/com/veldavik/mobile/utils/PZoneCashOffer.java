package com.veldavik.mobile.utils;

import org.json.JSONObject;

/**
 * A zone cash offer the parker can buy: one entry of {@code getzonecashoffers} {@code data[]} or
 * of a zone's {@code zonecashoffers}. Amounts are in cents.
 */
public class PZoneCashOffer {

    private final String id;
    private final String name;
    private final String description;
    private final int offerTypeId;
    private final int maxBuyable;
    private final String buyAmountInCents;
    private final String valueInCents;
    private final int minAmountInCents;
    private final int maxAmountInCents;
    private final int incrementAmountInCents;
    private final int rechargeThresholdInCents;
    private final boolean forcedAutoRecharge;

    /**
     * Missing keys read as "" / 0 / false, except the description, which is then null.
     */
    public PZoneCashOffer(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        // isNull is true for an absent key and for JSON null alike, so neither reaches optString,
        // which would give "" or the text "null".
        description = json.isNull("description") ? null : json.optString("description");
        offerTypeId = json.optInt("offertype_id");
        maxBuyable = json.optInt("max_buyable");
        // Stored as the text of a whole number: 1250 gives "1250", a missing or non-numeric value
        // gives "0", and 12.75 is cut to "12".
        buyAmountInCents = String.valueOf(json.optInt("buyamountincents"));
        valueInCents = String.valueOf(json.optInt("valueincents"));
        // Each missing limit reads as 0.
        minAmountInCents = json.optInt("minamountincents");
        maxAmountInCents = json.optInt("maxamountincents");
        incrementAmountInCents = json.optInt("incrementamountincents");
        rechargeThresholdInCents = json.optInt("rechargethresholdincents");
        // True only for JSON true or the text "true"; a missing key gives false.
        forcedAutoRecharge = json.optBoolean("forcedautorecharge");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Null when the offer has none. */
    public String getDescription() {
        return description;
    }

    /** 2 = discount offer (pay the buy amount, get the value), 1 = simple. */
    public int getOfferTypeId() {
        return offerTypeId;
    }

    /** How many wallets of this offer one parker may hold; 0 = no limit. */
    public int getMaxBuyable() {
        return maxBuyable;
    }

    /** Price, as a string of whole cents. */
    public String getBuyAmountInCents() {
        return buyAmountInCents;
    }

    /** Value credited, as a string of whole cents. */
    public String getValueIncents() {
        return valueInCents;
    }

    public int getMinAmountInCents() {
        return minAmountInCents;
    }

    public int getMaxAmountInCents() {
        return maxAmountInCents;
    }

    public int getIncrementAmountInCents() {
        return incrementAmountInCents;
    }

    public int getRechargeThresholdInCents() {
        return rechargeThresholdInCents;
    }

    public boolean isForcedAutoRecharge() {
        return forcedAutoRecharge;
    }
}
