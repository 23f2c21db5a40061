/*
 * Checks how texts fetched from the server override the app's bundled strings, and how the in-app
 * language setting chooses a locale. Server texts are stored in AppData under SERVER_STRINGS along
 * with their 0_version, and they are also loaded into Strings' map, so the tear-down clears both.
 * The tests edit the fake server's strings and operator settings before launching, then read the
 * visible texts of screens and dialogs.
 */
package com.veldavik.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.Strings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServerStringsTest {
    @Rule
    public final Host host = new Host();

    @After
    public void tearDown() {
        // The texts in memory outlive the test; later tests start without server texts.
        AppData.remove("SERVER_STRINGS");
        // Rebuilding the map from AppData after the removal drops the texts this test loaded.
        Strings.mapFromAppData(true);
    }

    private static List<String> texts(Activity screen) {
        return Host.visibleTexts(screen.getWindow().getDecorView());
    }

    @Test
    public void serverTextsReplaceTheBundledOnesAndAreKeptWhileTheirVersionHolds() throws Exception {
        JSONObject strings = host.server.data.getJSONObject("strings");
        // The server now offers version 2.0 with a new title for the zone screen.
        strings.put("0_version", "2.0").put("zw_window_title", "Which zone are you in?");
        Activity zone = host.launchSignedIn();
        assertTrue(texts(zone).contains("Which zone are you in?"));
        assertEquals("2.0", new JSONObject(AppData.getString("SERVER_STRINGS")).getString("0_version"));

        // The app asks with the version it holds; the server has nothing newer, so the texts stay.
        strings.put("zw_window_title", "Zone number");
        zone = host.launch();
        assertTrue(texts(zone).contains("Which zone are you in?"));
    }

    @Test
    public void serverTextLinkKeepsItsDollarAmount() throws Exception {
        host.server.data.getJSONObject("strings").put("0_version", "2.0").put("splash_minimum_version_fail_message",
                "Please update %1$s. [Parking from $1 an hour](metro.net/parking) needs the new version.");
        // Forcing the version check to fail makes the splash show this message in its dialog.
        host.server.data.getJSONObject("operator_settings").put("android_minversion", "9,0,0");
        host.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains(
                "Please update LA Metro Parking. Parking from $1 an hour needs the new version."));
    }

    @Test
    public void inAppLanguageSettingPicksTheLocale() throws Exception {
        host.launch();
        Locale device = Locale.getDefault();
        // Locale.setDefault changes the JVM-wide default, so the finally block restores it for
        // later tests.
        try {
            // es_US splits at the underscore into language es and country US.
            AppData.setString("IN_APP_LANGUAGE_SETTING", "es_US");
            assertEquals(new Locale("es", "US"), LocaleUtils.getLocale());

            // A malformed setting falls back to the device's locale when the operator enables it,
            // else to the operator's default.
            AppData.setString("IN_APP_LANGUAGE_SETTING", "spanish");
            Locale.setDefault(new Locale("es", "US"));
            assertEquals(new Locale("es", "US"), LocaleUtils.getLocale());
            // French is not a locale the operator enables, so the operator's default, Locale.US,
            // is returned.
            Locale.setDefault(Locale.FRANCE);
            assertEquals(Locale.US, LocaleUtils.getLocale());
        } finally {
            Locale.setDefault(device);
        }
    }
}
