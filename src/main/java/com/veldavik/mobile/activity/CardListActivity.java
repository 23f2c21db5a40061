/*
 * Lists the parker's saved payment cards and, depending on which flow opened the screen, does one
 * of four things with a tapped card: returns it to the caller, buys a ZoneCash offer with it, sets
 * it as a ZoneCash account's funding source, or opens its detail screen. Flow flags come from the
 * activity parameters (paymentFlow, zcPurchaseFlow, fastPassFlow, fromCardPreviewActivity) and
 * from the raw intent extras read by getIntentData. getIntentData must run before initComponents,
 * which reads zcFundingSourceFlow and zoneCashAccount. The list is fetched again on every resume,
 * so it refreshes after the add-card screen closes. When a flow needs a card and none is set, the
 * add-card screen opens at once, and its result decides whether this screen closes too.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PCardListAdapter;
import com.veldavik.mobile.i18n.AutoSizeListView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListActivity extends PActivity {

    /**
     * Filled by loadData and cleared before each reload.
     */
    private PCardListAdapter cardListAdapter;
    /**
     * Compared against each card's type lowercased, so only lowercase entries can match.
     */
    private String[] acceptedCardTypes;
    /**
     * True only outside every selection flow. In that case a tap on any card goes ahead regardless
     * of its type.
     */
    private boolean allowAllCards;
    /**
     * Set only when the funding-source flow passes zoneCashData that parses. Otherwise it stays
     * null.
     */
    private PParkerZoneCash zoneCashAccount;

    private boolean zcFundingSourceFlow = false;
    private boolean skipZoneCashList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        setupUI(findViewById(R.id.parent));
        getIntentData();
        initComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void getIntentData() {
        if(getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // The skip flag and the ZoneCash account data are read only when the
            // zcFundingSourceFlow key exists.
            if(bundle.containsKey("zcFundingSourceFlow")) {
                zcFundingSourceFlow = bundle.getBoolean("zcFundingSourceFlow");

                if (bundle.containsKey("skipZoneCashList")) {
                    skipZoneCashList = bundle.getBoolean("skipZoneCashList");
                }

                if (bundle.containsKey("zoneCashData")) {
                    try {
                        JSONObject object = new JSONObject(bundle.getString("zoneCashData"));
                        zoneCashAccount = new PParkerZoneCash(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void initComponents() {

        // A flow that needs a card jumps straight to the add-card screen when none is set yet.
        // onActivityResult then handles its outcome.
        if ((activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow) && !Session.parkerHasSetCard()) {
            launchCardAddActivity();
        }

        // The side menu is offered only when the list is browsed directly. Coming from the preview
        // screen or any selection flow swaps the menu icon for a back button.
        setMenuEnabled(!activityParams.getBoolean("fromCardPreviewActivity", false) &&
                       !activityParams.getBoolean("paymentFlow", false) &&
                       !activityParams.getBoolean("fastPassFlow", false) &&
                       !activityParams.getBoolean("zcPurchaseFlow", false) &&
                       !zcFundingSourceFlow);

        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backButton), !menuEnabled);

        if (activityParams.getBoolean("zcPurchaseFlow", false) ||
                zcFundingSourceFlow)
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.zonecash_select_funding_page_title));
        else
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.pma_list_cards_title));

        // Determine accepted card types
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null)
            acceptedCardTypes = Session.getZone().getOperatorSettings().getAcceptedCardTypes();
        else if (zcFundingSourceFlow) {
            // Accepted types come from the current zone's operator settings when there is a zone.
            // Without a zone, the funding-source flow uses the offer's accepted types, and every
            // other case uses the app-wide operator settings.
            acceptedCardTypes = zoneCashAccount.getOfferAcceptedCardTypes();
        }
        else
            acceptedCardTypes = MobileApp.getOperatorSettings().getAcceptedCardTypes();

        allowAllCards = !activityParams.getBoolean("paymentFlow", false) &&
                        !activityParams.getBoolean("zcPurchaseFlow", false) &&
                        !activityParams.getBoolean("fastPassFlow", false) &&
                        !zcFundingSourceFlow;

        // Initialize adapter
        cardListAdapter = new PCardListAdapter(getApplicationContext(), acceptedCardTypes, allowAllCards);
        AutoSizeListView cardListView = (AutoSizeListView) findViewById(R.id.cardList);
        cardListView.setAdapter(cardListAdapter);

        // Event handler
        cardListView.setOnItemClickListener((parent, v, position, id) -> {

            PCard card = cardListAdapter.getItem(position);

            // Because && binds tighter than ||, a tap goes ahead when the card's lowercased type
            // is accepted, or whenever allowAllCards is set. In the second case the type is not
            // checked.
            if (card != null && Arrays.asList(acceptedCardTypes).contains(card.getCardType().toLowerCase()) || allowAllCards) {
                // The flows are tried in a fixed order: payment or ZoneCash purchase first, then
                // fast pass, then funding source, and the detail screen when none of them applies.
                if (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false)) {
                    selectCard(card);
                } else if (activityParams.getBoolean("fastPassFlow", false)) {
                    purchaseZoneCashOffer(card);
                } else if (zcFundingSourceFlow) {                            // make this card the ZoneCash account's funding source
                    setWalletFundingSource(card);
                } else
                    launchCardDetailView(card);
            }
        });
    }


    /**
     * Hands the chosen card back to the caller under the "card" extra, using PICK_CARD as the
     * result code, and closes this screen.
     */
    private void selectCard(PCard card) {
        Intent intent = new Intent();
        intent.putExtra("card", card);
        setResult(SessionHelper.PICK_CARD, intent);
        finish();
    }

    /**
     * Sends the account id, the credit-card billing type and the card id. On success the account
     * detail screen opens and this screen finishes.
     */
    private void setWalletFundingSource(PCard card) {
        showSpinner(Strings.get(R.string.loading));
        PRestService.changeZoneCashFundingSource(new HashMap<String, String>() {
            { put("zoneCashId", zoneCashAccount.getId());
              put("billingTypeId", PRestService.Constants.BILLING_TYPE_CC);
              put("cardId", card.getId());
            }},
                response -> {
                    hideSpinner();

                    openZoneCashDetailActivity();
                },
                response -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(response);
                });
    }

    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(CardListActivity.this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        // The target screen's fastPassFlow flag is taken from this screen's fastPassFundingFlow
        // parameter.
        intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow",false));
        if(skipZoneCashList) {
            intent.putExtra("skipZoneCashList",true);
        }
        startActivity(intent);
        // Finishing here means going back from the detail screen does not return to this list.
        finish();
    }

    private void launchCardDetailView(PCard card)
    {
        // CardDetailActivity reads the card from its parameters under the same "card" key.
        Router.go(CardDetailActivity.class, new HashMap<String, Object>() {{
            put("card", card);
        }});
    }

    private void loadData() {

        showSpinner(Strings.get(R.string.loading));

        PRestService.getParkerStatus(response -> {
            hideSpinner();

            // The clear and the later addAll are both posted through runOnUiThread in that order,
            // so the old rows are removed before the new ones appear.
            runOnUiThread(() -> cardListAdapter.clear());

            try {


                // Cards are read from data.paymentmethods.cards. A missing key throws
                // JSONException and falls through to the generic error message.
                final JSONArray cardArray = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("cards");

                View listLabel = findViewById(R.id.cardListLabel);
                // The "choose a card" label appears only when at least one card exists and the
                // screen is in a selection flow.
                setViewVisibility(listLabel, (cardArray.length() > 0) && (activityParams.getBoolean("paymentFlow", false) || activityParams.getBoolean("zcPurchaseFlow", false) || zcFundingSourceFlow));

                final List<PCard> results = new ArrayList<>();

                for (int i = 0; i < cardArray.length(); i++) {
                    results.add(new PCard(cardArray.getJSONObject(i)));
                }

                runOnUiThread(() -> cardListAdapter.addAll(results));

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }


    public void onNewCardButtonClick(View view) {

        launchCardAddActivity();

        Log.v("Button Event", "New card button clicked");
    }

    /**
     * Passes the current flow on to the add-card screen. paymentFlow is added on its own, and the
     * funding-source extras take precedence over the fast-pass extras. The outcome arrives in
     * onActivityResult under ADD_PAYMENT_CARD.
     */
    private void launchCardAddActivity() {
        Intent intent = new Intent(this, CardUpdateActivity.class);
        if (activityParams.getBoolean("paymentFlow", false))
            intent.putExtra("paymentFlow", true);

        if (zcFundingSourceFlow) {
            intent.putExtra("zcFundingSourceFlow", true);
            intent.putExtra("fastPassFundingFlow",activityParams.getBoolean("fastPassFundingFlow", false));
            intent.putExtra("newOfferCardFlow", true);
            // This requires zoneCashAccount to have been parsed in getIntentData.
            intent.putExtra("zoneCashData", zoneCashAccount.toString());
            if (skipZoneCashList) {
                intent.putExtra("skipZoneCashList", true);
            }
        }
        else if (activityParams.getBoolean("fastPassFlow", false)) {
            intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
            intent.putExtra("offerid", activityParams.getString("offerid"));
            intent.putExtra("buyamountincents", activityParams.getString("buyamountincents"));
            intent.putExtra("rechargeamountincents", activityParams.getString("rechargeamountincents"));
        }

        startActivityForResult(intent, SessionHelper.ADD_PAYMENT_CARD);
    }

    /**
     * Buys the fast-pass offer named in the parameters, paid by credit card with this card. No
     * spinner is shown and only a success handler is passed.
     */
    private void purchaseZoneCashOffer(PCard card) {


        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                PRestService.Constants.BILLING_TYPE_CC,
                card.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                response -> {
                    try {
                        // find the offer in the response
                        final JSONArray zonecash = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");

                        // The success alert is shown only if the offer id appears among the
                        // returned ZoneCash entries. If it isn't found, nothing is shown.
                        // Dismissing the alert goes to FastPassActivity from the root.
                        for (int i = 0; i < zonecash.length(); i++) {
                            if (zonecash.getJSONObject(i).getJSONObject("offer").getString("id").equals(
                                    activityParams.getString("offerid"))) {
                                ViewUtils.alert(this,
                                        Strings.get(R.string.zcp_zone_cash_purchased_title),
                                        Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))),
                                        () -> Router.goFromRoot(FastPassActivity.class));
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }
        );


    }


    @Override
    public void navigateBack() {


        // Outside the funding-source flow the screen closes with RESULT_CANCELED, so a caller
        // waiting for a card sees a cancellation. In the funding-source flow the base activity's
        // back handling runs instead.
        if(!zcFundingSourceFlow)
        {
            Intent returnIntent = new Intent();
            this.setResult(CardListActivity.RESULT_CANCELED, returnIntent);
            if (activityParams.getBoolean("paymentFlow", false)) {
                returnIntent.putExtra("cardId", "");
            }
            finish();
        }
        else
        {
            super.navigateBack();
        }
    }


    // Result of adding a card. Cancellation should return to the previous activity.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i("GOT A RESULT");
        PLog.i("REQUEST " + requestCode);
        PLog.i("RESULT " + resultCode);
        // In the payment flow, once a card exists the add-card screen's result code and data are
        // forwarded to this screen's caller unchanged. The two checks exclude each other, since
        // one needs a card to be set and the other needs none.
        if (activityParams.getBoolean("paymentFlow", false) && Session.parkerHasSetCard()) {

            setResult(resultCode, data);
            finish();
        }

        if ((activityParams.getBoolean("paymentFlow", false) ||
                activityParams.getBoolean("zcPurchaseFlow", false) ||
                zcFundingSourceFlow)
                && !Session.parkerHasSetCard()) {

            // If the card add was cancelled, back out of this activity too.
            if(resultCode == RESULT_CANCELED)
                finish();
        }

    }

}
