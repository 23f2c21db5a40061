/*
 * Reads permit settings from a JSON object, keeping the defaults (disabled, empty subdomain) for
 * any missing key; a read error is printed and keeps whatever was set before it.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PermitOptions {
    private boolean enabledInApp = false;
    private String subdomain = "";

    public PermitOptions(JSONObject options) {
        try {
            if (options.has("enable_in_app")) {
                // Only the value "1" enables; any other value, such as "0" or "true", leaves it
                // false.
                enabledInApp = options.getString("enable_in_app").equals("1");
            }
            if (options.has("subdomain")) {
                subdomain = options.getString("subdomain");
            }
        } catch (Exception e){
          e.printStackTrace();
        }
    }
    public boolean isEnabledInApp() {
        return enabledInApp;
    }

    public String getSubdomain() {
        return subdomain;
    }
}
