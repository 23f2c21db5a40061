/*
 * Shows one family account: its approved members, the counts of members and pending invites, and
 * the payment method behind its wallet. The family id, the wallet id, and the members and invites
 * as JSON strings all arrive as intent extras. The member list is drawn from those strings, while
 * the wallet is found by fetching the parker status and matching the wallet id. The same strings
 * are passed unchanged to the member, edit, add-member and wallet-history screens. The member
 * screen leaves this one on the back stack and later hands the strings back, while the others
 * finish it.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.FamilyAccountMemberListAdapter;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PFamilyAccountMember;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountManageActivity extends PActivity {

    private ListView familyAccountMemberList;
    private FamilyAccountMemberListAdapter familyAccountMemberAdapter;
    /**
     * Measured height of one member row plus 30, computed once from the first row.
     */
    private int accountListItemHeight = 0;
    private final ArrayList<PFamilyAccountMember> memberList = new ArrayList<>();
    /**
     * Approved members parsed from membersStr; set only when the extras hold walletId and the
     * string parses.
     */
    private JSONArray members;
    /**
     * Raw JSON strings as received, forwarded unchanged to the other screens.
     */
    private String membersStr;
    private String invitesStr;
    private String walletId;
    private String familyId;
    /**
     * Wallet matched by getParkerData; null until the status reply arrives and contains walletId.
     */
    private PParkerZoneCash zoneCashAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_manage);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        showSpinner(Strings.get(R.string.fa_loading_message));
        familyAccountMemberList = findViewById(R.id.manageFamilyMemberList);
        getFamilyDetails();
    }

    /**
     * Fills memberList and attaches the adapter when there is at least one member; with none it
     * shows the empty-state labels. Members that fail to parse are skipped.
     */
    private void displayMembers() {

        TextView membersTitle = findViewById(R.id.manageFamilyNoMembersLabel);
        TextView helpText = findViewById(R.id.manageFamilyNoMembersHelpLabel);

        // Display the approved members
        if (members.length() > 0) {

            membersTitle.setVisibility(View.GONE);
            helpText.setVisibility(View.GONE);

            for (int i = 0; i < members.length(); ++i) {
                try {
                    JSONObject jsonObject = new JSONObject(members.getJSONObject(i).toString());
                    PFamilyAccountMember member = new PFamilyAccountMember(jsonObject);
                    memberList.add(member);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            familyAccountMemberAdapter = new FamilyAccountMemberListAdapter(this, R.layout.family_account_member, memberList);
            // The list height is count × (first row height + 30); for example, 100 px rows and 4
            // members give 520.
            familyAccountMemberAdapter.setNotifyDataSetChangedCallback(list -> {

                if (accountListItemHeight == 0) {
                    View listItem = familyAccountMemberAdapter.getView(0, null, familyAccountMemberList);
                    listItem.measure(0, 0);
                    accountListItemHeight = listItem.getMeasuredHeight();
                    accountListItemHeight += 30;
                }

                ViewGroup.LayoutParams params = familyAccountMemberList.getLayoutParams();
                params.height = familyAccountMemberAdapter.getCount() * accountListItemHeight;
            });

            familyAccountMemberAdapter.notifyDataSetChanged();
            familyAccountMemberList.setAdapter(familyAccountMemberAdapter);
            // The position indexes memberList, the list the adapter was built from.
            familyAccountMemberList.setOnItemClickListener((p, v, i, id) -> goToManageActivity(memberList.get(i)));

        } else {
            membersTitle.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the family context and the chosen member's details; this screen is not finished, so
     * it stays on the back stack.
     */
    private void goToManageActivity(PFamilyAccountMember member) {

        Intent intent = new Intent(this, FamilyAccountManageMemberActivity.class);

        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("memberEmail", member.getEmailAddress());
        intent.putExtra("memberId", member.getId());
        intent.putExtra("memberName", member.getName());
        intent.putExtra("memberPhone", member.getPhoneNumber());
        intent.putExtra("members", membersStr);
        intent.putExtra("walletId", walletId);

        startActivity(intent);
    }

    /**
     * Reads the extras only when the walletId key is present; without it nothing is filled in. The
     * invites string is parsed only to count pending invites.
     */
    private void getFamilyDetails() {
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            if (extras.containsKey("walletId")) {

                familyId = extras.getString("familyId");
                invitesStr = extras.getString("invites");
                membersStr = extras.getString("members");
                walletId = extras.getString("walletId");

                int pendingInvites = 0;

                try {
                    JSONArray invites = new JSONArray(invitesStr);
                    pendingInvites = invites.length();
                    members = new JSONArray(membersStr);
                    displayMembers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setWalletDetails(walletId);
                setMemberCounts(pendingInvites);
            }
        }
    }

    /**
     * Each label is the localized prefix, a space and the count, e.g. prefix + " 3".
     */
    private void setMemberCounts (int pendingInvites) {
        setViewText(findViewById(R.id.manageFamilyMemberCount),
                Strings.get(R.string.famg_count_plural_label) + " " + members.length());

        setViewText(findViewById(R.id.manageFamilyMemberPendingCount),
                Strings.get(R.string.famg_pending_invites) + " " + pendingInvites);
    }

    /**
     * Finds walletId in data.paymentmethods.zonecash. The first match sets zoneCashAccount and the
     * wallet label: a card shows its icon and friendly name, else PayPal, else fixed text. With no
     * match the label is untouched and zoneCashAccount stays null.
     */
    private void getParkerData(String walletId) {
        PRestService.getParkerStatus(response -> {
            hideSpinner();
            try {
                JSONObject data = response.getJSONObject("data");
                JSONObject paymentMethods = data.getJSONObject("paymentmethods");
                JSONArray zonecash = paymentMethods.getJSONArray("zonecash");

                for (int i = 0; i < zonecash.length(); i++) {
                    JSONObject zoneCashObj = zonecash.getJSONObject(i);
                    if (zoneCashObj.getString("id").equals(walletId)) {
                        zoneCashAccount = new PParkerZoneCash(zoneCashObj);
                        ImageView iconsImage = findViewById(R.id.cardTypeImage);
                        setViewVisibility(iconsImage, zoneCashAccount.getOfferCard() != null);

                        if (zoneCashAccount.getOfferCard() != null) {
                            // The image resource is set on the UI thread.
                            runOnUiThread(() -> {
                                iconsImage.setImageResource(PCard.getResourceForCardType(zoneCashAccount.getOfferCard()));
                            });
                            setViewText(findViewById(R.id.walletText), Strings.getCardFriendlyName(zoneCashAccount.getOfferCard().getCardType(), zoneCashAccount.getOfferCard().getCardTail()));
                        } else if (zoneCashAccount.getPaypalId() != null) {
                            setViewText(findViewById(R.id.walletText), Strings.get(R.string.payment_method_paypal));
                        } else {
                            setViewText(findViewById(R.id.walletText), "No Payment Method");
                        }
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

    private void setWalletDetails(String walletId) {
        getParkerData(walletId);
    }

    /**
     * Opens the wallet history with what it needs to find the wallet and come back, then finishes
     * this screen; the balance is given in cents.
     */
    public void onWalletDetailsBtnClick(View view) {
        if (zoneCashAccount == null) {
            return;
        }
        Intent intent = new Intent(this, ZoneCashHistoryActivity.class);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("members", membersStr);
        // zoneCashAccount is set only once getParkerData has found the wallet; until then the tap
        // does nothing.
        intent.putExtra("offerCurrentBalance", zoneCashAccount.getBalanceInCents());
        intent.putExtra("offerName", zoneCashAccount.getName());
        intent.putExtra("walletId", walletId);
        intent.putExtra("zoneCashId", zoneCashAccount.getId());
        intent.putExtra("familyId", familyId);

        startActivity(intent);
        finish();
    }

    /**
     * Only familyId is forwarded; the invite screen's back action goes to family selection, not
     * here.
     */
    public void onAddMemberBtnClick(View view) {
        Intent intent = new Intent(this, FamilyAccountInviteActivity.class);
        intent.putExtra("familyId", familyId);
        startActivity(intent);
        finish();
    }

    /**
     * Forwards the full family context to the edit screen and finishes this one.
     */
    public void onEditFamilyClick(View view) {
        Intent intent = new Intent(this, FamilyAccountEditActivity.class);
        intent.putExtra("familyId", familyId);
        intent.putExtra("invites", invitesStr);
        intent.putExtra("members", membersStr);
        intent.putExtra("walletId", walletId);
        startActivity(intent);
        finish();
    }

    @Override
    public void navigateBack() {
        Intent intent = new Intent(this, FamilyAccountSelectActivity.class);
        startActivity(intent);
        finish();
    }
}
