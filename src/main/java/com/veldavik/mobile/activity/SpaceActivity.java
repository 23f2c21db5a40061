/*
 * Prompts for a parking space number within the current zone and passes the number to the session
 * utilities. With a single configured zone number, the menu replaces the back button and the zone
 * is fetched and selected through zoneCheck before initComponents builds the views. Otherwise the
 * views are built at once from the zone held in Session. Next validates the entry, then either
 * resolves a child zone from the parent and space, or checks the space directly.
 */
package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceActivity extends PActivity {

	private PZone currentlySelectedZone;
	private EditText spaceTextBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space);
		super.setupUI(findViewById(R.id.parent));
		// The single-zone flag decides both whether the menu is enabled and which of the menu and
		// back icons is visible.
		setMenuEnabled(Whitelabel.hasSingleZoneNumber());
		setViewVisibility(findViewById(R.id.menuImageView), this.menuEnabled);
		setViewVisibility(findViewById(R.id.backImageView), !this.menuEnabled);

		if (Whitelabel.hasSingleZoneNumber()) {
			loadSingleZone();
		} else {
			initComponents();
		}
	}

	private void initComponents() {

		// A pending parent zone takes precedence, becomes the session zone and is cleared, so it
		// is used only once.
		if (Session.getParentZone() != null) {
			currentlySelectedZone = Session.getParentZone();
			Session.setZone(this.currentlySelectedZone);
			Session.setParentZone(null);
		} else {
			currentlySelectedZone = Session.getZone();
		}

		// For zone 1234 named "Main St" this is "1234 (Main St)"; when the operator's display
		// field is "name", only "Main St" is shown.
		String zoneLabel = currentlySelectedZone.getZoneNumber() + " ("
				+ currentlySelectedZone.getName() + ")";

		String spaceTypeLabel = currentlySelectedZone.getOperatorSettings().getZoneDisplayField()
				.equals("name") ? currentlySelectedZone.getName() : zoneLabel;

		LinearLayout mainContainer = findViewById(R.id.mainContainer);

		setViewText((PPTextView) mainContainer.findViewById(R.id.spacePromptLabel),
				Strings.get(R.string.spw_space_label_2, spaceTypeLabel));

		View spaceContainer = mainContainer.findViewById(R.id.spaceContainer);
		spaceTextBox = spaceContainer.findViewById(R.id.spaceTextBox);
		spaceTextBox.requestFocus();
		// The phone keypad suits numeric spaces; zones allowing alphanumeric spaces switch to a
		// text keyboard.
		spaceTextBox.setInputType(InputType.TYPE_CLASS_PHONE);

		if (currentlySelectedZone.getAlphanumericSpaces()) {
			spaceTextBox.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		TextView zoneInfoDescription = findViewById(R.id.zoneInfoDescription);
		ViewUtils.setTextWithMarkdownLinks(zoneInfoDescription, currentlySelectedZone.getInfo());
	}

	private void loadSingleZone() {
		showSpinner(Strings.get(R.string.zw_verifying_zone));
		PRestService.zoneCheck(new HashMap<String, String>() {
			{
				put("zoneNumber", String.valueOf(Whitelabel.getSingleZoneNumber()));
			}
		}, response -> {
			hideSpinner();
			try {
				PZone zone = new PZone(response.getJSONObject("data"));
				// initComponents waits for the zone to be selected, and it is posted to the UI
				// thread because it touches views.
				ParkingSessionUtils.selectZone(zone, () -> {
					runOnUiThread(() -> {
						this.initComponents();
					});
				});
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, response -> {
			hideSpinner();
			ViewUtils.showApiErrorMessage(response);
		});
	}

	public void onNextButtonClick(View v) {

		// The views are set up only once the single zone has loaded; until then Next shows the
		// API error again.
		if (currentlySelectedZone == null) {
			ViewUtils.showApiErrorMessage();
			return;
		}

		// Leading zeros are stripped, so "007" becomes "7" and "000" becomes "", which the check
		// below rejects.
		final String spaceNumber = spaceTextBox.getText().toString().replaceAll("^0+", "");

		// Empty input is always rejected; numeric-only zones also reject input that
		// Utils.stringToInt turns into 0.
		if (spaceNumber.length() == 0 || (!currentlySelectedZone.getAlphanumericSpaces()
				&& Utils.stringToInt(spaceNumber) == 0)) {
			ViewUtils.alert(this, Strings.get(R.string.spw_error_title),
					Strings.get(R.string.spw_input_error_message));
			return;
		}

		// A zone with children needs the server to map the parent and space to a child zone before
		// the space can be confirmed.
		if (Session.getZone().getHasChildren() == 1) {
			getZoneFromParentAndSpace(spaceNumber);
		} else {
			ParkingSessionUtils.checkSpace(spaceNumber);
		}
	}

	private void getZoneFromParentAndSpace(String spaceNumber) {
		showSpinner(Strings.get(R.string.zw_verifying_zone));
		PRestService.getZoneFromParentAndSpace(new HashMap<String, String>() {
			{
				put("parentId", currentlySelectedZone.getZoneId());
				put("spaceNumber", spaceNumber);
			}
		}, response -> {
			hideSpinner();
			try {
				JSONObject data = response.getJSONObject("data");
				// Only the string "1" marks a duplicate session; a missing key throws
				// JSONException and shows the generic error.
				boolean duplicateSession = "1".equals(data.getString("duplicatesession")) ? true
						: false;
				ParkingSessionUtils.selectZoneFromParent(currentlySelectedZone,
						new PZone(data), () -> {
							// The space is confirmed only after the child zone has been selected,
							// with the duplicate flag carried through.
							ParkingSessionUtils.confirmSelectSpace(spaceNumber, duplicateSession);
						});
			} catch (JSONException e) {
				e.printStackTrace();
				ViewUtils.showApiErrorMessage();
			}
		}, response -> {
			hideSpinner();
			// A lookup failure uses the space-specific error title and message.
			ViewUtils.showApiErrorMessage(response, Strings.get(R.string.spw_error_title),
					Strings.get(R.string.spw_error_message));
		});
	}

}
