/*
 * Collects a family group name, an owner email and a funding wallet, validates them and asks the
 * server to create the family account. The wallet is picked in ZoneCashAccountListActivity, which
 * is started with the typed name and email; init reads those same keys back from the extras, along
 * with the wallet JSON and card type. setWalletText then labels the wallet button.
 * onCreateFamilyBtnClick checks the fields in order, createFamily posts on a worker thread, and
 * parseCreateFamilyResponse reports on the UI thread, returning to FamilyAccountSelectActivity on
 * success.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountCreateActivity extends PActivity {

	/**
	 * The card type is lowercased in setWalletText, and a null or unrecognised value leaves the
	 * button without an icon.
	 */
	private String cardType;
	
	/**
	 * Becomes true only when a "wallet" extra arrives, and onCreateFamilyBtnClick refuses to
	 * create the family while it is false.
	 */
	private boolean walletAdded = false;
	
	/**
	 * Raw JSON of the chosen wallet: its "offer"."name" labels the add button and its "id" is sent
	 * when the family is created.
	 */
	private String walletData;

	private EditText nameBox;
	
	private EditText emailBox;

	private ProgressDialog processDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_create);

		super.setupUI(findViewById(R.id.parent));

		init();
	}
	
	private void init() {
		nameBox = (EditText) findViewById(R.id.createFamilyNameTextBox);
		emailBox = (EditText) findViewById(R.id.createFamilyEmailTextBox);

		processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving));
		
		// The stored email pre-fills the box, but a "familyEmail" extra read further down replaces
		// it.
		if (AppData.has("EMAIL_ADDRESS")) {
			emailBox.setText(AppData.getString("EMAIL_ADDRESS"));
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("cardType")) {
				cardType = extras.getString("cardType");
			}
			if (extras.containsKey("wallet")) {
				// The flag is set before parsing, so it stays true even when the wallet JSON fails
				// to parse; in that case the button text simply stays unchanged.
				walletAdded = true;
				walletData = extras.getString("wallet");
				try {
					JSONObject walletJson = new JSONObject(walletData);
					setWalletText(walletJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (extras.containsKey("familyName")) {
				String name = extras.getString("familyName");
				nameBox.setText(name);
			}
			if (extras.containsKey("familyEmail")) {
				String email = extras.getString("familyEmail");
				emailBox.setText(email);
			}
		}
	}

	private void setWalletText(JSONObject walletJson) {
		Button addBtn = (Button)findViewById(R.id.createFamilyWalletAddBtn);
		try {
			JSONObject offerJson = walletJson.getJSONObject("offer");
			String title = offerJson.getString("name");
			addBtn.setText(title);

			// With no card type, the button shows only the offer name and any left icon is
			// cleared.
			if (cardType == null) {
				addBtn.setCompoundDrawables(null, null, null, null);
				return;
			}

			switch (cardType.toLowerCase()) {
				case "visa":
					Drawable visaImage = getResources().getDrawable(R.drawable.card_visa);
					if (visaImage != null) {
						// The icon is drawn at half its intrinsic size, e.g. 80x50 becomes 40x25.
						// sd.getDrawable() returns this same image, so these bounds are the ones
						// the button uses.
						visaImage.setBounds(0, 0, (int) (visaImage.getIntrinsicWidth() * 0.5), (int) (visaImage.getIntrinsicHeight() * 0.5));
						ScaleDrawable sd = new ScaleDrawable(visaImage, 0, visaImage.getIntrinsicWidth(), visaImage.getIntrinsicHeight());
						addBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
					}
					break;
				case "mastercard":
					Drawable masterCardImage = getResources().getDrawable(R.drawable.card_mastercard);
					if (masterCardImage != null) {
						masterCardImage.setBounds(0, 0, (int) (masterCardImage.getIntrinsicWidth() * 0.5), (int) (masterCardImage.getIntrinsicHeight() * 0.5));
						ScaleDrawable sd = new ScaleDrawable(masterCardImage, 0, masterCardImage.getIntrinsicWidth(), masterCardImage.getIntrinsicHeight());
						addBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
					}
					break;
				case "americanexpress":
					Drawable amexImage = getResources().getDrawable(R.drawable.card_amex);
					if (amexImage != null) {
						amexImage.setBounds(0, 0, (int) (amexImage.getIntrinsicWidth() * 0.5), (int) (amexImage.getIntrinsicHeight() * 0.5));
						ScaleDrawable sd = new ScaleDrawable(amexImage, 0, amexImage.getIntrinsicWidth(), amexImage.getIntrinsicHeight());
						addBtn.setCompoundDrawables(sd.getDrawable(), null, null, null);
					}
					break;
				// Any other card type clears the icon.
				default:
					addBtn.setCompoundDrawables(null, null, null, null);
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void selectFamilyWallet() {
		String name = nameBox.getText().toString();
		String email = emailBox.getText().toString();
		// The current name and email travel with the familyFlow flag, and init reads them back
		// later under the "familyName" and "familyEmail" keys.
		Intent intent = new Intent(this, ZoneCashAccountListActivity.class);
		intent.putExtra("familyFlow", true);
		intent.putExtra("familyName", name);
		intent.putExtra("familyEmail", email);
		startActivity(intent);
	}
	
	public void onAddWalletBtnClick(View v) {
		selectFamilyWallet();
	}
	
	private boolean checkFamilyName(String name) {
		// Only emptiness is checked, so a name made of spaces passes.
		return name.length() > 0;
	}
	
	private boolean checkFamilyEmail(String email) {
		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(emailPattern);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	private void createFamily() {
        // The name is read on the UI thread before the worker starts.
        String familyName = nameBox.getText().toString();

		processDialog.show();
		new Thread(() -> {
			try {
				// walletData is non-null here only because onCreateFamilyBtnClick calls
				// createFamily after walletAdded is true.
				JSONObject walletJson = new JSONObject(walletData);
				String walletId = walletJson.getString("id");
				String ownerEmail = ((EditText)findViewById(R.id.createFamilyEmailTextBox)).getText().toString();
				PResponse pResponse = PRestService.createFamilyAccount(familyName, walletId, ownerEmail);
                parseCreateFamilyResponse(pResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}).start();
	}

    private void parseCreateFamilyResponse(PResponse pResponse) {
        // This runs from the worker thread, so the dialog and alerts are posted to the UI thread;
        // any exception while dismissing the dialog is ignored.
        runOnUiThread(() -> {
            try {
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
            } catch (Exception e) {}
            JSONObject jsonObject = pResponse.response;
            try {
                int status = jsonObject.getInt("status");
                // Success shows an alert whose callback is navigateBack. Any other status shows
                // the API error, using the duplicate-name texts as the title and message.
                if (status == StatusCodes.SUCCESS) {
                    ViewUtils.alert(FamilyAccountCreateActivity.this,
                            Strings.get(R.string.fac_account_created_title),
                            Strings.get(R.string.fac_account_created_message),
                            FamilyAccountCreateActivity.this::navigateBack);
                } else {
                    ViewUtils.showApiErrorMessage(jsonObject,
                            Strings.get(R.string.fac_invalid_group_name_duplicate_title),
                            Strings.get(R.string.fac_invalid_group_name_duplicate_message));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

	public void onCreateFamilyBtnClick(View v) {
		// The checks run in order: blank name, blank email, email format, then missing wallet.
		// Only the first failure shows an alert.
		boolean nameValid = checkFamilyName(nameBox.getText().toString());
		String email = emailBox.getText().toString();
		boolean emailValid = checkFamilyEmail(email);
		if (!nameValid) {
			ViewUtils.alert(this, Strings.get(R.string.fac_invalid_group_name_title), Strings.get(R.string.fac_invalid_group_name_blank_message));
		} else if (email.length() == 0) {
			ViewUtils.alert(this, Strings.get(R.string.fac_invalid_email_title), Strings.get(R.string.fac_invalid_email_blank_message));
		} else if (!emailValid) {
			ViewUtils.alert(this, Strings.get(R.string.fac_invalid_email_title), Strings.get(R.string.fac_invalid_email_message));
		} else if (!walletAdded) {
			ViewUtils.alert(this, Strings.get(R.string.fac_invalid_funding_source_title), Strings.get(R.string.fac_invalid_funding_source_message));
		} else {
			createFamily();
		}
	}

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
