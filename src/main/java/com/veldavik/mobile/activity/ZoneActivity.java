/*
 * Lets the user pick a parking zone, either by typing a zone number or by tapping a listed zone,
 * then checks it with the server and stores the result in the session before moving on. An
 * operator setting read in onCreate chooses the mode. Regular mode shows a text box plus recent
 * zones read from stored app data. Location-based mode hides both and starts GPS, asking the
 * server for nearby zones on each fix. Both modes end in checkZone. While the screen is started,
 * an optional one-second timer marks recent zones whose last session exit falls inside a
 * configured timeout, using a history map fetched on each start.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;
import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PRecentZone;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Permissions;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.ServiceUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneActivity extends PActivity {

    /**
     * Picked once by verifyZoneType before the layout is built; regular shows the entry box and
     * recent zones, locationBased hides them and fills the same list container with nearby zones.
     */
    enum ZoneType {
        regular,
        locationBased
    }

    private EditText zoneTextBox;
    private LinearLayout zonesContainer;
    /**
     * Maps a zone number, or a space number for single space zones, to an exit time in UTC; it
     * stays null until getParkerHistory succeeds, and the label timer does nothing while it is
     * null.
     */
    private HashMap<String, String> parkerHistory;
    private Handler recentZonesExpiredTimerHandler = new Handler();
    /**
     * A new runnable is built on each start of the timer; it stays null when the timer setting is
     * off.
     */
    private Runnable recentZonesExpiredTimerRunnable;
    private ZoneType zoneType = ZoneType.regular;
    /**
     * Set only when the operator configures a non-empty link, which is also when its button
     * becomes visible.
     */
    private String externalLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initComponents and before setTitle in onStart, since both branch on
        // zoneType.
        verifyZoneType();
        setContentView(R.layout.activity_zone);
        setupUI(findViewById(R.id.parent));
        initComponents();
        // Clears the coordinates kept from an earlier lookup; fetchLocationBasedZones writes new
        // ones only after a successful response.
        AppData.remove("LOCATION_BASED_ZONE_SELECTION_LATITUDE", "LOCATION_BASED_ZONE_SELECTION_LONGITUDE");
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle();
        // Timer and GPS are started here and torn down in onStop, so each return to the screen
        // refetches the parker history and nearby zones.
        setupTimerForRecentZones();
        setupGPSForLocationBasedZones();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the one-second label refresh so it does not keep posting while the screen is
        // stopped; onStart starts a fresh timer.
        recentZonesExpiredTimerHandler.removeCallbacks(recentZonesExpiredTimerRunnable);
        ServiceUtils.stopGPSService(this, this);
    }

    private void initComponents() {
        // Opened from the home screen, the screen shows a back arrow instead of the menu icon.
        setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        if( zoneType == ZoneType.regular) {
            initDefaultLayout();
        } else {
            setViewVisibility(findViewById(R.id.enterZoneView), false);
            setViewVisibility(findViewById(R.id.zoneWarningText), false);
        }

        // The empty default leaves the external link button hidden.
        String zoneExternalLink = Whitelabel.getOperatorSettings().getString("whitelabel_zone_entry_external_link", "");
        if (!zoneExternalLink.isEmpty()) {
            externalLink = zoneExternalLink;
            setViewVisibility(findViewById(R.id.id_external_link_button), true);
        }
        // The tutorial needs its own setting on, the informational flow off, and no stored opt-out
        // flag.
        if (Whitelabel.getOperatorSettings().isEnabled("zone_entry_tutorial_dialog_enabled") &&
                !Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled") &&
                !AppData.getBoolean("DISABLE_ZONE_ENTRY_TUTORIAL_DIALOG")){
            Utils.showZoneEntryTutorialDialog(this);
        }

    }

    private void initDefaultLayout() {
        zoneTextBox = findViewById(R.id.zoneTextBox);
        // Alphanumeric zones get a full text keyboard; otherwise the phone-style keypad limits
        // input to digits and phone symbols.
        zoneTextBox.setInputType(MobileApp.getOperatorSettings().getAlphanumericZones()
                ? InputType.TYPE_CLASS_TEXT
                : InputType.TYPE_CLASS_PHONE);

        // The stored value is parsed as a JSON array of objects with zonenumber and zonename keys.
        if( AppData.has("RECENT_ZONES")) {
            listRecentZones();
        }
    }

    private void verifyZoneType() {
        zoneType = Whitelabel.getOperatorSettings().isEnabled("location_based_zone_selection_enabled") ? ZoneType.locationBased : ZoneType.regular;
    }

    private void setTitle() {
        TextView viewHeader = findViewById(R.id.viewHeader);
        if (zoneType == ZoneType.locationBased ) {
            viewHeader.setText(Strings.get(R.string.zw_window_title_select_zone));
        } else {
            viewHeader.setText(Strings.get(R.string.zw_window_title));
        }
    }

    private void setupTimerForRecentZones() {
        if (Whitelabel.getOperatorSettings().isEnabled("recent_zones_expired_timer_enabled")) {
            startRecentZonesExpiredTimer();
            getParkerHistory();
        }
    }

    private void setupGPSForLocationBasedZones() {
        if( zoneType == ZoneType.locationBased ) {
            if( Permissions.isGranted(Permissions.LOCATION_PERMISSIONS) ) {
                // The callback refetches nearby zones on every new fix, while fetchInitialLocation
                // queries at once with the last known position so the list does not wait for the
                // first update.
                ServiceUtils.startGPSService(GPSService.class, this, this, true);
                GPSService.setClientCallback(location -> {
                    String latitude = Double.toString(location.getLatitude());
                    String longitude = Double.toString(location.getLongitude());
                    String accuracy = Double.toString(location.getAccuracy());
                    fetchLocationBasedZones(latitude, longitude, accuracy);
                });
                fetchInitialLocation();
            } else {
                Runnable onCancelled = () -> {};
                // Passes a rerun of this method as the dialog's first action and a no-op on
                // cancel, which leaves the screen with no GPS and no list.
                showGPSDialog(() -> setupGPSForLocationBasedZones(), onCancelled);
            }
        }
    }

    private void fetchInitialLocation() {
        // GPSService supplies the coordinates and accuracy as strings, which go straight into the
        // request.
        fetchLocationBasedZones(GPSService.getUserLatitude(), GPSService.getUserLongitude(), GPSService.getLocationAccuracy());
    }

    private void fetchLocationBasedZones(String latitude, String longitude, String accuracy) {
        showSpinner(Strings.get(R.string.loading));
        Utils.getLocationBasedZones(
                latitude,
                longitude,
                accuracy,
                responseObject -> {
                    // Coordinates are saved only when the lookup succeeds, before the zones are
                    // parsed.
                    AppData.setString(
                        "LOCATION_BASED_ZONE_SELECTION_LATITUDE",
                        latitude);
                    AppData.setString(
                            "LOCATION_BASED_ZONE_SELECTION_LONGITUDE",
                            longitude);
                    List<HashMap<String, String>> nearbyZones = new ArrayList<HashMap<String, String>>();
                // A missing key stops parsing at that entry; zones parsed before it are kept and
                // still acted on.
                try {
                    JSONArray jsonZones = responseObject.getJSONArray("zones");
                    for (int i = 0; i < jsonZones.length(); ++i) {
                        final JSONObject jsonZone = jsonZones.getJSONObject(i);
                        nearbyZones.add(new HashMap<String, String>() {{
                            put("zoneid", jsonZone.getString("zone_id"));
                            put("zonenumber", jsonZone.getString("zone_number"));
                            put("zonename", jsonZone.getString("zone_name"));
                        }});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideSpinner();
                // Zero zones shows the refresh button, one zone is checked straight away as if
                // Next were pressed, and two or more become a tappable list.
                selectActionBasedOnNumberOfZones(nearbyZones);
                },
                response -> {
                    // On failure only the spinner is hidden; no list and no refresh button appear.
                    hideSpinner();
                });
    }

    public void onNextButtonClick(View view) {
        submitInput(true);
    }

    public void onInfoButtonClick(View view) {
        submitInput(false);
    }

    public void onRefreshButtonClick(View view) {
        setViewVisibility(findViewById(R.id.refreshView), false);
        // Hides the refresh view first; it reappears if the new lookup again finds no zones.
        fetchLocationBasedZones(GPSService.getUserLatitude(), GPSService.getUserLongitude(), GPSService.getLocationAccuracy());
    }

    public void onExternalLinkClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalLink)));
    }

    private void submitInput(boolean isNextStep) {
        // Empty input makes no request; it refocuses the box and shows a dialog instead.
        if (zoneTextBox.getText().length() > 0) {
            checkZone(zoneTextBox.getText().toString(), isNextStep);
        } else {
            setFocusShowKeyboard(zoneTextBox);
            PDialog dialog = new PDialog(this, Strings.get(R.string.zw_empty_title), Strings.get(R.string.zw_empty_message), null);
            dialog.show();
        }
    }

    private void checkZone(String zoneInput, boolean isNextStep) {
        showSpinner(Strings.get(R.string.zw_verifying_zone));
        // The request body carries only the raw input under zoneNumber.
        PRestService.zoneCheck(
                new HashMap<String, String>() {{
                    put("zoneNumber", zoneInput);
                }},
                response -> {
                    hideSpinner();
                    try {
                        PZone zoneObj = new PZone(response.getJSONObject("data"));
                        Session.setZone(zoneObj);
                        // For zones whose type id is "6", the input is also stored in the session
                        // as the space number.
                        if (zoneObj.getZoneTypeId().equals("6")) {
                            Session.setSpaceNumber(zoneInput);
                        }
                        if (isNextStep) {
                            // isNextStep is true for the Next button, a tapped list item and a
                            // single nearby zone; only the info button passes false.
                            ParkingSessionUtils.selectZone(zoneObj, ParkingSessionUtils::navigateForwardAfterSelectZone);
                        } else if (zoneObj.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                            Router.go(ZoneInfoActivity.class);
                        } else {
                            PDialog dialog = new PDialog(this, Strings.get(R.string.zi_title), zoneObj.getInfo(), null);
                            if (zoneObj.getNonstandardAttributes() != null && zoneObj.getNonstandardAttributes().getOverrideColor() != 0) {
                                dialog.setButtonColor(zoneObj.getNonstandardAttributes().getOverrideColor());
                            }
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                response -> {
                    hideSpinner();
                    // Server errors fall back to the generic zone error title and message.
                    ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
                }
        );
    }

    private void listRecentZones() {
        try {
            zonesContainer = findViewById(R.id.recentZonesContainer);
            JSONArray jsonZones = new JSONArray(AppData.getString("RECENT_ZONES"));
            // Only the first getRecentZonesLimit stored entries are shown; an entry missing
            // zonenumber or zonename is skipped without stopping the rest.
            $.each(
                    $.first(
                            JSONUtils.jsonArrayToList(jsonZones),
                            MobileApp.getOperatorSettings().getRecentZonesLimit()),
                    item -> {
                        try {
                            PRecentZone recentZoneItem = new PRecentZone(
                                    item.getString("zonenumber"),
                                    item.getString("zonename")
                            );
                            zonesContainer.addView(buildRecentZoneItem(recentZoneItem));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
            );
            // Both visibilities follow the full stored array length, not the limited count shown;
            // the help image appears when there are no recent zones, or always when the
            // alternative image is set persistent.
            setViewVisibility(findViewById(R.id.recentZonesView), jsonZones.length() > 0);
            setViewVisibility(findViewById(R.id.zoneHelpImage),
                    jsonZones.length() == 0 || MobileApp.getOperatorSettings().isZoneEntryAlternativeImagePersistent());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a row for both the recent zones list and the nearby zones list.
     */
    private View buildRecentZoneItem(PRecentZone zone) {
        View itemView = getLayoutInflater().inflate(R.layout.recent_item_row, null);
        TextView label = itemView.findViewById(R.id.recentItemLabel);

        setViewVisibility(itemView.findViewById(R.id.recentZoneItemImage), Whitelabel.hasRecentZonesArrow());
        // With no arrow image, the expired-time label is pinned to the right edge of the row.
        if (!Whitelabel.hasRecentZonesArrow()) {
            TextView expiredTimeLabel = itemView.findViewById(R.id.expiredTimeLabel);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) expiredTimeLabel.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            expiredTimeLabel.setLayoutParams(params);
        }

        itemView.setOnClickListener(v -> {
            String number = zone.getNumber();
            // The box exists only in regular mode, so in location mode the tap just checks the
            // zone.
            if (zoneTextBox != null) zoneTextBox.setText(number);
            checkZone(number, true);
        });
        // The label shows the name or the number per operator setting;
        // updateRecentZonesExpiredLabels later looks up parkerHistory by this label text.
        if (MobileApp.getOperatorSettings().getZoneDisplayField().equals("name")) {
            label.setText(zone.getName());
        } else {
            label.setText(zone.getNumber());
        }
        return itemView;
    }

    private void startRecentZonesExpiredTimer() {
        recentZonesExpiredTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateRecentZonesExpiredLabels();
                // Reposts itself every second until onStop removes the callbacks.
                recentZonesExpiredTimerHandler.postDelayed(this, 1000);
            }
        };
        recentZonesExpiredTimerHandler.postDelayed(recentZonesExpiredTimerRunnable, 1000);
    }

    private void updateRecentZonesExpiredLabels() {
        // Nothing to update until the history is loaded and a zone list exists
        if (parkerHistory == null || zonesContainer == null) return;
        for (int i = 0; i < zonesContainer.getChildCount(); i++) {
            View itemView = zonesContainer.getChildAt(i);
            TextView label = itemView.findViewById(R.id.recentItemLabel);
            if (label != null) {
                String zoneId = label.getText().toString();
                String exitTimeUTC = parkerHistory.get(zoneId);
                if (exitTimeUTC != null) {
                    // Seconds since the exit. For example, an exit 90 seconds ago with a 300
                    // second timeout shows the prefix plus the formatted 90 seconds; at 300 or
                    // more, or at zero or below, the label is cleared.
                    long timeSinceExpiration = (System.currentTimeMillis() - ViewUtils.getDateFromMysqlDateTime(exitTimeUTC).getTime()) / 1000;
                    long timeoutLimit = Whitelabel.getOperatorSettings().getInt("recent_zones_expired_timeout_in_seconds");
                    boolean isUnderLimitTime = 0 < timeSinceExpiration && timeSinceExpiration < timeoutLimit;
                    boolean zoneIsCurrentlyExpired = isUnderLimitTime && parkerHistory.containsKey(zoneId);
                    TextView expiredTimeLabel = itemView.findViewById(R.id.expiredTimeLabel);
                    expiredTimeLabel.setText(zoneIsCurrentlyExpired ? Strings.get(R.string.recent_zones_expired_timer_label) + ViewUtils.getFormattedElapsedTime(timeSinceExpiration) : "");
                }
            }
        }
    }

    private void getParkerHistory() {
        PRestService.getParkerHistory(
                new HashMap<String, String>(),
                response -> {
                    try {
                        List<PParkerHistory> parkerHistoryItems = new ArrayList<>();
                        JSONArray jsonArrayParkerHistory = response.getJSONArray("data");
                        for (int i = 0; i < jsonArrayParkerHistory.length(); i++){
                            parkerHistoryItems.add(new PParkerHistory(jsonArrayParkerHistory.getJSONObject(i)));
                        }
                        // Folds into one mutable map. The first item seen for each identifier
                        // wins, and items with no exit time are skipped. For example, two items
                        // for zone 12 keep only the earlier one in the list.
                        parkerHistory = Stream.of(parkerHistoryItems).reduce(new HashMap<String, String>(), (accum, historyItem) -> {
                            String identifier = historyItem.getZoneType().equals("single space") ? historyItem.getSpaceNumber() : historyItem.getZoneNumber();
                            if (!accum.containsKey(identifier) && historyItem.getExitTimeUTC() != null) {
                                accum.put(identifier, historyItem.getExitTimeUTC());
                            }
                            return accum;
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                response -> {}
        );
    }

    private void selectActionBasedOnNumberOfZones(List<HashMap<String, String>> nearbyZones) {
        switch( nearbyZones.size() ) {
            case 0:
                createRefreshButton();
                break;
            case 1:
                continueWithNormalFlow(nearbyZones.get(0));
                break;
            default:
                buildNearbyZonesSelectList(nearbyZones);
        }
    }

    private void createRefreshButton() {
        setViewVisibility(findViewById(R.id.refreshView), true);
    }

    private void continueWithNormalFlow(HashMap<String, String> singleZone) {
        String zoneNumber = singleZone.get("zonenumber");
        checkZone(zoneNumber, true);
    }

    private void buildNearbyZonesSelectList(List<HashMap<String, String>> nearbyZones) {
        // In location mode listRecentZones never runs, so the container is looked up here on first
        // use.
        if (zonesContainer == null) {
            zonesContainer = findViewById(R.id.recentZonesContainer);
        }
        // Clears the previous rows so a refreshed lookup replaces the list instead of appending to
        // it.
        zonesContainer.removeAllViews();
        for (int i = 0; i < nearbyZones.size(); i++) {
            PRecentZone recentZoneItem = new PRecentZone(
                    nearbyZones.get(i).get("zonenumber"),
                    nearbyZones.get(i).get("zonename")
            );
            zonesContainer.addView(buildRecentZoneItem(recentZoneItem));
        }
        setViewVisibility(findViewById(R.id.recentZonesView), true);
        setViewVisibility(zonesContainer, true);
    }
}
