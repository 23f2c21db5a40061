package com.veldavik.mobile.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

/**
 * Full-screen parking expiry reminder that shows over the lock screen. "View" opens the app on
 * the parker entry given in the "parkerentryid" extra (as the notification tap does); "Dismiss"
 * just closes the alert.
 */
public class LockScreenAlert extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the alert appear over the keyguard, wake the screen and keep it on for as long as
        // it is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.lock_screen_alert);

        ((TextView) findViewById(R.id.alertTitle)).setText(Strings.get(R.string.reminder_title));
        ((TextView) findViewById(R.id.alertMessage)).setText(Strings.get(R.string.notification_expires));
    }

    /**
     * A newer reminder arriving while the alert is open replaces the entry it refers to.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later reads of getIntent(), such as the entry id in onViewButtonClick, see only the
        // newest reminder.
        setIntent(intent);
    }

    public void onViewButtonClick(View view) {
        Intent intent = MobileApp.getLauncherIntent();
        // CLEAR_TOP brings a running launcher screen forward and closes the screens above it, so a
        // second copy is not stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A reminder without the extra passes 0.
        intent.putExtra("parkerentryid", getIntent().getIntExtra("parkerentryid", 0));
        startActivity(intent);
        finish();
    }

    public void onDismissButtonClick(View view) {
        finish();
    }
}
