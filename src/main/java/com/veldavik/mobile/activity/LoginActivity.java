/*
 * PIN sign-in screen with a persisted count of failed tries. The count is read from AppData
 * "LOGIN_ATTEMPTS" on start, raised and saved on each failure, and removed on success. Once it
 * reaches MAX_LOGIN_ATTEMPTS, the sign-in button only shows a locked alert and the server is sent
 * a "LOCK" PIN update. A PIN reset flow picks CreatePinActivity, a help-number alert or
 * CardUpdateActivity from the reset response. The auto-login switch decides whether the PIN is
 * kept in AppData after a good sign-in.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PhoneNumberUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends PActivity {

	/**
	 * At 3 failures sign-in is blocked; the 2nd failure warns that 3 - 2 = 1 try remains.
	 */
	private static final int MAX_LOGIN_ATTEMPTS = 3;
	/**
	 * Only failures above this count get the remaining-tries warning; the first failure gets the
	 * plain error alert.
	 */
	private static final int MIN_LOGIN_ATTEMPTS = 1;

	private EditText pinTextBox;
	private ToggleSwitch loginAutoSwitch;
	/**
	 * Working copy of the persisted counter; handleFailure writes it back after each increment, so
	 * closing the screen does not reset it.
	 */
	private int loginAttempts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setupUI(findViewById(R.id.parent));

		// The logged-in flag is cleared every time this screen is created, before any sign-in
		// attempt.
		AppData.remove("USER_IS_LOGGED_IN");
		initComponents();
	}

	@Override
	public void navigateBack() {
		// With the informational flow enabled, back restarts the app rather than just closing this
		// screen.
		if(Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled")) {
			MobileApp.restart();
		} else {
			finish();
		}
	}

	private void initComponents() {
		boolean isInformationalFlowEnabled = Whitelabel.getOperatorSettings().isEnabled("informational_flow_enabled");
		// The menu and its icon are shown only in the informational flow.
		setMenuEnabled(isInformationalFlowEnabled);
		setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);

		pinTextBox = findViewById(R.id.pinTextBox);
		pinTextBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				//Hide the keyboard if the entered value is 4 digits
				if (s.length() == 4) hideKeyboard();
			}
		});

		loginAutoSwitch = ((ToggleSetting) findViewById(R.id.autoLoginToggleSetting)).getField();
		// Reloaded from storage so a count left by an earlier visit still applies here.
		loginAttempts = AppData.getInt("LOGIN_ATTEMPTS");
		PLog.i(getTag(), "current login attempts = " + this.loginAttempts);
	}

	public void onSignInButtonClick(View view) {
		// The lock check runs first, so not even a 4-character PIN is sent once the count reaches
		// 3. Otherwise exactly 4 characters submit, any other non-zero length gets the length
		// alert, and an empty box gets the empty-PIN alert.
		if(loginAttempts >= MAX_LOGIN_ATTEMPTS) {
			ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message), () -> pinTextBox.setText(""));
		} else if (pinTextBox.getText().length() == 4) {
			logInWithPin(pinTextBox.getText().toString());
		} else if (pinTextBox.getText().length() > 0) {
			ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_invalid_pin_length), this::clearInput);
		} else {
			ViewUtils.alert(this, Strings.get(R.string.lw_invalid_pin_header), Strings.get(R.string.lw_empty_pin), this::clearInput);
		}
	}

	public void beginPinResetProcess(View view) {
		showSpinner(Strings.get(R.string.loading));
		// The "data" object of the response picks the route: missing gives a generic error,
		// "bypassid" leads to PIN creation, and otherwise fleet apps get a help-number alert while
		// the rest go to card update.
		PRestService.beginPinReset(response -> {
			hideSpinner();

			try {
				final JSONObject data = response.optJSONObject("data");

				if (data == null) {
					ViewUtils.showApiErrorMessage();
				} else if (data.has("bypassid")) {
					// data.getString runs inside the map initializer; a JSONException there
					// reaches the catch below.
					final Intent intent = Router.newIntent(CreatePinActivity.class, new HashMap<String, Object>() {{
						put("isPinResetFlow", true);
						put("pinResetBypassId", data.getString("bypassid"));
					}});

					// The dialog is built on the UI thread; confirming starts CreatePinActivity
					// from the root with the bypass id.
					runOnUiThread(() -> {
						PDialog dialog = new PDialog(LoginActivity.this, Strings.get(R.string.pin_reset_bypass_title), Strings.get(R.string.pin_reset_bypass_message), () -> { Router.goFromRoot(intent); });
						dialog.setPositiveButtonText(Strings.get(R.string.continueword));
						dialog.show();
					});
				} else {
					if (Whitelabel.isFleetApp()) {
                        // The help number is formatted with the operator's country ISO code before
                        // it goes into the message.
                        String parkingOpsNumber = PhoneNumberUtils.formatPhoneNumber(MobileApp.getOperatorSettings().getHelpnumber(), Whitelabel.getOperatorSettings().getString("country_iso_code"));
						ViewUtils.alert(LoginActivity.this, Strings.get(R.string.pin_reset_bypass_request_title), Strings.get(R.string.pin_reset_bypass_request_message, parkingOpsNumber));
					} else {
						final Intent intent = Router.newIntent(CardUpdateActivity.class, new HashMap<String, Object>() {{
							put("isPinResetFlow", true);
							// False when "newCardOk" is absent, so {"cardDetails":{...}} alone
							// gives newCardOK=false.
							put("newCardOK", data.has("newCardOk") && data.getBoolean("newCardOk"));
							if (data.has("cardDetails")) {
								// Set only when "cardDetails" exists; optString gives an empty
								// string if "tail" is missing.
								put("confirmCardTail", data.getJSONObject("cardDetails").optString("tail"));
							}
						}});
						ViewUtils.alertOkCancel(LoginActivity.this, Strings.get(R.string.lw_reset_pin_title), Strings.get(R.string.lw_reset_pin_message), () -> Router.go(intent), null);
					}
				}
			} catch(JSONException ex) {
				ex.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		},  error -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(error);
		});
	}

	private void logInWithPin(String pin) {
		showSpinner(Strings.get(R.string.lw_progress_message));
		// Success and failure callbacks both hide the spinner before acting; the third callback
		// only hides it.
		LoginUtils.logInWithPin(
			pin,
			() -> {
				hideSpinner();
				loginComplete();
			},
			() -> {
				hideSpinner();
				handleFailure();
			},
			this::hideSpinner
		);
	}

	private void loginComplete() {
        // A good sign-in resets the failure count; the PIN is stored only if auto-login is on,
        // otherwise any stored PIN is removed.
        AppData.remove("LOGIN_ATTEMPTS");
		AppData.setBoolean("LOGIN_AUTOMATICALLY", loginAutoSwitch.isEnabled());
        if (loginAutoSwitch.isEnabled()) {
            AppData.setString("PIN", pinTextBox.getText().toString());
		} else {
			AppData.remove("PIN");
        }
		LoginUtils.loginComplete();
	}

	private void handleFailure() {
		loginAttempts++;
		// The count is saved before any alert, so it persists even if the screen closes now.
		AppData.setInt("LOGIN_ATTEMPTS", loginAttempts);
		AppData.remove("LOGIN_AUTOMATICALLY", "PIN");
		// Any failure turns auto-login off in storage and on the switch, the switch change going
		// through the UI thread.
		runOnUiThread(() -> loginAutoSwitch.toggle(false));

		// Trace: the 1st failure goes to the error alert, the 2nd to the warning, the 3rd to the
		// lock branch.
		if (loginAttempts >= MAX_LOGIN_ATTEMPTS) {
            // The "LOCK" PIN code is sent with empty callbacks, so the outcome is not shown to the
            // user.
            PRestService.updateParkerPin(new HashMap<String, String>() {{
                put("pinCode", "LOCK");
            }}, response -> { }, error -> { });
            ViewUtils.alert(this, Strings.get(R.string.lw_locked_title), Strings.get(R.string.lw_locked_message), () -> pinTextBox.setText(""));
		} else if (loginAttempts > MIN_LOGIN_ATTEMPTS && loginAttempts <= MAX_LOGIN_ATTEMPTS) {
			ViewUtils.alert(this, Strings.get(R.string.lw_warning_title), Strings.get(R.string.lw_warning_message, MAX_LOGIN_ATTEMPTS - loginAttempts), this::clearInput);
		} else {
			ViewUtils.alert(this, Strings.get(R.string.lw_error_title), Strings.get(R.string.lw_error_message), this::clearInput);
		}
	}

	private void clearInput() {
		// Empties the box and focuses it with the keyboard shown, ready for another try.
		pinTextBox.setText("");
		setFocusShowKeyboard(pinTextBox);
	}

}
