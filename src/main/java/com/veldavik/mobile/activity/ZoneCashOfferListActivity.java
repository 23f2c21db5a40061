package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ZoneCashOfferListAdapter;
import com.veldavik.mobile.utils.PZoneCashOffer;
import com.veldavik.mobile.utils.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Zone cash offers of the current zone that the parker can still buy; "Buy" goes to the payment
 * method choice in its purchase flow. A completed purchase closes this list as well.
 *
 * Extra: "unbuyableOffers", ids of offers the parker already holds as many of as allowed.
 */
public class ZoneCashOfferListActivity extends PActivity {

    /**
     * Request code that tells this screen's purchase result apart from other results in
     * onActivityResult.
     */
    private static final int PURCHASE_REQUEST = 130;

    private ZoneCashOfferListAdapter offerListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_cash_offer_list);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // The extra may be absent; then nothing is filtered and every offer of the zone is listed.
        ArrayList<String> unbuyableOffers = getIntent().getStringArrayListExtra("unbuyableOffers");

        // Each row's button carries its list position as the view tag. The lambda reads the field
        // only at click time, after it is assigned.
        offerListAdapter = new ZoneCashOfferListAdapter(this, v -> buyOffer(offerListAdapter.getItem((int) v.getTag())));
        ListView offerListView = findViewById(R.id.zoneCashOfferList);
        offerListView.setAdapter(offerListAdapter);

        List<PZoneCashOffer> offers = new ArrayList<>();
        for (PZoneCashOffer offer : Session.getCurrentZoneCashOffers()) {
            if (unbuyableOffers == null || !unbuyableOffers.contains(offer.getId())) {
                offers.add(offer);
            }
        }
        offerListAdapter.addAll(offers);
        // Shows the empty-state text also when every offer was filtered out as unbuyable.
        setViewVisibility(findViewById(R.id.zoneCashNoOffers), offers.isEmpty());
    }

    private void buyOffer(PZoneCashOffer offer) {
        Intent intent = new Intent(this, PaymentMethodActivity.class);
        intent.putExtra("zcPurchaseFlow", true);
        intent.putExtra("offerId", offer.getId());
        intent.putExtra("offerBuyAmount", offer.getBuyAmountInCents());
        intent.putExtra("offerValue", offer.getValueIncents());
        intent.putExtra("buyamountincents", offer.getBuyAmountInCents());
        startActivityForResult(intent, PURCHASE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed purchase keeps the list open so another offer can be picked.
        if (requestCode == PURCHASE_REQUEST && resultCode == RESULT_OK) {
            finish();
        }
    }
}
