/*
 * Shows a map of parking zones around the user, or around a searched place or zone, and lets the
 * user open a zone's details or start parking there. onCreate builds the views, and the map
 * arrives later through onMapReady, where initMap wires the camera, marker and cluster callbacks
 * and loads the zones. Each time the camera settles, zones are fetched for the visible area and
 * fed to a cluster manager, whose renderer records which marker belongs to which zone in two
 * shared maps. The search bar waits for typing to pause, then runs Places autocomplete, a match
 * against saved search history and, for all-digit input, a zone-number check. Choosing a result
 * moves the map there or opens the zone.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PlacesAutoCompleteAdapter;
import com.veldavik.mobile.adapters.RecentZonesListAdapter;
import com.veldavik.mobile.fragments.PMapFragment;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.AvailabilityZoneItem;
import com.veldavik.mobile.utils.GooglePlaceAutocompleteResult;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;
import com.veldavik.mobile.utils.ZoneItem;
import com.veldavik.mobile.utils.ui.ClearableEditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both place lists (autocomplete and history) and as the
 * map-ready callback for the map fragment.
 */
public class ParkingMapActivity extends PFragmentActivity implements AdapterView.OnItemClickListener, OnMapReadyCallback {

    /**
     * Padding in pixels around the bounds used when a cluster click zooms in to show all of its
     * zones.
     */
    private static final int PADDING_PIXELS = 100;
    /**
     * Radius sent with the first zone queries, before any visible map bounds are known; 5280 feet
     * is one mile.
     */
    private static final int DEFAULT_SEARCH_RADIUS_IN_FEET = 5280;
    private static final float DEFAULT_ZONE_MARKER_HUE = 300.0f;

    /**
     * Null until onMapReady runs, so code reachable before then checks it for null.
     */
    private GoogleMap map;
    /**
     * Center used for zone queries and for biasing autocomplete; set in initMap and replaced on
     * every handled camera-idle event.
     */
    private LatLng focusedMapCoordinates;
    /**
     * Last camera position seen on camera idle; the renderer reads its zoom, and null means no
     * idle event has happened yet.
     */
    private CameraPosition cameraPosition;
    /**
     * Visible region from the last handled camera idle; getSearchRadius and isInfoWindowVisible
     * depend on it and it stays null until then.
     */
    private LatLngBounds mapBounds;
    private Marker userPositionMarker;
    /**
     * Maps a rendered marker id to its single zone item; filled by
     * ZoneRenderer.onClusterItemRendered and cleared before each reload, so a marker counts as a
     * zone marker only while it is in here.
     */
    private final HashMap<String, ZoneItem> zoneMarkers = new HashMap<>();
    /**
     * Maps a rendered marker id to the cluster it stands for; filled by
     * ZoneRenderer.onClusterRendered and cleared together with zoneMarkers.
     */
    private final HashMap<String, Cluster<ZoneItem>> zoneClusterMarkers = new HashMap<>();
    private ClusterManager<ZoneItem> zoneClusterManager;
    /**
     * Stays 0 until the first camera idle, and shouldRenderAsCluster needs the current zoom to be
     * below it, so nothing is drawn as a cluster before that event.
     */
    private float maxZoomLevel;

    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private PlacesAutoCompleteAdapter placesSearchHistoryAdapter;
    private RecentZonesListAdapter recentZonesAdapter;

    private ScrollView recentZonesScrollContainer;
    private PPTextView zoneNumberHelpButton;

    private ScrollView mapSearchScrollContainer;
    private ClearableEditText mapSearchBarInput;
    private RelativeLayout mapSearchZoneList;
    private PPTextView mapSearchZoneListHeader;
    /**
     * Debounces typing: each text change removes the pending mapSearchTask and may post a new one.
     */
    private final Handler mapSearchHandler = new Handler();
    private String mapSearchInput;
    /**
     * Set just before the search bar text is replaced with a chosen place, so the text watcher
     * skips scheduling a search for that one change and then resets it.
     */
    private boolean goingToPlace = false;
    /**
     * Last zone marker whose info window was opened; isInfoWindowVisible checks whether it is
     * still showing and inside the map bounds.
     */
    private Marker selectedMarker;
    /**
     * Set on a zone marker click so the camera idle that follows the centering animation does not
     * reload zones and wipe out the open info window; that idle handler resets it afterwards.
     */
    private boolean showingInfoWindow = false;
    /**
     * Zone id remembered after a zone-number search moves the map; the renderer opens that zone's
     * marker when it is drawn and then clears this value, so it acts once.
     */
    private String zoneSearchFocusOnMapZoneId;

    /**
     * True for 500 ms after a camera-idle event is handled; further idle events in that window are
     * ignored.
     */
    private boolean cameraIdleGuard = false;
    private Handler cameraIdleGuardHandler = new Handler();

