/*
 * Loads the signed-in user's family accounts from the server and shows them in four lists:
 * families the user owns, active memberships, and families the user was removed from or that were
 * deleted. initComponents shows a loading dialog, reads the payment-flow flag and starts a
 * background fetch; parseParkerDataResponse then rebuilds all lists on the UI thread. Tapping a
 * removed or deleted entry confirms a dialog, tells the server the user was notified and reloads
 * everything. In payment flow only the active list is used, and a tap returns that family's wallet
 * to the caller instead of opening a details screen.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerFamilyAccountListAdapter;
import com.veldavik.mobile.i18n.PPTextView;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PParkerFamilyAccount;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAccountSelectActivity extends PActivity {

    /**
     * Created and shown in initComponents and dismissed by the first response, so later reloads
     * run without a visible dialog.
     */
    private ProgressDialog processDialog;

    private ListView familyAccountList;
    private ListView familyAccountOwnedList;
    private ListView familyAccountDeletedList;
    private ListView familyAccountsRemovedList;

    /**
     * Shared row height for all four lists; 0 means not measured yet. The first sizing callback to
     * run measures one row and every list reuses that value.
     */
    private int accountListItemHeight = 0;

    private ParkerFamilyAccountListAdapter familyAccountAdapter;
    private ParkerFamilyAccountListAdapter familyAccountRemovedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountOwnedAdapter;
    private ParkerFamilyAccountListAdapter familyAccountDeletedAdapter;

    /**
     * The four account lists are final and reused, so each response clears them before refilling;
     * the adapters are built on these same list objects.
     */
    private final ArrayList<PParkerFamilyAccount> parkerAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerOwnedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerDeletedAccounts = new ArrayList<>();
    private final ArrayList<PParkerFamilyAccount> parkerRemovedAccounts = new ArrayList<>();

    /**
     * Set when a removed or deleted entry is tapped and read later by
     * setUserNotifiedAccountDeleted, so it always names the last family tapped.
     */
    private String familyId;
    /**
     * True only when the launching intent passes a true "paymentFlow" extra; it changes both which
     * views show and what a tap on an active family does.
     */
    private boolean paymentFlow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_select);

        // setupUI is given the root view before initComponents, which then looks up children of
        // this layout.
        setupUI(findViewById(R.id.parent));

        initComponents();
    }

    private void initComponents() {

        // Show loading indicator for the process dialog.
        this.processDialog = ViewUtils.createProgressDialog(this, Strings.get(R.string.fa_loading_message));
        this.processDialog.show();

        // Initialize layout components for Family list and Create and Join buttons.
        this.familyAccountList = (ListView) findViewById(R.id.parker_family_account_list);
        this.familyAccountOwnedList = (ListView) findViewById(R.id.parker_family_account_owned_list);
        this.familyAccountDeletedList = (ListView) findViewById(R.id.deleted_family_account_list);
        PPTextView familysYouManageLabel = (PPTextView) findViewById(R.id.familysYouManageLabel);
        PPTextView familiesYouBelongToLabel = (PPTextView) findViewById(R.id.familiesYouBelongToLabel);
        this.familyAccountsRemovedList = (ListView) findViewById(R.id.removed_family_account_list);
        Button createFamilyButton = (Button) findViewById(R.id.createFamilyBtn);
        Button joinFamilyButton = (Button) findViewById(R.id.joinFamilyBtn);

        // Hide all but the back button and family list when payment flow is active.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("paymentFlow")) {
            paymentFlow = extras.getBoolean("paymentFlow");
        }

        if (paymentFlow) {
            createFamilyButton.setVisibility(View.GONE);
            familysYouManageLabel.setVisibility(View.GONE);
            joinFamilyButton.setVisibility(View.GONE);
            familyAccountOwnedList.setVisibility(View.GONE);
            familiesYouBelongToLabel.setVisibility(View.GONE);

            ImageView menuImageView = (ImageView) findViewById(R.id.menuImageView);
            ImageView backImageView = (ImageView) findViewById(R.id.backButton);

            backImageView.setVisibility(View.VISIBLE);
            menuImageView.setVisibility(View.GONE);
        }

        // The fetch starts only after the views and paymentFlow are set, because the response
        // handler reads both.
        this.getFamilyAccountsData();
    }

    /**
     * Runs the blocking request on a new thread so the UI thread is not held; the result is handed
     * to parseParkerDataResponse, which moves back to the UI thread itself.
     */
    private void getFamilyAccountsData() {
        new Thread(() -> {
            PResponse response = PRestService.getFamilyAccounts();
            parseParkerDataResponse(response);
        }).start();
    }

    /**
     * Runs on its own thread: first reports the notification for familyId, then reloads the lists,
     * so the reload sees the server state after the report.
     */
    private void setUserNotifiedAccountDeleted() {
        new Thread(() -> {
            PRestService.setUserNotifiedFamily(familyId);
            getFamilyAccountsData();
        }).start();
    }

    // Parses parker data response from server:
    private void parseParkerDataResponse(final PResponse response) {
        runOnUiThread(() -> {
            // Hide indicator dialog.
            try {
                // The dialog is dismissed before any parsing so it closes on every outcome,
                // including a null body or an unexpected status; exceptions from dismiss are
                // ignored.
                if (processDialog != null && processDialog.isShowing()) {
                    processDialog.dismiss();
                }
            } catch (Exception e) { }

            JSONObject jsonResponse = response.response;

            // A missing JSON body shows the generic API error and leaves the current lists as they
            // are.
            if (jsonResponse == null) {
                ViewUtils.showApiErrorMessage();
                return;
            }

            try {
                int code = jsonResponse.getInt("status");
                // Only SUCCESS and 302 are parsed; any other status leaves the screen unchanged
                // without a message.
                if (code == StatusCodes.SUCCESS || code == 302) {
                    // Get Family Account data.
                    JSONObject data = jsonResponse.getJSONObject("data");
                    JSONObject member = data.getJSONObject("member");
                    final JSONArray accounts = member.getJSONArray("active");
                    final JSONArray deletedAccounts = member.getJSONArray("deleted");
                    final JSONArray ownedAccounts = data.getJSONArray("owned");
                    final JSONArray removedAccounts = member.getJSONArray("removed");

                    // Reset previously loaded accounts.
                    parkerOwnedAccounts.clear();
                    parkerAccounts.clear();
                    parkerDeletedAccounts.clear();
                    parkerRemovedAccounts.clear();

                    // Display owned family accounts in their own list.
                    if (ownedAccounts.length() > 0) {
                        for (int i = 0; i < ownedAccounts.length(); i++) {
                            JSONObject jsonObject = ownedAccounts.getJSONObject(i);
                            PParkerFamilyAccount account = new PParkerFamilyAccount(jsonObject);
                            parkerOwnedAccounts.add(account);
                        }
                        // Set adapter to display family accounts data in the list view.
                        familyAccountOwnedAdapter = new ParkerFamilyAccountListAdapter(this, parkerOwnedAccounts, false, false);
                        // The callback is set before notifyDataSetChanged is called below so the
                        // list height can be set for the first data. Example: a row measuring 70
                        // px plus the 30 px pad gives 100 px, so three owned families give a 300
                        // px list.
                        familyAccountOwnedAdapter.setNotifyDataSetChangedCallback(updatedParkerList -> {
                            // Set the height of the list view layout container based on how many accounts there are.
                            if (updatedParkerList.size() > 0) {
                                ViewGroup.LayoutParams params = familyAccountOwnedList.getLayoutParams();
                                if (accountListItemHeight == 0) {
                                    View listItem = familyAccountOwnedAdapter.getView(0, null, familyAccountOwnedList);
                                    // measure(0, 0) passes UNSPECIFIED specs, so the row reports
                                    // its natural height rather than a height limited by the list.
                                    listItem.measure(0, 0);
                                    accountListItemHeight = listItem.getMeasuredHeight();
                                    // Pad each item height by 30.
                                    accountListItemHeight += 30;
                                }

                                // The list is sized to hold every row at once, so the list does
                                // not scroll on its own.
                                params.height = (familyAccountOwnedAdapter.getCount()) * accountListItemHeight;
                                familyAccountOwnedList.setLayoutParams(params);
                            }
                        });
                        familyAccountOwnedAdapter.notifyDataSetChanged();
                        familyAccountOwnedList.setAdapter(familyAccountOwnedAdapter);

                        // Opens the manage screen for the tapped owned family and finishes this
                        // screen, so going back does not return here.
                        familyAccountOwnedList.setOnItemClickListener((parent, view, position, id) -> {
                            PParkerFamilyAccount account = parkerOwnedAccounts.get(position);
                            Intent intent = new Intent(FamilyAccountSelectActivity.this, FamilyAccountManageActivity.class);
                            intent.putExtra("familyId", account.getId());
                            // Active members and pending invites are each read in their own try,
                            // so a missing "members" object still lets the wallet id and invites
                            // be sent.
                            try {
                                intent.putExtra("members", account.getAccountDetails().getJSONObject("members").getJSONArray("active").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            intent.putExtra("walletId", account.getWalletId());
                            try {
                                PLog.i(account.getAccountDetails().toString());
                                intent.putExtra("invites",account.getAccountDetails().getJSONObject("invites").getJSONArray("pending").toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            startActivity(intent);
                            finish();
                        });
                    }

                    // Display removed family accounts in their own list.
                    if (removedAccounts.length() > 0) {
                        for (int i = 0; i < removedAccounts.length(); i++) {
                            JSONObject jsonObject = removedAccounts.getJSONObject(i);
                            PParkerFamilyAccount account = new PParkerFamilyAccount(jsonObject);
                            parkerRemovedAccounts.add(account);
                        }
                        // Set adapter to display family accounts data in the list view.
                        familyAccountRemovedAdapter = new ParkerFamilyAccountListAdapter(this, parkerRemovedAccounts, false, true);
                        familyAccountRemovedAdapter.setNotifyDataSetChangedCallback(updatedParkerList -> {
                            // Set the height of the list view layout container based on how many accounts there are.
                            if (updatedParkerList.size() > 0) {
                                ViewGroup.LayoutParams params = familyAccountsRemovedList.getLayoutParams();
                                if (accountListItemHeight == 0) {
                                    View listItem = familyAccountRemovedAdapter.getView(0, null, familyAccountsRemovedList);
                                    listItem.measure(0, 0);
                                    accountListItemHeight = listItem.getMeasuredHeight();
                                    // Pad each item height by 30.
                                    accountListItemHeight += 30;
                                }

                                params.height = (familyAccountRemovedAdapter.getCount()) * accountListItemHeight;
                                familyAccountsRemovedList.setLayoutParams(params);
                            }
                        });
                        familyAccountRemovedAdapter.notifyDataSetChanged();
                        familyAccountsRemovedList.setAdapter(familyAccountRemovedAdapter);

                        // The tap only stores the family id and asks for confirmation; the
                        // notify-and-reload runs only from the dialog callback.
                        familyAccountsRemovedList.setOnItemClickListener((parent, view, position, id) -> {
                            PParkerFamilyAccount account = parkerRemovedAccounts.get(position);
                            familyId = account.getId();
                            ViewUtils.alert(FamilyAccountSelectActivity.this, Strings.get(R.string.fas_family_removed_dialog_title),
                                    Strings.get(R.string.fas_family_removed_dialog_message),
                                    this::setUserNotifiedAccountDeleted);
                        });
                    } else {
                        // Hidden when empty, so a list left from an earlier response is not shown
                        // after the server reports no removed families.
                        familyAccountsRemovedList.setVisibility(View.GONE);
                    }

                    // Display deleted family accounts in their own list.
                    if (deletedAccounts.length() > 0) {
                        for (int i = 0; i < deletedAccounts.length(); i++) {
                            JSONObject jsonObject = deletedAccounts.getJSONObject(i);
                            PParkerFamilyAccount account = new PParkerFamilyAccount(jsonObject);
                            parkerDeletedAccounts.add(account);
                        }
                        // Set adapter to display family accounts data in the list view.
                        familyAccountDeletedAdapter = new ParkerFamilyAccountListAdapter(this, parkerDeletedAccounts, true, false);
                        familyAccountDeletedAdapter.setNotifyDataSetChangedCallback(updatedParkerList -> {
                            // Set the height of the list view layout container based on how many accounts there are.
                            if (updatedParkerList.size() > 0) {
                                ViewGroup.LayoutParams params = familyAccountDeletedList.getLayoutParams();
                                if (accountListItemHeight == 0) {
                                    View listItem = familyAccountDeletedAdapter.getView(0, null, familyAccountDeletedList);
                                    listItem.measure(0, 0);
                                    accountListItemHeight = listItem.getMeasuredHeight();
                                    // Pad each item height by 30.
                                    accountListItemHeight += 30;
                                }

                                params.height = (familyAccountDeletedAdapter.getCount()) * accountListItemHeight;
                                familyAccountDeletedList.setLayoutParams(params);
                            }
                        });
                        familyAccountDeletedAdapter.notifyDataSetChanged();
                        familyAccountDeletedList.setAdapter(familyAccountDeletedAdapter);

                        // Uses the same notify-and-reload path as removed families; only the
                        // dialog title and message differ.
                        familyAccountDeletedList.setOnItemClickListener((parent, view, position, id) -> {
                            PParkerFamilyAccount account = parkerDeletedAccounts.get(position);
                            familyId = account.getId();
                            ViewUtils.alert(FamilyAccountSelectActivity.this, Strings.get(R.string.fas_family_deleted_dialog_title),
                                    Strings.get(R.string.fas_family_deleted_dialog_message),
                                    this::setUserNotifiedAccountDeleted);
                        });
                    } else {
                        // Hidden when empty, for the same reason as the removed list.
                        familyAccountDeletedList.setVisibility(View.GONE);
                    }

                    // Display active family accounts the user is a member of.
                    if (accounts.length() > 0) {
                        for (int i = 0; i < accounts.length(); i++) {
                            JSONObject jsonObject = accounts.getJSONObject(i);
                            PParkerFamilyAccount account = new PParkerFamilyAccount(jsonObject);
                            parkerAccounts.add(account);
                        }
                        // Set adapter to display family accounts data in the list view.
                        familyAccountAdapter = new ParkerFamilyAccountListAdapter(this, parkerAccounts, false, false);
                        familyAccountAdapter.setNotifyDataSetChangedCallback(updatedParkerList -> {
                            // Set the height of the list view layout container based on how many accounts there are.
                            if (updatedParkerList.size() > 0) {
                                ViewGroup.LayoutParams params = familyAccountList.getLayoutParams();
                                if (accountListItemHeight == 0) {
                                    View listItem = familyAccountAdapter.getView(0, null, familyAccountList);
                                    listItem.measure(0, 0);
                                    accountListItemHeight = listItem.getMeasuredHeight();
                                    // Pad each item height by 30.
                                    accountListItemHeight += 30;
                                }

                                params.height = (familyAccountAdapter.getCount()) * accountListItemHeight;
                                familyAccountList.setLayoutParams(params);
                            }
                        });
                        familyAccountAdapter.notifyDataSetChanged();
                        familyAccountList.setAdapter(familyAccountAdapter);

                        // The active list's click behaviour depends on paymentFlow, which
                        // initComponents sets before the fetch starts.
                        familyAccountList.setOnItemClickListener((parent, view, position, id) -> {
                            if (paymentFlow) {
                                // Return the tapped account's wallet for payment to the caller.
                                PParkerFamilyAccount account = parkerAccounts.get(position);

                                Intent intent = new Intent();
                                // The wallet id goes back under "zoneCashId" and the family id
                                // under "currentFamilyId", with result code PICK_FAMILY; the
                                // caller must read these same keys.
                                intent.putExtra("zoneCashId", account.getWalletId());
                                intent.putExtra("currentFamilyId", account.getId());
                                setResult(SessionHelper.PICK_FAMILY, intent);
                                finish();
                            } else {
                                PParkerFamilyAccount account = parkerAccounts.get(position);
                                // Outside payment flow the details screen opens on top and this
                                // screen stays, unlike the owned, join and create paths, which
                                // finish it.
                                Intent intent = new Intent(FamilyAccountSelectActivity.this, FamilyAccountDetailsActivity.class);
                                intent.putExtra("familyId", account.getId());
                                intent.putExtra("familyName", account.getName());
                                intent.putExtra("ownerId", account.getOwnerId());
                                startActivity(intent);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                // A parse error is only logged; lists cleared before the error stay empty and no
                // message is shown.
                e.printStackTrace();
            }
        });

        // These are posted to the UI thread after the response handler. The removed list is not
        // set here.
        runOnUiThread(() -> {
            familyAccountList.setScrollContainer(false);
            familyAccountOwnedList.setScrollContainer(false);
            familyAccountDeletedList.setScrollContainer(false);
        });
    }

    /**
     * Opens the join screen and finishes this one, so on return from joining the list is built
     * fresh.
     */
    public void onJoinFamily(View v) {
        startActivity(new Intent(FamilyAccountSelectActivity.this, JoinFamilyAccountActivity.class));
        finish();
    }

    /**
     * Same as onJoinFamily, but opens the create screen.
     */
    public void onCreateFamily(View v) {
        startActivity(new Intent(FamilyAccountSelectActivity.this, FamilyAccountCreateActivity.class));
        finish();
    }

}
