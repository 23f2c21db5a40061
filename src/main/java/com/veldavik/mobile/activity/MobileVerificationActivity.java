/*
 * Collects a phone number and country prefix and asks the server to send a verification code by
 * SMS or voice call. Countries come from a raw JSON resource; the one matching the device locale
 * is preselected, and each later selection updates selectedPrefix and AppData
 * "PHONE_COUNTRY_ISO_CODE". A valid number leads to a yes/no confirmation, then the request.
 * Success opens CodeVerificationActivity with number, prefix and method.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.FormattedPhoneNumberTextWatcher;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MobileVerificationActivity extends PActivity {
    /**
     * Backs the spinner adapter; spinner positions index straight into this list.
     */
    private final ArrayList<PCountry> countries = new ArrayList<>();
    private EditText phoneTextBox;
    private TextView contactLabel;
    private CustomArrayAdapter<PCountry> countryAdapter;
    private Spinner countrySpinner;
    /**
     * Empty until the locale match or a spinner selection sets it; passed to validation and to the
     * request.
     */
    private String selectedPrefix = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    public void onTextMeButtonClick(View view) {
        // The method string becomes the request "type" and the "verificationMethod" passed on.
        verifyInput("SMS");
    }

    public void onCallMeButtonClick(View view) {
        verifyInput("VOICE");
    }

    private void verifyInput(String method) {
        // Validation uses the digits-only input and the current prefix; on failure the box gets
        // focus again.
        if (PhoneNumberUtils.parsePhoneNumber(getPhoneNumberInput(), selectedPrefix)) {
            confirmPhoneNumber(method);
        } else {
            ViewUtils.alert(this, Strings.get(R.string.mvw_phonenumber_error_title), Strings.get(R.string.mvw_invalid_format), () -> setFocusShowKeyboard(phoneTextBox));
        }
    }

    private void initComponents() {
        // Drops any ISO code from an earlier visit; the spinner selection stores a fresh one.
        AppData.remove("PHONE_COUNTRY_ISO_CODE");

        phoneTextBox = findViewById(R.id.phoneTextBox);
        phoneTextBox.addTextChangedListener(new FormattedPhoneNumberTextWatcher());

        contactLabel = findViewById(R.id.contactLabel);

        // The adapter gets two formatters, one joining prefix and name with " - " and one showing
        // the prefix alone.
        countryAdapter = new CustomArrayAdapter<>(
            this,
            R.layout.spinner_drop_down_row,
            R.layout.spinner_row,
            R.id.spinnerRow,
            countries,
            country -> country.getPhonePrefix() + " - " + country.getName(),
            PCountry::getPhonePrefix);

        countrySpinner = findViewById(R.id.prefixSpinner);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Prefix and ISO code come from the same entry, and the ISO code is saved again on
                // each selection.
                PCountry selectedCountry = countries.get(position);
                selectedPrefix = countries.get(position).getPhonePrefix();
                AppData.setString("PHONE_COUNTRY_ISO_CODE",selectedCountry.getIsoCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        populatePrefixSpinner();
    }

    private void confirmPhoneNumber(String method) {
        // Any method other than "SMS" gets the call wording; the number is formatted from the
        // stripped digits.
        String message = Strings.get(
            "SMS".equals(method) ? R.string.mvw_text_confirm : R.string.mvw_call_confirm,
            PhoneNumberUtils.formatPhoneNumber(getPhoneNumberInput())
        );

        // "Yes" reads selectedPrefix and the input when tapped; "No" returns focus to the phone
        // box.
        PDialog confirmationDialog = new PDialog(
            this,
            Strings.get(R.string.mvw_please_confirm),
            message,
            () -> requestVerificationCode(method, selectedPrefix, getPhoneNumberInput()),
            () -> setFocusShowKeyboard(phoneTextBox)
        );

        confirmationDialog.setPositiveButtonText(Strings.get(R.string.yes));
        confirmationDialog.setNegativeButtonText(Strings.get(R.string.no));
        confirmationDialog.show();
    }

    private String getPhoneNumberInput() {
        // Strips every non-digit, so "(555) 123-4567" becomes "5551234567".
        return phoneTextBox.getText().toString().replaceAll("[^0-9]", "");
    }

    /**
     * PRestService picks one of the two error callbacks: one gets the fleet-membership title and
     * message, the other refocuses the phone box.
     */
    private void requestVerificationCode(final String type, final String phonePrefix, final String phoneNumber) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
        PRestService.requestVerificationCode(
            new HashMap<String, String>() {{
                put("phoneNumber", phoneNumber);
                put("phonePrefix", phonePrefix);
                put("type", type);
            }},
            response -> {
                hideSpinner();
                Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {{
                    put("phoneNumber", phoneNumber);
                    put("phonePrefix", phonePrefix);
                    put("verificationMethod", type);
                }});
            },
            error -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(error, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message));
            },
            error -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(error, () -> setFocusShowKeyboard(phoneTextBox));
            }
        );
    }

    private void populatePrefixSpinner() {
        try {
            // Entries are added in file order, so index i is also the spinner position set on a
            // locale match. If several ISO codes match, the last one sets both the selection and
            // the prefix.
            JSONArray countryPrefixes = new JSONArray(Utils.loadRawString(R.raw.country_prefixes));
            for (int i = 0; i < countryPrefixes.length(); i++) {
                PCountry country = new PCountry(countryPrefixes.getJSONObject(i));
                countries.add(country);
                if (country.getIsoCode().equalsIgnoreCase(LocaleUtils.getCountryCode())) {
                    countrySpinner.setSelection(i);
                    selectedPrefix = country.getPhonePrefix();
                }
            }
            // The adapter is told on the UI thread once the list is full; a parse error skips this
            // and keeps the entries already added.
            runOnUiThread(() -> countryAdapter.notifyDataSetChanged());
        } catch(JSONException ex) {
            ex.printStackTrace();
        }
    }
}