    /**
     * The map itself is requested inside initComponents and arrives asynchronously through
     * onMapReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_map);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    /**
     * Reloads zones when coming back to this screen, for example after the filter screen, but only
     * once the map exists; the tutorial flow keeps its fixed mock zones.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(map != null && !activityParams.getBoolean("tutorialFlow", false)){
            getNearZonesWithOccupancy();
        }
    }

    /**
     * Called by the map fragment once getMapAsync completes; every map-dependent setup lives in
     * initMap.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        initMap();
    }

    /**
     * Handles a tap in either the autocomplete list or the history list: the text is replaced with
     * the place description, the search panel is closed and the place details request gives the
     * coordinates to move to.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final GooglePlaceAutocompleteResult place = (GooglePlaceAutocompleteResult) adapterView.getItemAtPosition(position);
        // Must be set before setText so the text watcher treats the change as a selection and does
        // not start a new search.
        goingToPlace = true;
        mapSearchBarInput.setText(place.getDescription());
        // Runs the left touch action of the search bar; while the panel is open that is the
        // back-arrow action set in the focus handler, which hides the panel.
        mapSearchBarInput.callLeftTouchAction();
        PRestService.googlePlacesDetail(new HashMap<String, String>() {{
            put("placeId", place.getId());
        }}, res -> {
            // The place is added to history once details come back, before the coordinates are
            // parsed; the history skips ids already stored.
            addEntryToPlacesSearchHistory(place.getId(), place.getDescription());
            runOnUiThread(() -> {
                try {
                    JSONObject location = res.getJSONObject("data").getJSONObject("geometry").getJSONObject("location");
                    // A missing lat or lng falls back to 0, while a missing data, geometry or
                    // location object throws and the move is skipped.
                    LatLng pointCoordinates = new LatLng(location.optDouble("lat", 0d), location.optDouble("lng", 0d));

                    setUserPositionMarker(pointCoordinates);
                    // Keeps the current zoom and only moves the center, so the zoom level the user
                    // chose is kept.
                    runOnUiThread(() -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            pointCoordinates,
                            map.getCameraPosition().zoom
                    )));
                } catch (JSONException ignored) { }
            });
        }, res -> {});
    }

    /**
     * Recenters on the user location from LocaleUtils at the current zoom; the built-in
     * my-location button is turned off in initMap.
     */
    public void onMyLocationButtonClick(View view) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                LocaleUtils.getUserLocation(),
                map.getCameraPosition().zoom
        ));
    }

    /**
     * When this screen was opened from the nearby list, going back returns there instead of adding
     * another list screen on top.
     */
    public void onNearbyZoneListClick(View view) {
        if (activityParams.getBoolean("fromNearbyZoneListActivity", false)) {
            Router.back();
        } else {
            Router.go(NearbyZoneListActivity.class, new HashMap<String, Object>() {{
                put("fromMapActivity", true);
            }});
        }
    }

    public void onLocationFiltersClick(View v){
        Router.go(MapFiltersActivity.class);
    }

    /**
     * Runs before the map exists, so the steps here only set up views and start the async map and
     * filter loads.
     */
    private void initComponents() {
        // The side menu is used only when this screen was not opened from the nearby list or the
        // home screen; in those cases a back button is shown instead.
        setMenuEnabled(!activityParams.getBoolean("fromNearbyZoneListActivity", false)
                && !activityParams.getBoolean("fromHomeActivity", false), SlidingMenu.TOUCHMODE_NONE);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        // initMap
        PMapFragment mapFragment = (PMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView);
        // Completes later through onMapReady, so initMapComponents and initMapFilterData below run
        // while map is still null.
        mapFragment.getMapAsync(this);

        setViewVisibility(findViewById(R.id.locationListModeIcon),
                Whitelabel.getOperatorSettings().isEnabled("location_list_mode_enabled"));
        initMapComponents();
        initMapFilterData();
    }

    /**
     * Keeps a single user-position marker by removing any earlier one before adding the new one.
     */
    private void setUserPositionMarker(LatLng position) {
        if (userPositionMarker != null) {
            userPositionMarker.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(position);
        // A zIndex of 1 keeps the user marker drawn above zone markers that use the default
        // zIndex.
        markerOptions.zIndex(1.0f);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.user_position_marker));

        userPositionMarker = map.addMarker(markerOptions);
    }

    /**
     * Sets up the map once it is ready: camera start point, info window layout, camera-idle
     * reload, marker and cluster click handling, and the first zone load, which uses mock data in
     * the tutorial flow.
     */
    private void initMap() {
        // With location permission the map shows its own location layer; without it the GPS dialog
        // is shown and the camera starts at the operator's default coordinates.
        if (Permissions.isGranted(Permissions.LOCATION_PERMISSIONS)) {
            map.setMyLocationEnabled(true);
        } else {
            showGPSDialog();

            // default map coordinates
            try {
                // The setting is a "latitude,longitude" string; a missing value, a bad number or
                // fewer than two parts is caught and only logged.
                String[] defaultMapCoordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                LatLng mapCoordinates = new LatLng(
                        Double.parseDouble(defaultMapCoordinates[0]),
                        Double.parseDouble(defaultMapCoordinates[1])
                );
                map.animateCamera(CameraUpdateFactory.newLatLng(mapCoordinates));
            } catch (Exception e) {
                PLog.e("Couldn't process map location: ", e.getMessage());
            }
        }

        // Both built-in controls are off because the layout supplies its own location button and
        // no zoom buttons are used.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // Custom info windows for zone markers; returning null from both methods for the user
        // marker or an unknown marker makes the map use its default window.
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Markers not found in zoneMarkers, such as cluster markers, get the default
                // window.
                if (marker.equals(userPositionMarker) || zoneMarkers.get(marker.getId()) == null) {
                    return null;
                }

                View infoWindow = getLayoutInflater().inflate(R.layout.info_window, null);

                PPTextView infoWindowTitle = (PPTextView) infoWindow.findViewById(R.id.title);
                infoWindowTitle.setText(marker.getTitle());

                // The availability line and the styled action text are added only for the
                // whitelabel compared here and only when map availability is on; otherwise the
                // window shows just the title.
                if (Whitelabel.getOperatorSettings().isEnabled("map_availability_enabled")
                        && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                    PPTextView availabilityText = (PPTextView) infoWindow.findViewById(R.id.availabilityText);
                    String availabilityStatus = "";
                    // Available spaces take priority over total spaces; values of -1 or below are
                    // treated as unknown, and if both are unknown the line is hidden.
                    if (zoneMarkers.get(marker.getId()).getAvailableSpaces() > -1) {
                        availabilityStatus = Strings.get(R.string.zi_available_spaces,
                                zoneMarkers.get(marker.getId()).getAvailableSpaces());
                    } else if (zoneMarkers.get(marker.getId()).getTotalSpaces() > -1) {
                        availabilityStatus = Strings.get(R.string.zi_total_spaces,
                                zoneMarkers.get(marker.getId()).getTotalSpaces());
                    }
                    if (!availabilityStatus.isEmpty()) {
                        availabilityText.setVisibility(View.VISIBLE);
                        availabilityText.setText(availabilityStatus);
                    } else {
                        availabilityText.setVisibility(View.GONE);
                    }

                    // setActionText
                    String detailText = Strings.get(R.string.zone_more_details);
                    // Spaces around the joining word matter because the span offsets below are
                    // derived from these lengths.
                    String orText = " " + Strings.get(R.string.or) + " ";
                    String payText = Strings.get(R.string.pay_with, MobileApp.getOperatorSettings().getCurrencySymbol());
                    // Paid zones offer both details and paying; unpaid zones offer only details.
                    SpannableStringBuilder actionText = zoneMarkers.get(marker.getId()).isPaid()
                            ? new SpannableStringBuilder(detailText + orText + payText)
                            : new SpannableStringBuilder(detailText);

                    // Example: if detailText has 12 characters and orText has 4, characters 0 to
                    // 12 are bold, 12 to 16 italic and 16 to the end bold.
                    if (zoneMarkers.get(marker.getId()).isPaid()) {
                        actionText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                detailText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        actionText.setSpan(new StyleSpan(Typeface.ITALIC), detailText.length(),
                                detailText.length() + orText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        actionText.setSpan(new StyleSpan(Typeface.BOLD), detailText.length() + orText.length(),
                                actionText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        actionText.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                detailText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    ((PPTextView) infoWindow.findViewById(R.id.actionText)).setText(actionText);
                }

                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        // Each time the camera settles, the visible area is recorded and zones are reloaded for
        // it, unless the tutorial is running or an event was handled less than 500 ms earlier.
        map.setOnCameraIdleListener(() -> {
            if (cameraIdleGuard || activityParams.getBoolean("tutorialFlow", false)){
                return;
            }

            // add a short timeout to prevent too many calls
            cameraIdleGuard = true;
            cameraIdleGuardHandler.postDelayed(() -> {
                cameraIdleGuard = false;
            }, 500);

            // These values must be stored before the reload because getNearZonesWithOccupancy and
            // getSearchRadius read the new center and bounds.
            cameraPosition = map.getCameraPosition();
            focusedMapCoordinates = cameraPosition.target;
            maxZoomLevel = map.getMaxZoomLevel();
            mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
            // An open info window is kept by skipping the reload, since the reload clears every
            // marker.
            if (!isInfoWindowVisible()) {
                getNearZonesWithOccupancy();
            }
            // Reset after the check so only the camera move caused by a marker click is skipped,
            // not later moves.
            showingInfoWindow = false;
        });

        // Routes marker taps: cluster markers go to the cluster manager, which runs the cluster
        // click listener, and zone markers are centered before their info window opens.
        map.setOnMarkerClickListener(marker -> {
            // Cluster and zone lookups use the marker id maps filled by ZoneRenderer, so a marker
            // drawn but not yet recorded falls through to false.
            if (zoneClusterMarkers.containsKey(marker.getId())) {
                // marker is a cluster
                return zoneClusterManager.onMarkerClick(marker);
            } else if (zoneMarkers.containsKey(marker.getId())) {
                // marker is a single zone
                showingInfoWindow = true;

                // center on marker
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        marker.getPosition(),
                        map.getCameraPosition().zoom
                ));

                // ZoneClusterManager.onMarkerClick opens the info window for a zone marker and
                // returns true so the map does no default handling of its own.
                return zoneClusterManager.onMarkerClick(marker);
            }

            // False leaves the tap to the map's default handling, which applies to the user
            // position marker.
            return false;
        });
        // Sends info window taps to ZoneClusterManager.onInfoWindowClick, which picks the zone
        // details screen to open.
        map.setOnInfoWindowClickListener(marker -> zoneClusterManager.onInfoWindowClick(marker));

        // colored map markers
        zoneClusterManager = new ZoneClusterManager(this, map);
        // ZoneRenderer records marker ids into zoneMarkers and zoneClusterMarkers, which the click
        // handlers and info window adapter depend on.
        zoneClusterManager.setRenderer(new ZoneRenderer(this, map, zoneClusterManager));
        // Zooms so every zone in the tapped cluster fits on screen; returning true stops any
        // further handling of the tap.
        zoneClusterManager.setOnClusterClickListener(cluster -> {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (ZoneItem item : cluster.getItems()) {
                builder.include(item.getPosition());
            }
            // Example: two zones at opposite corners of a block give bounds covering both, with
            // 100 px of padding on each side.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), PADDING_PIXELS));
            return true;
        });

        // The tutorial centers on the operator's default coordinates instead of the user; if that
        // setting fails to parse, focusedMapCoordinates keeps whatever value it had.
        if (activityParams.getBoolean("tutorialFlow", false)){
            try {
                String[] defaultMapCoordinates = Whitelabel.getOperatorSettings().getString("default_map_coordinates").split(",");
                LatLng mapCoordinates = new LatLng(
                        Double.parseDouble(defaultMapCoordinates[0]),
                        Double.parseDouble(defaultMapCoordinates[1])
                );
                focusedMapCoordinates = mapCoordinates;
            } catch (Exception ignored) {
            }
        } else {
            // Outside the tutorial the map starts on the user location, which also gets the user
            // marker.
            focusedMapCoordinates = LocaleUtils.getUserLocation();
            setUserPositionMarker(focusedMapCoordinates);
        }
        // Moves instantly to the start point at the operator's default zoom; the camera idle that
        // follows may trigger its own reload.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                focusedMapCoordinates,
                Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level")
        ));

        // The spinner is hidden by the zone request callbacks; the tutorial path below adds mock
        // zones without such a request.
        showSpinner(Strings.get(R.string.fp_loading_zones));

        if (activityParams.getBoolean("tutorialFlow", false)){
            // add mock zones for tutorial instead of getting a call to api
            JSONArray mockLocationsJson = null;
            try {
                // Mock zones come from a raw resource and are clustered once; a JSON error leaves
                // the map without zones.
                mockLocationsJson = new JSONArray(Utils.loadRawString(R.raw.park_right_tutorial_mock_locations));
                for (ZoneItem item : Utils.parseZoneItems(mockLocationsJson)){
                    zoneClusterManager.addItem(item);
                }
                zoneClusterManager.cluster();
            }catch (JSONException ignored){
            }
        }else{
            getNearZonesWithOccupancy();
        }

        // The zone-entry tutorial dialog needs both operator settings on and must not have been
        // turned off by the user through the saved flag.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled")
                && Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")
                && !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")) {
            Utils.showZoneEntryTutorialDialog(this);
        }
    }

    /**
     * Wires the views that do not need the map: filter button, location button placement, recent
     * zones list, search result lists and the search bar with its text, focus and keyboard
     * handlers.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initMapComponents() {

        // initFilterButton
        setViewVisibility(findViewById(R.id.filterButton),
                Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled"));
        // The location button sits above the availability bar when that bar is shown and at the
        // bottom of the screen otherwise.
        RelativeLayout myLocationButton = findViewById(R.id.myLocationButton);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
        if (Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
            LinearLayout availabilityContainerLayout = findViewById(R.id.parkingMapAvailabilityContainer);
            availabilityContainerLayout.setVisibility(View.VISIBLE);
            layoutParams.addRule(RelativeLayout.ABOVE, availabilityContainerLayout.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        // initRecentZones
        recentZonesScrollContainer = findViewById(R.id.recentZonesScrollContainer);

        // Filled from saved recent zones by loadRecentZones; its count decides whether
        // showRecentZones shows the list.
        recentZonesAdapter = new RecentZonesListAdapter(this, R.layout.places_zone_list_row);

        PPTextView recentZonesListHeader = findViewById(R.id.recentZonesListHeader);
        recentZonesListHeader.setText(Strings.get(R.string.fp_recent_zones));

        AutoSizeListView recentZonesList = findViewById(R.id.recentZonesList);
        recentZonesList.setAdapter(recentZonesAdapter);
        // Tapping a recent zone checks it with the server through selectZone, just as a typed zone
        // number would.
        recentZonesList.setOnItemClickListener((adapterView, view, position, id) -> {
            PRecentZone zone = (PRecentZone) adapterView.getItemAtPosition(position);
            selectZone(zone.getNumber());
        });

        zoneNumberHelpButton = findViewById(R.id.zoneNumberHelpButton);

        // initSearchList
        mapSearchScrollContainer = findViewById(R.id.mapSearchScrollContainer);

        mapSearchZoneListHeader = findViewById(R.id.mapSearchZoneListHeader);
        mapSearchZoneListHeader.setText(Strings.get(R.string.fp_matching_zone));
        mapSearchZoneList =findViewById(R.id.mapSearchZoneList);

        // Holds Places autocomplete results; cleared and refilled by
        // searchGooglePlacesAutocomplete.
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_list_row);

        AutoSizeListView mapSearchList = findViewById(R.id.mapSearchList);
        mapSearchList.setAdapter(placesAutoCompleteAdapter);
        // Taps on both place lists go to onItemClick on this activity.
        mapSearchList.setOnItemClickListener(this);

        // Same adapter type as autocomplete, used to list matching entries from saved search
        // history.
        placesSearchHistoryAdapter = new PlacesAutoCompleteAdapter(this, R.layout.places_history_list_row);

        AutoSizeListView mapSearchHistoryList = findViewById(R.id.mapSearchHistoryList);
        mapSearchHistoryList.setAdapter(placesSearchHistoryAdapter);
        mapSearchHistoryList.setOnItemClickListener(this);

        // initSearchBar
        mapSearchBarInput = findViewById(R.id.mapSearchBarInput);
        mapSearchBarInput.setHint(Strings.get(R.string.fp_map_search_field_hint));
        mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
        // Searches only after the trimmed text has at least 3 characters and typing has paused for
        // 500 ms; shorter text empties the results and shows recent zones.
        mapSearchBarInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Stored in a field so the delayed mapSearchTask and the keyboard action read the
                // latest text, not the text at the time they were posted.
                mapSearchInput = editable.toString();
                String search = mapSearchInput.trim();

                // Example: "ab " trims to "ab", 2 characters, so the lists are cleared;
                // clearSearchLists also resets mapSearchInput to an empty string.
                if (search.length() < 3) {
                    clearSearchLists();
                    showRecentZones();
                } else {
                    hideRecentZones();
                }

                // Removing the pending task first means only the last change in a burst of typing
                // ends up searching.
                mapSearchHandler.removeCallbacks(mapSearchTask);
                // A text change caused by choosing a place only clears the flag and starts no
                // search.
                if (goingToPlace) {
                    goingToPlace = false;
                } else if (search.length() >= 3) {
                    mapSearchHandler.postDelayed(mapSearchTask, 500);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Opens the search panel on the first touch only, while the overlay is gone; later touches
        // do nothing here.
        mapSearchBarInput.setFocusTouchAction(() -> {
            // A panel already open is left as it is, so its lists are not rebuilt on every touch.
            if (findViewById(R.id.mapSearchOverlay).getVisibility() == View.GONE) {
                findViewById(R.id.mapSearchOverlay).setVisibility(View.VISIBLE);
                if (Whitelabel.getOperatorSettings().isEnabled("find_parking_search_help_bar_enabled") && !AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
                    zoneNumberHelpButton.setVisibility(View.VISIBLE);
                }

                // The left icon becomes a back arrow whose action closes the panel;
                // hideSearchPanelAndShowMap restores the search icon and clears the action.
                mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.back_arrow_icon));
                mapSearchBarInput.setLeftTouchAction(() -> {
                    hideSearchPanelAndShowMap();
                    return null;
                });
                // Text already in the bar is searched again right away, without the debounce; an
                // empty bar shows recent zones.
                if (mapSearchBarInput.getText().length() > 0) {
                    hideRecentZones();
                    searchMap(mapSearchBarInput.getText().toString());
                } else {
                    showRecentZones();
                }
            }
            return null;
        });
        // On the keyboard's done action, or an action id of 0 with a key-down event, an all-digit
        // entry is checked as a zone number and any other text opens the first autocomplete
        // result.
        mapSearchBarInput.setOnEditorActionListener((textView, actionID, keyEvent) -> {
            if (actionID == EditorInfo.IME_ACTION_DONE
                    || (actionID == KeyEvent.KEYCODE_UNKNOWN
                    && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {

                // Checking the field instead of the view text means a bar that was cut below 3
                // characters, which set the field to an empty string, selects nothing.
                if (mapSearchInput != null && mapSearchInput.matches("[0-9]+")) {
                    selectZone(mapSearchInput);
                } else {
                    // click on first list item
                    if (placesAutoCompleteAdapter.getCount() > 0) {
                        // Simulates a tap on the first row so that onItemClick handles it, just
                        // like a real tap.
                        mapSearchList.performItemClick(mapSearchList.getChildAt(0), 0,
                                mapSearchList.getItemIdAtPosition(0));
                    }
                }

            }
            // Always returns true, so the keyboard action is consumed in every case.
            return true;
        });

        // Recent zones are read only when the key exists in AppData.
        if (AppData.has("RECENT_ZONES")) {
            loadRecentZones();
        }

        // The help bar is set up only until the user dismisses it; the dismissal is saved under
        // the same key.
        if (!AppData.getBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED")) {
            setZoneNumberHelpButton();
        }
    }

    /**
     * Loads map filters when the operator enables them, saves a merged copy and then reloads
     * zones, since filters can change the result.
     */
    private void initMapFilterData() {
        if (!Whitelabel.getOperatorSettings().isEnabled("map_filters_enabled")) {
            return;
        }

        showSpinner(Strings.get(R.string.loading));
        PRestService.getMapFilters(response -> {
            hideSpinner();
            // Filters the user has not switched are set to enabled each time the filters load.
            // Zones are then reloaded, since the filters can change the result.
            setAllFiltersOn(response);
            // Map can still be null here because filters may load before onMapReady.
            if(map != null && !activityParams.getBoolean("tutorialFlow", false)){
                getNearZonesWithOccupancy();
            }
        }, error -> {
            hideSpinner();
        });
    }

    /**
     * Builds a list of filter names, each option enabled unless the user switched it off, and
     * saves it. A parse error keeps whatever was last saved.
     */
    private void setAllFiltersOn(JSONObject mapFilters){
        // set the default to "on" for all filters the user has not switched, and save to AppData
        HashMap<String, HashMap<String, Boolean>> saved = Utils.loadMapFilterSettings();
        // Filters and options come from the response's data array; each filter keeps its name and
        // gets options with a name and an enabled flag.
        try {
            JSONArray filters = new JSONArray();
            for (JSONObject filter : JSONUtils.jsonArrayToList(mapFilters.getJSONArray("data"))){
                JSONObject newFilter = new JSONObject();
                newFilter.put("name", filter.getString("name"));

                JSONArray options = new JSONArray();
                for (JSONObject option : JSONUtils.jsonArrayToList(filter.getJSONArray("options"))){
                    String optionName = option.getString("name");
                    JSONObject newOption = new JSONObject();
                    newOption.put("name", optionName);
                    // Looks up the saved choice by filter name and option name; null means the
                    // user never set it.
                    Boolean savedEnabled = saved.containsKey(filter.getString("name")) ? saved.get(filter.getString("name")).get(optionName) : null;
                    // Example: a saved false stays false, a saved true stays true and an option
                    // with no saved value becomes true.
                    newOption.put("enabled", savedEnabled == null || savedEnabled);
                    options.put(newOption);
                }
                newFilter.put("options", options);
                filters.put(newFilter);
                // Saves the list built so far after each filter is added, under the key the filter
                // settings are read from.
                AppData.setString("MAP_FILTER_OPTIONS", filters.toString());
            }
        }catch (JSONException ignored){
        }
    }

    /**
     * Closes the search overlay, all result containers and the help bar, then puts the search bar
     * back to its idle state with the search icon and no left action.
     */
    private void hideSearchPanelAndShowMap() {
        // Posted to the UI thread because selectZone calls it from a network callback.
        runOnUiThread(() -> {
            hideKeyboard();
            findViewById(R.id.mapSearchOverlay).setVisibility(View.GONE);
            recentZonesScrollContainer.setVisibility(View.GONE);
            mapSearchScrollContainer.setVisibility(View.GONE);
            zoneNumberHelpButton.setVisibility(View.GONE);

            mapSearchBarInput.setLeftDrawable(ViewUtils.getDrawable(this, R.drawable.search_icon));
            mapSearchBarInput.setLeftTouchAction(null);
            mapSearchBarInput.hideClearButton();
        });
    }

    /**
     * Empties both place result lists and the stored search text.
     */
    private void clearSearchLists() {
        mapSearchInput = "";
        placesAutoCompleteAdapter.clear();
        placesSearchHistoryAdapter.clear();
    }

    /**
     * Shows the recent zones list instead of search results, but only when there is at least one
     * recent zone, and scrolls it to the top.
     */
    private void showRecentZones() {
        findViewById(R.id.mapSearchListResultsHeader).setVisibility(View.GONE);
        mapSearchScrollContainer.setVisibility(View.GONE);
        if (recentZonesAdapter.getCount() > 0) {
            recentZonesScrollContainer.setVisibility(View.VISIBLE);
            recentZonesScrollContainer.scrollTo(0, 0);
        } else {
            recentZonesScrollContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Hides recent zones; search results are shown only when the bar has text.
     */
    private void hideRecentZones() {
        recentZonesScrollContainer.setVisibility(View.GONE);
        if (mapSearchBarInput.getText().length() > 0) {
            mapSearchScrollContainer.setVisibility(View.VISIBLE);
        } else {
            mapSearchScrollContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Runs every search for the trimmed text: a zone-number check when it is all digits, plus
     * autocomplete and history matching for any text.
     */
    private void searchMap(String search) {
        search = search.trim();
        // Example: "1234" is checked as a zone number and also searched as a place, while "12a"
        // closes the matching zone row.
        if (search.matches("[0-9]+")) {
            checkZone(search);
        } else {
            closeMatchingZoneList();
        }
        searchGooglePlacesAutocomplete(search);
        searchPlacesSearchHistory(search);

        // Scrolls the results back to the top so a new search is seen from its first row.
        mapSearchScrollContainer.scrollTo(0, 0);
    }

    /**
     * Asks Places autocomplete for the text, biased to the current map center, and fills the
     * autocomplete list or shows the no-results row.
     */
    private void searchGooglePlacesAutocomplete(String search) {
        PRestService.googlePlacesAutocomplete(new HashMap<String, String>() {{
            put("input", search);
            // Reads focusedMapCoordinates, which initMap and the camera-idle handler keep up to
            // date.
            put("latitude", "" + focusedMapCoordinates.latitude);
            put("longitude", "" + focusedMapCoordinates.longitude);
        }}, res -> {
            // Old results are cleared before the new ones are parsed, so a JSONException leaves
            // the list empty.
            runOnUiThread(() -> placesAutoCompleteAdapter.clear());
            try {
                ArrayList<GooglePlaceAutocompleteResult> data = new ArrayList<>();
                // Every item must have place_id and description; one missing field drops the whole
                // response.
                JSONArray googleData = res.getJSONArray("data");

                for (int i = 0; i < googleData.length(); i++) {
                    data.add(new GooglePlaceAutocompleteResult(
                            googleData.getJSONObject(i).getString("place_id"),
                            googleData.getJSONObject(i).getString("description")
                    ));
                }
                runOnUiThread(() -> placesAutoCompleteAdapter.addAll(data));

                // The results header always shows once a response arrives; the list and the
                // no-results row are shown in turn depending on the count.
                setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
                setViewVisibility(findViewById(R.id.mapSearchList), data.size() > 0);
                setViewVisibility(findViewById(R.id.mapSearchListNoResults), data.size() == 0);
            } catch (JSONException ignored) {
            }
        }, error -> {
            // A failed request is shown the same way as a response with no results.
            runOnUiThread(() -> placesAutoCompleteAdapter.clear());
            setViewVisibility(findViewById(R.id.mapSearchListResultsHeader), true);
            setViewVisibility(findViewById(R.id.mapSearchList), false);
            setViewVisibility(findViewById(R.id.mapSearchListNoResults), true);
        });
    }

    /**
     * Finds saved history entries whose description contains the search text, comparing both sides
     * in lower case with only letters and digits kept.
     */
    private void searchPlacesSearchHistory(String search) {
        runOnUiThread(() -> placesSearchHistoryAdapter.clear());

        // Example: "Main St." and "main st" both become "mainst" and so match; text with no
        // letters or digits becomes empty and then matches every entry.
        String preparedSearch = search.toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "");
        ArrayList<GooglePlaceAutocompleteResult> matches = new ArrayList<>();
        Stream.of(getPlacesSearchHistory())
                .filter(entry -> entry.getDescription().toLowerCase().trim().replaceAll("[^a-zA-Z0-9]", "")
                        .contains(preparedSearch))
                .forEach(matches::add);
        // The history header is shown only when there is at least one match.
        setViewVisibility(findViewById(R.id.mapSearchHistoryListHeader), matches.size() > 0);
        runOnUiThread(() -> placesSearchHistoryAdapter.addAll(matches));
    }

    /**
     * Turns the help bar into a two-part control: a tap on the delete icon at the right end
     * dismisses it for good, and a tap anywhere else opens help.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setZoneNumberHelpButton(){
        Drawable deleteFieldButtonImage = ViewUtils.getDrawable(this, R.drawable.delete_icon);
        zoneNumberHelpButton.setCompoundDrawablesWithIntrinsicBounds(
                ViewUtils.getDrawable(this, R.drawable.question_mark_circle_icon),
                null, deleteFieldButtonImage, null);
        zoneNumberHelpButton.setOnTouchListener(((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The delete icon is taken to cover the right end, inside the right padding;
                // example: width 600, padding 20 and icon width 48 mean a tap with x above 532
                // dismisses.
                if (event.getX() > zoneNumberHelpButton.getWidth() - zoneNumberHelpButton.getPaddingRight() - deleteFieldButtonImage.getIntrinsicWidth()) {
                    zoneNumberHelpButton.setVisibility(View.GONE);
                    AppData.setBoolean("INFO_FIRST_ZONE_NUMBER_DISMISSED", true);
                    // The saved flag keeps the help bar from showing again, both here in
                    // initMapComponents and in the search bar focus handler.
                    return false;
                } else {
                    hideKeyboard();
                    onHelpButtonClick(null);
                }
            }
            // Returns true for every event except the dismiss tap, so the bar consumes the touch
            // stream.
            return true;
        }));
    }

    /**
     * Reads recent zones saved as a JSON array of objects with zonenumber and zonename.
     */
    private void loadRecentZones() {
        try {
            ArrayList<PRecentZone> data = new ArrayList<>();
            // The list is added only after every entry parses, so a JSONException adds nothing.
            for (JSONObject zone : JSONUtils.jsonArrayToList(new JSONArray(AppData.getString("RECENT_ZONES")))) {
                data.add(new PRecentZone(zone.getString("zonenumber"), zone.getString("zonename")));
            }
            runOnUiThread(() -> recentZonesAdapter.addAll(data));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Checks a typed all-digit text with the server and, if it is a known zone, shows one row for
     * it in the matching zone section.
     */
    private void checkZone(String searchText) {
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", searchText);
        }}, response -> {
            try {
                // The row uses the zone number returned by the server, not the typed text.
                PZone pZone = new PZone(response.getJSONObject("data"));
                final String zoneNumber = pZone.getZoneNumber();
                runOnUiThread(() -> {
                    // Replaces any earlier row so only the latest matching zone is listed.
                    mapSearchZoneList.removeAllViews();
                    View v = getLayoutInflater().inflate(R.layout.places_zone_list_row, mapSearchZoneList, false);
                    setViewText(v.findViewById(R.id.result_item), Strings.get(R.string.fp_parking_zone) + " " + zoneNumber);
                    v.setOnClickListener(view -> {
                        // A tap on the row runs selectZone for that number, which checks it again
                        // before acting on it.
                        if (zoneNumber != null) {
                            selectZone(zoneNumber);
                        }
                    });
                    mapSearchZoneList.addView(v);
                    mapSearchZoneListHeader.setVisibility(View.VISIBLE);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> closeMatchingZoneList());
    }

    /**
     * Checks a zone number with the server, then either moves the map to the zone or starts zone
     * selection, depending on the operator setting.
     */
    private void selectZone(String zoneNumber) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            put("zoneNumber", zoneNumber);
        }}, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));

                // With focus on map on, the search panel closes and the camera moves to the zone;
                // the camera idle that follows reloads zones, and the renderer opens this zone's
                // marker when it is drawn.
                if(MobileApp.getOperatorSettings().isZoneSearchFocusOnMap()){
                    hideSearchPanelAndShowMap();
                    runOnUiThread(() -> {
                        // Must be set before the move so that ZoneRenderer sees it when the
                        // reloaded zones are drawn.
                        zoneSearchFocusOnMapZoneId = zone.getZoneId();
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(zone.getLatitude(), zone.getLongitude()),
                                map.getCameraPosition().zoom
                        ));
                    });
                }else{
                    // Otherwise the zone is handed to the shared parking session flow, which goes
                    // on to the next screen once it is selected.
                    ParkingSessionUtils.selectZone(zone, ParkingSessionUtils::navigateForwardAfterSelectZone);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A response without a data object gives the generic API error.
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            // A failed check hides the spinner and shows a zone-specific error title and message.
            hideSpinner();
            ViewUtils.showApiErrorMessage(error, Strings.get(R.string.zw_error_title),
                    Strings.get(R.string.zw_error_message));
        });
    }

    /**
     * Hides the matching zone header and removes its row on the UI thread; used when the text is
     * not all digits or the zone check fails.
     */
    private void closeMatchingZoneList() {
        runOnUiThread(() -> {
            mapSearchZoneListHeader.setVisibility(View.GONE);
            mapSearchZoneList.removeAllViews();
        });
    }

    /**
     * Draws zone markers and clusters and records each drawn marker's id in zoneMarkers or
     * zoneClusterMarkers, which the click handlers and info window adapter use.
     */
    private class ZoneRenderer extends DefaultClusterRenderer<ZoneItem> {

        ZoneRenderer(Context context, GoogleMap map, ClusterManager<ZoneItem> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Groups zones only when there are at least two, the zoom is below the map maximum and the
         * operator enables grouping, so at the maximum zoom every zone is drawn on its own.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster<ZoneItem> cluster) {
            // Before the first camera idle, cameraPosition is null and the operator's default zoom
            // is used instead.
            float currentZoomLevel = cameraPosition != null ? cameraPosition.zoom : Whitelabel.getOperatorSettings().getFloat("find_parking_default_zoom_level");
            return cluster.getSize() > 1 && currentZoomLevel < maxZoomLevel && MobileApp.getOperatorSettings().isMapGroupingEnabled();
        }

        /**
         * Zones whose occupancy input method id is not "0" get a default pin tinted by hue unless
         * the whitelabel has a custom marker; all others use the item's own marker image.
         */
        @Override
        protected void onBeforeClusterItemRendered(ZoneItem zoneItem, MarkerOptions markerOptions) {
            if (!"0".equals(zoneItem.getOccupancyInputMethodId()) && !Whitelabel.hasCustomMapMarker()) {
                float[] hsv = {DEFAULT_ZONE_MARKER_HUE, 100, 100};
                // colorToHSV writes the hue of the zone color into hsv[0], and defaultMarker takes
                // only a hue.
                Color.colorToHSV(zoneItem.getColor(), hsv);
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(hsv[0]));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(zoneItem.getMarkerResource()));
            }
        }

        /**
         * Records the marker id for the zone as it is drawn, and opens the marker's info window
         * when the tutorial or a zone search asks for this zone.
         */
        @Override
        protected void onClusterItemRendered(ZoneItem clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Done before the checks below because onMarkerClick only opens info windows for
            // markers found in zoneMarkers.
            zoneMarkers.put(marker.getId(), clusterItem);

            // In the tutorial with zone focus on, the item is cast to AvailabilityZoneItem and the
            // one with the fixed id is centered and opened.
            if(activityParams.getBoolean("tutorialFocusOnZone", false) && ((AvailabilityZoneItem) zoneMarkers.get(marker.getId())).getParkopediaId().equals("394118")){
                //center on marker
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }

            // Matches the zone id saved by selectZone when focus on map is enabled.
            if(MobileApp.getOperatorSettings().isZoneSearchFocusOnMap() && clusterItem.getZoneId().equals(zoneSearchFocusOnMapZoneId)) {
                // Cleared first so the zone is opened only once, even if it is drawn again later.
                zoneSearchFocusOnMapZoneId = null;
                //center on marker
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                zoneClusterManager.onMarkerClick(marker);
            }
        }

        /**
         * Records cluster markers so the map marker click listener sends their taps to the cluster
         * manager.
         */
        @Override
        protected void onClusterRendered(Cluster<ZoneItem> cluster, Marker marker) {
            zoneClusterMarkers.put(marker.getId(), cluster);
        }
    }

    /**
     * Adapts cluster manager click handling to this screen: the user marker is ignored, zone
     * markers open the custom info window and other markers use the library's default handling.
     */
    private class ZoneClusterManager extends ClusterManager<ZoneItem> {

        ZoneClusterManager(Context context, GoogleMap map) {
            super(context, map);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returns true for the user marker so no info window is opened for it.
            if (marker.equals(userPositionMarker)) {
                return true;
            } else if (!zoneMarkers.containsKey(marker.getId())) {
                // Markers not in zoneMarkers, such as clusters, get the library's own handling,
                // which runs the cluster click listener set in initMap.
                return super.onMarkerClick(marker);
            }
            showInfoWindow(marker);
            return true;
        }

        /**
         * Opens details for a tapped info window: availability items for the whitelabel compared
         * here go straight to zone info, and other zones are first checked by number.
         */
        @Override
        public void onInfoWindowClick(Marker marker) {
            ZoneItem zoneItem = zoneMarkers.get(marker.getId());
            // The item is passed through Session, so ZoneInfoActivity shows it without another
            // zone check.
            if(zoneItem instanceof AvailabilityZoneItem
                    && Whitelabel.getId() == Whitelabel.ParkRight.getId()) {
                Session.setZoneItem(zoneItem);
                Router.go(ZoneInfoActivity.class);
            } else {
                // Other zones are checked by number and the resulting PZone is passed to
                // ZoneInfoActivity.
                selectZoneForDetailsFromNumber(zoneItem);
            }
        }
    }

    /**
     * Builds the info window title: the zone name, or its number when there is no name, followed
     * by occupancy text based on the occupancy input method id.
     */
    private String getInfoWindowTitle(ZoneItem zoneItem) {
        String title = "";
        // An empty title is used when both name and number are null.
        if (zoneItem.getZoneName() != null) {
            title = zoneItem.getZoneName();
        } else if (zoneItem.getZoneNumber() != null) {
            title = zoneItem.getZoneNumber();
        }
        // Methods "2" and "3" list occupied and available counts, "4" to "6" add a low, medium or
        // high occupancy label, and every other id adds nothing.
        switch (zoneItem.getOccupancyInputMethodId()) {
            case "2":
            case "3":
                // Counts are added only when total is 0 or more and occupied is known; available
                // is added only when it is known too.
                if (zoneItem.getTotalSpaces() >= 0 && zoneItem.getOccupiedSpaces() > -1) {
                    title += " \n" + Strings.get(R.string.zi_occupied_spaces)
                            .replace("%1$s", "" + zoneItem.getOccupiedSpaces());
                    if (zoneItem.getAvailableSpaces() > -1) {
                        title += " \n" + Strings.get(R.string.zi_available_spaces)
                                .replace("%1$s", "" + zoneItem.getAvailableSpaces());
                    }
                }
                break;
            // Example: a zone named "Harbor" with id "4" gets the title "Harbor " followed by the
            // occupancy text with the low label.
            case "4":
                title += " " + Strings.get(R.string.fp_occupancy, " "
                        + Strings.get(R.string.fp_occupancy_low));
                break;
            case "5":
                title += " " + Strings.get(R.string.fp_occupancy, " "
                        + Strings.get(R.string.fp_occupancy_medium));
                break;
            case "6":
                title += " " + Strings.get(R.string.fp_occupancy, " "
                        + Strings.get(R.string.fp_occupancy_high));
                break;
            default:
                // do nothing
                break;
        }
        return title;
    }

    /**
     * Opens the info window of a zone marker and marks it as selected so reloads are held back
     * while it is visible.
     */
    private void showInfoWindow(Marker marker) {
        showingInfoWindow = true;
        selectedMarker = marker;

        // The title is set before showInfoWindow because the info window adapter reads
        // marker.getTitle() when it builds the window.
        runOnUiThread(() -> {
            // setInfoTitle
            ZoneItem zoneItem = zoneMarkers.get(marker.getId());
            marker.setTitle(getInfoWindowTitle(zoneItem));

            // The horizontal anchor comes from the whitelabel and the vertical anchor is 0, the
            // top edge of the marker image.
            marker.setInfoWindowAnchor(Whitelabel.getMapInfoWindowOffset(), 0);
            marker.showInfoWindow();
        });
    }

    /**
     * True while a marker click is pending, or while the selected marker's window is still shown
     * and the marker lies inside the last visible bounds.
     */
    private boolean isInfoWindowVisible() {
        return showingInfoWindow || (selectedMarker != null && selectedMarker.isInfoWindowShown()
                && mapBounds.contains(selectedMarker.getPosition()));
    }

    /**
     * Requests zones around the current center within a radius that covers the visible map, and
     * rebuilds all zone markers from the result.
     */
    @SuppressLint("UseSparseArrays")
    private void getNearZonesWithOccupancy() {
        PRestService.getNearZonesWithOccupancy(new HashMap<String, String>() {{
            // Needs focusedMapCoordinates to be set; initMap sets it before the first call.
            put("latitude", String.valueOf(focusedMapCoordinates.latitude));
            put("longitude", String.valueOf(focusedMapCoordinates.longitude));
            // getSearchRadius gives the distance to the visible corner in feet, or one mile before
            // any bounds are known.
            put("searchRadiusInFeet", String.valueOf(getSearchRadius()));
        }}, response -> {
            // Hides the spinner shown in initMap on the first load.
            hideSpinner();

            // A response that arrives while an info window is open is dropped, so the selected
            // marker stays on the map.
            if (isInfoWindowVisible()) {
                return;
            }

            // The id maps are cleared at once, while clearing the cluster manager is posted to the
            // UI thread; the renderer fills the maps again as the new markers are drawn.
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            // The clear, each add and the final cluster are all posted to the UI thread in that
            // order, so new items are added after the old ones are removed.
            runOnUiThread(() -> zoneClusterManager.clearItems());
            try {
                JSONArray items = response.getJSONArray("data");
                for (ZoneItem item : Utils.parseZoneItems(items)) {
                    runOnUiThread(() -> zoneClusterManager.addItem(item));
                }
                // Clustering runs once after all items are added, which draws the markers and
                // calls the ZoneRenderer callbacks.
                runOnUiThread(() -> zoneClusterManager.cluster());
            } catch (JSONException ignored) {
            }
        }, response -> {
            // On failure every zone is removed so no stale markers stay on the map.
            hideSpinner();
            zoneClusterMarkers.clear();
            zoneMarkers.clear();
            zoneClusterManager.clearItems();
            runOnUiThread(() -> zoneClusterManager.cluster());
        });
    }

    /**
     * Uses the distance from the map center to the northeast corner of the visible bounds so the
     * query covers the whole visible area.
     */
    private int getSearchRadius() {
        if (mapBounds != null) {
            float[] results = new float[1];
            Location.distanceBetween(focusedMapCoordinates.latitude, focusedMapCoordinates.longitude,
                    mapBounds.northeast.latitude, mapBounds.northeast.longitude, results);
            // distanceBetween gives meters, and 3.28084 converts to feet; example: 1000 m gives
            // 3280.84, rounded to 3281 feet.
            long radiusInFeet = Math.round(results[0] * 3.28084);
            return (int) radiusInFeet;
        }
        // Before the first camera idle, mapBounds is null and the one-mile default is used.
        return DEFAULT_SEARCH_RADIUS_IN_FEET;
    }

    /**
     * Checks a zone by its number and opens its details; used for info window taps outside the
     * direct availability case.
     */
    private void selectZoneForDetailsFromNumber(ZoneItem zoneItem) {
        selectZoneForDetails(new HashMap<String, String>() {{
            put("zoneNumber", zoneItem.getZoneNumber());
        }});
    }

    /**
     * Checks the zone with the given parameters, stores the returned PZone in Session and opens
     * ZoneInfoActivity; a failure only hides the spinner.
     */
    private void selectZoneForDetails(HashMap<String, String> parameters) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        PRestService.zoneCheck(parameters, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                // ZoneInfoActivity reads the zone from Session, so this must be set before
                // navigating.
                Session.setZone(zone);
                Router.go(ZoneInfoActivity.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, response -> hideSpinner());
    }

    /**
     * Posted with a delay by the text watcher; it reads mapSearchInput when it runs, so it
     * searches the latest text.
     */
    private final Runnable mapSearchTask = new Runnable() {
        @Override
        public void run() {
            // searchMap trims the text again and runs the zone, autocomplete and history searches.
            searchMap(mapSearchInput);
        }
    };

    // stores the newest entries first, at most 30
    private static void addEntryToPlacesSearchHistory(String id, String description) {
        // Reads the saved history, whose order is newest first as written by this method.
        ArrayList<GooglePlaceAutocompleteResult> currentHistory = getPlacesSearchHistory();
        // Ids already stored are compared after trimming; a place already present leaves the
        // history unchanged, including its position.
        long duplicateCount = Stream.of(currentHistory)
                .filter(entry -> entry.getId().trim().equals(id))
                .count();
        if (duplicateCount > 0) {
            return;
        }
        // The stored list (newest first) is turned oldest first and the new place goes to its end;
        // the loop then walks it from last to first, so the newest 30 are saved, newest first.
        java.util.Collections.reverse(currentHistory);
        // Example: saved [C, B, A] is reversed to [A, B, C], D is added, and the loop saves [D, C,
        // B, A]; with 30 saved entries the oldest is dropped.
        currentHistory.add(new GooglePlaceAutocompleteResult(id, description));
        try {
            JSONArray updatedHistory = new JSONArray();
            // The loop starts at the last element, which is the newly added place.
            int iterator = currentHistory.size();
            // Stops once 30 entries are written or the list runs out.
            while (iterator > 0 && updatedHistory.length() < 30) {
                JSONObject entry = new JSONObject();
                entry.put("place_id", currentHistory.get(iterator - 1).getId());
                entry.put("description", currentHistory.get(iterator - 1).getDescription());
                updatedHistory.put(entry);
                iterator--;
            }
            AppData.setString("MAP_SEARCH_HISTORY", updatedHistory.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Parses the saved history as a JSON array of place_id and description objects, newest first.
     */
    private static ArrayList<GooglePlaceAutocompleteResult> getPlacesSearchHistory() {
        ArrayList<GooglePlaceAutocompleteResult> data = new ArrayList<>();
        try {
            // A JSONException stops reading, and the entries read up to that point are returned.
            JSONArray history = new JSONArray(AppData.getString("MAP_SEARCH_HISTORY"));
            for (JSONObject entry : JSONUtils.jsonArrayToList(history)) {
                data.add(new GooglePlaceAutocompleteResult(entry.getString("place_id"),
                        entry.getString("description")));
            }
        } catch (JSONException ignored) {
        }
        // Always returns a list, possibly empty, never null.
        return data;
    }
}
