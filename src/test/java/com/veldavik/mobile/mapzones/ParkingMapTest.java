/*
 * Covers the find-parking map that an operator with informational_flow_enabled lands on after
 * sign-in; setUp also sets the default zoom to 14. mapOf fetches the GoogleMap through getMapAsync
 * and idles the main looper so the callback has run. zoneMarkers keeps only markers with a z-index
 * below 1. Tests idle the looper 600 ms so delayed work runs, settle, and then check markers,
 * search lists, the saved AppData history and the map filter settings.
 */
package com.veldavik.mobile.mapzones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.MapFiltersActivity;
import com.veldavik.mobile.activity.NearbyZoneListActivity;
import com.veldavik.mobile.activity.ParkingMapActivity;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ZoneItem;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.activity.ZoneInfoActivity;
import com.veldavik.mobile.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The find-parking map, reached as the landing screen of an operator with the informational flow. */
@RunWith(RobolectricTestRunner.class)
public class ParkingMapTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        JSONObject settings = host.server.data.getJSONObject("operator_settings");
        settings.put("informational_flow_enabled", "1");
        settings.put("find_parking_default_zoom_level", "14");
    }

    private static GoogleMap mapOf(Activity activity) {
        // A lambda can capture only effectively final locals, so a one-element array carries the
        // map out of the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) ((ParkingMapActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper, so without this idle map[0] would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Zone markers (titled by the renderer only when shown), by position. */
    private static List<Marker> zoneMarkers(GoogleMap map) {
        List<Marker> zones = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Markers at z-index 1 or above are skipped.
            if (marker.getZIndex() < 1f) {
                zones.add(marker);
            }
        }
        return zones;
    }

    @Test
    public void mapShowsNearZonesFollowsCameraAndOpensZoneInfo() throws Exception {
        Activity screen = host.launchSignedIn();
        assertEquals(ParkingMapActivity.class, screen.getClass());
        GoogleMap map = mapOf(screen);
        List<Double> latitudes = new ArrayList<>();
        for (Marker marker : zoneMarkers(map)) {
            latitudes.add(marker.getPosition().latitude);
        }
        // The zones near the start position are drawn, and the one at 34.0095 is not drawn until
        // the camera moves near it.
        assertTrue(latitudes.containsAll(java.util.Arrays.asList(34.0553, 34.0505, 34.056)));
        assertTrue(!latitudes.contains(34.0095));

        // Lets 600 ms of delayed work finish before the camera moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.0100, -118.4960), 14));
        host.settle();
        List<Marker> zones = zoneMarkers(map);
        // After moving near 34.0100, -118.4960, only one zone marker is left.
        assertEquals(1, zones.size());

        map.performMarkerClick(zones.get(0));
        host.settle();
        // Clicking opens the info window, and only then is the marker's title set.
        assertTrue(zones.get(0).isInfoWindowShown());
        assertTrue(zones.get(0).getTitle().contains("Santa Monica Pier"));
        map.performInfoWindowClick(zones.get(0));
        Activity info = host.settle();
        assertEquals(ZoneInfoActivity.class, info.getClass());
        // Opening the info window also makes that zone the session's current zone.
        assertEquals("2001", Session.getZone().getZoneNumber());
    }

    private static void tap(View view) {
        // Sends a real down and up touch at the centre, not performClick, so handlers that react
        // to touches run.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Types into the search bar and lets the 500 ms pause pass, as a user does. */
    private void search(Activity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.mapSearchBarInput)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        host.settle();
    }

    private static void pick(ListView list, int position) {
        // Passes the built row, with the position as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void searchFindsPlacesHistoryRecentAndMatchingZone() throws Exception {
        // Seeds one recent zone, shown once the search bar is touched.
        host.server.data.getJSONArray("parkers").getJSONObject(0).put("recent_zones",
                new JSONArray("[{\"zonenumber\":\"1002\",\"zonename\":\"Broadway Lot\"}]"));
        Activity screen = host.launchSignedIn();
        GoogleMap map = mapOf(screen);

        tap(screen.findViewById(R.id.mapSearchBarInput));
        host.settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recentZonesScrollContainer).getVisibility());
        assertTrue(Host.visibleTexts(screen.findViewById(R.id.recentZonesList)).contains("1002"));

        search(screen, "union stat");
        ListView places = screen.findViewById(R.id.mapSearchList);
        // "union stat" matches one place only.
        assertEquals(1, places.getAdapter().getCount());
        assertTrue(Host.visibleTexts(places).get(0).startsWith("Union Station"));
        pick(places, 0);
        host.settle();
        // Picking a place centres the camera on its coordinates.
        assertEquals(34.0562, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-118.2365, map.getCameraPosition().target.longitude, 1e-6);
        // The pick is saved to the search history under its place id.
        assertTrue(AppData.getString("MAP_SEARCH_HISTORY").contains("pl-union-station"));

        tap(screen.findViewById(R.id.mapSearchBarInput));
        search(screen, "station");
        // A second search matching the saved pick shows the history header and one history row.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mapSearchHistoryListHeader).getVisibility());
        assertEquals(1, ((ListView) screen.findViewById(R.id.mapSearchHistoryList)).getAdapter().getCount());

        search(screen, "1001");
        View zoneRows = screen.findViewById(R.id.mapSearchZoneList);
        // Entering a zone number lists the matching zone, whose row text ends with that number.
        assertTrue(Host.visibleTexts(zoneRows).get(0).endsWith("1001"));
        ((android.view.ViewGroup) zoneRows).getChildAt(0).performClick();
        Activity next = host.settle();
        assertEquals(VehicleListActivity.class, next.getClass());
        assertEquals("1001", Session.getZone().getZoneNumber());
    }

    /**
     * Walks the view tree depth first, collecting toggles in layout order.
     */
    private static void collectToggles(View view, List<ToggleSwitch> toggles) {
        if (view instanceof ToggleSwitch) {
            toggles.add((ToggleSwitch) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectToggles(((android.view.ViewGroup) view).getChildAt(i), toggles);
            }
        }
    }

    @Test
    public void filterSwitchedOffIsSavedAndSentWithZoneRequests() throws Exception {
        Activity screen = host.launchSignedIn();
        screen.findViewById(R.id.filterButton).performClick();
        Activity filters = host.settle();
        assertEquals(MapFiltersActivity.class, filters.getClass());
        View sections = filters.findViewById(R.id.filterSectionsContainer);
        assertTrue(Host.visibleTexts(sections).contains("Garages and lots"));
        List<ToggleSwitch> toggles = new ArrayList<>();
        collectToggles(sections, toggles);
        assertEquals(2, toggles.size());
        // The second toggle is the garage one, so clicking it turns garages off.
        toggles.get(1).performClick();
        // The change is saved at once: garage is off while street stays on.
        assertEquals(false, Utils.loadMapFilterSettings().get("parking_type").get("garage"));
        assertEquals(true, Utils.loadMapFilterSettings().get("parking_type").get("street"));

        // Finishes the filter screen before returning to the map.
        filters.finish();
        GoogleMap map = mapOf(screen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(34.0522, -118.2437), 14));
        host.settle();
        // With garages off, only the zone at 34.0553 remains of those near downtown.
        assertEquals(1, zoneMarkers(map).size());
        assertEquals(34.0553, zoneMarkers(map).get(0).getPosition().latitude, 1e-6);

        // A new map screen keeps the user's choice.
        Activity again = host.start(new Intent(RuntimeEnvironment.getApplication(), ParkingMapActivity.class));
        // The saved filter applies to the new map from its first zone load.
        assertEquals(1, zoneMarkers(mapOf(again)).size());
        assertEquals(false, Utils.loadMapFilterSettings().get("parking_type").get("garage"));
    }

    @Test
    public void nearbyListShowsZonesNearestFirstAndOpensDetails() throws Exception {
        // This setting makes the list-mode icon available on the map.
        host.server.data.getJSONObject("operator_settings").put("location_list_mode_enabled", "1");
        Activity screen = host.launchSignedIn();
        screen.findViewById(R.id.locationListModeIcon).performClick();
        Activity list = host.settle();
        assertEquals(NearbyZoneListActivity.class, list.getClass());
        ListView rows = list.findViewById(R.id.nearbyZonesList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(Host.visibleTexts(rows.getAdapter().getView(i, null, rows)).get(0));
            // Each row's distance is at least the one before it, so the list runs nearest first.
            if (i > 0) {
                assertTrue(((ZoneItem) rows.getAdapter().getItem(i - 1)).getDistanceInFeet()
                        <= ((ZoneItem) rows.getAdapter().getItem(i)).getDistanceInFeet());
            }
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("Broadway Lot", "Grand Ave & 1st St", "Union Station Garage")));
        int broadway = names.indexOf("Broadway Lot");
        // Zones farther away are left out of the list.
        assertTrue(!names.contains("Santa Monica Pier") && !names.contains("Union Station Level 1"));
        // The row shows the zone's hourly rate.
        assertTrue(Host.visibleTexts(rows.getAdapter().getView(broadway, null, rows)).contains("$3.00/hr"));

        pick(rows, broadway);
        Activity info = host.settle();
        assertEquals(ZoneInfoActivity.class, info.getClass());
        // Picking a row makes it the session's current zone.
        assertEquals("1002", Session.getZone().getZoneNumber());
    }

    @Test
    public void placeHistoryKeepsNewestFirstAndDropsTheOldest() throws Exception {
        JSONArray history = new JSONArray();
        // Fills the history with 30 places, old-0 first.
        for (int i = 0; i < 30; i++) {
            history.put(new JSONObject().put("place_id", "old-" + i).put("description", "Old place " + i));
        }
        AppData.setString("MAP_SEARCH_HISTORY", history.toString());
        Activity screen = host.launchSignedIn();
        tap(screen.findViewById(R.id.mapSearchBarInput));
        search(screen, "grand park");
        pick(screen.findViewById(R.id.mapSearchList), 0);
        host.settle();

        JSONArray saved = new JSONArray(AppData.getString("MAP_SEARCH_HISTORY"));
        // The new pick goes first and the history stays at 30, so old-29 is dropped. old-0 moves
        // to index 1, and old-28 ends at index 29.
        assertEquals(30, saved.length());
        assertEquals("pl-grand-park", saved.getJSONObject(0).getString("place_id"));
        assertEquals("old-0", saved.getJSONObject(1).getString("place_id"));
        assertEquals("old-28", saved.getJSONObject(29).getString("place_id"));
    }
}
