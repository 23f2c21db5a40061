// Stand-in for com.journeyapps.barcodescanner.CaptureActivity (zxing-android-embedded): the
// barcode-scanning screen. There is no camera, so it finishes at once: with RESULT_CANCELED,
// unless a scan was handed to it with setNextResult, which it returns as the real one does
// (RESULT_OK, extras "SCAN_RESULT" and "SCAN_RESULT_FORMAT").
package com.journeyapps.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    private static String nextContents;
    private static String nextFormat;

    /** The text and format (e.g. "CODE_128") the next started scan returns; used once. */
    public static synchronized void setNextResult(String contents, String formatName) {
        nextContents = contents;
        nextFormat = formatName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String contents;
        String format;
        synchronized (CaptureActivity.class) {
            contents = nextContents;
            format = nextFormat;
            nextContents = null;
            nextFormat = null;
        }
        if (contents != null) {
            Intent data = new Intent("com.google.zxing.client.android.SCAN");
            data.putExtra("SCAN_RESULT", contents);
            data.putExtra("SCAN_RESULT_FORMAT", format);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
