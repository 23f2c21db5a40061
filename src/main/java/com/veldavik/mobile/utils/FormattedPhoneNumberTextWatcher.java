package com.veldavik.mobile.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a phone number field as the user types, for the country stored in
 * PHONE_COUNTRY_ISO_CODE (see {@link PhoneNumberUtils#formatPhoneNumber(String)}). Deleting a
 * formatting character also deletes the digit before it, so the user is not stuck behind a
 * character the formatter puts back.
 */
public class FormattedPhoneNumberTextWatcher implements TextWatcher {

    private boolean isFormatting;
    private boolean deletingFormattingChar;
    private int deletedPosition;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (isFormatting) return;
        // Only a single non-digit removed with nothing typed in its place counts; deleting a
        // selection does not.
        deletingFormattingChar = count == 1 && after == 0 && !Character.isDigit(s.charAt(start));
        deletedPosition = start;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Replacing the text calls this watcher again; that nested call is skipped.
        if (isFormatting) return;
        isFormatting = true;

        String text = s.toString();
        if (deletingFormattingChar) {
            deletingFormattingChar = false;
            // Searches left of where the character was. Example: deleting the space in "555 123"
            // also removes the 5 before it, giving "55123". If no digit is found, nothing more is
            // removed.
            for (int i = Math.min(deletedPosition, text.length()) - 1; i >= 0; i--) {
                if (Character.isDigit(text.charAt(i))) {
                    text = text.substring(0, i) + text.substring(i + 1);
                    break;
                }
            }
        }

        String formatted = PhoneNumberUtils.formatPhoneNumber(text);
        // Skipped when nothing changes, so an unchanged field is not rewritten.
        if (!formatted.equals(s.toString())) {
            s.replace(0, s.length(), formatted);
        }

        isFormatting = false;
    }
}
