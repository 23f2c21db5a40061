/*
 * Restarts the app once the network is back, by one of two routes that share a single check. A
 * connectivity broadcast receiver listens only between onResume and onPause, so it hears changes
 * only while this screen is in front. The Retry button runs the same check on demand, and uses its
 * boolean result to decide whether to toast that the device is still offline.
 */
package com.veldavik.mobile.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * Shown when the device is offline. Once the network is back (Retry, or a connectivity change
 * while this screen is in front) the app starts over from the launcher.
 */
public class NoConnectionActivity extends PActivity {

    /**
     * The broadcast's contents are not read; every connectivity change just re-runs the network
     * check, so a change that leaves the device offline does nothing.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartIfConnected();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        setupUI(findViewById(R.id.parent));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced, and no broadcasts
        // arrive while another screen covers this one.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(connectivityReceiver);
        super.onPause();
    }

    public void onRetryButtonClick(View view) {
        if (!restartIfConnected()) {
            ViewUtils.toast(this, Strings.get(R.string.no_connection_still_offline), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Returns true only when it has restarted the app; finish() closes this screen so it does not
     * stay on the stack behind the restart.
     */
    private boolean restartIfConnected() {
        if (!MobileApp.isConnectedToNetwork()) {
            return false;
        }
        MobileApp.restart();
        finish();
        return true;
    }
}
