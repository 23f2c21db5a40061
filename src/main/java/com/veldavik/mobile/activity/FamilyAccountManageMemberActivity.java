/*
 * Shows one family member's name and either their phone or their email, and lets the owner remove
 * the member. The family context (family id, wallet id, and the members and invites JSON strings)
 * arrives as extras and goes back unchanged to the family management screen. The one exception is
 * a successful removal, which first drops the member from the members string so that screen shows
 * the updated list.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.JSONUtils;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageMemberActivity extends PActivity {

    private String memberId;
    private String familyId;
    /**
     * JSON strings passed through from the manage screen; members is rewritten after a removal.
     */
    private String invites;
    private String members;
    private String walletId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage_member);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {

        // These stay null when their extra is missing.
        String name = null;
        String phone = null;
        String email = null;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("memberId")) {
                memberId = extras.getString("memberId");
            }

            if (extras.containsKey("memberName")) {
                name = extras.getString("memberName");
            }

            if (extras.containsKey("memberPhone")) {
                phone = extras.getString("memberPhone");
            }

            if (extras.containsKey("memberEmail")) {
                email = extras.getString("memberEmail");
            }

            // Read without a key check; Bundle.getString returns null for absent keys.
            walletId = extras.getString("walletId");
            familyId = extras.getString("familyId");
            members = extras.getString("members");
            invites = extras.getString("invites");

            writeMemberDetails(name, phone, email);
        }
    }

    /**
     * The name row is hidden when the name is null or only whitespace. Phone takes priority: a
     * non-null phone is shown and email hidden; otherwise the email (possibly null) is shown and
     * phone hidden.
     */
    private void writeMemberDetails(String name, String phone, String email) {
        PPTextView nameView = findViewById(R.id.manageFamilyMemberNameData);
        PPTextView phoneView = findViewById(R.id.manageFamilyMemberPhoneData);
        PPTextView emailView = findViewById(R.id.manageFamilyMemberEmailData);

        PPTextView nameLabel = findViewById(R.id.manageFamilyMemberNameLabel);
        PPTextView phoneLabel = findViewById(R.id.manageFamilyMemberPhoneLabel);
        PPTextView emailLabel = findViewById(R.id.manageFamilyMemberEmailLabel);

        if(name == null || name.trim().equals("")) {
            nameView.setVisibility(View.GONE);
            nameLabel.setVisibility(View.GONE);
        } else {
            nameView.setText(name);
        }

        if(phone != null) {
            phoneView.setText(phone);
            emailView.setVisibility(View.GONE);
            emailLabel.setVisibility(View.GONE);
        } else {
            emailView.setText(email);
            phoneView.setVisibility(View.GONE);
            phoneLabel.setVisibility(View.GONE);
        }
    }

    /**
     * A failed removal shows the error and keeps the member; otherwise the member is dropped from
     * the local list and the screen navigates back on the worker thread.
     */
    private void deleteFamilyMember() {
        new Thread(() -> {
            JSONObject response = PRestService.removeFamilyMember(memberId).response;
            if (response == null || response.optInt("status") != StatusCodes.SUCCESS) {
                ViewUtils.showApiErrorMessage(response);
                return;
            }
            try {
                // Rebuilds the array from the members string, removes the entry whose id matches
                // this member and writes it back to members, which navigateBack forwards. If no id
                // matches, members is unchanged and the screen stays open.
                JSONArray approvedMembers = new JSONArray(members);
                for (int i = 0; i < approvedMembers.length(); i++) {
                    JSONObject membersJson = approvedMembers.getJSONObject(i);
                    String memberId = membersJson.getString("id");
                    if (memberId.equals(this.memberId)) {
                        // JSONArray.remove exists only from API 19; older devices copy the array
                        // to a list, remove the entry there and rebuild the array.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            approvedMembers.remove(i);
                        } else {
                            ArrayList<JSONObject> memberList = JSONUtils.jsonArrayToList(approvedMembers);
                            memberList.remove(i);
                            approvedMembers = new JSONArray(memberList);
                        }
                        members = approvedMembers.toString();
                        navigateBack();
                        // Stops at the first match, since a removal shifts the later indices.
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void onRemoveMemberBtnClick(View view) {

        // Removal starts only from the positive button.
        PDialog dialog = new PDialog(this, "Confirm", "Are you sure you would like to delete this member from your family?", this::deleteFamilyMember, null);
        dialog.setPositiveButtonText(Strings.get(R.string.yes));
        dialog.setNegativeButtonText(Strings.get(R.string.no));
        dialog.show();
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountManageActivity.class);
        intent.putExtra("walletId", walletId);
        intent.putExtra("members", members);
        intent.putExtra("invites", invites);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }
}
