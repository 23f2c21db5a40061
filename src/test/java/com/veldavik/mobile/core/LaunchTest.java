/*
 * Launches the app under Robolectric against the Host rule's fake server and checks where the
 * splash sends the user. Each test first changes the server data or the device's network state. It
 * then launches as a new user or signed in and checks the resulting activity, the stored AppData
 * flags and any dialog, toast or started intent. Two tests step the splash through Android
 * lifecycle calls by hand: one for a permission answer with a pause and resume, and one for a
 * connectivity broadcast after a failed retry.
 */
package com.veldavik.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.NoConnectionActivity;
import com.veldavik.mobile.activity.SplashActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.utils.AppData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * JUnit makes a new test instance, and so a new Host, for each test. The Host provides the
     * launch helpers, settle(), the current activity and the fake server.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void newUserReachesCountrySelection() throws Exception {
        Activity screen = host.launch();
        assertEquals(CountrySelectionActivity.class, screen.getClass());
        assertTrue(Host.visibleTexts(screen.getWindow().getDecorView()).contains("United States"));
    }

    @Test
    public void rememberedParkerSignsInAutomatically() throws Exception {
        Activity screen = host.launchSignedIn();
        assertEquals(ZoneActivity.class, screen.getClass());
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
    }

    @Test
    public void allowingLocationSignsInOnce() throws Exception {
        // With the operator's GPS setting on, the signed-in launch stops on the splash to ask for
        // location instead of reaching the zone screen.
        host.server.data.getJSONObject("operator_settings").put("mobilegpsenabled", "1");
        Activity splash = host.launchSignedIn();
        assertTrue(splash instanceof SplashActivity);
        // Robolectric records the runtime request, and the first permission asked must be fine
        // location.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // The system's question covers the splash; the user allows, and the splash gets the answer
        // and resumes.
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(splash);
        // The permissions are granted in the shadow application before the callback, so any later
        // permission check by the app also sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_LOCATION_PERMISSIONS, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        instrumentation.callActivityOnResume(splash);

        assertEquals(ZoneActivity.class, host.settle().getClass());
        // The fake server holds a single session, so the result callback and the resume did not
        // each start a sign-in.
        assertEquals(1, host.server.sessions.size());
    }

    @Test
    public void outdatedAppShowsTheUpdateDialogAndGoesNoFurther() throws Exception {
        // A minimum version of 9,0,0 is set above the installed app's version, so the splash's
        // version check fails.
        host.server.data.getJSONObject("operator_settings").put("android_minversion", "9,0,0");
        Activity screen = host.launchSignedIn();

        assertTrue(screen instanceof SplashActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains("Update required"));
        // No session key is stored, so the splash stopped before signing in.
        assertFalse(AppData.has("SESSION_KEY"));

        dialog.findViewById(R.id.btnOk).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Agreeing opens the app's store page through a VIEW intent and finishes the splash, so
        // the user cannot go on with the old version.
        assertEquals("market://details?id=com.veldavik.mobile.lametro", store.getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offlineLaunchWaitsOnNoConnectionUntilTheNetworkReturns() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity screen = host.launch();
        assertEquals(NoConnectionActivity.class, screen.getClass());
        // Being offline shows its own screen, not a dialog over the splash.
        assertNull(ShadowDialog.getLatestDialog());

        screen.findViewById(R.id.retryButton).performClick();
        assertEquals("Still no internet connection", ShadowToast.getTextOfLatestToast());
        // A retry while still offline only shows the toast, and settle returns the same screen.
        assertEquals(screen, host.settle());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The screen learns of the restored network only through this connectivity broadcast.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(CountrySelectionActivity.class, host.settle().getClass());
        assertTrue(screen.isFinishing());
        // Leaving the wait continues the new-user launch: the user reaches country selection and
        // is still not logged in.
        assertFalse(AppData.getBoolean("USER_IS_LOGGED_IN"));
    }
}
