/*
 * Lists the parker's zone cash accounts, reloaded from the parker status on every resume. A tapped
 * account is handled in one of three modes set by intent extras. In payment flow the list is
 * filtered to offers of the session's current zone, a tap returns the account and offer ids to the
 * caller, and an add-offer button appears when more can be bought. In family flow a tap passes the
 * account to family account creation; otherwise it opens the detail screen, and a lone account
 * opens it directly. offerCounts and unbuyableOffers are rebuilt per load and drive the buyable
 * check and the offer purchase screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerZoneCashListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneCashAccountListActivity extends PActivity {

    private boolean paymentFlow = false;
    private boolean familyFlow = false;
    private TextView noBalancesLabel, offerListLabel;
    private ParkerZoneCashListAdapter zoneCashAdapter;
    private String familyName;
    private String familyEmail;

    /**
     * Per offer id, how many listed accounts use that offer; refilled in loadUserData and read by
     * the buyable checks.
     */
    private final Map<String, Integer> offerCounts = new HashMap<>();
    /**
     * Offer ids found at their purchase limit during the last load, sent to the offer list screen.
     */
    private final ArrayList<String> unbuyableOffers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_account_list);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after returning from the detail or
        // purchase screens.
        loadUserData();
    }

    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("paymentFlow")) paymentFlow = bundle.getBoolean("paymentFlow");
            if (bundle.containsKey("familyName")) familyName = bundle.getString("familyName");
            if (bundle.containsKey("familyEmail")) familyEmail = bundle.getString("familyEmail");
            // Just having the familyFlow key swaps the header title, even when its value is false.
            if (bundle.containsKey("familyFlow")){
                setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.zcl_fund_family_account_title));
                familyFlow = bundle.getBoolean("familyFlow");
            }
        }
    }

    @Override
    public void navigateBack() {
        if (paymentFlow) {
            // In payment flow, back returns a cancelled result to the caller instead of the normal
            // back navigation.
            setResult(RESULT_CANCELED, new Intent(this, PaymentMethodActivity.class));
            finish();
        } else {
            super.navigateBack();
        }
    }

    private void initComponents() {
        // Payment flow hides the menu icon and shows a back button.
        setMenuEnabled(!paymentFlow);
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        noBalancesLabel = findViewById(R.id.zoneCashNoBalances);
        offerListLabel = findViewById(R.id.zonecashListLabel);

        AutoSizeListView parkerZoneCashListView = findViewById(R.id.parker_zonecash_list);
        zoneCashAdapter = new ParkerZoneCashListAdapter(this);
        parkerZoneCashListView.setAdapter(zoneCashAdapter);

        parkerZoneCashListView.setOnItemClickListener((parent, view, position, id) -> {
            PParkerZoneCash parkerZoneCash = zoneCashAdapter.getItem(position);
            if(familyFlow){
                navigateToFamilyCreate(parkerZoneCash);
            }else if (paymentFlow) {
                SessionHelper.setPickedOffer(parkerZoneCash);
                selectZoneCashAccount(parkerZoneCash.getId(), parkerZoneCash.getOfferId());
            }else{
                launchZoneCashDetailActivity(parkerZoneCash,false);

            }
        });

    }

    private void loadUserData() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            // The clear and the later addAll are both posted to the UI thread, so they apply in
            // that order.
            runOnUiThread(() -> zoneCashAdapter.clear());
            // Counts are rebuilt from scratch on every reload
            offerCounts.clear();
            unbuyableOffers.clear();
            try {
                JSONObject data = response.getJSONObject("data");
                JSONArray parkerZoneCashList = data.getJSONObject("paymentmethods").getJSONArray("zonecash");
                if (parkerZoneCashList.length() > 0) {

                    // Directly launch ZoneCash details page if only 1 zonecash
                    // account to display
                    if (parkerZoneCashList.length() == 1 && !paymentFlow && !familyFlow) {
                        PParkerZoneCash parkerZoneCash = new PParkerZoneCash(parkerZoneCashList.getJSONObject(0));
                        launchZoneCashDetailActivity(parkerZoneCash, true);
                        return;
                    }

                    List<PParkerZoneCash> accountList = new ArrayList<>();
                    for (int i = 0; i < parkerZoneCashList.length(); i++) {
                        PParkerZoneCash parkerZoneCash = new PParkerZoneCash(parkerZoneCashList.getJSONObject(i));

                        // Outside payment flow every account is listed; in payment flow only
                        // offers of the current zone count.
                        if (!paymentFlow || offerBelongsToZone(parkerZoneCash.getOfferId())) {
                            accountList.add(parkerZoneCash);

                            // For example, two accounts on offer "A" leave offerCounts holding A =
                            // 2.
                            int count = (offerCounts.containsKey(parkerZoneCash.getOfferId()))
                                    ? offerCounts.get(parkerZoneCash.getOfferId())
                                    : 0;
                            offerCounts.put(parkerZoneCash.getOfferId(), count + 1);
                        }
                    }
                    runOnUiThread(() -> zoneCashAdapter.addAll(accountList));

                    setViewVisibility(offerListLabel, paymentFlow);
                    setViewText(offerListLabel, Strings.get(R.string.zcl_choose_offer));
                } else {
                    showNoOffersView();
                }
                // The add-offer button appears only in payment flow and only when some offer can
                // still be bought.
                setViewVisibility(findViewById(R.id.addOfferBtn), paymentFlow && offersBuyable());
            } catch (JSONException e) {
                e.printStackTrace();
                showNoOffersView();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            showNoOffersView();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void navigateToFamilyCreate(PParkerZoneCash parkerZoneCash){
        Intent intent = new Intent(this, FamilyAccountCreateActivity.class);
        intent.putExtra("wallet", parkerZoneCash.toString());
        if(parkerZoneCash.getOfferCard() != null){
            intent.putExtra("cardType", parkerZoneCash.getOfferCard().getCardType());
        }
        if(familyName != null){
            intent.putExtra("familyName", familyName);
        }
        if(familyEmail != null){
            intent.putExtra("familyEmail", familyEmail);
        }
        startActivity(intent);
        finish();
    }

    private Boolean moreOffersAvailable() {

        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            // A max of 0 means no limit, and a zone offer with no account yet can always be
            // bought.
            if (offer.getMaxBuyable() == 0 || !offerCounts.containsKey(offer.getId())) {
                return true;
            }
        }
        return false;
    }

    private Boolean offersBuyable() {
        boolean buyable = false;
        for (PParkerZoneCash parkerZoneCash : zoneCashAdapter.getObjects()) {
            // For example, with a max of 2, a count of 1 is still buyable, while a count of 2 adds
            // the offer id to unbuyableOffers.
            if (parkerZoneCash.getMaxBuyable() == 0
                    || offerCounts.get(parkerZoneCash.getOfferId()) < parkerZoneCash.getMaxBuyable()) {
                buyable = true;
            } else {
                unbuyableOffers.add(parkerZoneCash.getOfferId());
            }
        }
        // True when a current zone offer is still available or any listed account's offer is under
        // its limit.
        return moreOffersAvailable() || buyable;
    }

    private boolean offerBelongsToZone(String offerId) {
        for (PZoneCashOffer zoneCashOffer : Session.getCurrentZoneCashOffers()) {
            if (zoneCashOffer.getId().equals(offerId)) {
                return true;
            }
        }
        return false;
    }

    private void showNoOffersView() {
        setViewVisibility(offerListLabel, paymentFlow);
        setViewText(offerListLabel, Strings.get(R.string.zcl_no_offers_on_file));
        // The no-balances text appears only in plain mode; payment flow shows its message in the
        // offer label instead.
        setViewVisibility(noBalancesLabel, !paymentFlow && !familyFlow);
    }

    private void selectZoneCashAccount(String zoneCashId, String offerId) {
        Intent intent = new Intent();
        intent.putExtra("zoneCashId", zoneCashId);
        intent.putExtra("offerId", offerId);
        // Returns with the PICK_ZONE_CASH result code rather than RESULT_OK, so the caller must
        // check for that code.
        setResult(SessionHelper.PICK_ZONE_CASH, intent);
        finish();
    }

    private void launchZoneCashDetailActivity(PParkerZoneCash parkerZoneCash, boolean skipList) {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", parkerZoneCash.getId());
        // With skipList the detail screen replaces this one, so back does not return to a
        // single-item list.
        if (skipList) intent.putExtra("skipZoneCashList", true);
        startActivity(intent);
        if (skipList) finish();
    }

    public void buyNewOffer(View view) {
        Intent intent = new Intent(this, ZoneCashOfferListActivity.class);
        // Passes the ids collected by offersBuyable during the last load.
        intent.putStringArrayListExtra("unbuyableOffers", unbuyableOffers);
        startActivity(intent);
    }

}
