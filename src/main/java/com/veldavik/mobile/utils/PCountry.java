package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A country as the server's getcountries list and the bundled country_prefixes file give it:
 * its name, ISO 3166 two-letter code (upper-case, e.g. "US") and dialling prefix with its plus
 * sign (e.g. "+1").
 */
public class PCountry {

    private final String name;
    private final String isoCode;
    private final String phonePrefix;

    public PCountry(JSONObject json) throws JSONException {
        // name and iso_code are required; either one missing throws JSONException.
        name = json.getString("name");
        // Kept as sent; nothing here changes its case.
        isoCode = json.getString("iso_code");
        // The country selection list does not need a prefix, so it may be absent there.
        phonePrefix = json.optString("phoneprefix", "");
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }
}
