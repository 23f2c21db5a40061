/*
 * Lets the user choose how to pay (zone cash, card, family account, PayPal or validation) in one
 * of several flows selected by intent extras and activityParams. These flows are buying a zone
 * cash offer, changing a zone cash account's funding source, a fast-pass purchase, or the standard
 * parking payment. onCreate reads the extras, creates a SessionHelper and derives gatedFlow from
 * the session zone, and only then does initComponents tell PaymentMethodFragment which methods to
 * offer. Button handlers record paymentMethod and start picker activities with SessionHelper
 * request codes. onActivityResult dispatches on those codes: it stores the chosen billing type and
 * ids in Session and SessionHelper and starts parking, or it buys an offer. The same flags decide
 * how navigateBack leaves the screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.fragments.PaymentMethodFragment;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends PFragmentActivity {

    /**
     * Values for paymentMethod; an ADD_PAYMENT_CARD result reads it to reopen the matching picker,
     * and PAYPAL is only ever assigned.
     */
    private static final int ZONE_CASH = 1;
    private static final int CARD = 2;
    private static final int PAYPAL = 3;
    private static final String TAG = "PaymentMethodActivity";

    private SessionHelper	sessionHelper;
    private PZone			currentlySelectedZone;
    private String			currentOfferId;
    private PParkerZoneCash	zoneCashAccount;
    /**
     * Set from intent extras in getIntentData; at most one of zcPurchaseFlow and
     * zcFundingSourceFlow becomes true, because the checks are chained with else-if.
     */
    private boolean			zcPurchaseFlow = false;
    private boolean			zcFundingSourceFlow = false;
    private boolean			gatedFlow = false;
    private boolean			skipZoneCashList = false;
    private boolean			declinedCardTransaction = false;
    private int				paymentMethod;

    /**
     * Computed once in initComponents and reused by the cancel check in onActivityResult.
     */
    private boolean			walletFundingCCEnabled = false;
    private boolean			walletFundingPaypalEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        PLog.i(TAG, "onCreate Called");

        setContentView(R.layout.activity_payment_method);

        // Setup auto-hiding keyboard
        setupUI(findViewById(R.id.parent));

        getIntentData();

        sessionHelper = new SessionHelper(this, this);

        currentlySelectedZone = Session.getZone();

        // gatedFlow is true only when the session zone exists and its zone type id is exactly "1".
        gatedFlow = currentlySelectedZone != null && currentlySelectedZone.getZoneTypeId() != null && currentlySelectedZone.getZoneTypeId().equals("1");
        initComponents();
    }

    @Override
    public void onResume() {

        super.onResume();
        sessionHelper.setParams(this, this);
    }

    @Override
    public void navigateBack() {

        // The offer, funding-source and gated flows return RESULT_CANCELED to the caller. A
        // declined-card flow restarts from the landing screen, and a renewal attempt also returns
        // RESULT_CANCELED. Any other case cancels the pending parking transaction.
        if (zcPurchaseFlow || zcFundingSourceFlow || gatedFlow) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            if (declinedCardTransaction) {
                Router.goFromRoot(ViewUtils.getLandingScreenIntent(this));
            } else {
                if (Session.isRenewParkingAttempt()) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    ParkingSessionUtils.cancelTransaction(null);
                }
            }
        }
    }

    private void getIntentData() {

        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // When "zcPurchaseFlow" is present, the "zcFundingSourceFlow" key is never checked,
            // and only the funding-source flow reads "skipZoneCashList".
            if (extras.containsKey("zcPurchaseFlow")) {
                zcPurchaseFlow = true;
                currentOfferId = extras.getString("offerId");
            } else if (extras.containsKey("zcFundingSourceFlow")) {
                zcFundingSourceFlow = true;
                currentOfferId = extras.getString("offerId");

                if (extras.containsKey("skipZoneCashList")) {
                    skipZoneCashList = extras.getBoolean("skipZoneCashList");
                }
            }
            if (extras.containsKey("zoneCashData")) {
                // If the zone cash JSON fails to parse, the stack trace is printed and
                // zoneCashAccount stays null.
                try {
                    String zoneCashData = extras.getString("zoneCashData");
                    JSONObject zoneCashJson = new JSONObject(zoneCashData);
                    zoneCashAccount = new PParkerZoneCash(zoneCashJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (extras.containsKey("declinedCardTransaction")) {
                declinedCardTransaction = extras.getBoolean("declinedCardTransaction");
            }
        }
    }

    private void initComponents() {

        // Without a selected zone the fragment is told there are zero zone cash offers.
        int zoneCashOffersCount = (currentlySelectedZone != null) ? currentlySelectedZone.getZoneCashOffers().size() : 0;

        // In the funding-source flow with an account, the account's own offer settings decide
        // whether card and PayPal funding are shown; otherwise the operator settings decide.
        walletFundingCCEnabled = zcFundingSourceFlow && zoneCashAccount != null ? zoneCashAccount.isOfferWalletFundingCCEnabled() :
                ParkingSessionUtils.getOperatorSettings().isWalletFundingCCEnabled();
        walletFundingPaypalEnabled = zcFundingSourceFlow && zoneCashAccount != null ? zoneCashAccount.isOfferWalletFundingPaypalEnabled() :
                ParkingSessionUtils.getOperatorSettings().isWalletFundingPaypalEnabled();
        PaymentMethodFragment paymentMethodFragment = (PaymentMethodFragment) getSupportFragmentManager().
                findFragmentById(R.id.paymentMethodFragment);
        // A fast-pass flow from activityParams is passed to the fragment the same way as the
        // offer-purchase flow.
        paymentMethodFragment.showPaymentMethods(ParkingSessionUtils.getOperatorSettings(), zcPurchaseFlow || activityParams.getBoolean(
                "fastPassFlow", false), zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled, zoneCashOffersCount,
                Session.getCurrentMemberFamilyCount());
    }

    public void onZoneCashButtonClick(View view) {

        paymentMethod = ZONE_CASH;
        // Clears any earlier validation code so it is not sent with a zone cash payment.
        Session.setValidationCode(null);

        Intent i = new Intent(PaymentMethodActivity.this, ZoneCashAccountListActivity.class);
        i.putExtra("paymentFlow", true);
        startActivityForResult(i, SessionHelper.PICK_ZONE_CASH);
    }

    public void onCCButtonClick(View view) {

        launchCardPickActivity();
    }

    private void launchCardPickActivity() {

        paymentMethod = CARD;
        Intent i = new Intent(PaymentMethodActivity.this, CardListActivity.class);
        // Each flow opens the card picker differently. An offer purchase picks a card to pay with.
        // A funding-source change adds a card under ADD_PAYMENT_CARD. A fast-pass flow routes
        // without expecting a result. The standard flow picks a card for parking.
        if (zcPurchaseFlow) {
            i.putExtra("zcPurchaseFlow", true);
            i.putExtra("paymentFlow", false);
            startActivityForResult(i, SessionHelper.PICK_CARD);
        } else if (zcFundingSourceFlow) {
            i.putExtra("zcFundingSourceFlow", true);
            i.putExtra("fastPassFundingFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            i.putExtra("zoneCashData", zoneCashAccount.toString());
            i.putExtra("newOfferCardFlow", true);
            if (skipZoneCashList) {
                i.putExtra("skipZoneCashList", true);
            }
            startActivityForResult(i, SessionHelper.ADD_PAYMENT_CARD);
        } else if (activityParams.getBoolean("fastPassFlow", false)) {
            /* Card Update */
            Router.go(Session.parkerHasSetCard() ? CardListActivity.class : CardUpdateActivity.class, new HashMap<String, Object>() {

                {
                    put("fastPassFlow", activityParams.getBoolean("fastPassFlow", false));
                    put("offerid", activityParams.getString("offerid"));
                    put("buyamountincents", activityParams.getString("buyamountincents"));
                    put("rechargeamountincents", activityParams.getString("rechargeamountincents"));
                }
            });
        } else {
            i.putExtra("paymentFlow", true);
            if (!Session.parkerHasSetCard()) {
                // Tells the card list that the parker has no card on file yet.
                i.putExtra("missingCardOnFile", true);
            }
            startActivityForResult(i, SessionHelper.PICK_CARD);
        }
    }

    public void onFAButtonClick(View view) {

        // A family account is recorded as ZONE_CASH as well, but it returns under PICK_FAMILY.
        paymentMethod = ZONE_CASH;
        Session.setValidationCode(null);

        Intent i = new Intent(PaymentMethodActivity.this, FamilyAccountSelectActivity.class);
        i.putExtra("paymentFlow", true);
        startActivityForResult(i, SessionHelper.PICK_FAMILY);
    }

    public void onPayUsingPaypalButtonClick(@SuppressWarnings("unused") View v) {

        // The "PAYPAL_APPROVED" flag in AppData gates PayPal use. Without it, addPaypal fetches a
        // token for PaypalLoginActivity, and a successful ADD_PAYPAL result sets the flag and
        // re-enters this method with a null view.
        if (AppData.getBoolean("PAYPAL_APPROVED")) {
            if (zcPurchaseFlow) {
                confirmSelection(PRestService.Constants.BILLING_TYPE_PAYPAL, null);
            } else if (zcFundingSourceFlow) {
                setWalletFundingSourceToPayPal();
            } else if (activityParams.getBoolean("fastPassFlow", false)) {
                purchaseZoneCashOffer(null);
            } else {
                paymentMethod = PAYPAL;
                Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_PAYPAL);
                sessionHelper.startParking();
            }
        } else {
            addPaypal();
        }
    }

    private void addPaypal() {

        showSpinner(Strings.get(R.string.loading));
        new Thread(() -> {
            // The PayPal token request runs on a background thread, and its response is parsed on
            // that same thread.
            PResponse response = PRestService.addPaypal();
            parseAddPaypalResponse(response);
        }).start();
    }

    private void parseAddPaypalResponse(PResponse pResponse) {

        hideSpinner();
        try {
            JSONObject response = pResponse.response;
            if ((response != null) && (response.getInt("status") == StatusCodes.SUCCESS)) {

                JSONObject data = response.getJSONObject("data");
                // The server's token is handed to PaypalLoginActivity, whose result returns under
                // ADD_PAYPAL.
                String token = data.getString("token");

                Intent i = new Intent(PaymentMethodActivity.this, PaypalLoginActivity.class);
                i.putExtra("token", token);
                startActivityForResult(i, SessionHelper.ADD_PAYPAL);

            } else {
                ViewUtils.showApiErrorMessage(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }

    }

    public void onValidationButtonClick(@SuppressWarnings("unused") View v) {

        Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_VALIDATION);
        Intent i = new Intent(PaymentMethodActivity.this, ValidationPaymentActivity.class);
        // Validation payment replaces this screen, so no result returns here.
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        PLog.i(TAG, "REQUEST CODE " + requestCode);
        PLog.i(TAG, "RESULT CODE " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            PLog.i(TAG, "Cancelled!");
            // A cancelled pick backs out of this screen only when a single payment method was
            // valid. The zone's offer count is used when a zone is selected, and a count of 0 is
            // used in the purchase and funding-source flows; otherwise the user stays on the
            // screen to choose again.
            if ((currentlySelectedZone != null && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(currentlySelectedZone.getZoneCashOffers().size(),
                    zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled)) ||
                    ((zcPurchaseFlow || zcFundingSourceFlow) && ParkingSessionUtils.getOperatorSettings().isOnlyOneValidPaymentMethod(
                    0, zcPurchaseFlow, zcFundingSourceFlow, walletFundingCCEnabled, walletFundingPaypalEnabled))) {
                navigateBack();
            }
        } else {
            switch (requestCode) {
                case SessionHelper.ADD_PAYMENT_CARD:
                    // After a card is added, the picker matching the method chosen earlier
                    // reopens. A result code equal to PICK_CARD also reopens the card picker.
                    if (resultCode == RESULT_OK) {
                        switch (paymentMethod) {
                            case ZONE_CASH:
                                onZoneCashButtonClick(null);
                                break;
                            case CARD:
                                launchCardPickActivity();
                                break;
                        }
                    } else if (resultCode == SessionHelper.PICK_CARD) {
                        launchCardPickActivity();
                    }
                    break;
                case SessionHelper.ADD_PAYPAL:
                    if (resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) {
                        AppData.setBoolean("PAYPAL_APPROVED", true);
                        onPayUsingPaypalButtonClick(null);
                    } else if ((resultCode == SessionHelper.ADD_PAYPAL_ERROR) && (data != null)) {
                        String error = data.getStringExtra("error");
                        // When the error extra is missing, the access-denied text is shown
                        // instead.
                        if (error == null) {
                            error = Strings.get(R.string.paypal_add_access_denied);
                        } else {
                            error = data.getStringExtra("error");
                        }
                        ViewUtils.alert(PaymentMethodActivity.this, Strings.get(R.string.paypal_add_error), error);
                    }
                    break;
                case SessionHelper.PICK_CARD:
                    PCard card = data.getParcelableExtra("card");

                    // If paying to buy a zone cash offer
                    if (zcPurchaseFlow) {
                        confirmSelection(PRestService.Constants.BILLING_TYPE_CC, card);
                    }
                    // Else standard parking payment process.
                    else {
                        // An empty card id means no usable card was picked, so the method returns
                        // without starting parking.
                        if ("".equals(card.getId())) {
                            // Do nothing.
                            return;
                        }
                        Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_CC);
                        Session.setValidationCode(null);
                        // The card id must be set on the helper before startParking uses it.
                        sessionHelper.setCardId(card.getId());
                        sessionHelper.startParking();
                    }
                    break;
                case SessionHelper.PICK_ZONE_CASH:
                case SessionHelper.PICK_FAMILY:
                    String zoneCashId = data.getExtras().getString("zoneCashId");
                    // A missing zoneCashId means nothing was chosen; the method returns before any
                    // session state changes.
                    if (zoneCashId == null) {
                        return;
                    }

                    String offerId = data.getExtras().getString("offerId");
                    // The offer id is optional and is passed on only when the picker returned one.
                    if (offerId != null) {
                        sessionHelper.setOfferId(offerId);
                    }

                    Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_ZONE_CASH);
                    Session.setValidationCode(null);
                    sessionHelper.setZoneCashId(zoneCashId);

                    // Only family-account picks record a family id; zone cash picks leave the
                    // current family id untouched.
                    if (requestCode == SessionHelper.PICK_FAMILY) {
                        Session.setCurrentFamilyId(data.getExtras().getString("currentFamilyId"));
                    }

                    sessionHelper.startParking();
                    break;
            }
        }
    }

    private void setWalletFundingSourceToPayPal() {

        showSpinner(Strings.get(R.string.loading));
        HashMap<String, String> addZoneCashPostParams = new HashMap<String, String>() {

            {
                put("zoneCashId", zoneCashAccount.getId());
                put("billingTypeId", PRestService.Constants.BILLING_TYPE_PAYPAL); // paypal
            }
        };
        // On success, the account's detail screen opens and this screen finishes; the detail
        // screen's fastPassFlow extra comes from the "fastPassFundingFlow" parameter. On failure,
        // the spinner is hidden and the API error is shown.
        PRestService.changeZoneCashFundingSource(addZoneCashPostParams, response -> {
            hideSpinner();
            Intent i = new Intent(PaymentMethodActivity.this, ZoneCashDetailActivity.class);
            i.putExtra("zoneCashAccountId", zoneCashAccount.getId());
            i.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));
            if (skipZoneCashList) {
                i.putExtra("skipZoneCashList", true);
            }
            startActivity(i);
            finish();
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response);
        });
    }

    private void confirmSelection(String billingTypeId, final PCard card) {

        String message, title;
        // PayPal and card purchases get different title and message strings; the message embeds
        // offerBuyAmount and offerValue from activityParams, converted from cents.
        title = Strings.get(PRestService.Constants.BILLING_TYPE_PAYPAL.equals(billingTypeId) ? R.string.zcp_zone_cash_paypal_confirmation_title : R.string.zcp_zone_cash_confirmation_title);
        message = Strings.get(PRestService.Constants.BILLING_TYPE_PAYPAL.equals(billingTypeId) ? R.string.zco_paypal_buy_confirm : R.string.zco_buy_confirm, ViewUtils.getDollarsFromCents(
                activityParams.getString("offerBuyAmount")), ViewUtils.getDollarsFromCents(activityParams.getString("offerValue")));
        // Answering yes buys the offer with the card, which is null for PayPal; answering no
        // cancels the transaction.
        PDialog dialog = new PDialog(PaymentMethodActivity.this, title, message, () -> purchaseZoneCashOffer(card), () -> {
            ParkingSessionUtils.cancelTransaction(null);
        });
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    private void purchaseZoneCashOffer(PCard card) {

        // In the fast-pass flow the offer id comes from the "offerid" parameter, otherwise from
        // the intent extra. A non-null card means a card billing type with its id; a null card
        // means PayPal with no card id.
        Utils.purchaseZoneCashOffer(activityParams.getBoolean("fastPassFlow", false) ? activityParams.getString("offerid") : currentOfferId,
                (card != null) ? PRestService.Constants.BILLING_TYPE_CC : PRestService.Constants.BILLING_TYPE_PAYPAL, (card != null) ? card.getId() : null, activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"), response -> {
                    if (activityParams.getBoolean("fastPassFlow", false)) {
                        try {
                            // The response's zone cash list is searched for the entry whose offer
                            // id matches the requested one. A match shows the purchase alert,
                            // whose OK restarts from FastPassActivity; if nothing matches, no
                            // message is shown.
                            JSONArray zoneCash = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");
                            for (int i = 0; i < zoneCash.length(); i++) {
                                if (zoneCash.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                                    ViewUtils.alert(PaymentMethodActivity.this, Strings.get(R.string.zcp_zone_cash_purchased_title),
                                            Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(
                                                    activityParams.getString("buyamountincents"))), () -> {
                                        Router.goFromRoot(FastPassActivity.class);
                                    });
                                    break;
                                }
                            }
                            return;
                        } catch (JSONException e) {
                            // A response lacking the expected structure shows the generic API
                            // error.
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    } else {
                        // Outside fast pass, the caller receives RESULT_OK after the purchase
                        // succeeds.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
    }

}
