/*
 * Checks the sliding side menu that signed-in screens carry. openMenu opens the menu with the
 * screen's menu button when it is closed, and reads each row's label from freshly built adapter
 * views. tap then clicks the row with that label and settles the host. The tests compare the
 * listed entries against white-label and operator settings on the fake server. They also check the
 * extras that a menu tap passes to the screen it opens, from both the zone screen and the map
 * screen.
 */
package com.veldavik.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PActivity;
import com.veldavik.mobile.activity.PFragmentActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.PrivacyActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    @Rule
    public final Host host = new Host();

    private static boolean menuShowing(Activity screen) {
        // A screen is either a PActivity or a PFragmentActivity, each with its own sliding menu;
        // any other activity fails the cast.
        return screen instanceof PActivity ? ((PActivity) screen).getSlidingMenu().isMenuShowing()
                : ((PFragmentActivity) screen).getSlidingMenu().isMenuShowing();
    }

    /** Opens the side menu with the screen's menu button and returns the labels of its rows. */
    private static List<String> openMenu(Activity screen) {
        if (!menuShowing(screen)) {
            // Screens name their menu button either menuImageView or menuButton, so the second id
            // is used when the first is missing.
            View button = screen.findViewById(R.id.menuImageView);
            (button != null ? button : screen.findViewById(R.id.menuButton)).performClick();
        }
        assertTrue(menuShowing(screen));
        ListView list = screen.findViewById(R.id.menuList);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's label is all its visible texts joined with no separator, which matches the
            // plain labels the tests compare.
            labels.add(String.join("", Host.visibleTexts(list.getAdapter().getView(i, null, list))));
        }
        return labels;
    }

    private Activity tap(Activity screen, String label) throws Exception {
        // The menu is opened and read again for each tap, so the row index matches what is listed
        // now. The click passes no view and an id of 0, so only the position picks the entry.
        int row = openMenu(screen).indexOf(label);
        ((ListView) screen.findViewById(R.id.menuList)).performItemClick(null, row, 0);
        return host.settle();
    }

    @Test
    public void tapOnAnEntryOpensItsScreenWithTheMenuExtras() throws Exception {
        Activity zone = host.launchSignedIn();
        assertTrue(openMenu(zone).containsAll(List.of("Parking history", "Permits", "Pay a citation",
                "Payment methods", "Wallet", "Vehicles", "Family accounts", "Chat with support", "FAQ",
                "Terms and conditions", "Privacy policy", "Metro rider info", "Log out")));

        Activity permits = tap(zone, "Permits");
        assertEquals(PermitActivity.class, permits.getClass());
        Bundle extras = permits.getIntent().getExtras();
        assertTrue(extras.getBoolean("fromSideMenu"));
        assertEquals("screen", extras.getString("clicktype"));
        // The defaults given to getInt and getBoolean differ from the expected values, so these
        // asserts also fail when an extra is missing. parkerentryid must be present and 0, and
        // forceNavigation present and false.
        assertEquals(0, extras.getInt("parkerentryid", -1));
        assertFalse(extras.getBoolean("forceNavigation", true));
        assertEquals("lametro", extras.getString("subdomain"));

        // The opened screen has the menu too.
        assertEquals(PrivacyActivity.class, tap(permits, "Privacy policy").getClass());
    }

    @Test
    public void permitsEntryFollowsTheWhiteLabelSetting() throws Exception {
        // Turning permits off for the app removes that entry, while the rest, such as Vehicles,
        // stay.
        host.server.data.getJSONObject("whitelabel_app_settings").getJSONObject("permitOptions").put("enable_in_app", "0");
        List<String> labels = openMenu(host.launchSignedIn());
        assertFalse(labels.contains("Permits"));
        assertTrue(labels.contains("Vehicles"));
    }

    @Test
    public void mapScreenMenuOpensScreensWithTheSameExtras() throws Exception {
        // With the informational flow on, the signed-in launch lands on the map screen rather than
        // the zone screen.
        host.server.data.getJSONObject("operator_settings").put("informational_flow_enabled", "1");
        Activity map = host.launchSignedIn();
        assertEquals(ParkingMapActivity.class, map.getClass());
        Bundle extras = tap(map, "Permits").getIntent().getExtras();
        assertTrue(extras.getBoolean("fromSideMenu"));
        assertFalse(extras.getBoolean("forceNavigation", true));
        assertEquals("lametro", extras.getString("subdomain"));
    }
}
