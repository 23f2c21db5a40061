/*
 * Shows a QR code for entering gated parking, built from an operator-configured prefix plus a
 * token the server issues for the chosen payment card. Setup reads the prefix and the default
 * card; each onResume either draws the card label and requests a fresh token, or sends the user to
 * add a card when there is none. Cards chosen in the card screens come back through
 * onActivityResult and are used on the next onResume.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import net.glxn.qrgen.android.QRCode;

import org.json.JSONException;
import org.json.JSONObject;

public class GatedParkingEntryActivity extends PActivity {

	/**
	 * Filled from operator settings by getGatedSetup; it keeps its initial value if that setting
	 * cannot be read.
	 */
	private String prefix = "";
	private PCard paymentCard;
	private String qrToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gated_parking_entry);

		setupUI(findViewById(R.id.parent));

		// getGatedSetup runs before any QR code is built, so the prefix is in place when the token
		// arrives.
		getGatedSetup();
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a card, asks the user to add one. The card comes back through onActivityResult,
		// which runs before onResume when this screen returns to the front.
		if(paymentCard != null){
			setupPaymentTextView();
			setupQrCode();
		} else {
			Intent intent = new Intent(GatedParkingEntryActivity.this, CardUpdateActivity.class);
			intent.putExtra("paymentFlow", true);
			intent.putExtra("fromGatedActivity", true);
			this.startActivityForResult(intent, SessionHelper.ADD_PAYMENT_CARD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A card is taken only when both the request and the result code are ADD_PAYMENT_CARD or
		// PICK_CARD; any other result leaves paymentCard unchanged, and if it is still null
		// onResume opens the card screen again.
		if((requestCode == SessionHelper.ADD_PAYMENT_CARD || requestCode == SessionHelper.PICK_CARD ) && (resultCode == SessionHelper.ADD_PAYMENT_CARD || resultCode == SessionHelper.PICK_CARD))
			paymentCard = (PCard) data.getExtras().get("card");
	}

	private void initComponents() {
		paymentCard = Utils.getDefaultCard();
		// When opened with fromHomeActivity true, the menu is disabled and the back button shows
		// instead of the menu icon.
		setMenuEnabled(!activityParams.getBoolean("fromHomeActivity", false));
		setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
		setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);
		TextView viewHeader = (TextView) findViewById(R.id.viewHeader);
		viewHeader.setText(Strings.get(R.string.gated_parking_window_title));
	}

	private void setupPaymentTextView(){

		// Card type and tail are joined with a hyphen, such as "VISA-1234", before going into the
		// localized label.
		String paymentLabel =  String.format(Strings.get(R.string.qrgated_payment_connected_label), paymentCard.getCardType() + "-" + paymentCard.getCardTail());
		TextView textView = findViewById(R.id.gatedQrPaymentLabel);
		textView.setText(paymentLabel);

	}

	private void setupQrCode() {
		// The token is requested for the selected card's id together with the session,
		// installation and parker ids, so a changed card gets a new code on the next resume.
		PRestService.getGatedToken(AppData.getString("SESSION_KEY"),
				paymentCard.getId(),
				Utils.getInstallationId(),
				AppData.getString("PARKER_ID"),
				parkerData -> {
					String qrCode = calculateQRCode(parkerData);
					if (qrCode != null) {
						displayQRCode(qrCode);
					}
				},
				response -> ViewUtils.showApiErrorMessage(response));
	}

	private String calculateQRCode(JSONObject parkerData) {
		try {
			 qrToken = parkerData.getJSONObject("data").getString("userToken");
		} catch (JSONException e) {
			e.printStackTrace();
			ViewUtils.showApiErrorMessage(parkerData);
			return null;
		}
		// If "userToken" is missing, the error is shown and no code is drawn from an earlier or
		// missing token.
		return prefix + qrToken;
	}

	private void displayQRCode(String finalString) {
		Bitmap bitmap;
		ImageView qrCodeElement = findViewById(R.id.gatedQrCode);
		// 220 dp is converted to pixels for this screen, such as 440 px at a density of 2, and the
		// code is drawn as a square of that size.
		int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics());

		// Dark modules are drawn on a transparent background, so the layout behind the image shows
		// through.
		bitmap = QRCode.from(finalString).withColor(ContextCompat.getColor(this, R.color.black), Color.TRANSPARENT)
				.withSize(dimension, dimension).bitmap();

		qrCodeElement.setImageBitmap(bitmap);
	}

	private void getGatedSetup() {
		try {
			// The "gated_parking" operator setting is stored as a JSON string, so it is parsed a
			// second time to read "prefix".
			JSONObject gatedSetup = new JSONObject(Whitelabel.getOperatorSettings().getString("gated_parking"));
			prefix = gatedSetup.getString("prefix");

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the card list for PICK_CARD; the chosen card is stored by onActivityResult, and
	 * onResume then redraws the label and the QR code.
	 */
	public void onEditPaymentDetailsButtonClick(View view) {
		Intent intent = new Intent(GatedParkingEntryActivity.this, CardListActivity.class);
		intent.putExtra("paymentFlow", true);
		this.startActivityForResult(intent, SessionHelper.PICK_CARD);
	}


}
