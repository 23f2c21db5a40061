/*
 * Lets the user edit one vehicle, passed in as JSON under "vehicleJsonData": its friendly name,
 * its fast pass flag and, when the operator setting is on, a type picked from a list fetched from
 * the server. initComponents parses the vehicle and fills the views, then calls getVehicleType
 * either right away or after an alert is closed. onUpdateButtonClick checks the type choice, asks
 * for confirmation and posts the edited fields. When the response holds the same vehicle id, it
 * routes back with that vehicle's JSON. The types map filled by getVehicleType is read again to
 * turn the selected label back into a server id.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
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

public class VehicleUpdateActivity extends PActivity {
    /**
     * Maps each localized type label to its server id. Keys are display text, so two types whose
     * labels localize to the same text collapse into one entry, and the later id wins.
     */
    private final HashMap<String, Integer> types = new HashMap<>();

    private PVehicle vehicle;
    private EditText vehicleNameTextBox;
    private ToggleSwitch fastPassToggleSwitch;
    private CustomArrayAdapter<String> typeAdapter;
    private Spinner typeSpinner;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehicle_update);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        try {
            // A parse failure logs and calls navigateBack, and the return stops the rest of the
            // setup from running with a null vehicle.
            vehicle = new PVehicle(new JSONObject(activityParams.getString("vehicleJsonData")));
        } catch (JSONException e) {
            e.printStackTrace();
            navigateBack();
            return;
        }

        TextView vehicleName = findViewById(R.id.vehicleName);
        vehicleName.setText(vehicle.getFullName());

        PPTextView vehicleNameLabel = findViewById(R.id.vehicleNameLabel);
        vehicleNameLabel.setText(Strings.get(R.string.vehicle_name));

        vehicleNameTextBox = findViewById(R.id.vehicleFriendlyNameBox);
        vehicleNameTextBox.setText(vehicle.getName());

        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The row is hidden when the operator has fast pass off, but the switch is still set up;
        // onUpdateButtonClick sends it only under that same setting.
        setViewVisibility(fastPassToggleSetting, MobileApp.getOperatorSettings().isFastPassEnabled());
        fastPassToggleSwitch = fastPassToggleSetting.getField();
        // The switch's enabled flag holds the vehicle's enrollment, and the update request reads
        // it back through isEnabled as "1" or "0".
        fastPassToggleSwitch.setEnabled(vehicle.isEnrolledInFastPass());

        // When the caller marks the type as required, the user sees the error alert first, and the
        // type list loads only once the alert's callback runs.
        if (activityParams.getBoolean("vehicleTypeRequired", false)) {
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title),
                    Strings.get(R.string.vehicle_type_error_message), this::getVehicleType);
        } else {
            getVehicleType();
        }
    }

    private void getVehicleType() {
        typeSpinner = findViewById(R.id.typeSpinner);

        // With the setting off, the label and spinner are hidden and no request is made.
        // typeSpinner is still assigned, so onUpdateButtonClick can read it, finds it not visible
        // and sends a null type.
        if (!Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")) {
            findViewById(R.id.typeLabel).setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            return;
        }

        showSpinner(Strings.get(R.string.loading));
        // Clearing keeps labels from an earlier load from lingering if this runs again.
        types.clear();

        PRestService.getVehicleTypes(result -> {
            hideSpinner();

            try {
                String preSelected = null;
                int preSelectedIndex = 0;
                JSONArray typeList = result.getJSONArray("data");

                for (int i = 0; i < typeList.length(); i++) {
                    JSONObject typeJson = typeList.getJSONObject(i);

                    int typeId = typeJson.getInt("id");
                    String typeString = Strings.get(typeJson.getString("string_key"));

                    types.put(typeString, typeId);

                    if (typeId == vehicle.getType()) {
                        preSelected = typeString;
                    }
                }

                // Labels follow HashMap iteration order, not server order. The prompt is inserted
                // at index 0, so position 0 always means no type chosen, which both the submit
                // check and the type parameter rely on.
                List<String> typesStringArray = new ArrayList<>(types.keySet());
                typesStringArray.add(0, Strings.get(R.string.vehicle_type_select));

                typeAdapter = new CustomArrayAdapter<>(this,
                        R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, typesStringArray);

                // Example: if the vehicle's type id matches the label at list index 2 before the
                // prompt is added, indexOf returns 3 and that row is selected. With no match, the
                // index stays 0 and the prompt is left showing.
                int finalPreSelectedIndex = preSelected != null ? typesStringArray.indexOf(preSelected) : preSelectedIndex;

                // The label and spinner become visible only after a successful load, and the
                // update request sends a type only while the spinner is visible.
                runOnUiThread(() -> {
                    findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
                    typeSpinner.setAdapter(typeAdapter);
                    typeSpinner.setVisibility(View.VISIBLE);
                    if (finalPreSelectedIndex > 0) {
                        typeSpinner.setSelection(finalPreSelectedIndex);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, result -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(result);
        });
    }

    public void onUpdateButtonClick(View view) {
        // Submission is blocked while the type is required and the prompt row is still selected.
        // The alert has no callback, so the user stays on the screen.
        if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required")
                && typeSpinner.getSelectedItemPosition() == 0) {
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title),
                    Strings.get(R.string.vehicle_type_error_message));
            return;
        }

        PDialog dialog = new PDialog(this, Strings.get(R.string.vua_update_vehicle_title),
                Strings.get(R.string.vua_update_vehicle_message), () -> {
            showSpinner(Strings.get(R.string.zco_updating));

            // An anonymous HashMap subclass fills the parameters in its initializer. "type" is
            // null when the spinner is hidden or on the prompt row. "fastPassEnabled" is left out
            // entirely when the operator has fast pass off.
            HashMap<String, String> params = new HashMap<String, String>() {
                {
                    put("vehicleId", vehicle.getId());
                    put("friendlyName", vehicleNameTextBox.getText().toString());
                    put("type", typeSpinner.getVisibility() == View.VISIBLE && typeSpinner.getSelectedItemPosition() != 0
                            ? String.valueOf(types.get(typeSpinner.getSelectedItem().toString())) : null);

                    if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                        put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
                    }
                }
            };

            PRestService.updateParkerVehicle(params, result -> {
                hideSpinner();

                try {
                    // The response lists the user's vehicles, and the loop finds the edited one by
                    // id. When no id matches, the spinner is already hidden and the screen simply
                    // stays open.
                    JSONArray vehiclesJson = result.optJSONObject("data").getJSONArray("vehicles");

                    for (int i = 0; i < vehiclesJson.length(); i++) {
                        JSONObject vehicleJson = vehiclesJson.getJSONObject(i);
                        if (vehicle.getId().equals(vehicleJson.getString("id"))) {
                            Router.back(SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {
                                {
                                    put("vehicleJsonData", vehicleJson.toString());
                                }
                            });
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ViewUtils.showApiErrorMessage();
                }
            }, result -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(result);
            });

        }, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));

        dialog.show();
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }
}
