// Stand-in for com.google.zxing.integration.android.IntentIntegrator (zxing-android-embedded):
// initiateScan starts the capture activity (CaptureActivity unless setCaptureActivity names
// another) for result with REQUEST_CODE; parseActivityResult reads the "SCAN_RESULT" and
// "SCAN_RESULT_FORMAT" extras it returns.
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;

import com.journeyapps.barcodescanner.CaptureActivity;

public class IntentIntegrator {

    public static final int REQUEST_CODE = 0x0000c0de;

    private final Activity activity;
    private Class<?> captureActivity = CaptureActivity.class;
    private String prompt;
    private Boolean orientationLocked;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setPrompt(String prompt) {
        this.prompt = prompt;
        return this;
    }

    public IntentIntegrator setCaptureActivity(Class<?> captureActivity) {
        this.captureActivity = captureActivity;
        return this;
    }

    public IntentIntegrator setOrientationLocked(boolean locked) {
        this.orientationLocked = locked;
        return this;
    }

    public final void initiateScan() {
        Intent intent = new Intent(activity, captureActivity);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (prompt != null) {
            intent.putExtra("PROMPT_MESSAGE", prompt);
        }
        if (orientationLocked != null) {
            intent.putExtra("SCAN_ORIENTATION_LOCKED", orientationLocked.booleanValue());
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The scan result for REQUEST_CODE, else null. A cancelled scan gives a result whose
     * contents are null.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
        }
        return new IntentResult(null, null);
    }
}
