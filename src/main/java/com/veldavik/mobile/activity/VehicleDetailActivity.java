/*
 * Shows one saved vehicle, passed in as JSON under "vehicleJsonData", and lets the parker edit it,
 * delete it or change its FastPass enrollment. In the fast-pass flow only the FastPass toggle is
 * shown; otherwise the update and delete buttons appear. Update opens VehicleUpdateActivity for a
 * result and refreshes the displayed name from the JSON it returns. Delete asks for confirmation,
 * calls the server and navigates back.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailActivity extends PActivity {

    private PVehicle vehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {

        try {
            // If the passed JSON cannot be parsed, the screen closes and setup stops, so nothing
            // below touches a null vehicle.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack();
            return;
        }

        ToggleSetting fastPassToggle = findViewById(R.id.fastPassToggleSetting);
        setViewVisibility(fastPassToggle, activityParams.getBoolean("fastPassFlow", false));
        // The switch mirrors current enrollment, and each toggle sends an update immediately.
        fastPassToggle.getField().setEnabled(vehicle.isEnrolledInFastPass());
        fastPassToggle.getField().setOnToggleCallback(this::updateVehicleFastPassEnrollment);

        setViewVisibility(findViewById(R.id.updateVehicleBtn), ! activityParams.getBoolean("fastPassFlow", false));
        setViewVisibility(findViewById(R.id.deleteVehicleBtn), ! activityParams.getBoolean("fastPassFlow", false));

        TextView vehicleName = findViewById(R.id.vehicleName);
        vehicleName.setText(vehicle.getFullName());
    }

    private void updateVehicleFastPassEnrollment(boolean enrolled) {

        showSpinner(Strings.get(R.string.zco_updating));

        PRestService.updateParkerVehicle(
                new HashMap<String, String>() { {
                    put("vehicleId", vehicle.getId());
                    // The existing name is resent unchanged alongside the new enrollment flag.
                    put("friendlyName", vehicle.getName());
                    put("fastPassEnabled", enrolled ? "1" : "0");
                } },
                response -> {
                    hideSpinner();
                    // A successful enrollment change restarts navigation at FastPassActivity.
                    Router.goFromRoot(FastPassActivity.class);
                },
                error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    private void deleteVehicle() {

        showSpinner(Strings.get(R.string.loading));

        PRestService.deleteParkerVehicle(
                vehicle.getId(),
                response -> {
                    hideSpinner();
                    // Leaves the screen after the server confirms the delete; nothing is removed
                    // locally.
                    navigateBack();
                },
                err -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(err);
                }
        );
    }

    public void onUpdateButtonClick(View view) {

        Router.goForResult(
                VehicleUpdateActivity.class,
                SessionHelper.UPDATE_VEHICLE,
                new HashMap<String, Object>() { {
                    put("vehicleJsonData", vehicle.getJsonData());
                } }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Compares resultCode, not requestCode, with UPDATE_VEHICLE; the returned JSON replaces
        // the held vehicle, and a parse failure keeps the old one.
        if(resultCode == SessionHelper.UPDATE_VEHICLE){

            try {
                vehicle = new PVehicle(new JSONObject(data.getStringExtra("vehicleJsonData")));
                setViewText(findViewById(R.id.vehicleName), vehicle.getFullName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onDeleteButtonClick(View vw) {

        // deleteVehicle runs only on the positive button; the negative action is null, so "no"
        // just dismisses.
        PDialog dlg = new PDialog(
                this,
                Strings.get(R.string.vda_delete_vehicle_title),
                Strings.get(R.string.vda_delete_vehicle_message),
                this::deleteVehicle,
                null);

        dlg.setPositiveButtonText(Strings.get(R.string.yes));
        dlg.setNegativeButtonText(Strings.get(R.string.no));

        dlg.show();
    }

    public void onPrivacyClick(View vw) {
        Router.go(PrivacyActivity.class);
    }

}
