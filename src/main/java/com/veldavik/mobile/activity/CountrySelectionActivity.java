/*
 * Lets the user pick a country from a list fetched from the server, preselecting the one that
 * matches the device locale. Continue stores the chosen ISO code in AppData and loads operator
 * settings. When that succeeds, it fetches server-side strings, and then navigateForward picks the
 * login, parking map or welcome screen.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PCountry;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CountrySelectionActivity extends PActivity {

    private final ArrayList<PCountry> countries = new ArrayList<>();
    private Spinner countrySpinner;
    private CustomArrayAdapter<PCountry> countryAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selection);

        setupUI(findViewById(R.id.parent));
        this.initComponents();
    }

    @Override
    public void navigateForward() {
        // The order of checks matters: a valid non-Facebook account goes to login even when the
        // informational flow is enabled.
        if (LoginUtils.isNonFacebookAccountValid()) {
            Router.goFromRoot(LoginActivity.class);
        } else if (Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
            Router.goFromRoot(ParkingMapActivity.class);
        } else {
            Router.goFromRoot(WelcomeActivity.class);
        }
    }

    private void initComponents() {
        // The list is filled in the response callback, while the spinner and adapter are built
        // inside runOnUiThread.
        PRestService.getCountries(response -> {
            try {
                JSONArray countryArray = response.getJSONArray("data");
                for (int i = 0; i < countryArray.length(); i++) {
                    this.countries.add(new PCountry(countryArray.getJSONObject(i)));
                }

                runOnUiThread(() -> {
                    countrySpinner = findViewById(R.id.countrySpinner);
                    countryAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row,
                            R.id.spinnerRow, this.countries, PCountry::getName, PCountry::getName);
                    countrySpinner.setAdapter(countryAdapter);

                    // The form container is made visible only after the adapter has been attached
                    // to the spinner.
                    setViewVisibility(findViewById(R.id.formContainer), true);

                    // Preselect the country matching the device locale
                    for (PCountry country : countries) {
                        // The comparison ignores case and stops at the first match. If no country
                        // matches, the spinner keeps its default selection.
                        if (LocaleUtils.getCountryCode().equalsIgnoreCase(country.getIsoCode())) {
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                            break;
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, ViewUtils::showApiErrorMessage);
    }

    public void onContinueClick(View view) {
        // Reads the country from the adapter at the spinner's selected position, so it relies on
        // the list having loaded.
        AppData.setString("COUNTRY_ISO_CODE", countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode());

        // Server strings are requested only in the success callback of the settings load. A
        // failure shows the API error and stays on this screen.
        Whitelabel.loadOperatorSettings(this::getServerStrings, ViewUtils::showApiErrorMessage);
    }

    /**
     * The list of server-side strings for the app is retrieved.
     */
    private void getServerStrings() {
        showSpinner(Strings.get(R.string.loading));

        PRestService.getStrings(new HashMap<String, String>() {{
            put("version", "0.0");
        }}, response -> {
            hideSpinner();
            navigateForward();
        }, response -> {
            hideSpinner();
            navigateForward();
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }
}
