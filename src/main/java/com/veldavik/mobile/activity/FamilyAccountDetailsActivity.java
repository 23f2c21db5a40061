/*
 * Shows one family account's name together with its owner's name and contact details, fetched from
 * the server, and lets the user leave the family. The IDs come from intent extras. The owner
 * lookup runs on a worker thread, and parseOwnerResponse fills the views on the UI thread. Leaving
 * asks for confirmation through PDialog, then calls leaveFamily; on success the user goes to
 * FamilyAccountSelectActivity, which is also where navigateBack leads.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountDetailsActivity extends PActivity {

	/**
	 * Taken from the "familyId" extra and sent with the leave request.
	 */
	private String familyId;
	private String ownerId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_details);

		super.setupUI(findViewById(R.id.parent));
		
		initComponents();
	}
	
	private void initComponents() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("familyName")) {
				String familyName = extras.getString("familyName");
				setFamilyNameText(familyName);
			}
			if (extras.containsKey("familyId")) {
				familyId = extras.getString("familyId");
			}
			if (extras.containsKey("ownerId")) {
				ownerId = extras.getString("ownerId");
			}
			
			// The owner request starts only when extras exist; ownerId is still null if the
			// "ownerId" key was absent.
			new Thread(() -> {
				PResponse presp = PRestService.getFamilyAccountOwnerDetails(ownerId);
				parseOwnerResponse(presp);
			}).start();
		}
	}

	private void setFamilyNameText(String familyName) {
		TextView nameText = (TextView)findViewById(R.id.familyNameText);
		nameText.setText(familyName);
	}
	
	public void onLeaveFamilyButtonClick(View v) {
		String title = Strings.get(R.string.fagd_leave_confirm_btn);
		String message = Strings.get(R.string.fagd_leave_family_confirmation_message);
        // The Yes callback runs leaveFamilyAccount off the UI thread; No has no callback.
        PDialog pDialog = new PDialog(this, title, message, () -> new Thread(this::leaveFamilyAccount).start(), null);
		pDialog.setPositiveButtonText(Strings.get(R.string.yes));
		pDialog.setNegativeButtonText(Strings.get(R.string.no));
		pDialog.show();
	}

	private void leaveFamilyAccount() {
        new Thread(() -> {
            PResponse presp = PRestService.leaveFamily(familyId);
            parseLeaveResponse(presp);
        }).start();
	}
	
	private void parseOwnerResponse(PResponse presp) {
        runOnUiThread(() -> {
            JSONObject jsonObject = presp.response;
            if (jsonObject != null) {
                try {
                    int status = jsonObject.getInt("status");
                    // Status 302 is accepted as well as SUCCESS, in this parser and in
                    // parseLeaveResponse.
                    if (status == StatusCodes.SUCCESS || status == 302) {
                        JSONObject data = jsonObject.getJSONObject("data");

                        TextView nameText = (TextView)findViewById(R.id.ownerNameText);
						PPTextView nameLabel = (PPTextView)findViewById(R.id.ownerNameTextLabel);
						String name = "";
						name += data.getString("first_name") + " ";
						name += data.getString("last_name");
						// getString turns a JSON null into the text "null", so it is removed and
						// the result trimmed. For example, "null Smith" becomes "Smith", and "null
						// null" becomes empty, which hides both the label and the name.
						name = name.replace("null", "");
						name = name.trim();
						if (name.isEmpty()) {
							nameLabel.setVisibility(View.GONE);
							nameText.setVisibility(View.GONE);
						} else {
							nameLabel.setVisibility(View.VISIBLE);
							nameText.setVisibility(View.VISIBLE);
							nameText.setText(name);
						}
                        TextView contactText = (TextView) findViewById(R.id.ownerContactText);
                        contactText.setText(data.getString("contact_info"));
                    } else {
                        ViewUtils.showApiErrorMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A response with no JSON body shows the generic API error.
                ViewUtils.showApiErrorMessage();
            }
        });
	}
	
	private void parseLeaveResponse(PResponse presp) {
        runOnUiThread(()-> {
            JSONObject jsonObject = presp.response;
            if (jsonObject != null) {
                try {
                    int status = jsonObject.getInt("status");
                    if (status == StatusCodes.SUCCESS || status == 302) {
                        // After leaving, the user goes to the family selection screen and this
                        // activity finishes.
                        Intent intent = new Intent(FamilyAccountDetailsActivity.this, FamilyAccountSelectActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
						ViewUtils.showApiErrorMessage(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ViewUtils.showApiErrorMessage();
            }
        });
	}

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
