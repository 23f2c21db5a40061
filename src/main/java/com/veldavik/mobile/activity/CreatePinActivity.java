package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Collects a four digit PIN twice, then creates a parker or resets the PIN in the reset flow, and
 * logs in.
 */
public class CreatePinActivity extends PActivity {

    private EditText pinTextBox;
    private EditText confirmPinTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_pin);

        // Components are hidden while labels are set, so reset-flow text does not appear after the
        // default text.
        this.hideComponents();
        setupUI(findViewById(R.id.parent));
        this.initComponents();
        this.showComponents();
    }

    /**
     * Sets the text for the labels and creates two {@link TextWatcher} objects for the EditText elements. We automatically focus the
     * second input once the first one has 4 digits, and automatically hide the keyboard once the second input has 4 digits.
     */
    private void initComponents() {
        pinTextBox = findViewById(R.id.pinTextBox);
        pinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an exact length of four moves focus; there is no check here that the
                // characters are digits.
                if (s.length() == 4) {
                    confirmPinTextBox.requestFocus();
                }
            }
        });

        confirmPinTextBox = findViewById(R.id.confirmPinTextBox);
        confirmPinTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 4) {
                    hideKeyboard();
                }
            }
        });

        this.setViewText(findViewById(R.id.createPinPromptLabel), Strings.get(R.string.cpw_create_label));
        if (this.activityParams.getBoolean("isPinResetFlow", false)) {
            this.setViewText(findViewById(R.id.createPinButton), Strings.get(R.string.cpw_reset_pin));
            this.setViewText(findViewById(R.id.pinExplanation), Strings.get(R.string.cpw_why_reset));
            this.setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.rpna_title));
        }
    }

    /**
     * Get the PINs entered by the parker. If they are valid, we continue the process to save the parker. If they don't match, an
     * alert is shown. Otherwise, an alert is shown as well.
     *
     * @param view The current {@link View} the user is pressing.
     */
    public void onCreatePinButtonClick(View view) {
        String pin = pinTextBox.getText().toString();
        String confirmPin = confirmPinTextBox.getText().toString();

        // Both entries must be four characters before equality is checked; either failure clears
        // both fields.
        if (pin.length() == 4 && confirmPin.length() == 4) {
            if (pin.equals(confirmPin)) {
                this.saveOrUpdateParker();
            } else {
                ViewUtils.alert(this, Strings.get(R.string.cpw_try_again_title), Strings.get(R.string.cpw_try_again_message), this::clearInput);
            }
        } else {
            ViewUtils.alert(this, Strings.get(R.string.cpw_no_pin_title), Strings.get(R.string.cpw_no_pin_message), this::clearInput);
        }
    }

    /**
     * Remove input from {@link EditText} elements and set the focus of the virtual keyboard on the first {@link EditText}.
     */
    private void clearInput() {
        this.pinTextBox.setText("");
        this.confirmPinTextBox.setText("");
        this.setFocusShowKeyboard(this.pinTextBox);
    }

    /**
     * Show the progress spinner and either update the parker's PIN (PIN reset flow) or save a new parker.
     */
    private void saveOrUpdateParker() {
        // The spinner is hidden by the error handlers or after login, not when the save succeeds.
        showSpinner(Strings.get(R.string.cpw_saving_pin));
        if (this.activityParams.getBoolean("isPinResetFlow", false)) {
            this.updateParker();
        } else {
            this.saveParker();
        }
    }

    /**
     * Save the parker account
     */
    private void saveParker() {
        PRestService.saveParker(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            if (activityParams.containsKey("emailAddress")) {
                put("emailAddress", activityParams.getString("emailAddress"));
            } else {
                // In the phone path the number comes from stored app data set during verification,
                // while the prefix comes from the activity params.
                put("prefix", activityParams.getString("phonePrefix", ""));
                put("phone", AppData.getString("PHONE_NUMBER"));
            }
        }}, response -> {
            try {
                AppData.setString("PARKER_ID", response.getJSONObject("data").getString("parkerid"));
                AppData.setBoolean("HAS_PIN", true);
                this.logInWithPin(this.pinTextBox.getText().toString());

            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Update the parker's pin.
     */
    private void updateParker() {
        PRestService.updateParkerPin(new HashMap<String, String>() {{
            put("pinCode", pinTextBox.getText().toString());
            // The bypass id is sent only when it is non-empty.
            if (!"".equals(activityParams.getString("pinResetBypassId", ""))) {
                put("pinResetBypassId", activityParams.getString("pinResetBypassId", ""));
            }
        }}, response -> {
            // A successful reset clears the stored login attempt count.
            AppData.remove("LOGIN_ATTEMPTS");
            AppData.setBoolean("HAS_PIN", true);
            this.logInWithPin(this.pinTextBox.getText().toString());
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Logs the parker in and navigates them forward appropriately.
     * @param pinCode the pin code to login with.
     */
    private void logInWithPin(String pinCode) {
        LoginUtils.logInWithPin(pinCode, () -> {
            hideSpinner();
            // Zonecash-only operators skip the success dialog for new accounts, but a PIN reset
            // always shows it.
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !this.activityParams.getBoolean("isPinResetFlow", false)) {
                LoginUtils.loginComplete();
            } else {
                this.showSuccessDialog(LoginUtils::loginComplete);
            }
        }, () -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage();
        }, () -> {
            hideSpinner();
            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1 && !this.activityParams.getBoolean("isPinResetFlow", false)) {
                Router.goFromRoot(LoginActivity.class);
            } else {
                this.showSuccessDialog(() -> Router.goFromRoot(LoginActivity.class));
            }
        });
    }

    /**
     * Alerts the user about one of two possible scenarios.<br>
     * <ul>
     *     <li>The account was created successfully (meaning this PIN was created for a new account).</li>
     *     <li>The PIN was reset successfully (meaning a new PIN was created for an existing account).</li>
     * </ul>
     */
    private void showSuccessDialog(Runnable runnable) {
        String title = Strings.get(R.string.cpw_account_created_title);
        String message = Strings.get(R.string.cpw_account_created_message);
        if (this.activityParams.getBoolean("isPinResetFlow", false)) {
            title = Strings.get(R.string.cpw_success_title);
            message = Strings.get(R.string.cpw_success_message);
        }
        ViewUtils.alert(this, title, message, runnable);
    }
}
