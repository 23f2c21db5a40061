/*
 * Tests the signed-in zone-entry screen and the screens it leads to: space entry, vehicle list,
 * zone info, permits, location-based selection and the tutorial. Each test edits the fake server's
 * JSON (operator settings, zone records) before launching, then drives the UI through the Host
 * rule. The helpers type into a field, click, and call settle, which returns the activity then in
 * front. Results are checked through the static Session (chosen zone and space), the latest
 * dialog's visible texts and Robolectric shadows of intents, web views, services and location.
 */
package com.veldavik.mobile.mapzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.PermitActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Zone-number entry (the signed-in landing screen) and the screens it leads to. */
@RunWith(RobolectricTestRunner.class)
public class ZoneEntryTest {
    /**
     * Every helper below goes through this one rule: its server data, settle, launch and start
     * calls.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Returns the live operator_settings object, not a copy. Tests call put on it before launching
     * so the app reads the changed values.
     */
    private JSONObject settings() throws Exception {
        return host.server.data.getJSONObject("operator_settings");
    }

    /**
     * The button is Next or Info. When the app refuses the zone and stays put, the returned
     * activity is the same screen object, which tests use as the sign of a refusal.
     */
    private Activity enterZone(Activity screen, String number, int button) throws Exception {
        ((EditText) screen.findViewById(R.id.zoneTextBox)).setText(number);
        screen.findViewById(button).performClick();
        return host.settle();
    }

    /**
     * Types into the space box and clicks Next, mirroring enterZone for the space screen.
     */
    private Activity enterSpace(Activity screen, String space) throws Exception {
        ((EditText) screen.findViewById(R.id.spaceTextBox)).setText(space);
        screen.findViewById(R.id.spaceNextButton).performClick();
        return host.settle();
    }

