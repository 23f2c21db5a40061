/*
 * Holds a family's id along with wallet, invite and member data passed in as extras, and lets the
 * owner delete the family after a Yes/No confirmation. deleteFamilyAccount calls the server on a
 * worker thread. parseDeleteResponse then shows either a success alert that leads to
 * FamilyAccountSelectActivity or a failure message. navigateBack returns to
 * FamilyAccountManageActivity with the same four extras it received.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import org.json.JSONObject;

public class FamilyAccountEditActivity extends PActivity {

	/**
	 * walletId, invites and members are only carried through to navigateBack; familyId is also
	 * sent with the delete request.
	 */
	private String walletId, invites, members, familyId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_edit);

		super.setupUI(findViewById(R.id.parent));
		
		initComponents();
	}
	
	private void initComponents() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("walletId")) {
				walletId = extras.getString("walletId");
			}
			if (extras.containsKey("invites")) {
				invites = extras.getString("invites");
			}
			if (extras.containsKey("members")) {
				members = extras.getString("members");
			}
			if (extras.containsKey("familyId")) {
				familyId = extras.getString("familyId");
			}
		}
	}
	
	private void navigateToFamilySelect() {
		Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void deleteFamilyAccount() {
        new Thread(() -> {
            PResponse presp = PRestService.deleteFamilyAccount(familyId);
            parseDeleteResponse(presp);
        }).start();
	}

	private void parseDeleteResponse(PResponse presp) {
        JSONObject jsonObject = presp.response;
        try {
            // Only status 200 counts as success; a null response or a missing status shows the
            // failure message from the catch.
            if (jsonObject.getInt("status") == StatusCodes.SUCCESS) {
                // Dismissing the success alert runs navigateToFamilySelect, which opens the
                // selection screen and finishes this activity.
                ViewUtils.alert(FamilyAccountEditActivity.this, Strings.get(R.string.fae_delete_success_title), Strings.get(R.string.fae_delete_success_message), FamilyAccountEditActivity.this::navigateToFamilySelect);
            } else {
                ViewUtils.showApiErrorMessage(jsonObject, Strings.get(R.string.fae_delete_account_failure_title), Strings.get(R.string.fae_delete_account_failure_message));
            }
        } catch (Exception e) {
            ViewUtils.showApiErrorMessage(null, Strings.get(R.string.fae_delete_account_failure_title), Strings.get(R.string.fae_delete_account_failure_message));
        }
	}

	private void confirmFamilyDelete() {
        PDialog pDialog = new PDialog(this,
                Strings.get(R.string.fae_confirm_delete_title),
                Strings.get(R.string.fae_confirm_delete_message),
                () -> new Thread(this::deleteFamilyAccount).start(), null);
		pDialog.setPositiveButtonText(Strings.get(R.string.yes));
		pDialog.setNegativeButtonText(Strings.get(R.string.no));
		pDialog.show();
	}

	public void onDeleteFamilyBtnClick(View v) {
		confirmFamilyDelete();
	}

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        // The four values go back unchanged, so any that were absent on arrival are passed on as
        // null.
        intent.putExtra("walletId", walletId);
        intent.putExtra("invites", invites);
        intent.putExtra("members", members);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
