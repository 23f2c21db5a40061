/*
 * Lets the user pick a purchase amount and an auto-recharge amount from a zone cash offer loaded
 * from the server, then opens a payment screen with those choices. onCreate fills the layout,
 * wires two spinners to shared option lists and only then requests the offers, so the adapters
 * exist when the success callback refills them. Each list change goes through runOnUiThread,
 * because the callbacks may run off the UI thread. The spinner listeners keep the selected amounts
 * as cent strings, and onOfferRechargeClick sends them with the offer id to whichever payment
 * activity the operator and session settings pick.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashPurchaseActivity extends PActivity {

    /**
     * Backing lists for the two adapters; after setup they are changed only through the adapters,
     * inside runOnUiThread.
     */
    private final ArrayList<PRechargeOption> buyAmountOptions = new ArrayList<>();
    private final ArrayList<PRechargeOption> rechargeAmountOptions = new ArrayList<>();

    private ArrayAdapter<PRechargeOption> buyAmountListAdapter;
    private CustomArrayAdapter<PRechargeOption> rechargeAmountListAdapter;

    private PZoneCashOffer offer;
    /**
     * Cent amounts as decimal strings, such as "2500" for 2500 cents, written by the spinner
     * listeners; each stays null until its spinner reports a selection.
     */
    private String buyAmountInCents, rechargeAmountInCents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_zone_cash_purchase);
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {
        ((TextView)findViewById(R.id.purchaseheadertext)).setText(Strings.get(R.string.zcp_top_description, Strings.get(R.string.company_name)));

        final Spinner buyAmountSpinner = (Spinner)findViewById(R.id.purchaseAmountSpinner);
        // Built as a CustomArrayAdapter with separate drop-down and closed-row layouts, like the
        // recharge adapter below, though the field is typed as a plain ArrayAdapter.
        buyAmountListAdapter = new CustomArrayAdapter<PRechargeOption>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, buyAmountOptions);
        buyAmountSpinner.setAdapter(buyAmountListAdapter);
        buyAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item at the position is the PRechargeOption held by the adapter, so its
                // cents become the stored string, for example 1500 becomes "1500".
                buyAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected buy option = " + buyAmountInCents);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner rechargeAmountSpinner = (Spinner)findViewById(R.id.rechargeAmountSpinner);
        rechargeAmountListAdapter = new CustomArrayAdapter<PRechargeOption>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, rechargeAmountOptions);
        rechargeAmountSpinner.setAdapter(rechargeAmountListAdapter);
        rechargeAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In the optional case position 0 is the "off" entry, so choosing it stores "0".
                rechargeAmountInCents = String.valueOf(((PRechargeOption)parent.getItemAtPosition(position)).getValueInCents());
                PLog.i("selected recharge option = " + rechargeAmountInCents);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Called last so both adapters are assigned before any response callback adds options.
        loadOperatorZoneCashOffers();
    }

    private void loadOperatorZoneCashOffers() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getZoneCashOffers(new HashMap<String, String>(), (JSONObject response) -> {
            // The loading spinner is hidden before parsing, so a parse error below shows only the
            // error message.
            hideSpinner();

            // runOnUiThread keeps these posts in call order, so this clear runs before the adds
            // below and old options never mix with new ones.
            clearAmountOptions();
            try {
                // FIXME: this takes the first zone cash offer
                offer = new PZoneCashOffer(response.getJSONArray("data").getJSONObject(0));

                // When auto-recharge is optional, the recharge spinner starts with an "off" entry
                // worth 0 cents and the recharge picker is shown. When it is forced, the picker
                // stays hidden and a text states the recharge threshold instead.
                if (!offer.isForcedAutoRecharge()) {
                    runOnUiThread(() -> rechargeAmountListAdapter.add(new PRechargeOption(Strings.get(R.string.off), 0)));
                    setViewVisibility(findViewById(R.id.rechargeView), true);
                    setViewVisibility(findViewById(R.id.accountauto_recharge), false);
                }
                else {
                    runOnUiThread(() -> ((TextView)findViewById(R.id.accountauto_recharge)).setText(Strings.get(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(offer.getRechargeThresholdInCents()))));
                }

                // The range is inclusive of the maximum: min 1000, max 3000, increment 1000 gives
                // 1000, 2000 and 3000 cents; with max 2500 the last option is 2000.
                for(int min = offer.getMinAmountInCents(); min <= offer.getMaxAmountInCents(); min += offer.getIncrementAmountInCents()) {
                    addAmountOption(new PRechargeOption(ViewUtils.getDollarsFromCents(min), min));
                }
                refreshAmountOptions();
            }
            catch(JSONException je) {
                je.printStackTrace();
                // On a JSON error the lists stay cleared, and offer keeps null or its old value,
                // depending on where parsing stopped.
                ViewUtils.showApiErrorMessage();
            }
        }, (JSONObject response) -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * The same option object is shared by both spinners, so the buy and recharge lists hold the
     * same amounts in the same order (the recharge list may start with "off").
     */
    private void addAmountOption(final PRechargeOption option) {
        // Both adapters get the same option instance, so when the "off" entry was added first the
        // recharge positions run one ahead of the buy positions.
        runOnUiThread(() -> buyAmountListAdapter.add(option));
        runOnUiThread(() -> rechargeAmountListAdapter.add(option));
    }

    private void clearAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.clear();
            rechargeAmountListAdapter.clear();
            refreshAmountOptions();
        });
    }

    private void refreshAmountOptions() {
        runOnUiThread(() -> {
            buyAmountListAdapter.notifyDataSetChanged();
            rechargeAmountListAdapter.notifyDataSetChanged();
        });
    }

    public void onOfferRechargeClick(View v) {
        // Without a loaded offer there is nothing to buy.
        if (offer == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        // PayPal wallet funding leads to PaymentMethodActivity; otherwise a saved card outside the
        // white-label signup flow leads to CardListActivity, and every other case leads to
        // CardUpdateActivity.
        Class<?> route = MobileApp.getOperatorSettings().isWalletFundingPaypalEnabled() ? PaymentMethodActivity.class : Session.parkerHasSetCard() && !activityParams.getBoolean("whitelabelsignupzonecash", false) ? CardListActivity.class : CardUpdateActivity.class;
        Router.go(route, new HashMap<String, Object>() {{
            // Both flags are passed on from this activity's parameters, defaulting to false, so
            // the next screen keeps the same flow.
            put("whitelabelsignupzonecash", activityParams.getBoolean("whitelabelsignupzonecash", false));
            put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            // The offers have loaded. The amount fields carry whatever the spinners last
            // reported, or null if they never did.
            put("offerid", offer.getId());
            put("buyamountincents", buyAmountInCents);
            put("rechargeamountincents", rechargeAmountInCents);
        }});
    }
}
