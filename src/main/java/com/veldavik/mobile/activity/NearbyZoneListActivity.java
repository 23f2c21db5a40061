package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.NearbyZonesListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * The list mode of the find-parking map: zones within a mile of the parker, nearest first.
 * With map availability on, each row offers favourite, details and pay actions; otherwise a row
 * shows distance, name and rate, and tapping it opens the zone's details.
 */
public class NearbyZoneListActivity extends PActivity implements AdapterView.OnItemClickListener {

    /**
     * 5280 feet is one mile, the radius the list promises.
     */
    private static final int SEARCH_RADIUS_IN_FEET = 5280;

    private NearbyZonesListAdapter nearbyZonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_zone_list);
        setupUI(findViewById(R.id.parent));
        initComponents();
        getNearbyZones();
    }

    private void initComponents() {
        // Opened from the map it goes back there; otherwise it is a root screen with the menu.
        setMenuEnabled(!activityParams.getBoolean("fromMapActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        // One flag picks both the row layout and the adapter mode, so they must stay in step.
        boolean availabilityEnabled = Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled");
        nearbyZonesAdapter = new NearbyZonesListAdapter(this,
                availabilityEnabled ? R.layout.nearby_zone_availability_row : R.layout.nearby_zone_row,
                availabilityEnabled);

        ListView nearbyZonesList = findViewById(R.id.nearbyZonesList);
        nearbyZonesList.setAdapter(nearbyZonesAdapter);
        nearbyZonesList.setOnItemClickListener(this);
    }

    private void getNearbyZones() {
        showSpinner(Strings.get(R.string.fp_loading_zones));
        final LatLng userLocation = LocaleUtils.getUserLocation();
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            put("latitude", String.valueOf(userLocation.latitude));
            put("longitude", String.valueOf(userLocation.longitude));
            put("searchRadiusInFeet", String.valueOf(SEARCH_RADIUS_IN_FEET));
        }}, response -> {
            hideSpinner();
            List<ZoneItem> zones = new ArrayList<>();
            try {
                // If "data" is missing or cannot be parsed, the list stays empty and the "no
                // zones" label shows instead of an error.
                for (ZoneItem item : Utils.parseZoneItems(response.getJSONArray("data"))) {
                    zones.add(item);
                }
            } catch (JSONException ignored) {
            }
            // Nearest first, by the distance the server reports.
            Collections.sort(zones, (a, b) -> Double.compare(a.getDistanceInFeet(), b.getDistanceInFeet()));
            // Adapter and label changes are posted to the UI thread.
            runOnUiThread(() -> {
                nearbyZonesAdapter.clear();
                nearbyZonesAdapter.addAll(zones);
                setViewVisibility(findViewById(R.id.noZonesLabel), zones.isEmpty());
            });
        }, error -> {
            hideSpinner();
            // A failed lookup shows the "no zones" label and no error dialog.
            setViewVisibility(findViewById(R.id.noZonesLabel), true);
        });
    }

    /**
     * The map button: back to the map that opened the list, or a new map that comes back here.
     */
    public void onMapButtonClick(View view) {
        // This is the same flag as in initComponents; going back avoids stacking a second map on
        // the first.
        if (activityParams.getBoolean("fromMapActivity", false)) {
            Router.back();
        } else {
            Router.go(ParkingMapActivity.class, new HashMap<String, Object>() {{
                put("fromNearbyZoneListActivity", true);
            }});
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        showZoneDetails(nearbyZonesAdapter.getItem(position));
    }

    // Row actions of the availability layout; each view carries its row position as tag.

    public void onToggleFavorite(View view) {
        ZoneItem item = getRowItem(view);
        // Only availability items can be favourited; the redraw shows the new state.
        if (item instanceof AvailabilityZoneItem) {
            ((AvailabilityZoneItem) item).toggleFavorited();
            nearbyZonesAdapter.notifyDataSetChanged();
        }
    }

    public void onZoneNameClick(View view) {
        showZoneDetails(getRowItem(view));
    }

    public void onMoreDetailsClick(View view) {
        showZoneDetails(getRowItem(view));
    }

    public void onPayClick(View view) {
        checkZone(getRowItem(view), true);
    }

    private ZoneItem getRowItem(View view) {
        // The view's tag must be the row position as an Integer, or this cast fails.
        return nearbyZonesAdapter.getItem((Integer) view.getTag());
    }

    /**
     * ParkRight availability zones open their details from the item itself, like on the map;
     * other zones are checked with the server first.
     */
    private void showZoneDetails(ZoneItem item) {
        // Both must hold; any other zone goes through the server check.
        if (item instanceof AvailabilityZoneItem && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            Session.setZoneItem(item);
            Router.go(ZoneInfoActivity.class);
        } else {
            checkZone(item, false);
        }
    }

    /**
     * Looks the zone up by number (by id when it has none), then starts parking in it or shows its
     * details.
     */
    private void checkZone(ZoneItem item, boolean startParking) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            // The zone number is used when present; the id is only the fallback.
            if (item.getZoneNumber() != null) {
                put("zoneNumber", item.getZoneNumber());
            } else {
                put("zoneId", item.getZoneId());
            }
        }}, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                if (startParking) {
                    // Paying selects the zone and moves on; details only store it in the session.
                    ParkingSessionUtils.selectZone(zone, ParkingSessionUtils::navigateForwardAfterSelectZone);
                } else {
                    Session.setZone(zone);
                    Router.go(ZoneInfoActivity.class);
                }
            } catch (JSONException e) {
                // Unreadable zone data shows the generic API error.
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error, Strings.get(R.string.zw_error_title),
                    Strings.get(R.string.zw_error_message));
        });
    }
}
