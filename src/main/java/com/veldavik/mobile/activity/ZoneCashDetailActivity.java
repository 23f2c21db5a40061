/*
 * Fetches parker status each time the screen resumes, picks out one zone cash wallet, and shows
 * its balance, funding source, auto-refill state, and two amount lists built from the offer's
 * minimum, maximum and increment. Changes to the auto-refill switch or the refill amount are sent
 * at once through saveSettings on a worker thread. On success it updates the local wallet copy; on
 * a refusal it redraws the stored settings. wallet is null until the first load finds a match, and
 * each handler that reads it checks it first. refillSelection keeps selections made in code from
 * being saved as if the parker had picked them.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PRechargeOption;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One zone cash wallet: balance, funding source (card or PayPal) with a way to change it,
 * auto-refill on/off and amount, and adding funds by hand when the offer allows it.
 *
 * Extras: "zoneCashAccountId" (the wallet's id; when absent the parker's first wallet is shown),
 * "fastPassFlow" (Back returns to the fast pass screen), "skipZoneCashList" (the wallet list was
 * skipped; carried into the change-funding flow, which ends on a new detail screen).
 */
public class ZoneCashDetailActivity extends PActivity {

    /**
     * Null until loadWallet finds a match; replaced by a freshly parsed object on every resume.
     */
    private PParkerZoneCash wallet;
    private ToggleSwitch autoRefillSwitch;
    private Spinner refillAmountSpinner;
    private Spinner rechargeAmountSpinner;
    /**
     * The two adapters are built over these lists. setAmountOptions adds the options here and then
     * notifies the adapter.
     */
    private final List<PRechargeOption> refillOptions = new ArrayList<>();
    private final List<PRechargeOption> rechargeOptions = new ArrayList<>();
    private CustomArrayAdapter<PRechargeOption> refillAdapter;
    private CustomArrayAdapter<PRechargeOption> rechargeAdapter;
    /** Refill amount row last shown or picked; the spinner reports it again without user input. */
    private int refillSelection = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_detail);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume, not just in onCreate, means returning to this screen shows
        // the current balance and settings.
        loadWallet();
    }

    private void initComponents() {
        boolean fastPassFlow = activityParams.getBoolean("fastPassFlow", false);
        setMenuEnabled(!fastPassFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        ToggleSetting autoRefillSetting = findViewById(R.id.zcdAutoRefillToggleSetting);
        autoRefillSwitch = autoRefillSetting.getField();
        autoRefillSwitch.setOnToggleCallback(checked -> {
            // Only taps reach this callback; a forced offer stays on.
            if (wallet != null && !wallet.isForcedAutoRecharge() && checked != wallet.getAutoRefill()) {
                // Sends the current refill amount unchanged; only the on/off state is saved.
                saveSettings(checked, wallet.getRefillAmtInCents());
            }
        });

        refillAmountSpinner = findViewById(R.id.zcdRefillAmountSpinner);
        refillAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, refillOptions);
        refillAmountSpinner.setAdapter(refillAdapter);
        refillAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Drops the selection event that setSelection in showRefillSettings triggers,
                // because refillSelection was set to that same row just before. Without this
                // guard, every load would send a save.
                if (wallet == null || position == refillSelection) {
                    return;
                }
                // Recorded before the save. If the save is refused, showRefillSettings resets both
                // this value and the spinner to the stored amount.
                refillSelection = position;
                saveSettings(wallet.getAutoRefill(), ((PRechargeOption) parent.getItemAtPosition(position)).getValueInCents());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        rechargeAmountSpinner = findViewById(R.id.zcdRechargeAmountSpinner);
        rechargeAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, rechargeOptions);
        rechargeAmountSpinner.setAdapter(rechargeAdapter);
    }

    /**
     * Finds the wallet in parkerstatus2's zonecash list and shows it.
     */
    private void loadWallet() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            try {
                // Reads the path data.paymentmethods.zonecash. A missing key throws JSONException,
                // which ends in the generic API error.
                JSONArray zoneCash = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                String walletId = activityParams.getString("zoneCashAccountId");
                PParkerZoneCash found = null;
                // Stops at the first match. With no zoneCashAccountId extra the first entry
                // matches; an empty array leaves found null.
                for (int i = 0; i < zoneCash.length() && found == null; i++) {
                    JSONObject entry = zoneCash.getJSONObject(i);
                    if (walletId == null || walletId.equals(entry.optString("id"))) {
                        found = new PParkerZoneCash(entry);
                    }
                }
                if (found == null) {
                    // finish is passed as the alert's callback, so the screen closes after the
                    // alert instead of staying empty.
                    ViewUtils.alert(this, Strings.get(R.string.error), Strings.get(R.string.zcd_wallet_not_found), this::finish);
                    return;
                }
                wallet = found;
                runOnUiThread(this::showWallet);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void showWallet() {
        setViewText(findViewById(R.id.viewHeader), wallet.getName());
        setViewText(findViewById(R.id.zcdDescription), wallet.getDescription());
        setViewVisibility(findViewById(R.id.zcdDescription), !wallet.getDescription().isEmpty());
        setViewText(findViewById(R.id.zcdBalance), Strings.get(R.string.zcb_current_balance) + " " + wallet.getFormattedBalance());

        showFundingSource();
        showRefillSettings();
        showManualRecharge();
    }

    private void showFundingSource() {
        ImageView fundingImage = findViewById(R.id.zcdFundingImage);
        PCard card = wallet.getOfferCard();
        // A card on the offer takes precedence over a PayPal id. With neither, the image is
        // cleared with resource 0 and the no-funding text is shown.
        if (card != null) {
            fundingImage.setImageResource(PCard.getResourceForCardType(card));
            setViewText(findViewById(R.id.zcdFundingText), Strings.getCardFriendlyName(card.getCardType(), card.getCardTail()));
        } else if (wallet.getPaypalId() != null) {
            fundingImage.setImageResource(R.drawable.paypal_logo_white);
            setViewText(findViewById(R.id.zcdFundingText), Strings.get(R.string.payment_method_paypal));
        } else {
            fundingImage.setImageResource(0);
            setViewText(findViewById(R.id.zcdFundingText), Strings.get(R.string.zcd_no_funding_source));
        }
        // The change button shows if the offer allows funding by either card or PayPal.
        setViewVisibility(findViewById(R.id.zcdChangeFundingButton),
                wallet.isOfferWalletFundingCCEnabled() || wallet.isOfferWalletFundingPaypalEnabled());
    }

    /**
     * Auto-refill: a forced offer keeps it on. The amounts run from the offer's minimum to its
     * maximum in its increments.
     */
    private void showRefillSettings() {
        // A forced offer shows the switch on even when the wallet's own flag is off, and the next
        // line locks it.
        autoRefillSwitch.toggle(wallet.isForcedAutoRecharge() || wallet.getAutoRefill());
        autoRefillSwitch.setInputEnabled(!wallet.isForcedAutoRecharge());

        setAmountOptions(refillAdapter, refillOptions);
        // Defaults to row 0 when the stored amount is not among the options. The loop does not
        // break, so the last matching row wins. Example: min 1000, max 5000, increment 1000 and a
        // stored 3000 select index 2.
        int selected = 0;
        for (int i = 0; i < refillOptions.size(); i++) {
            if (refillOptions.get(i).getValueInCents() == wallet.getRefillAmtInCents()) {
                selected = i;
            }
        }
        // Set before setSelection, so the listener treats the event that follows as already known.
        refillSelection = selected;
        refillAmountSpinner.setSelection(selected);

        // The threshold is held in cents and shown converted to dollars.
        setViewText(findViewById(R.id.zcdThresholdText),
                Strings.get(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(wallet.getRechargeThreshold())));
    }

    private void showManualRecharge() {
        setViewVisibility(findViewById(R.id.zcdRechargeView), wallet.isManualRecharge());
        setAmountOptions(rechargeAdapter, rechargeOptions);
    }

    /**
     * Example: min "500", max "2000" and increment "500" give options of 500, 1000, 1500 and 2000
     * cents. If max is below min, the loop adds nothing and the list is empty.
     */
    private void setAmountOptions(CustomArrayAdapter<PRechargeOption> adapter, List<PRechargeOption> options) {
        // Cleared first so that a reload on resume does not append a second copy of the options.
        adapter.clear();
        int min = Utils.stringToInt(wallet.getMinAmtInCents());
        int max = Utils.stringToInt(wallet.getMaxAmtInCents());
        int increment = Utils.stringToInt(wallet.getIncrementAmtInCents());
        if (increment <= 0) {
            // Without a positive increment only the minimum is offered.
            options.add(new PRechargeOption(ViewUtils.getDollarsFromCents(min), min));
        } else {
            for (int cents = min; cents <= max; cents += increment) {
                options.add(new PRechargeOption(ViewUtils.getDollarsFromCents(cents), cents));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves auto-refill and its amount (updatezonecashsettings, a blocking call, so on a worker
     * thread). A refusal shows the server's message and the stored settings again.
     */
    private void saveSettings(boolean autoRefill, int refillAmountInCents) {
        showSpinner(Strings.get(R.string.zco_updating));
        // The id is captured before the thread starts, so the request targets the wallet shown
        // when the change was made, even if a reload replaces the field meanwhile.
        final String walletId = wallet.getId();
        new Thread(() -> {
            PResponse response = PRestService.updateZoneCashSettings(walletId, autoRefill ? "1" : "0", String.valueOf(refillAmountInCents));
            runOnUiThread(() -> {
                hideSpinner();
                // Success needs a parsed body whose status equals StatusCodes.SUCCESS; a null body
                // counts as a refusal.
                if (response.response != null && response.response.optInt("status") == StatusCodes.SUCCESS) {
                    // Only the local copy is updated, with no reload, since the switch and spinner
                    // already show what the parker chose.
                    wallet.setAutoRefill(autoRefill);
                    wallet.setRefillAmtInCents(refillAmountInCents);
                } else {
                    ViewUtils.showApiErrorMessage(response.response);
                    // Redraws from the unchanged wallet, which puts the switch and spinner back to
                    // the stored values.
                    showRefillSettings();
                }
            });
        }).start();
    }

    /**
     * Adds the chosen amount to the wallet now, charged to its funding source.
     */
    public void onRechargeButtonClick(View view) {
        // There may be no selected item when the options list is empty.
        if (wallet == null || rechargeAmountSpinner.getSelectedItem() == null) {
            return;
        }
        final int cents = ((PRechargeOption) rechargeAmountSpinner.getSelectedItem()).getValueInCents();
        final PCard card = wallet.getOfferCard();
        showSpinner(Strings.get(R.string.loading));
        PRestService.acceptZoneCashOffer(new HashMap<String, String>() {{
            put("offerId", wallet.getOfferId());
            // Bills the offer's card when there is one, otherwise bills through PayPal, and sends
            // a card id only in the card case.
            put("billingTypeId", card != null ? PRestService.Constants.BILLING_TYPE_CC : PRestService.Constants.BILLING_TYPE_PAYPAL);
            if (card != null) {
                put("cardId", card.getId());
            }
            put("rechargeAmountInCents", String.valueOf(cents));
            put("zonecashId", wallet.getId());
            put("manualRecharge", "1");
        }}, response -> {
            hideSpinner();
            ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title),
                    Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(cents)), this::loadWallet);
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    /**
     * Starts the funding-source flow: the payment-method choice when PayPal funding is allowed,
     * else the card list (which opens card entry when no card is on file). The flow ends on a new
     * detail screen, so this one closes.
     */
    public void onChangeFundingClick(View view) {
        if (wallet == null) {
            return;
        }
        // If the offer allows PayPal, the parker chooses a payment method; otherwise the card list
        // opens directly.
        Intent intent = new Intent(this, wallet.isOfferWalletFundingPaypalEnabled() ? PaymentMethodActivity.class : CardListActivity.class);
        intent.putExtra("zcFundingSourceFlow", true);
        intent.putExtra("offerId", wallet.getOfferId());
        intent.putExtra("zoneCashData", wallet.toString());
        intent.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFlow", false));
        if (activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void navigateBack() {
        // In the fast pass flow, Back rebuilds from the root at FastPassActivity instead of
        // returning to the previous screen.
        if (activityParams.getBoolean("fastPassFlow", false)) {
            Router.goFromRoot(FastPassActivity.class);
        } else {
            super.navigateBack();
        }
    }
}
