/*
 * Activity form that registers a new vehicle from a plate number, an optional friendly name, and,
 * depending on operator settings, a license state, a vehicle type and FastPass enrollment.
 * onCreate builds the form. The state list loads first, and the vehicle type list is requested
 * only after states are shown, or at once when states are disabled. onSaveButtonClick validates
 * the plate and type, then saveData posts the fields. What happens after a successful save depends
 * on the launch flags: the payment flow selects the saved vehicle, the fast-pass flow opens
 * FastPassActivity, and otherwise the screen returns RESULT_OK.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleAddActivity extends PActivity {

    private EditText lpnField;
    private EditText vehicleNameField;
    private Spinner stateSpinner;
    private CustomArrayAdapter<String> stateAdapter;
    /**
     * State abbreviations in the order the server returned them; spinner positions index straight
     * into this list.
     */
    private final List<String> states = new ArrayList<>();
    private Spinner typeSpinner;
    private CustomArrayAdapter<String> typeAdapter;
    /**
     * Maps each localized type label to its server id; saveData looks the id up by the selected
     * label, and two types with the same label collapse into one entry keeping the later id.
     */
    private final HashMap<String,Integer> types = new HashMap<>();
    private ToggleSwitch fastPassToggleSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_add);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onSaveButtonClick disables the button, and the success paths that navigate away never
        // re-enable it, so returning to this screen makes it usable again.
        setViewEnabled(findViewById(R.id.saveVehicleButton), true);
    }

    @SuppressLint("DefaultLocale")
    private void initComponents() {
        vehicleNameField = this.<EditText>findViewById(R.id.vehicleFriendlyName);

        // Initialize FastPass settings
        ToggleSetting fastPassToggleSetting = findViewById(R.id.fastPassToggleSetting);
        // The FastPass row is hidden during the payment flow even when the operator has FastPass
        // on.
        setViewVisibility(fastPassToggleSetting,
                MobileApp.getOperatorSettings().isFastPassEnabled() && ! activityParams.getBoolean("paymentFlow", false));
        fastPassToggleSwitch = fastPassToggleSetting.getField();
        // The switch starts on only when launched from the fast-pass flow; its enabled state is
        // what saveData sends as fastPassEnabled.
        fastPassToggleSwitch.setEnabled(activityParams.getBoolean("fastPassFlow", false));

        if (activityParams.getBoolean("paymentFlow", false)) {
            if (Session.getZone() != null) {
                ViewUtils.setTextWithMarkdownLinks(findViewById(R.id.zoneInfo), Session.getZone().getInfo());
            }
            findViewById(R.id.zoneInfoView).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.saveVehicleButton)).setText(Strings.get(R.string.save_and_continue));
        }

        // Prevents the LPN vehicle plate from being lowercase.
        lpnField = this.<EditText>findViewById(R.id.lpnBox);
        lpnField.addTextChangedListener(new TextWatcher() {

            @SuppressLint("DefaultLocale")
            public void afterTextChanged(Editable s) {
                // setText below fires afterTextChanged again; on that second pass the text is
                // already uppercase, so this check stops the recursion.
                if (!s.toString().equals(s.toString().toUpperCase())) {
                    lpnField.setText(s.toString().toUpperCase());
                    // setText puts the cursor at the start, so it is moved back to the end; typing
                    // "ab1" becomes "AB1" with the cursor after the 1.
                    lpnField.setSelection(lpnField.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

        });

        if (MobileApp.getOperatorSettings().isLpnHelpOverlayEnabled()) {
            String linkText = Strings.get(R.string.ask_lpn_stacked_chars_link);
            SpannableString content = new SpannableString(linkText);
            // Underlines the whole link text so it reads as a link.
            content.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
            TextView displayText = findViewById(R.id.stackedCharsLink);
            displayText.setText(content);
            displayText.setVisibility(View.VISIBLE);
        }

        stateSpinner = this.<Spinner>findViewById(R.id.stateSpinner);
        typeSpinner = this.<Spinner>findViewById(R.id.typeSpinner);

        // getStates returns true when it started an async load, and its success handler calls
        // getVehicleType itself, so types load only once the state list is in place.
        if(!getStates()){
            getVehicleType();
        }
    }

    /**
     * Returns false when license states are disabled, hiding the label and spinner so the caller
     * loads types directly. Returns true once the request is sent.
     */
    private boolean getStates() {

        if ( !MobileApp.getOperatorSettings().isLicenseStateEnabled() ) {
            findViewById(R.id.stateLabel).setVisibility(View.GONE);
            stateSpinner.setVisibility(View.GONE);
            return false;
        }

        showSpinner(Strings.get(R.string.lpnw_fetching_states));

        PRestService.getStates(new HashMap<String, String>() { {
            put("isoCode", MobileApp.getOperatorSettings().getCountriesStateSelector());
        } },
        response -> {

            hideSpinner();

            try {

                // States come from data.stateabbreviation as plain strings.
                JSONArray abbreviations = response.getJSONObject("data").optJSONArray("stateabbreviation");

                for(int i = 0; i < abbreviations.length(); i++) {
                    states.add(abbreviations.getString(i));
                }

                stateAdapter = new CustomArrayAdapter<>(
                        this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
                        states);

                // The adapter is attached and the default chosen on the UI thread, because the
                // response handler is not assumed to run there.
                runOnUiThread(() -> {
                    findViewById(R.id.stateLabel).setVisibility(View.VISIBLE);
                    stateSpinner.setAdapter(stateAdapter);
                    stateSpinner.setVisibility(View.VISIBLE);

                    // Set the default state
                    String defaultState = MobileApp.getOperatorSettings().getDefaultState();

                    // The operator default is overridden by the current zone's state when a zone
                    // exists and its abbreviation is not empty.
                    if (Session.getZone() != null && ! "".equals(Session.getZone().getStateAbbreviation())) {
                        defaultState = Session.getZone().getStateAbbreviation();
                    }

                    // A default that is not in the list falls back to the first entry, e.g.
                    // default "XX" absent gives position 0.
                    stateSpinner.setSelection(states.indexOf(defaultState) > -1 ? states.indexOf(defaultState) : 0);
                    getVehicleType();
                });

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        },
        failure -> {
            // A failure response gets a state-specific title and message, while the err handler
            // below shows the generic API error.
            hideSpinner();
            ViewUtils.showApiErrorMessage(failure, Strings.get("lpnw_states_error_title"),
                    Strings.get("lpnw_states_error_message"));
        },
        err -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(err);
        });
        return true;
    }

    private void getVehicleType() {

        // When type selection is off, the spinner is hidden, and saveData then sends a null type
        // because it checks visibility.
        if ( !Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required") ) {
            findViewById(R.id.typeLabel).setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            return;
        }

        showSpinner(Strings.get(R.string.loading));

        // Cleared so a repeated load does not keep labels from an earlier response.
        types.clear();

        PRestService.getVehicleTypes(
                response -> {

                    hideSpinner();

                    try {

                        JSONArray data = response.getJSONArray("data");

                        for(int i = 0; i < data.length(); i++) {
                            JSONObject vt = data.getJSONObject(i);
                            // The key is the localized text for string_key, so the spinner shows
                            // translated names while the id stays numeric.
                            types.put(Strings.get(vt.getString("string_key")), vt.getInt("id"));
                        }

                        // Built from the HashMap keys, so the spinner order follows hashing rather
                        // than the server order.
                        ArrayList<String> typesKey = new ArrayList<>(types.keySet());
                        // The prompt occupies position 0; onSaveButtonClick and saveData treat
                        // position 0 as no type chosen.
                        typesKey.add(0, Strings.get(R.string.vehicle_type_select));

                        typeAdapter = new CustomArrayAdapter<>(
                                this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow,
                                typesKey);

                        runOnUiThread(() -> {
                            findViewById(R.id.typeLabel).setVisibility(View.VISIBLE);
                            typeSpinner.setAdapter(typeAdapter);
                            typeSpinner.setVisibility(View.VISIBLE);
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                err -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(err);
                });
    }

    private void saveData() {

        showSpinner(Strings.get(R.string.saving));

        PRestService.saveParkerVehicle(
                new HashMap<String, String>() { {
                    // Sent as typed, already uppercased by the text watcher.
                    put("lpn", lpnField.getText().toString());
                    // Sends a null state when states are disabled, or when they are enabled but the
                    // list did not load, so nothing is selected.
                    put(
                            "state",
                            ( MobileApp.getOperatorSettings().isLicenseStateEnabled() && stateSpinner.getSelectedItem() != null ? stateSpinner.getSelectedItem().toString() : null )
                    );
                    // Null when the spinner is hidden or still on the prompt; otherwise the label
                    // is mapped back to its id, e.g. a label mapped to 3 is sent as "3".
                    put(
                            "type",
                            ( typeSpinner.getVisibility() == View.VISIBLE && typeSpinner.getSelectedItemPosition() != 0
                                    ? String.valueOf(types.get(typeSpinner.getSelectedItem().toString()))
                                    : null
                            )
                    );
                    put("friendlyName", vehicleNameField.getText().toString());
                    if (MobileApp.getOperatorSettings().isFastPassEnabled()) {
                        // Sent only when the operator has FastPass enabled, as "1" or "0".
                        put("fastPassEnabled", fastPassToggleSwitch.isEnabled() ? "1" : "0");
                    }
                } },
                response -> {

                    hideSpinner();

                    if ( activityParams.getBoolean("paymentFlow", false) && Session.getZone() != null ) {

                        try {
                            // The last entry of the returned vehicles array is taken as the
                            // vehicle to select for the parking session.
                            ParkingSessionUtils.selectVehicle(
                                    new PVehicle($.last(JSONUtils.jsonArrayToList(response.getJSONObject("data").getJSONArray("vehicles")))));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }

                    } else if (activityParams.getBoolean("fastPassFlow", false)) {

                        // Fast-pass flow restarts navigation at FastPassActivity instead of
                        // returning a result.
                        Router.goFromRoot(FastPassActivity.class);

                    } else {

                        setResult(RESULT_OK);
                        finish();
                    }

                },
                err -> {
                    hideSpinner();
                    // Re-enabled on error so the user can retry; the success paths leave it
                    // disabled.
                    setViewEnabled(findViewById(R.id.saveVehicleButton), true);
                    ViewUtils.showApiErrorMessage(err);
                }
        );
    }

    public void onSaveButtonClick(View v) {

        // Disabled first to block double taps while validating and saving; each validation failure
        // re-enables it.
        setViewEnabled(findViewById(R.id.saveVehicleButton), false);

        if ( TextUtils.isEmpty(lpnField.getText().toString()) ) {
            ViewUtils.alert(this, Strings.get(R.string.lpnw_error_title), Strings.get(R.string.vehicle_enter_valid_lpn));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);

        } else if ( Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required") && typeSpinner.getSelectedItemPosition() == 0 ) {
            ViewUtils.alert(this, Strings.get(R.string.vehicle_type_error_title), Strings.get(R.string.vehicle_type_error_message));
            setViewEnabled(findViewById(R.id.saveVehicleButton), true);

        } else {
            saveData();
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

}
