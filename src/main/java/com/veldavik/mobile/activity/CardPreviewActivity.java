/*
 * Payment-methods landing screen with two entries. A cards button appears only when card billing
 * or wallet card funding is enabled. A PayPal button starts linking, or asks to unlink when the
 * stored PAYPAL_APPROVED flag is true. Linking asks the server for a token on a background thread,
 * opens PaypalLoginActivity with it, and handles its outcome in onActivityResult, which sets the
 * flag on success. Unlinking calls the deactivate service on a background thread and removes the
 * flag on success. That AppData flag is the only record of PayPal linkage shared between these
 * steps.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CardPreviewActivity extends PActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_preview);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }



    private void initComponents() {
        setMenuEnabled(true);

        // Card billing counts as enabled only when the setting equals 1. Wallet card funding alone
        // is also enough to show the button.
        boolean parkerHasPayment =
                MobileApp.getOperatorSettings().getCardBillingEnabled() == 1 ||
                MobileApp.getOperatorSettings().isWalletFundingCCEnabled();
        setViewVisibility(findViewById(R.id.paymentCardsButton), parkerHasPayment);

        // The PayPal note is shown only when that string resource has content.
        boolean paypalNotesPresent = Strings.isPresent(R.string.cpa_paypal_notes);
        setViewVisibility(findViewById(R.id.paypalDescriptionTextView), paypalNotesPresent);
    }




    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }



    public void onPaypalButtonClick(View view) {

        // Any value other than a stored true starts linking.
        if(! AppData.getBoolean("PAYPAL_APPROVED"))
        {
            addPaypal();
        }
        else
        {
            // deactivatePaypal runs only on "Yes". The negative action is null.
            PDialog dialog = new PDialog(this, Strings.get(R.string.cpa_remove_paypal), Strings.get(R.string.cpa_remove_paypal_message), this::deactivatePaypal, null);
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        }
    }



    public void onCardsButtonClick(View view) {
        Router.go(CardListActivity.class, new HashMap<String, Object>() {{
            // This flag makes the card list show a back button instead of the menu.
            put("fromCardPreviewActivity", true);
        }});
    }


    // Callback handler for PayPal Login result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SessionHelper.ADD_PAYPAL)
        {
            // Only a success result sets the flag. An error result with null data shows nothing,
            // and an error without an "error" extra falls back to the access-denied text.
            if(resultCode == SessionHelper.ADD_PAYPAL_SUCCESS) {
                ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.paypal_add_success));
                AppData.setBoolean("PAYPAL_APPROVED", true);
            }
            else if(resultCode == SessionHelper.ADD_PAYPAL_ERROR) {
                if (data != null) {
                    String error;
                    if (data.getStringExtra("error") == null) {
                        error = Strings.get(R.string.paypal_add_access_denied);
                    } else {
                        error = data.getStringExtra("error");
                    }

                    ViewUtils.alert(this, Strings.get(R.string.paypal_add_error), error);
                }
            }
        }
    }



    private void addPaypal() {
        showSpinner(Strings.get(R.string.loading));
        // The blocking service call runs on a new thread, and the parse method then runs on that
        // same thread.
        new Thread(() -> parseAddPaypalResponse(PRestService.addPaypal())).start();
    }


    private void deactivatePaypal() {
        showSpinner(Strings.get(R.string.loading));
        new Thread(() -> parseDeactivatePaypalResponse(PRestService.deactivatePaypal())).start();
    }


    private void parseDeactivatePaypalResponse(PResponse response) {
        hideSpinner();

        JSONObject json = response.response;

        if(json != null) {
            try {
                int status = json.getInt("status");

                // Only SUCCESS clears the flag. NOT_FOUND gets the special session message only
                // when errorcode matches, and every other status shows the server's error.
                if (status == StatusCodes.SUCCESS)
                    AppData.remove("PAYPAL_APPROVED");
                else if (status == StatusCodes.NOT_FOUND) {
                    if(json.has("errorcode")) {

                        int errorCode = json.getInt("errorcode");

                        // PayPal cannot be removed while a session is ongoing
                        if(errorCode == StatusCodes.PAYPAL_ACTIVE_SESSION_ERROR)
                            ViewUtils.showApiErrorMessage(json, Strings.get(R.string.error), Strings.get(R.string.paypal_ongoing_session_error));
                        else
                            ViewUtils.showApiErrorMessage(json);
                    } else
                        ViewUtils.showApiErrorMessage(json);
                }
                else
                    ViewUtils.showApiErrorMessage(json);
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(json);
            }
        } else ViewUtils.showApiErrorMessage();
    }


    private void parseAddPaypalResponse(PResponse response) {
        hideSpinner();

        JSONObject json = response.response;

        if(json != null) {

            try {
                int status = json.getInt("status");

                if (status == StatusCodes.SUCCESS) {
                    // The login token is read from data.token and passed on to the PayPal login
                    // screen. Its result comes back under ADD_PAYPAL.
                    String token = json.getJSONObject("data").getString("token");

                    Intent intent = new Intent(CardPreviewActivity.this, PaypalLoginActivity.class);
                    intent.putExtra("token", token);
                    startActivityForResult(intent, SessionHelper.ADD_PAYPAL);
                }
                else if (status == StatusCodes.NOT_FOUND)
                    ViewUtils.showApiErrorMessage(json);
                else
                    ViewUtils.showApiErrorMessage(json);

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage(json);
            }
        } else ViewUtils.showApiErrorMessage();
    }
}
