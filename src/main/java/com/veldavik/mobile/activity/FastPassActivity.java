/*
 * Shows whether the user has set up fast pass, which needs a zone-cash wallet and at least one
 * vehicle enrolled in fast pass. Each onResume fetches the parker status, fills the vehicle list
 * with the enrolled vehicles only, keeps the first zone-cash method and then refreshes the status
 * texts. The wallet and vehicle buttons open either a setup screen or a management screen
 * depending on what that fetch found.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PVehicleListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PVehicle;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class FastPassActivity extends PActivity {

    /**
     * Holds only vehicles enrolled in fast pass; its emptiness is what the status texts test.
     */
    private PVehicleListAdapter vehicleListAdapter;
    /**
     * True if the parker has any vehicle, enrolled or not, so it can differ from the adapter being
     * non-empty.
     */
    private boolean hasVehicles;
    private PParkerZoneCash fastPassZoneCashAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_pass);

        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means coming back from the wallet or vehicle screens shows the
        // updated state.
        loadUserData();
    }

    private void initComponents() {
        setMenuEnabled(true);
        AutoSizeListView vehicleList = findViewById(R.id.vehicleList);
        vehicleListAdapter = new PVehicleListAdapter(this, R.layout.fast_pass_vehicle_list_item);
        vehicleList.setAdapter(vehicleListAdapter);
        showHelpOverlay();
    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        // The clear, the addAll and the status refresh are each posted to the UI thread in that
        // order, so the refresh sees the vehicles just added.
        PRestService.getParkerStatus(parkerData -> {
            hideSpinner();
            runOnUiThread(() -> vehicleListAdapter.clear());
            try {
                JSONArray parkerZoneCashPaymentMethods = parkerData.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                if (parkerZoneCashPaymentMethods.length() > 0) {
                    // Only the first zone-cash payment method is used as the fast pass wallet.
                    fastPassZoneCashAccount = new PParkerZoneCash(parkerZoneCashPaymentMethods.getJSONObject(0));
                }
                JSONArray vehicles = parkerData.getJSONObject("data").getJSONArray("vehicles");
                hasVehicles = vehicles.length() > 0;

                ArrayList<PVehicle> vehiclesToAdd = new ArrayList<>();
                for (int i = 0; i < vehicles.length(); i++) {
                    PVehicle vehicle = new PVehicle(vehicles.getJSONObject(i));
                    // Vehicles not enrolled in fast pass count toward hasVehicles but are not
                    // listed.
                    if (vehicle.isEnrolledInFastPass()) {
                        vehiclesToAdd.add(vehicle);
                    }
                }
                runOnUiThread(() -> vehicleListAdapter.addAll(vehiclesToAdd));
                refreshFastPassSetUpStatus();
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void refreshFastPassSetUpStatus() {
        runOnUiThread(() -> {
            // The register prompt shows only when there is neither a wallet nor an enrolled
            // vehicle.
            setViewVisibility(findViewById(R.id.fastPassRegisterText), fastPassZoneCashAccount == null && vehicleListAdapter.isEmpty());
            String setUpCompleteString = Strings.get(R.string.fpa_set_up_start_text);
            // Both a wallet and an enrolled vehicle give the complete text, exactly one gives the
            // incomplete text, and neither keeps the start text.
            if (fastPassZoneCashAccount != null && vehicleListAdapter.isEmpty() == false) {
                setUpCompleteString = Strings.get(R.string.fpa_set_up_complete_text);
            } else if (fastPassZoneCashAccount != null || vehicleListAdapter.isEmpty() == false) {
                setUpCompleteString = Strings.get(R.string.fpa_set_up_incomplete_text);
            }
            setViewText(findViewById(R.id.fastPassRegistrationStatus), setUpCompleteString);

            if (fastPassZoneCashAccount != null) {
                String isFundedString = Strings.get(R.string.fpa_wallet_not_funded_text);
                // An offer card takes precedence over PayPal when building the funded text; with
                // neither, the wallet is shown as not funded.
                if (fastPassZoneCashAccount.getOfferCard() != null) {
                    isFundedString = Strings.get(R.string.fpa_wallet_funded_text, Strings.get(R.string.ph_card_info, fastPassZoneCashAccount.getOfferCard().getCardType(), fastPassZoneCashAccount.getOfferCard().getCardTail()), ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                } else if (fastPassZoneCashAccount.getPaypalId() != null) {
                    isFundedString = Strings.get(R.string.fpa_wallet_funded_text, Strings.get(R.string.payment_method_paypal), ViewUtils.getDollarsFromCents(fastPassZoneCashAccount.getBalanceInCents()));
                }

                setViewText(findViewById(R.id.fastPassWalletStatus), isFundedString);
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_manage_wallet_button));
            } else {
                setViewText(findViewById(R.id.fastPassWalletStatus), Strings.get(R.string.fpa_set_up_wallet_text));
                setViewText(findViewById(R.id.fastPassWalletButton), Strings.get(R.string.fpa_set_up_wallet_button));
            }

            if (vehicleListAdapter.isEmpty() == false) {
                String registeredVehiclesString = Strings.get(R.string.fpa_registered_vehicles_text);
                setViewText(findViewById(R.id.fastPassVehiclesStatus), registeredVehiclesString);
            } else {
                setViewText(findViewById(R.id.fastPassVehiclesStatus), Strings.get(R.string.fpa_no_registered_vehicles_text));
            }
        });
    }

    public void onFastPassWalletButtonClick(View view) {
        // With a wallet this opens its detail screen by id; without one it opens the purchase
        // screen. Both get fastPassFlow set to true.
        Router.go(fastPassZoneCashAccount != null ? ZoneCashDetailActivity.class : ZoneCashPurchaseActivity.class, new HashMap<String, Object>() {{
            put("fastPassFlow", true);
            if (fastPassZoneCashAccount != null) {
                put("zoneCashAccountId", fastPassZoneCashAccount.getId());
            }
        }});
    }

    public void onFastPassVehiclesButtonClick(View view) {
        // Goes to the vehicle list if the parker has any vehicle, even an unenrolled one, and to
        // the add screen only when there are none.
        Router.go(hasVehicles ? VehicleListActivity.class : VehicleAddActivity.class, new HashMap<String, Object>() {{ put("fastPassFlow", true); }});
    }

    public void onFaqClick(View view){
        Router.go(FAQActivity.class);
    }
    public void onTermsClick(View view){
        Router.go(TermsActivity.class);
    }
    public void onPolicyClick(View view){
        Router.go(PrivacyActivity.class);
    }
}
