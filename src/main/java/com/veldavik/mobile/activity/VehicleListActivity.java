/*
 * Lists the parker's saved vehicles, either for managing them or, in the payment flow, for picking
 * the vehicle to park. When the payment flow runs with a single configured zone number, the zone
 * is checked and selected before the list is built; otherwise the list is built at once. Tapping a
 * vehicle selects it for the parking session in the payment flow, or opens VehicleDetailActivity.
 * The list is fetched from the parker status call during setup and again on each resume once the
 * adapter exists.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleListActivity extends PActivity {

    private PVehicleListAdapter vehicleListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_list);
        setupUI(findViewById(R.id.parent));

        // The menu is on for the payment flow with a single zone number, or when neither flow flag
        // is set; e.g. fastPassFlow alone disables it and shows the back button instead.
        boolean enableMenu = (
                activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber()
        ) || (
                ! activityParams.getBoolean("paymentFlow", false) && ! activityParams.getBoolean("fastPassFlow", false)
        );

        setMenuEnabled(enableMenu);

        if(activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber()) {
            // initComponents is posted to the UI thread because it runs from the zone-selection
            // callback.
            loadSingleZone(() -> runOnUiThread(this::initComponents));

        } else {
            initComponents();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter stays null until initComponents has run, so no load happens while the
        // single-zone check is still pending.
        if(vehicleListAdapter != null) {
            loadVehicles();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on an UPDATE_VEHICLE request and result that carry vehicle JSON, selecting
        // that vehicle for the parking session; everything else goes to the superclass.
        if(resultCode == SessionHelper.UPDATE_VEHICLE && requestCode == SessionHelper.UPDATE_VEHICLE
                && data != null && data.hasExtra("vehicleJsonData")) {

            try {
                ParkingSessionUtils.selectVehicle(new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData"))));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else  {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initComponents() {

        // Exactly one of the back button and the menu icon is visible.
        setViewVisibility(findViewById(R.id.backButton), ! menuEnabled);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);

        if ( activityParams.getBoolean("paymentFlow", false) ) {

            if ( Session.getZone() != null ) {

                TextView vehicleLabel = findViewById(R.id.vehicleListLabel);
                // The label shows the zone number and name only when a zone is already selected.
                vehicleLabel.setText(
                        Strings.get(
                                R.string.vm_choose_vehicle_zone_2,
                                Session.getZone().getZoneNumber(),
                                Session.getZone().getName()
                        ));
                vehicleLabel.setVisibility(View.VISIBLE);

                ViewUtils.setTextWithMarkdownLinks(findViewById(R.id.zoneInfo), Session.getZone().getInfo());
                findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.privacyLink)).setOnClickListener((vw) -> Router.go(PrivacyActivity.class));
            }

            TextView viewTitle = findViewById(R.id.viewHeader);
            viewTitle.setText(Strings.get(R.string.vehicle_select_page_title));

        } else {
            TextView viewTitle = findViewById(R.id.viewHeader);
            viewTitle.setText(Strings.get(R.string.vehicle_management_page_title));
        }

        AutoSizeListView vehicleListView = findViewById(R.id.vehicleList);
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.vehicle_list_item);
        vehicleListView.setAdapter(vehicleListAdapter);
        vehicleListView.setOnItemClickListener((parent, view, position, id) -> {

            PVehicle selectedVehicle = vehicleListAdapter.getItem(position);

            // With a zone, the vehicle is selected directly. With a single zone number but no
            // zone, the zone is loaded first and then the vehicle is selected. Otherwise the
            // detail screen opens.
            if( activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null ) {
                ParkingSessionUtils.selectVehicle(selectedVehicle);

            } else if ( activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null ) {
                loadSingleZone(() -> ParkingSessionUtils.selectVehicle(selectedVehicle));

            } else {
                Router.go(
                        VehicleDetailActivity.class,
                        new HashMap<String, Object>() { {
                            put("vehicleJsonData", selectedVehicle.getJsonData());
                            // Passed on so the detail screen shows only the FastPass toggle in
                            // that flow.
                            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                        } }
                );
            }
        });

        loadVehicles();
    }

    private void loadSingleZone(Runnable callback) {

        showSpinner(Strings.get(R.string.zw_verifying_zone));

        PRestService.zoneCheck(
                new HashMap<String, String>() { {
                    // The configured single zone number is sent as a string for verification.
                    put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
                } },
                response -> {

                    hideSpinner();

                    try {

                        // The callback is handed to selectZone rather than run here, so it follows
                        // zone selection.
                        ParkingSessionUtils.selectZone(new PZone(response.getJSONObject("data")), callback);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    private void loadVehicles() {

        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(
                response -> {

                    hideSpinner();

                    // Clearing is posted before the parse and the add is posted after it, so on
                    // the UI thread the clear runs first. A JSON error leaves the list empty.
                    runOnUiThread(() -> vehicleListAdapter.clear());

                    try {

                        JSONArray vehicles = response.getJSONObject("data").getJSONArray("vehicles");
                        List<PVehicle> vehicleList = new ArrayList<>();

                        for(int i = 0; i < vehicles.length(); i++) {
                            vehicleList.add(new PVehicle(vehicles.getJSONObject(i)));
                        }

                        runOnUiThread(() -> vehicleListAdapter.addAll(vehicleList));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    public void onNewVehicleButtonClick(View v) {

        // A missing zone is loaded before adding, matching the item-click rule, so the add screen
        // sees the zone.
        if ( activityParams.getBoolean("paymentFlow", false) && Whitelabel.hasSingleZoneNumber() && Session.getZone() == null ) {
            loadSingleZone(this::addNewVehicle);

        } else {
            addNewVehicle();
        }
    }

    private void addNewVehicle() {

        Router.go(
                VehicleAddActivity.class,
                new HashMap<String, Object>() { {
                    // Flow flags are forwarded so the add screen chooses the same post-save path.
                    put("paymentFlow", activityParams.getBoolean("paymentFlow", false));
                    put("fastPassFlow",  activityParams.getBoolean("fastPassFlow", false));
                } });
    }

}
