/*
 * Runs the screen where the user enters a three-digit code sent by email, SMS or voice call.
 * initComponents picks the description text from the "verificationMethod" parameter and watches
 * the field for a valid code. The verify button either sends the code through verifyCode or shows
 * an alert that empties the field. A successful reply stores the verification key and the email
 * address or phone number in AppData. When the server reports an existing PIN, it also stores the
 * parker id and HAS_PIN before navigateForward runs, which reads that flag.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeVerificationActivity extends PActivity {

    private EditText codeTextBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        setupUI(findViewById(R.id.parent));
        this.initComponents();
    }

    @Override
    public void navigateForward() {

        // HAS_PIN comes from AppData, which verifyCode sets to true only when the server reports
        // "haspin". Otherwise the user is sent to create a PIN, carrying over the email address,
        // or else the phone prefix, or nothing if neither parameter is present.
        if (AppData.getBoolean("HAS_PIN")) {
            Router.goFromRoot(LoginActivity.class);
        } else {
            Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                if (activityParams.containsKey("emailAddress")) {
                    put("emailAddress", activityParams.getString("emailAddress"));
                } else if (activityParams.containsKey("phonePrefix")) {
                    put("phonePrefix", activityParams.getString("phonePrefix"));
                }
            }});
        }
    }

    public void onVerifyButtonClick(View view) {
        if (this.isCodeValid()) {
            this.verifyCode();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), this::clearCode);
        }
    }

    /**
     * Sets the description label text for the verification method and sets up the code field.
     */
    private void initComponents() {
        switch (activityParams.getString("verificationMethod", "")) {
            case "EMAIL":
                // The literal token "EMAIL" in the localized text is replaced with the address,
                // which is empty when the parameter is absent.
                setViewText(findViewById(R.id.descriptionLabel), Strings.get(R.string.cvw_email_whats_happening).replace("EMAIL", activityParams.getString("emailAddress", "")));
                break;
            case "SMS":
                setViewText(findViewById(R.id.descriptionLabel), Strings.get(R.string.cvw_text_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", ""))));
                break;
            case "VOICE":
                setViewText(findViewById(R.id.descriptionLabel), Strings.get(R.string.cvw_call_info, PhoneNumberUtils.formatPhoneNumber(activityParams.getString("phoneNumber", ""))));
                break;
            default:
                setViewText(findViewById(R.id.descriptionLabel), "");
                break;
        }

        codeTextBox = findViewById(R.id.codeTextBox);
        codeTextBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so the keyboard hides as soon as the field holds exactly
                // three digits. "12a" or "1234" leaves it open.
                if (isCodeValid()) {
                    hideKeyboard();
                }
            }
        });
    }

    /**
     * Verify the code with the backend and store the verification result.
     */
    private void verifyCode() {
        showSpinner(Strings.get(R.string.cvw_progress_message));

        // An email address takes precedence over a phone number. The phone number defaults to an
        // empty string, and the prefix is sent only when that parameter exists.
        PRestService.verifyCode(new HashMap<String, String>() {{
            put("code", codeTextBox.getText().toString());
            if (activityParams.containsKey("emailAddress")) {
                put("email", activityParams.getString("emailAddress"));
            } else {
                put("phoneNumber", activityParams.getString("phoneNumber", ""));
                if (activityParams.containsKey("phonePrefix")) {
                    put("phonePrefix", activityParams.getString("phonePrefix"));
                }
            }
        }}, response -> {
            hideSpinner();
            try {
                JSONObject data = (JSONObject) response.opt("data");

                // The verification key and the identifier used are saved before any navigation, so
                // the next screen can read them from AppData.
                AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
                if (activityParams.containsKey("emailAddress")) {
                    AppData.setString("EMAIL_ADDRESS", activityParams.getString("emailAddress"));
                } else {
                    AppData.setString("PHONE_NUMBER", activityParams.getString("phoneNumber", ""));
                }

                // Without a PIN the user is sent forward at once. With one, the parker id and
                // HAS_PIN are stored first, and navigateForward runs only after the success alert
                // is dismissed.
                if (!data.getBoolean("haspin")) {
                    navigateForward();
                } else {
                    AppData.setString("PARKER_ID", data.getString("parkerid"));
                    AppData.setBoolean("HAS_PIN", true);

                    ViewUtils.alert(this, Strings.get(R.string.cvw_verify_success_title), Strings.get(R.string.cvw_verify_success), this::navigateForward);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            // This failure callback is shown as an invalid code, and dismissing it empties the
            // field. The next callback shows only the generic API error.
            ViewUtils.showApiErrorMessage(error, Strings.get(R.string.cvw_invalid_code_title), Strings.get(R.string.cvw_invalid_code_message), this::clearCode);
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * @return If entered code is 3 digits
     */
    private boolean isCodeValid() {
        // The ^ and $ anchors make find() behave as a full match, so "123" passes while "0123" and
        // "12" fail.
        Pattern pattern = Pattern.compile("^[0-9]{3}$");
        Matcher matcher = pattern.matcher(codeTextBox.getText().toString());

        return matcher.find();
    }

    /**
     * Clear the input from the code field
     */
    private void clearCode() {
        this.codeTextBox.setText("");
        // Puts focus back in the field with the keyboard open so the user can retype straight
        // away.
        this.setFocusShowKeyboard(this.codeTextBox);
    }
}