    /**
     * Lets tests check dialog contents with a plain contains, and check that no dialog is showing.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was ever shown or the latest one is dismissed, so
        // assertEquals("", dialogText()) means nothing is in front. Otherwise it joins every
        // visible text with "|", so contains can match any one line.
        return dialog == null || !dialog.isShowing() ? "" : String.join("|", Host.visibleTexts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void typedZoneNumberIsCheckedAndLeadsToSpaceOrVehicle() throws Exception {
        Activity screen = host.launchSignedIn();
        assertEquals(ZoneActivity.class, screen.getClass());
        // The default keyboard is the phone pad. Compare the alphanumeric_zones test below, which
        // switches it to text.
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) screen.findViewById(R.id.zoneTextBox)).getInputType());

        // Zone 9999 is unknown, so the screen stays and an error dialog shows. The dismiss is
        // needed so later dialogText calls don't keep seeing this dialog.
        assertEquals(screen, enterZone(screen, "9999", R.id.zoneNextButton));
        assertTrue(dialogText().contains("There is no zone 9999."));
        ShadowDialog.getLatestDialog().dismiss();

        // Zone 1002 takes spaces, so it leads to space entry, whose header shows the number with
        // the zone name.
        Activity space = enterZone(screen, "1002", R.id.zoneNextButton);
        assertEquals(SpaceActivity.class, space.getClass());
        assertEquals("1002", Session.getZone().getZoneNumber());
        assertTrue(Host.visibleTexts(space.getWindow().getDecorView()).toString().contains("1002 (Broadway Lot)"));

        // Reuses the first screen object although a space screen is in front. Zone 1001 skips
        // space entry, so which screen follows depends on the zone's record.
        Activity vehicles = enterZone(screen, "1001", R.id.zoneNextButton);
        assertEquals(VehicleListActivity.class, vehicles.getClass());
        assertEquals("1001", Session.getZone().getZoneNumber());
    }

    @Test
    public void aZonesNotificationIsShownBeforeTheZoneIsSelected() throws Exception {
        // Index 4 of the server's zone list is read as zone 2001's record. Its first current
        // notification supplies the title and message the dialog must show.
        JSONObject notice = host.server.list("zones").getJSONObject(4).getJSONArray("currentnotifications").getJSONObject(0);
        Activity screen = host.launchSignedIn();
        // The notice holds back the selection: the screen is unchanged until the dialog is
        // answered.
        assertEquals(screen, enterZone(screen, "2001", R.id.zoneNextButton));
        assertTrue(dialogText(), dialogText().contains(notice.getString("lockout_title")));
        assertTrue(dialogText().contains(notice.getString("lockout_message")));
        // Only OK on the notice completes the selection and moves to the vehicle list with zone
        // 2001 stored.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertEquals(VehicleListActivity.class, host.settle().getClass());
        assertEquals("2001", Session.getZone().getZoneNumber());
    }

    @Test
    public void alphanumericZonesGetTextKeyboard() throws Exception {
        // Settings flags are the string "1", not booleans.
        settings().put("alphanumeric_zones", "1");
        Activity screen = host.launchSignedIn();
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) screen.findViewById(R.id.zoneTextBox)).getInputType());
    }

    @Test
    public void zoneInfoShowsFactsServerPageDirectionsAndSelects() throws Exception {
        // With this flag the Info button opens a separate zone-info screen.
        settings().put("zone_info_button_should_launch_activity", "1");
        Activity screen = host.launchSignedIn();
        Activity info = enterZone(screen, "1001", R.id.zoneInfoButton);
        assertEquals(ZoneInfoActivity.class, info.getClass());
        // The street address is matched as a whole text. City, state and "28" are matched as
        // substrings of the joined list, because they share a text view with other words.
        List<String> texts = Host.visibleTexts(info.getWindow().getDecorView());
        assertTrue(texts.contains("Grand Ave & 1st St"));
        assertTrue(texts.toString().contains("Los Angeles, CA"));
        assertTrue(texts.toString().contains("28"));
        WebView web = info.findViewById(R.id.zoneInfoWebView);
        // The zone's description reaches the web view through loadDataWithBaseURL, so the test
        // reads the last HTML passed that way rather than a URL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Two-hour limit") && html.contains("$2.00 per hour"));

        info.findViewById(R.id.getDirectionsButton).performClick();
        // Directions are handed to another app as an ACTION_VIEW intent. The URL ends with the
        // zone's coordinates, the same point later fed as a GPS fix to select 1001.
        Intent directions = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertTrue(directions.getDataString().startsWith("https://www.google.com/maps/dir/"));
        assertTrue(directions.getDataString().endsWith("/34.0553,-118.2485/"));

        info.findViewById(R.id.selectZoneButton).performClick();
        assertEquals(VehicleListActivity.class, host.settle().getClass());
        // Selection stores the zone with id 501, the record behind number 1001 whose info was
        // opened.
        assertEquals("501", Session.getZone().getZoneId());
    }

    @Test
    public void parentZoneSpaceIsResolvedToItsChildZone() throws Exception {
        // Zone 1003 is a parent zone. Space 0102 resolves to child zone 1004, and the stored space
        // number loses its leading zero: "102".
        Activity space = enterZone(host.launchSignedIn(), "1003", R.id.zoneNextButton);
        assertEquals(SpaceActivity.class, space.getClass());
        enterSpace(space, "0102");
        assertEquals("1004", Session.getZone().getZoneNumber());
        assertEquals("102", Session.getSpaceNumber());
    }

    @Test
    public void badSpaceNumbersAreRefused() throws Exception {
        Activity space = enterZone(host.launchSignedIn(), "1003", R.id.zoneNextButton);
        // Zero, all zeros and empty are each refused with the same message. Each dialog is
        // dismissed so the next check sees a fresh one.
        for (String bad : new String[]{"0", "000", ""}) {
            enterSpace(space, bad);
            assertTrue(bad, dialogText().contains("Please enter a valid space number."));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // A well-formed number that the zone lacks gets a different message, and the zone stays
        // 1003.
        enterSpace(space, "999");
        assertTrue(dialogText().contains("Space 999 is not in this zone."));
        assertEquals("1003", Session.getZone().getZoneNumber());
        ShadowDialog.getLatestDialog().dismiss();

        // A fresh zone screen is started because the space screen is in front. In lot 1002 the
        // refusal names the zone, and no space number is stored.
        Activity lot = enterZone(host.start(new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class)), "1002", R.id.zoneNextButton);
        enterSpace(lot, "13");
        assertTrue(dialogText().contains("Space 13 is not in zone 1002."));
        assertEquals(null, Session.getSpaceNumber());
    }

    @Test
    public void aSingleZoneThatFailsToLoadRefusesNextWithAnError() throws Exception {
        // With a single zone set, signing in skips zone entry and lands on the space screen.
        settings().put("single_zone_number", "1002");
        assertEquals(SpaceActivity.class, host.launchSignedIn().getClass());
        // Renaming the second zone record means number 1002 no longer matches any zone, so a newly
        // started space screen cannot load it. The dialog shown at its start is dismissed.
        host.server.list("zones").getJSONObject(1).put("number", "1002-closed");
        Activity space = host.start(new Intent(RuntimeEnvironment.getApplication(), SpaceActivity.class));
        ShadowDialog.getLatestDialog().dismiss();

        // Next on the space screen then stays put and shows the generic request-failure dialog.
        assertEquals(space, enterSpace(space, "5"));
        assertTrue(dialogText(), dialogText().contains("LA Metro Parking could not complete your request."));
    }

    /** Starts the GPS service the screen asked for and feeds it a fix, as the device would. */
    private Activity feedLocation(double latitude, double longitude) throws Exception {
        // Stands in for the system: takes the service start the screen queued, runs it, and feeds
        // it one fix.
        Application app = RuntimeEnvironment.getApplication();
        // Pops the next queued service start. It is null when the screen queued none, and then
        // only the idling and the fix happen.
        Intent start = shadowOf(app).getNextStartedService();
        if (start != null) {
            // Flags 0 and start id 1 are passed to the new service instance.
            Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1);
        }
        // Runs one second of posted main-looper work before the fix is simulated.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        // Current wall-clock and elapsed-realtime values give the fix a present time on both
        // clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the location listeners registered on the shadow manager.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        return host.settle();
    }

    @Test
    public void locationPicksTheZoneOffersAListOrRefresh() throws Exception {
        settings().put("location_based_zone_selection_enabled", "1");
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions and the GPS provider are set up before launch, so the screen finds
        // location allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity screen = host.launchSignedIn();
        assertEquals(ZoneActivity.class, screen.getClass());

        // A fix that picks no zone leaves the zone screen showing the refresh view.
        feedLocation(34.1478, -118.1445);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.refreshView).getVisibility());

        // A fix near two zones lists both as rows instead of choosing one.
        feedLocation(34.0529, -118.2481);
        ViewGroup rows = screen.findViewById(R.id.recentZonesContainer);
        assertEquals(2, rows.getChildCount());
        assertTrue(Host.visibleTexts(rows).containsAll(java.util.Arrays.asList("1001", "1002")));

        // A fix at zone 1001's own coordinates selects it outright and moves to the vehicle list.
        Activity next = feedLocation(34.0553, -118.2485);
        assertEquals(VehicleListActivity.class, next.getClass());
        assertEquals("1001", Session.getZone().getZoneNumber());
    }

    @Test
    public void permitsOpenFromTheMenuWithTheParkersCookies() throws Exception {
        Activity screen = host.launchSignedIn();
        // The menu list is looked up from the root view because it is not inside the activity's
        // content view.
        ListView menu = screen.getWindow().getDecorView().getRootView().findViewById(R.id.menuList);
        // Stays -1 if no row shows "Permits". The loop keeps the last matching row.
        int permits = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (Host.visibleTexts(menu.getAdapter().getView(i, null, menu)).contains("Permits")) {
                permits = i;
            }
        }
        // The row's view is passed with its position as both position and id.
        menu.performItemClick(menu.getAdapter().getView(permits, null, menu), permits, permits);
        Activity page = host.settle();
        assertEquals(PermitActivity.class, page.getClass());
        WebView web = page.findViewById(R.id.permitWebView);
        // The permit page loads with parkingapprequest=1 on the query string.
        assertEquals("https://lametro.rmcpay.example?parkingapprequest=1", shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("https://lametro.rmcpay.example");
        // Before the page loads, the parker's cookies are set for its site: a verified-parker
        // cookie naming vk-1001 and a session-data cookie.
        assertTrue(cookies, cookies.contains("ppverifiedparker=vk-1001") && cookies.contains("ppsessiondata="));

        // Back from the permit page returns to the zone screen.
        page.onBackPressed();
        assertEquals(ZoneActivity.class, host.settle().getClass());
    }

    @Test
    public void theZoneScreensLocationKeepsRunningPastTheSplashsShortStart() throws Exception {
        // put returns the same JSONObject, so the two flags can be chained.
        settings().put("location_based_zone_selection_enabled", "1").put("mobilegpsenabled", "1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(ZoneActivity.class, host.launchSignedIn().getClass());
        // The splash's start and the zone screen's start reach the one running service.
        Intent splash = shadowOf(app).getNextStartedService();
        // The zone screen's start asks the service to keep running.
        Intent zones = shadowOf(app).getNextStartedService();
        assertTrue(zones.getBooleanExtra("keepRunning", false));
        // Both intents go to one service instance, the splash's as start id 1 and the zone
        // screen's as start id 2, as Android does for a running service.
        GPSService service = Robolectric.buildService(GPSService.class, splash).create().startCommand(0, 1).get();
        service.onStartCommand(zones, 0, 2);

        // Sixty seconds of main-looper time run, and the service must still not have stopped
        // itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void zoneEntryTutorialShowsUntilSkipped() throws Exception {
        // The tour offer shows on launch when the flag is set.
        settings().put("zone_entry_tutorial_dialog_enabled", "1");
        host.launchSignedIn();
        assertTrue(dialogText().contains("Would you like a short tour"));
        // Cancel skips the tour and the dialog closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        host.settle();
        assertEquals("", dialogText());

        // A new zone screen doesn't offer the tour again, so the skip outlasts the screen that saw
        // it.
        host.start(new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class));
        assertEquals("", dialogText());
    }

    /** Swipes left across the screen's tutorial overlay. */
    private static void swipeLeft(ViewGroup parent) {
        // The overlay is taken as the parent's last child, the one drawn on top.
        View overlay = parent.getChildAt(parent.getChildCount() - 1);
        // The touch runs from x 400 to 100 at y 300, 300 pixels leftward.
        int[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last is UP and the two between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time 0, event times 0, 20, 40 and 60 ms, meta state 0.
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, xs[i], 300, 0));
        }
    }

    @Test
    public void tutorialShowsEachStepOverTheWholeScreen() throws Exception {
        settings().put("zone_entry_tutorial_dialog_enabled", "1");
        host.launchSignedIn();
        // OK on the offer starts the tour.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        host.settle();
        // Titles and messages are parallel arrays, one pair for each of the four steps.
        int[] titles = {R.string.tutorial_zone_entry_title, R.string.tutorial_map_title, R.string.tutorial_map_zone_title,
                R.string.tutorial_map_filters_title};
        int[] messages = {R.string.tutorial_zone_entry_message, R.string.tutorial_map_message,
                R.string.tutorial_map_zone_message, R.string.tutorial_map_filters_message};
        for (int step = 0; step < titles.length; step++) {
            View screen = host.current.getWindow().getDecorView();
            assertNotNull(Host.find(screen, Strings.get(titles[step])));
            assertNotNull(Host.find(screen, Strings.get(messages[step])));
            // A swipe follows every step but the last. The steps move across screens, so
            // host.current is read again each time.
            if (step < titles.length - 1) {
                swipeLeft(host.current.findViewById(R.id.parent));
                host.settle();
            }
        }
        assertEquals(MapFiltersActivity.class, host.current.getClass());
        View close = host.current.findViewById(R.id.tutorialCloseButton);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        // The close button's bottom edge must lie within the window height, so the last step is
        // not cut off.
        assertTrue(at[1] + close.getHeight() <= host.current.getWindow().getDecorView().getHeight());
        // The step counter on the last step reads 4/4.
        assertNotNull(Host.find(host.current.getWindow().getDecorView(), "4/4"));
    }
}
