package com.veldavik.mobile.utils;

import com.veldavik.mobile.server.PRestService.JSONKeys;

import org.json.JSONObject;

/**
 * The validation (discount) applied to a parking session.
 */
public class PValidation {

    private final String validatedAmountInCents;

    /**
     * A missing amount reads as "0", meaning nothing has been validated yet.
     */
    public PValidation(JSONObject validation) {
        // Kept as text. An explicit JSON null comes back as the string "null", not as the "0"
        // default.
        validatedAmountInCents = validation.optString(JSONKeys.VALIDATED_AMOUNT_IN_CENTS, "0");
    }

    public String getValidatedAmountInCents() {
        return validatedAmountInCents;
    }
}
