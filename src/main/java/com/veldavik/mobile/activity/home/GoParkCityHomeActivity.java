package com.veldavik.mobile.activity.home;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.ChatActivity;
import com.veldavik.mobile.activity.GatedParkingEntryActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

/**
 * GoPark City's start screen: on-street parking (zone entry), garage parking (gated entry), the
 * find-parking map and chat support, each shown when the operator enables it. The screens it
 * opens get "fromHomeActivity" and show a back arrow instead of the menu.
 */
public class GoParkCityHomeActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_park_city_home);
        setupUI(findViewById(R.id.parent));
        // The home screen keeps the menu. Screens it opens get "fromHomeActivity" and show a back
        // arrow.
        setMenuEnabled(true);

        // Each entry is hidden unless its operator flag is on, so the screen can end up with no
        // buttons.
        setViewVisibility(findViewById(R.id.onStreetParkingButton),
                Whitelabel.getOperatorSettings().isEnabled("on_street_parking_button_enable"));
        setViewVisibility(findViewById(R.id.garageParkingButton),
                Whitelabel.getOperatorSettings().isEnabled("garage_parking_button_enable"));
        // This flag comes from MobileApp's settings, unlike the other three, which come from
        // Whitelabel's.
        setViewVisibility(findViewById(R.id.findParkingButton),
                MobileApp.getOperatorSettings().isFindParkingEnabled());
        setViewVisibility(findViewById(R.id.supportButton),
                Whitelabel.getOperatorSettings().isEnabled("chatenabled"));
    }

    public void onOnStreetParkingClick(View view) {
        Router.go(ZoneActivity.class, fromHome());
    }

    /**
     * Gated parking needs an account with a card; a parker who is not logged in signs in first
     * and comes back to the garage entry afterwards.
     */
    public void onGarageParkingClick(View view) {
        // Only the stored login flag is checked here, not whether a card is on file.
        if (AppData.getBoolean("USER_IS_LOGGED_IN")) {
            Router.go(GatedParkingEntryActivity.class, fromHome());
        } else {
            // Stored before routing to sign-in so that a completed login opens the garage entry
            // with the same extra.
            Session.setAfterLoginIntent(Router.newIntent(GatedParkingEntryActivity.class, fromHome()));
            // A valid non-Facebook account goes straight to the login form; otherwise the welcome
            // screen comes first.
            Router.go(LoginUtils.isNonFacebookAccountValid() ? LoginActivity.class : WelcomeActivity.class);
        }
    }

    public void onFindParkingClick(View view) {
        Router.go(ParkingMapActivity.class, fromHome());
    }

    public void onSupportClick(View view) {
        Router.go(ChatActivity.class, fromHome());
    }

    /**
     * A new map on every call, so one screen's extras never leak into another's.
     */
    private static HashMap<String, Object> fromHome() {
        return new HashMap<String, Object>() {{
            put("fromHomeActivity", true);
        }};
    }
}
