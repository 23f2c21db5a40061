/*
 * Trims the typed address and checks it, then asks the parker to confirm it in a yes/no dialog.
 * Only a yes requests a code of type EMAIL. The address and the method are then passed on to
 * CodeVerificationActivity.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

/**
 * Asks for the parker's email address, has the server send a verification code there, then goes
 * on to CodeVerificationActivity to enter it.
 */
public class EmailVerificationActivity extends PActivity {

    private EditText emailTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);
        setupUI(findViewById(R.id.parent));
        emailTextBox = findViewById(R.id.emailTextBox);
    }

    public void onSendCodeButtonClick(View view) {
        final String email = getEmailInput();
        // An invalid address shows an alert; closing it puts focus and the keyboard back on the
        // box.
        if (ViewUtils.validateEmail(email)) {
            confirmEmail(email);
        } else {
            ViewUtils.alert(this, Strings.get(R.string.evw_invalid_email_title), Strings.get(R.string.evw_invalid_email_message), () -> setFocusShowKeyboard(emailTextBox));
        }
    }

    private String getEmailInput() {
        return emailTextBox.getText().toString().trim();
    }

    private void confirmEmail(final String email) {
        PDialog confirmationDialog = new PDialog(
            this,
            Strings.get(R.string.mvw_please_confirm),
            Strings.get(R.string.evw_email_confirm, email),
            () -> requestVerificationCode(email),
            () -> setFocusShowKeyboard(emailTextBox)
        );

        confirmationDialog.setPositiveButtonText(Strings.get(R.string.yes));
        // The No button runs the second callback given to the dialog, which returns focus to the
        // box so the parker can correct the address.
        confirmationDialog.setNegativeButtonText(Strings.get(R.string.no));
        confirmationDialog.show();
    }

    private void requestVerificationCode(final String email) {
        showSpinner(Strings.get(R.string.mvw_progress_message, Strings.get(R.string.company_name)));
        // The service gets one success callback and two error callbacks, and it decides which
        // error callback runs. The first shows the error with the fleet membership texts as its
        // title and message. The second shows the error and then refocuses the box. Every path
        // hides the spinner.
        PRestService.requestVerificationCode(
            new HashMap<String, String>() {{
                put("email", email);
                put("type", "EMAIL");
            }},
            response -> {
                hideSpinner();
                // The address goes along so the next screen knows where the code was sent.
                Router.go(CodeVerificationActivity.class, new HashMap<String, Object>() {{
                    put("emailAddress", email);
                    put("verificationMethod", "EMAIL");
                }});
            },
            error -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(error, Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message));
            },
            error -> {
                hideSpinner();
                ViewUtils.showApiErrorMessage(error, () -> setFocusShowKeyboard(emailTextBox));
            }
        );
    }
}
