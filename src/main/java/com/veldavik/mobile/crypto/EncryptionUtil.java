package com.veldavik.mobile.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes request parameters for the single encrypted form field that RestService sends.
 */
public class EncryptionUtil {

    /**
     * The UTF-8 bytes of params as Base64 on one line.
     */
    public static String encryptParams(String params) {
        // NO_WRAP keeps line breaks out of the Base64, so it fits in a single form field value.
        return Base64.encodeToString(params.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
