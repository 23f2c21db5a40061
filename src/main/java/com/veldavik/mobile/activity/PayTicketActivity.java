/*
 * Lets the user enter a ticket number, looks the ticket up on the server, shows its amount for
 * confirmation and then pays it. onSendButtonClick stores the typed text in citationNumber and
 * runs the "queryticket" call on a background thread. The response comes back to
 * parseQueryResponse on the UI thread. On success, the confirmation dialog's positive action runs
 * "payticket" the same way, and parsePayResponse reports the outcome. Both calls build their
 * parameters in ticketParams from the shared citationNumber field, so the lookup must set that
 * field before payment.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class PayTicketActivity extends PActivity {

    /**
     * Server error codes, compared as strings against the response's "errorcode" field; each one
     * selects a title and message pair in both parse methods.
     */
    private static final String		ERR_TICKET_NOT_FOUND	= "1101";
    private static final String		ERR_TICKET_NOT_PAYABLE	= "1102";
    private static final String		ERR_TICKET_EXPIRED		= "1103";
    private static final String		ERR_TICKET_PAID			= "1104";

    /**
     * Overwritten on each send click and read later by ticketParams and the confirmation text, so
     * the payment uses the number from the most recent lookup.
     */
    private String					citationNumber;
    private EditText				citationNumberTextBox;
    /**
     * Created once in initComponents and cleared by setDialogsToNull, which is why
     * dismissProgressDialog checks for null.
     */
    private ProgressDialog			progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_ticket);

        // Setup auto-hiding keyboard
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {

        citationNumberTextBox = (EditText) findViewById(R.id.citationNumberTextBox);

        progressDialog = ViewUtils.createProgressDialog(PayTicketActivity.this, Strings.get(R.string.pt_verifying_ticket));

    }

    public void onSendButtonClick(View view) {

        citationNumber = citationNumberTextBox.getText().toString();
        // Only a zero-length entry is rejected, with a toast and no request; any other text,
        // including spaces, is sent as typed.
        if ((citationNumber.length() <= 0)) {
            ViewUtils.toast(PayTicketActivity.this, Strings.get(R.string.pt_empty_message), Toast.LENGTH_SHORT);
        } else {
            progressDialog.show();
            // The lookup runs off the UI thread; its result is shown on it.
            new Thread(() -> {
                PResponse response = PRestService.callApiFunction("queryticket", ticketParams());
                // Parsing is posted back to the UI thread because it dismisses the progress dialog
                // and shows dialogs.
                runOnUiThread(() -> parseQueryResponse(response));
            }).start();
        }
    }

    private void parseQueryResponse(PResponse mapiResponse) {

        // Dismissing first clears the spinner on every path below, including the error ones.
        dismissProgressDialog();
        JSONObject response = mapiResponse.response;
        if (response != null) {
            try {
                // getInt throws JSONException when "status" is missing, which lands in the catch
                // and shows the generic error.
                if (response.getInt("status") == StatusCodes.SUCCESS) {
                    // Show dialog to verify with user prior to attempting
                    // payment.
                    JSONObject data = new JSONObject(response.getString("data"));
                    String confirmMessage = Strings.get(R.string.pt_ticket_number) + " " + citationNumber + "\n";
                    // optInt yields 0 when "amountincents" is absent, so the dialog shows a zero
                    // amount instead of failing.
                    String value = ViewUtils.getDollarsFromCents(data.optInt("amountincents"));
                    confirmMessage += Strings.get(R.string.pt_ticket_amount) + " " + value + "\n";
                    showConfirmationMessage(confirmMessage);
                } else {
                    // An error code outside the four known ones leaves title and message empty
                    // when they reach showApiErrorMessage.
                    String title = "";
                    String message = "";
                    String errorCode = response.getString("errorcode");
                    switch (errorCode) {
                        case ERR_TICKET_NOT_FOUND:
                            title = Strings.get(R.string.pt_not_found_title);
                            message = Strings.get(R.string.pt_not_found_message);
                            break;
                        case ERR_TICKET_NOT_PAYABLE:
                            title = Strings.get(R.string.pt_not_payable_title);
                            message = Strings.get(R.string.pt_not_payable_message);
                            break;
                        case ERR_TICKET_EXPIRED:
                            title = Strings.get(R.string.pt_expired_title);
                            message = Strings.get(R.string.pt_expired_message);
                            break;
                        case ERR_TICKET_PAID:
                            title = Strings.get(R.string.pt_already_paid_title);
                            message = Strings.get(R.string.pt_already_paid_message);
                            break;
                        default:
                            break;
                    }

                    // navigateBack is passed as the action to run from the error dialog.
                    ViewUtils.showApiErrorMessage(response, title, message, this::navigateBack);
                }
            } catch (JSONException t) {
                ViewUtils.showApiErrorMessage();
            }

        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    /**
     * The typed ticket number, and the history entry the screen was opened from.
     */
    private HashMap<String, String> ticketParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("ticketnumber", citationNumber);
        // Falls back to an empty string when the screen was opened without a "parkerentryid"
        // parameter.
        params.put("parkerentryid", activityParams.getString("parkerentryid", ""));
        return params;
    }

    private void showConfirmationMessage(String confirmMessage) {

        PDialog dialog = new PDialog(PayTicketActivity.this, Strings.get(R.string.pt_confirmation_title), confirmMessage,
                () -> new Thread(() -> {
                    PResponse response = PRestService.callApiFunction("payticket", ticketParams());
                    runOnUiThread(() -> parsePayResponse(response));
                }).start(), null);
        dialog.setPositiveButtonText(Strings.get(R.string.pt_ok_confirmation));
        dialog.show();
    }

    protected void parsePayResponse(PResponse mapiResponse) {

        // No progress dialog is shown for the payment, so this call does nothing unless the lookup
        // spinner is still up.
        dismissProgressDialog();
        JSONObject response = mapiResponse.response;
        if (response != null) {
            try {
                if (response.getInt("status") == StatusCodes.SUCCESS) {
                    // On success, confirming the alert leaves the screen through navigateBack.
                    ViewUtils.alertOkCancel(PayTicketActivity.this, Strings.get(R.string.pt_success_title), Strings.get(R.string.pt_success_message), this::navigateBack, null);
                } else {
                    String title = "";
                    String message = "";
                    String errorCode = response.getString("errorcode");
                    switch (errorCode) {
                        case ERR_TICKET_NOT_FOUND:
                            title = Strings.get(R.string.pt_not_found_title);
                            message = Strings.get(R.string.pt_not_found_message);
                            break;
                        case ERR_TICKET_NOT_PAYABLE:
                            title = Strings.get(R.string.pt_not_payable_title);
                            message = Strings.get(R.string.pt_not_payable_message);
                            break;
                        case ERR_TICKET_EXPIRED:
                            title = Strings.get(R.string.pt_expired_title);
                            message = Strings.get(R.string.pt_expired_message);
                            break;
                        case ERR_TICKET_PAID:
                            title = Strings.get(R.string.pt_already_paid_title);
                            message = Strings.get(R.string.pt_already_paid_message);
                            break;
                        default:
                            break;
                    }
                    ViewUtils.showApiErrorMessage(response, title, message, this::navigateBack);
                }
            } catch (JSONException t) {
                ViewUtils.showApiErrorMessage();
            }

        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissProgressDialog() {

        // Any exception from dismiss is caught and ignored, so a dialog whose window is already
        // gone does not crash the screen.
        try {
            if ((progressDialog != null) && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {}

    }

    @Override
    public void setDialogsToNull() {

        // Once this is null, later dismissProgressDialog calls skip the dialog entirely.
        progressDialog = null;
    }

}
