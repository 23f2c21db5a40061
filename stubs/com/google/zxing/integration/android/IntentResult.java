// Stand-in for com.google.zxing.integration.android.IntentResult (zxing-android-embedded): the
// scanned text and its barcode format, both null for a cancelled scan.
package com.google.zxing.integration.android;

public final class IntentResult {

    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    public String getContents() {
        return contents;
    }

    public String getFormatName() {
        return formatName;
    }
}
