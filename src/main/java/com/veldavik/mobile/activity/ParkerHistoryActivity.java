/*
 * Lists the parker's recent parking history, lets the user act on whichever entry is expanded, and
 * offers a time-limited cancel for a session still inside its grace time. onCreate reads which
 * entry should start expanded, builds the adapter with five callbacks, then refreshes parker
 * status before loading history, whether or not the status call succeeds. All entry actions look
 * up the adapter's expanded entry when they run. Emailing a receipt and cancelling parking make
 * their REST call on a new thread and parse the reply there. The countdown timer, the cancel
 * button and the selected session are shared between showSession, the timer and the cancel reply
 * handler.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.ParkerHistoryListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PParkerHistory;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParkerHistoryActivity extends PActivity {

    /**
     * Backs the adapter and is filled only by getParkerHistory, with at most
     * PARKER_HISTORY_ITEMS_LIMIT entries per load.
     */
    private final ArrayList<PParkerHistory> parkerHistoryList = new ArrayList<>();
    private ParkerHistoryListAdapter parkerHistoryListAdapter;
    private RecyclerView parkerHistoryListView;
    private LinearLayoutManager parkerHistoryListViewLayoutManager;
    /**
     * Counts down the remaining grace time; initTimer replaces it and onDestroy cancels it.
     */
    private CountDownTimer durationTimer;
    /**
     * The cancel button found in the expanded row by showSession; every timer tick and the timer's
     * finish write to it.
     */
    private Button cancelSessionBtn;
    /**
     * Set only when the cancel button is shown, and removed from Session's parked sessions after a
     * successful cancel.
     */
    private PSession currentSelectedSession;

    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Matches the ProfileActivity launch from onEmailReceiptClick with its result in
     * onActivityResult.
     */
    private final int UPDATE_REQUEST_CODE = 325;

    /**
     * Compared with each loaded entry's id; it is filled from the activity params before the
     * history loads.
     */
    private String itemToExpand = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parker_history);
        setupUI(findViewById(R.id.parent));

        // This must run before initComponents, because the history load checks itemToExpand on
        // each entry.
        getItemToExpand();
        initComponents();
    }

    @Override
    protected void onDestroy() {
        // Stopping the countdown keeps its callbacks from writing to the button after the activity
        // is gone.
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void navigateBack() {
        // Back first collapses an expanded entry, unless the help overlay is showing; only a later
        // back leaves the screen.
        PParkerHistory item = parkerHistoryListAdapter.getCurrentExpandedObject();
        if (item != null && item.isExpanded && !helpOverlayShowing) {
            item.isExpanded = false;
            parkerHistoryListAdapter.notifyDataSetChanged();
        } else {
            super.navigateBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ParkerHistory", "result code = " + resultCode);
        // This resumes the receipt flow from onEmailReceiptClick, but only if the profile screen
        // returned OK and an email address now exists.
        if (requestCode == UPDATE_REQUEST_CODE && resultCode == RESULT_OK && AppData.has("EMAIL_ADDRESS")) {
            emailReceipt();
        }
    }

    private void getItemToExpand() {
        // Id of the history entry that should start expanded, if any
        itemToExpand = activityParams.getString("itemToExpand", "");
    }

    private void initComponents() {

        setMenuEnabled(true);

        ((TextView) findViewById(R.id.overlay_text)).setTypeface(ViewUtils.getHelpTypeFace(getApplicationContext()));

        setViewText(findViewById(R.id.limitedOnlineLabel), Strings.get(R.string.phh_limited)+"\n"+Strings.get(R.string.phh_limited_online));

        // Each lambda hands a row action back to this activity, which then finds the target
        // through getCurrentExpandedObject.
        parkerHistoryListAdapter = new ParkerHistoryListAdapter(this, parkerHistoryList,
                () -> getSessionDetails(),
                () -> onEmailReceiptClick(),
                () -> onDisputeTicketClick(),
                () -> onPayTicketClick(),
                () -> onUpdateAdditionalInfoClick());
        parkerHistoryListView = findViewById(R.id.parker_history_list);
        parkerHistoryListViewLayoutManager = new LinearLayoutManager(this);
        parkerHistoryListView.setLayoutManager(parkerHistoryListViewLayoutManager);

        parkerHistoryListView.setAdapter(parkerHistoryListAdapter);

        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.ph_window_title));
        setViewText(findViewById(R.id.no_parker_history), Strings.get(R.string.ph_nohistory));

        showSpinner(Strings.get(R.string.ph_retrieving_history));

        // History loads after the status call in both outcomes, so parked sessions are refreshed
        // when possible and a status failure does not block the list.
        PRestService.getParkerStatus(response -> getParkerHistory(), error -> {
            getParkerHistory();
        });
    }

    private void getParkerHistory() {
        PRestService.getParkerHistory(new HashMap<>(), response -> {
            hideSpinner();

            try {
                JSONArray data = response.getJSONArray("data");
                // The loop stops at whichever is smaller, the server's count or the limit; any
                // extra entries the server returns are dropped.
                for (int i = 0; i < data.length() && i < PRestService.Constants.PARKER_HISTORY_ITEMS_LIMIT; i++) {
                    PParkerHistory historyItem = new PParkerHistory(data.getJSONObject(i));

                    // If requested in the activity params, set the 'isExpanded' flag here
                    checkIfShouldBeExpanded(historyItem);

                    parkerHistoryList.add(historyItem);
                }

                setViewVisibility(parkerHistoryListView, true);
                setViewVisibility(findViewById(R.id.limitedOnlineLabel), true);

                // runOnUiThread makes the adapter refresh run on the UI thread, whatever thread
                // this callback runs on.
                runOnUiThread(() -> parkerHistoryListAdapter.notifyDataSetChanged());

                showHelpOverlay();

            } catch (JSONException e) {
                // On a parse error the empty-history label shows and the list stays hidden,
                // although entries parsed before the error remain in parkerHistoryList.
                e.printStackTrace();
                setViewVisibility(findViewById(R.id.no_parker_history), true);
            }

        }, response -> {
            hideSpinner();
            setViewVisibility(findViewById(R.id.no_parker_history), true);
        });
    }

    private void checkIfShouldBeExpanded(PParkerHistory historyItem) {
        // Matching uses String.equals on the entry id, so only entries whose id equals
        // itemToExpand exactly start expanded.
        if(historyItem.getId().equals(itemToExpand)){
            historyItem.isExpanded = true;
        }
    }

    public void onEmailReceiptClick() {
        // Without a stored email, the alert's action opens the profile for a result, and
        // onActivityResult sends the receipt afterwards.
        if (AppData.has("EMAIL_ADDRESS")) {
            emailReceipt();
        } else {
            ViewUtils.alert(this, Strings.get(R.string.ph_no_email_title),
            Strings.get(R.string.ph_no_email_message),
                () -> Router.goForResult(ProfileActivity.class, UPDATE_REQUEST_CODE));
        }
    }

    private void emailReceipt() {
        this.showSpinner(Strings.get(R.string.ph_emailing_receipt));
        // The entry is read on the UI thread before the worker starts, so a later collapse does
        // not change which receipt is sent.
        PParkerHistory item = parkerHistoryListAdapter.getCurrentExpandedObject();

        Thread emailReceiptThread = new Thread(() -> {
            PResponse response = PRestService.sendParkingReceipt(item.getId());
            // Parsing runs on the worker thread, and it hides the spinner and shows the messages
            // from there.
            parseEmailReceiptResponse(response);
        });
        emailReceiptThread.start();
    }

    private void parseEmailReceiptResponse(PResponse response) {
        hideSpinner();

        JSONObject jsonResponse = response.response;
        // A null JSON body means there was no usable reply, so only the generic API error is
        // shown.
        if(jsonResponse == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            int status = jsonResponse.getInt("status");
            if (status == StatusCodes.SUCCESS) {
                String title = Strings.get(R.string.ph_receipt_sent_title);
                // The success text is built from the email address the server returned and the
                // company name, and shown through showApiErrorMessage with a title.
                String message = Strings.get(R.string.ph_receipt_sent_message, jsonResponse.getString("email"), Strings.get(R.string.company_name));
                ViewUtils.showApiErrorMessage(jsonResponse, title, message);
            } else {
                // errorcode is read only when status is not a success; if it is missing, the
                // JSONException path shows the generic error.
                int errorcode = jsonResponse.getInt("errorcode");
                if (errorcode == StatusCodes.EMAIL_ADDRESS_NOT_FOUND) {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
                } else {
                    ViewUtils.toast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    public void onDisputeTicketClick() {
        // The double-brace map passes the expanded entry's id under "parkerentryid".
        Router.go(ParkerDisputeActivity.class, new HashMap<String, Object>(){{
            put("parkerentryid",parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }});
    }

    public void onPayTicketClick() {
        Router.go(PayTicketActivity.class, new HashMap<String, Object>(){{
            put("parkerentryid",parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }});
    }

    public void onUpdateAdditionalInfoClick() {
        // Hand the expanded entry's additional info items to the controller,
        // then open AdditionalInfoActivity in the update-history-session flow
        AdditionalInfoItemController.getInstance().setAdditionalInfoItems(parkerHistoryListAdapter.getCurrentExpandedObject().getAdditionalInfoItems());
        // The flag tells AdditionalInfoActivity to update this history session, whose items the
        // controller was given just above.
        Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>(){{
            put("isUpdateHistorySessionInfoFlow", true);
            put("parkerentryid", parkerHistoryListAdapter.getCurrentExpandedObject().getId());
        }});
    }

    private void getSessionDetails() {
        // Fresh status comes first so Session's parked sessions match the server; a failure shows
        // the error and then finishes the activity.
        PRestService.getParkerStatus(response -> {
            if(Session.getParkedSessions() != null) {
                for (PSession session : Session.getParkedSessions()) {
                    // History ids are strings and are parsed to int to compare with session entry
                    // ids; if no parked session matches, nothing changes on screen.
                    if(session.getEntryId() == Integer.parseInt(parkerHistoryListAdapter.getCurrentExpandedObject().getId()))
                    {
                        showSession(session);
                        break;
                    }
                }
            }
        }, error -> ViewUtils.showApiErrorMessage(error, () -> finish()));
    }

    private void showSession(PSession session) {
        runOnUiThread(() -> {
            // If the entry is visible, its child index is pos minus the first visible position,
            // e.g. pos 7 with first visible 5 gives child 2.
            int pos = parkerHistoryListAdapter.getPositionByEntryId(parkerHistoryListAdapter.getCurrentExpandedObject().getId());
            int firstVisiblePos = parkerHistoryListViewLayoutManager.findFirstVisibleItemPosition();
            int lastVisiblePos = parkerHistoryListViewLayoutManager.findLastVisibleItemPosition();
            if(pos >= firstVisiblePos && pos <= lastVisiblePos){
                View view = parkerHistoryListView.getChildAt(pos - firstVisiblePos);
                cancelSessionBtn = view.findViewById(R.id.cancel_session);
            } else {
                // An entry scrolled out of view has no attached row, and so no button to show.
                View view = parkerHistoryListViewLayoutManager.findViewByPosition(pos);
                cancelSessionBtn = view != null ? view.findViewById(R.id.cancel_session) : null;
            }

            if (cancelSessionBtn != null) {
                // Cancelling is only offered while the session is still within the zone's grace time
                if ((session.getParkingDurationInSeconds() <= session.getZoneGraceTimeInSecs()) && parkerHistoryListAdapter.getCurrentExpandedObject().getOperatorSettings().isEnabled("sessionfixenabled")) {
                    currentSelectedSession = session;
                    cancelSessionBtn.setVisibility(View.VISIBLE);
                    initTimer((session.getZoneGraceTimeInSecs() - session.getParkingDurationInSeconds()) * MILLISECONDS_IN_SECOND);
                } else {
                    cancelSessionBtn.setVisibility(View.GONE);
                }
            }
        });
    }

    private void initTimer(int durationInMilliseconds) {

        // Cancelling the old timer leaves a single timer writing to the button.
        if(durationTimer != null) {
            durationTimer.cancel();
        }
        durationTimer = new CountDownTimer(durationInMilliseconds, MILLISECONDS_IN_SECOND) {

            @Override
            public void onTick(long millisUntilFinished) {

                // Example: 185 000 ms gives 185 % 60 = 5 seconds and 185 000 / 60 000 = 3 minutes,
                // shown as "03:05"; the minutes % 60 drops whole hours.
                int seconds = (int) (millisUntilFinished / MILLISECONDS_IN_SECOND) % 60;
                int minutes = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60)) % 60);

                String timeStr = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
                cancelSessionBtn.setText(Strings.get(R.string.sa_grace_button, timeStr));
            }

            @Override
            public void onFinish() {
                // When the grace time runs out, the cancel option disappears.
                cancelSessionBtn.setVisibility(View.GONE);
            }
        };
        durationTimer.start();
    }

    public void onCancelSession(View view) {
        // Confirming calls cancelParking; the null cancel action means dismissing does nothing.
        ViewUtils.alertOkCancel(this, Strings.get(R.string.sa_parking_cancelled_confirm_title),
                Strings.get(R.string.sa_parking_cancelled_confirm_message),
                () -> cancelParking(),
                null);
    }

    private void cancelParking() {
        showSpinner(Strings.get(R.string.ph_cancel_parking));

        Thread cancelParkingThread = new Thread(() -> {
            // Unlike emailReceipt, the expanded entry is read inside the worker thread.
            PResponse response = PRestService.stopParking(parkerHistoryListAdapter.getCurrentExpandedObject().getId());
            parseCancelResponse(response);
        });
        cancelParkingThread.start();
    }

    private void parseCancelResponse(PResponse response) {
        hideSpinner();
        try {
            JSONObject jsonResponse = response.response;
            // A null body and a non-success status both lead to the failure message.
            if (jsonResponse != null && jsonResponse.getInt("status") == StatusCodes.SUCCESS) {
                ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.ph_cancel_parking_success_title),
                    Strings.get(R.string.ph_cancel_parking_success_message), () -> {

                    // After the success dialog, the countdown stops, the cancelled session leaves
                    // the parked list, and the app goes to zone entry.
                    durationTimer.cancel();

                    Session.getParkedSessions().remove(currentSelectedSession);
                    Utils.goToZoneEntry();
                });

            } else {
                ViewUtils.showApiErrorMessage(jsonResponse, Strings.get(R.string.zcp_startparking_error_title), Strings.get(R.string.ph_cancel_parking_failure_message));
            }
        }  catch (JSONException je) {
            je.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }
}
