/*
 * Lists the pending invites of one family the user owns and sends new invites to a phone number or
 * email address. The family id comes from the intent extras. The parker status is then fetched,
 * and the pending invites of the owned family with that id are drawn into the list. Tapping a row
 * asks for confirmation and removes that invite on a worker thread; the server's reply carries the
 * families again and redraws the list. Sending an invite also runs on a worker thread, and on
 * success the alert's callback fetches the status again. Back navigation starts the family
 * selection screen.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountInviteListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PFamilyAccountInvite;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountInviteActivity extends PActivity {

    private ListView familyAccountInviteList;
    private FamilyAccountInviteListAdapter familyAccountInviteListAdapter;
    private EditText memberNameBox;
    private EditText emailInput;
    /**
     * Measured height of one invite row plus 30, computed once from the first row and reused for
     * every later height calculation; 0 means not measured yet.
     */
    private int accountListItemHeight = 0;
    /**
     * Set from the "familyId" extra; if the extra is absent it stays null, no owned family
     * matches, and no invites are drawn.
     */
    private String familyId;
    /**
     * Sent with the contact info: "+1" when the input has no "@", empty for email. It is set on
     * the UI thread before the send thread reads it.
     */
    private String selectedPrefix = "";

    /**
     * Backing list handed to the adapter; it is cleared and refilled on each redraw so that
     * item-click positions index straight into it.
     */
    private final ArrayList<PFamilyAccountInvite> inviteList = new ArrayList<>();

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_invite);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        // Either callback of getParkerData hides this spinner.
        showSpinner(Strings.get(R.string.fa_loading_message));
        // Must run before the request so that the response handler has familyId to compare
        // against.
        getAccountData();
        getParkerData();
        familyAccountInviteList = findViewById(R.id.pendingFamilyInviteList);
        memberNameBox = findViewById(R.id.inviteMemberNameBox);
        emailInput = findViewById(R.id.emailBox);
    }

    private void getAccountData() {
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("familyId")) {
                familyId = extras.getString("familyId");
            }
        }
    }

    private void getParkerData() {
        // Walks data.familyaccounts.owned and draws the pending invites of the first family whose
        // id equals familyId; with no match the list is left as it was. A missing key aborts
        // parsing and shows a generic API error.
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            try {
                JSONObject data = response.getJSONObject("data");
                JSONObject familyaccounts = data.getJSONObject("familyaccounts");
                JSONArray families = familyaccounts.getJSONArray("owned");
                for (int i = 0; i < families.length(); i++) {
                    JSONObject family = families.getJSONObject(i);
                    if (family.getString("id").equals(familyId)) {
                        JSONObject invitesObj = family.getJSONObject("invites");
                        JSONArray pendingInvites = invitesObj.getJSONArray("pending");
                        drawPendingInvites(pendingInvites);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Called on the removal thread, so all work is posted to the UI thread. Here the owned
     * families sit directly under data, not under data.familyaccounts as in the status response.
     */
    private void parseRemovePendingFamilyAccountInviteResponse(final PResponse pResponse) {
        runOnUiThread(() -> {
            hideSpinner();

            JSONObject response = pResponse.response;

            try {

                // A null body or any status other than SUCCESS shows the server's error instead of
                // redrawing.
                if (response != null && response.getInt("status") == StatusCodes.SUCCESS) {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray families = data.getJSONArray("owned");

                    for (int i = 0; i < families.length(); i++) {
                        JSONObject family = families.getJSONObject(i);
                        if (family.getString("id").equals(familyId)) {
                            JSONObject invitesObj = family.getJSONObject("invites");
                            JSONArray pendingInvites = invitesObj.getJSONArray("pending");
                            drawPendingInvites(pendingInvites);
                            break;
                        }
                    }

                } else {
                    ViewUtils.showApiErrorMessage(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        });
    }

    /**
     * Rebuilds inviteList from the array and attaches a new adapter on every call. Entries that
     * fail to parse are skipped, so the list can be shorter than the array.
     */
    private void drawPendingInvites (JSONArray array) {

        inviteList.clear();

        for (int i = 0; i < array.length(); ++i) {
            try {
                // Copies each element by going through its string form before wrapping it.
                JSONObject jsonObject = new JSONObject(array.getJSONObject(i).toString());
                PFamilyAccountInvite invite = new PFamilyAccountInvite(jsonObject);
                inviteList.add(invite);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        familyAccountInviteListAdapter = new FamilyAccountInviteListAdapter(this,R.layout.family_account_invite, inviteList);
        // Sizes the ListView to show all rows at once: height = count × (first row height + 30).
        // Example: a 120 px row gives 150 per row, so 3 invites make the list 450 px tall. An
        // empty list leaves the height unchanged.
        familyAccountInviteListAdapter.setNotifyDataSetChangedCallback(list -> {
            if(list.size() > 0) {
                ViewGroup.LayoutParams params = familyAccountInviteList.getLayoutParams();

                if (accountListItemHeight == 0) {
                    View item = familyAccountInviteListAdapter.getView(0, null, familyAccountInviteList);
                    // measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural
                    // height.
                    item.measure(0, 0);
                    accountListItemHeight = item.getMeasuredHeight();
                    accountListItemHeight += 30;
                }

                params.height = familyAccountInviteListAdapter.getCount() * accountListItemHeight;
                familyAccountInviteList.setLayoutParams(params);
            }
        });

        familyAccountInviteListAdapter.notifyDataSetChanged();
        familyAccountInviteList.setAdapter(familyAccountInviteListAdapter);
        // The position indexes inviteList, the same list the adapter was built from.
        familyAccountInviteList.setOnItemClickListener((p, v, i, id) -> {
            confirmDeleteInviteClick(inviteList.get(i).getId());
        });
    }

    /**
     * Only the positive button triggers removal; the negative action is null.
     */
    private void confirmDeleteInviteClick(final String inviteId) {
        PDialog pDialog = new PDialog(this, Strings.get(R.string.fai_delete_invite_confirm_title), Strings.get(R.string.fai_delete_invite_confirm_message), () -> {
            removePendingInvite(inviteId);
        }, null);

        pDialog.setPositiveButtonText(Strings.get(R.string.yes));
        pDialog.setNegativeButtonText(Strings.get(R.string.no));
        pDialog.show();
    }

    /**
     * The REST call blocks, so it runs on a new thread; the parse method moves back to the UI
     * thread itself.
     */
    private void removePendingInvite(String inviteId) {
        new Thread(() -> {
            PResponse response = PRestService.removePendingFamilyAccountInvite(inviteId);
            parseRemovePendingFamilyAccountInviteResponse(response);
        }).start();
    }

    /**
     * A phone number is valid only when it has exactly 10 characters, with no check that they are
     * digits; email checks go to ViewUtils.validateEmail. Example: "5551234567" passes as a phone
     * number and "555-1234" fails.
     */
    private boolean isInputValid(String input, boolean isPhone) {

        if(isPhone) {
            return input.length() == 10;
        } else {
            return (ViewUtils.validateEmail(input));
        }
    }

    /**
     * Turns the server's errorcode into a user message; unknown codes fall back to the generic
     * create-invite failure.
     */
    private String getErrorMessage(int code) {
        switch (code){
            case StatusCodes.FAMILYACCOUNT_MEMBER_ALREADY_EXISTS:
                return Strings.get(R.string.fai_error_member_already_exists);
            case StatusCodes.FAMILYACCOUNT_INVITE_ALREADY_EXISTS:
                return Strings.get(R.string.fai_error_invite_already_exists);
            case StatusCodes.FAMILYACCOUNT_INVALID_CONTACT_INFO:
                return Strings.get(R.string.fai_error_invalid_contact_info);
            case StatusCodes.E_FAMILYACCOUNT_GROUP_OWNER_INVITE_ERROR:
                return Strings.get(R.string.fai_error_group_owner_invite_message);
            default:
                return Strings.get(R.string.fai_error_create_invite_failed);
        }
    }

    public void onSendInviteBtnClick(View view) {
        EditText memberNameBox = findViewById(R.id.inviteMemberNameBox);
        String memberName = memberNameBox.getText().toString();
        String phoneOrEmail = emailInput.getText().toString();
        boolean isPhone = false;
        if(!phoneOrEmail.contains("@")) {
            isPhone = true;
            selectedPrefix = "+1";
        } else {
            selectedPrefix = "";
        }

        if(isInputValid(phoneOrEmail, isPhone)) {
            sendInviteCode(phoneOrEmail, memberName);
        } else {
            ViewUtils.alert(this, Strings.get(R.string.fai_contact_info_invalid_title), Strings.get(R.string.fai_contact_info_invalid_message));
        }
    }

    /**
     * familyId and selectedPrefix are read on the worker thread when it runs.
     */
    private void sendInviteCode(final String contactInfo, String memberName) {
        new Thread(() -> {
            PResponse response = PRestService.sendFamilyAccountInvite(contactInfo, familyId, memberName, selectedPrefix);
            parseResponse(response);
        }).start();
    }

    /**
     * Runs on the send thread. On success the inputs are cleared on the UI thread, and the alert's
     * callback fetches the status again so the new invite shows up. On failure the errorcode
     * chooses the message. Any exception, including one from a null body, shows a generic error.
     */
    private void parseResponse(PResponse response) {
        JSONObject joResponse = response.response;
        try {
            if (joResponse.getInt("status") == StatusCodes.SUCCESS) {

                runOnUiThread(() -> {
                    memberNameBox.setText("");
                    emailInput.setText("");
                });

                ViewUtils.alert(this, Strings.get(R.string.fai_invite_sent_success_title), Strings.get(R.string.fai_invite_sent_success_message), this::getParkerData);
            } else {
                int error = joResponse.getInt("errorcode");
                ViewUtils.showApiErrorMessage(joResponse, Strings.get(R.string.fai_contact_info_invalid_title), getErrorMessage(error));
            }
        }catch(Exception e) { e.printStackTrace(); ViewUtils.showApiErrorMessage(); }
    }

    /**
     * Starts the family selection screen, then finishes this one.
     */
    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
