/*
 * Shows a dispute form for one parking entry, with the parker's account details loaded from the
 * server. onCreate finds the views, reads the entry id from the extras, and then starts the load;
 * the order matters because loadData shows a dialog that initComponents creates. The account
 * request and the dispute request each run on a new background thread, and their parse methods
 * post label updates to the UI thread. On send, the citation and email are checked, then one of
 * two request overloads is chosen, and the result dialog navigates back when its callback runs.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ParkerDisputeActivity extends PActivity {

    /**
     * Read from the parkerentryid extra; stays null when the extra is missing, and is then sent
     * and shown as null.
     */
    private String parkerEntryId;
    private TextView nameText, passportIdText, phonenumber, emailText, sessionNumberText;
    private EditText emailTextBox, citationIdentifier, commentsTextBox;
    /**
     * One dialog covers loading the account and the other covers sending the dispute.
     */
    private ProgressDialog progressDialog, loadProgressDialog;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_dispute);
        setupUI(findViewById(R.id.parent));
       
        initComponents();
        loadData();
    }
	
	private void initComponents() {

        Bundle parameters = getIntent().getExtras();
    	if (parameters != null && parameters.containsKey("parkerentryid")) {
            parkerEntryId = parameters.getString("parkerentryid");
        }

        LinearLayout emailView = (LinearLayout) findViewById(R.id.emailView);
        emailTextBox = (EditText) findViewById(R.id.emailTextBox);
        citationIdentifier = (EditText) findViewById(R.id.citationIdentifier);
        commentsTextBox = (EditText) findViewById(R.id.commentsTextBox);

        progressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pd_send_progress_message));
        loadProgressDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details));

        // The email box is shown only when no email address is stored; otherwise sending falls
        // back to the email label filled from the account data.
        if(!AppData.has("EMAIL_ADDRESS")){
            emailView.setVisibility(View.VISIBLE);
        }else{
            emailView.setVisibility(View.GONE);
        }

        nameText = (TextView) findViewById(R.id.parkername);
        passportIdText = (TextView) findViewById(R.id.parkerid);
        phonenumber = (TextView) findViewById(R.id.parkerphone);
        emailText = (TextView) findViewById(R.id.parkeremail);
        sessionNumberText = (TextView) findViewById(R.id.parkersessionnumber);
	}

    private void loadData() {
        loadProgressDialog.show();
        // The request runs off the main thread, and parseLoadResponse also runs on that worker
        // thread.
        new Thread(() -> parseLoadResponse(PRestService.getAccountInfo())).start();
    }

    private void parseLoadResponse(PResponse response) {

        JSONObject json = response.response;

        // A null response body is reported as an API error.
        if (json != null) {
            try {
                if (json.getInt("status") == StatusCodes.SUCCESS) {
                    JSONObject data = json.getJSONObject("data");
                    // Null JSON fields become empty strings, so their labels show blank rather
                    // than "null".
                    String firstName = data.isNull("firstname") ? "" : data.getString("firstname");
                    String lastName = data.isNull("lastname") ? "" : data.getString("lastname");
                    String phone = data.isNull("phonenumber") ? "" : data.getString("phonenumber");
                    String email = data.isNull("emailaddress") ? "" : data.getString("emailaddress");

                    runOnUiThread(() -> {
                        // Only the first name is trimmed; "Ana " and "Berg" give "Ana Berg", and
                        // two empty names give a single space.
                        nameText.setText(firstName.trim() + " " + lastName);
                        passportIdText.setText(AppData.getString("PARKER_ID"));
                        phonenumber.setText(PhoneNumberUtils.formatPhoneNumber(phone));
                        emailText.setText(email);
                        sessionNumberText.setText(parkerEntryId);
                        dismissLoadDialog();
                    });

                } else {
                    // The error paths dismiss the dialog and show the message from the worker
                    // thread; dismissLoadDialog swallows any exception from the dismiss.
                    dismissLoadDialog();
                    ViewUtils.showApiErrorMessage(json);
                }
            } catch (JSONException ex) {
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        } else {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void dismissLoadDialog() {
        try {
            if(loadProgressDialog !=null && loadProgressDialog.isShowing()) {
                loadProgressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    public void onSendButtonClick(View view) {
        String email = emailTextBox.getText().toString();

        // An empty email box falls back to the email shown from the loaded account.
        if(email.length() == 0){
            email = emailText.getText().toString();
        }

        String citation = citationIdentifier.getText().toString();
        String comments =  commentsTextBox.getText().toString();

        // The citation is checked before the email; the final branch runs only when an empty email
        // passes validateEmail, and it uses the overload that sends no email.
        if (!checkCitationNumber(citation)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text),
                    Strings.get(R.string.ph_dispute_missing_ticket_message));
        } else if (!ViewUtils.validateEmail(email)) {
            ViewUtils.alert(this, Strings.get(R.string.pfw_header_text),
                    Strings.get(R.string.ph_dispute_missing_email_message));
        } else if (email.length() > 0) {
            disputeTicket(email, citation, comments);
        } else {
            disputeTicket(citation, comments);
        }
    }

    private void disputeTicket(final String email, final String ticket, final String comments) {
        progressDialog.show();
        new Thread(() -> parseResponse(PRestService.parkerDispute(parkerEntryId, ticket, comments, email))).start();
    }

    private void disputeTicket(final String ticket, final String comments) {
        progressDialog.show();
        new Thread(() -> parseResponse(PRestService.parkerDispute(parkerEntryId, ticket, comments))).start();
    }
    
    private boolean checkCitationNumber(String ticketNumber) {
        // Only emptiness is checked, so a citation made of spaces is accepted.
        return ticketNumber.length() > 0;
    }

    private void parseResponse(PResponse response) {

        // The send dialog is dismissed before the response is examined, so it closes on every
        // outcome.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {}

        JSONObject json = response.response;

        if (json != null) {
            try {
                if (json.getInt("status") == StatusCodes.SUCCESS) {
                    // Every status other than success is shown with the already-submitted title
                    // and message; both outcomes navigate back through the callback.
                    ViewUtils.showApiErrorMessage(json,
                            Strings.get(R.string.ph_dispute_ticket_title),
                            Strings.get(R.string.ph_dispute_ticket_message),
                            this::navigateBack);
                } else {
                    ViewUtils.showApiErrorMessage(json,
                            Strings.get(R.string.ph_dispute_already_submitted_title),
                            Strings.get(R.string.ph_dispute_already_submitted_message),
                            this::navigateBack);
                }
            } catch (JSONException ex) {
                // A malformed body falls back to the message helper that takes only the JSON.
                ViewUtils.showApiErrorMessage(json);
            }
        } else {
            ViewUtils.showApiErrorMessage();
        }
    }

    @Override
    public void setDialogsToNull() {
        // Once these are null, the null checks in dismissLoadDialog and parseResponse skip
        // dismissing either dialog.
        progressDialog = null;
        loadProgressDialog = null;
    }
}
