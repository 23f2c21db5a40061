/*
 * Shows one parking session and lets the user act on it. onCreate either sends a start or renewal
 * request through startParking, whose worker thread hands the reply to parseResponse, or it
 * reloads the parker status through loadCurrentParkingSession. After a successful start, or
 * whenever the status is reloaded, selectedParkerSession is picked and updateUI redraws the
 * screen. updateUI fetches the server time and calls startTimer, which runs a countdown, or a
 * count-up for open-ended sessions. Per-screen state lives in this activity's fields and flow
 * state lives in the static Session; a local broadcast carrying a matching entry id triggers a
 * reload.
 */
package com.veldavik.mobile.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.underscore.$;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.i18n.PPButton;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.services.ReminderUtils;
import com.veldavik.mobile.slidemenu.SlidingUpPanelLayout;
import com.veldavik.mobile.utils.AdditionalInfoItem;
import com.veldavik.mobile.utils.AdditionalInfoItemController;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.GatedSessionController;
import com.veldavik.mobile.utils.LocaleUtils;
import com.veldavik.mobile.utils.LoginUtils;
import com.veldavik.mobile.utils.PConfirmationItem;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PValidation;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers such as showSpinner, hideSpinner, setViewText, setViewVisibility, setupUI,
 * activityParams and the help overlay are not declared here, so they are inherited through
 * PActivity.
 */
public class SessionActivity extends PActivity {
    /**
     * The receiver is registered with an IntentFilter for this action only, so a sender must
     * broadcast exactly this string through LocalBroadcastManager to reach it.
     */
    private static final String EXTEND_EVENT = "EXTEND_EVENT";
    /**
     * Used both as the countdown and refresh period and as the divisor for time fields; as an int,
     * MILLISECONDS_IN_SECOND * 60 * 60 * 24 is 86,400,000, which still fits.
     */
    private final int MILLISECONDS_IN_SECOND = 1000;
    /**
     * Built in the constructor so the anonymous receiver captures this instance and reads its
     * current selectedParkerSession on every broadcast.
     */
    private final BroadcastReceiver mMessageReceiver;
    private TextView locationText;
    private TextView zoneText;
    private TextView durationTimerDaysString;
    private TextView durationTimerHoursString;
    private TextView durationTimerMinutesString;
    private TextView durationTimerSecondsString;
    private Chronometer countUpTimer;
    /**
     * A java.util.Timer runs its task on its own background thread, so each count-up refresh posts
     * its view updates with runOnUiThread.
     */
    private Timer countUpRefresh;
    /**
     * At most one countdown is live per activity; initCountDownTimer cancels the previous one
     * before it assigns a new one.
     */
    private CountDownTimer durationTimer;
    /**
     * Both values are in milliseconds; startTimer sets them from the server time and the session's
     * UTC entry and exit times.
     */
    private Long remainingTime = Long.parseLong("0");
    private Long elapsedTime = Long.parseLong("0");
    private LinearLayout sessionDetails;
    private LinearLayout timeSectionDayView;
    private LinearLayout timeSectionViewDayHourPadding;
    private LinearLayout timeSectionViewMinuteSecondPadding;
    private LinearLayout timeSectionSecondView;
    /**
     * Null until onCreate picks a session by id or the first status load picks one; the option
     * checks guard against null, while the click handlers dereference it directly.
     */
    private PSession selectedParkerSession;
    private WebView zoneInfoWebView;
    /**
     * Keeps the rating prompt to at most one showing per activity instance, because updateUI runs
     * on every resume; the lasting choice is kept in AppData.
     */
    private boolean rateAppDialogShown;
    /**
     * A CountDownTimer can still call onFinish after destruction, so onFinish checks this flag
     * before it shows any dialog.
     */
    private boolean activityDestroyed = false;
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    /**
     * Only this request code causes a reload in onActivityResult; the card update screens are
     * started with code 0 and their results are ignored.
     */
    private static final int VALIDATION_REQUEST_CODE = 1;

    public SessionActivity() {
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PLog.i("Broadcast received");
                // Broadcasts with no parkerentryid, or an id for a different session, are ignored;
                // only the presence of isExtend is tested, not its value, and it selects the
                // reload that shows a spinner.
                if (intent.hasExtra("parkerentryid") && intent.getIntExtra("parkerentryid", 0) == selectedParkerSession.getEntryId()) {
                    PLog.i("parkerentry id matches from broadcast.. refreshing ");
                    if (intent.hasExtra("isExtend")) {
                        loadCurrentParkingSession(true);
                    } else {
                        loadCurrentParkingSession();
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Chronometer is not added to any layout here; initCountUpTimer only uses its base as
        // the entry instant on the elapsed-realtime clock.
        countUpTimer = new Chronometer(getBaseContext());
        super.onCreate(savedInstanceState);
        // On API 29 and above, content is laid out behind the navigation bar with stable insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        setContentView(R.layout.activity_session);
        setupUI(findViewById(R.id.parent));
        // Binds the view fields used by updateUI and the timers, so it must come after
        // setContentView.
        initComponents();
        // The receiver is registered here and unregistered on destroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(EXTEND_EVENT));
        // The branches are checked in order. A session opened from a list with parkerentryid and
        // no pending renewal is shown by id. A fastpass launch reloads status. A pending start or
        // renewal starts parking. Anything else reloads status; a renewal skips the first branch
        // even when an id is present.
        if (!Session.isRenewParkingAttempt() && activityParams.containsKey("parkerentryid")) {
            selectedParkerSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid"));
            setSessionTitle();
            loadCurrentParkingSession(true);
        } else if (activityParams.getBoolean("show_fastpass_session", false)) {
            loadCurrentParkingSession(true);
        } else if ((Session.isStartParking() || Session.isRenewParkingAttempt()) &&
                !Session.isStartParkingAttempt()) {
            startParking();
        } else {
            loadCurrentParkingSession(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PLog.i("session activity started");
    }

    @Override
    public void onStop() {
        super.onStop();
        PLog.i("session activity stopped");
    }

    @Override
    public void onResume() {
        super.onResume();
        PLog.i("**** session activity resumed updating UI ****");
        // Runs on every resume and restarts the timers from a fresh server time, so the display
        // catches up after the app returns from the background; with no session yet, startTimer
        // returns early.
        updateUI();
        // zoneInfoWebView is only assigned in setupWebview, which runs for QR-gated sessions, so
        // it is null otherwise.
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (zoneInfoWebView != null) {
            zoneInfoWebView.onPause();
        }
        super.onPause();
        // Any progress dialog is dropped while paused, because a request that finishes later may
        // not hide it.
        hideSpinner();
        PLog.i("session activity paused");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is not cancelled here, so its onFinish relies on this flag to skip dialogs
        // once the activity is gone.
        activityDestroyed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The count-up Timer thread would keep posting refreshes after destruction unless it is
        // cancelled.
        if (countUpRefresh != null) {
            countUpRefresh.cancel();
        }
        PLog.i("session activity destroyed");
    }

    private void setSessionTitle() {
        // indexOf is -1 when the session is not in the list, giving 0. Example: the first parked
        // session gives 1, so the header has no number; the second gives 2, so the header reads
        // the title followed by " 2".
        int sessionIndex = Session.getParkedSessions().indexOf(selectedParkerSession) + 1;
        setViewText(findViewById(R.id.viewHeader), Strings.get(R.string.sm_active_session) + (sessionIndex > 1 ? " " + sessionIndex : ""));
    }

    private void openPaymentActivity() {
        // The fleet app has no card screen, so no screen is opened.
        if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, CardUpdateActivity.class);
        intent.putExtra("missingCardOnFile", true);
        // Started with request code 0, which onActivityResult ignores, so returning from card
        // entry does not reload the session.
        startActivityForResult(intent, 0);
    }

    private void openPaymentActivityOnDeclinedCardTransaction() {
        if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, CardUpdateActivity.class);
        intent.putExtra("missingCardOnFile", true);
        // Same as openPaymentActivity, plus a flag telling the card screen the last transaction
        // was declined.
        intent.putExtra("declinedCardTransaction", true);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PLog.i(getTag(), "on activity result called");
        // Returning from ValidationActivity reloads status without a spinner so an applied
        // discount shows up.
        if (requestCode == VALIDATION_REQUEST_CODE) {
            loadCurrentParkingSession();
        }
    }

    private void stopParking() {
        PLog.i("call to stopParking()");
        showSpinner(Strings.get(R.string.sw_stop_parking));
        // The stop request runs on a new thread, and parseStopParkingResponse also runs on that
        // worker thread.
        final Thread thread = new Thread(() -> parseStopParkingResponse(PRestService.stopParking(Integer.toString(selectedParkerSession.getEntryId()))));
        thread.start();
    }

    private void parseStopParkingResponse(PResponse resObj) {
        JSONObject response = resObj.response;
        hideSpinner();
        // A null response means no JSON came back, so a generic API error is shown after the
        // spinner is hidden.
        if (response == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            // Defaults used for every failure code except STOP_PARKING_DENIED, which replaces
            // both.
            String title = Strings.get(R.string.rate_calculation_failure_title);
            String msg = Strings.get(R.string.rate_calculation_failure);

            if (response.getInt("status") == StatusCodes.SUCCESS) {
                String action = response.getJSONObject("data").getString("command");
                String confirmationTitle = Strings.get(R.string.parking_session_canceled_title);
                String confirmationMessage = Strings.get(R.string.parking_session_canceled);

                // The server's data.command picks the wording: "STOP" uses the stopped texts and
                // appends confirmation items, and any other command keeps the canceled texts.
                if (action.equals("STOP")) {
                    confirmationTitle = Strings.get(R.string.parking_session_stopped_title);
                    confirmationMessage = Strings.get(R.string.parking_session_stopped);

                    String confirmationItemMessage = PConfirmationItem.messageBuilder(response.getJSONObject("data").optJSONArray(("confirmationitems")));
                    // An empty string from messageBuilder means there are no items, so no blank
                    // lines are appended.
                    if (!"".equals(confirmationItemMessage)) {
                        confirmationMessage += "\n\n" + confirmationItemMessage;
                    }
                }

                // After the alert is dismissed, the reminder for this entry is cancelled and
                // status is reloaded with reloadSparkSession true, so a new session is picked in
                // place of the stopped one.
                ViewUtils.alert(this, confirmationTitle, confirmationMessage, new Thread(() -> {
                    ReminderUtils.cancelReminder(SessionActivity.this, selectedParkerSession.getEntryId());
                    loadCurrentParkingSession(true, true);
                }));
            } else {

                // The log line parses errorcode from its string form, while the cast below
                // requires the JSON value to be an Integer; any other type raises an exception
                // handled by the catch.
                PLog.i("error code received: " + Integer.parseInt(response.get("errorcode").toString()));
                if ((int) response.get("errorcode") == StatusCodes.STOP_PARKING_DENIED) {
                    title = Strings.get(R.string.stop_parking_denied_title);
                    msg = Strings.get(R.string.stop_parking_denied);
                }
                ViewUtils.showApiErrorMessage(response, title, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void startParking() {
        PLog.i("call to startParking()");
        // Session views stay hidden until parseResponse succeeds and calls showComponents.
        hideComponents();
        showSpinner(Strings.get(R.string.sw_start_parking));
        // All inputs come from the static Session filled in by earlier screens, and the request
        // runs off the UI thread.
        new Thread(() -> {
            PZone zone = Session.getZone();
            Date exitTime = Session.getExitTime();
            Date entryTime = Session.getEntryTime();
            String durationInSeconds = null;
            // Duration is sent only when no exit time was chosen; zero or negative durations are
            // sent as "0", and durationInSeconds stays null when an exit time exists.
            if (exitTime == null) {
                int duration = Session.getDurationInSeconds();
                durationInSeconds = duration <= 0 ? String.valueOf(0) : String.valueOf(duration);
            }
            // Set before the request so onCreate does not start parking a second time while it is
            // in flight.
            Session.setStartParkingAttempt(true);
            // A renewal passes the entry id of the session being renewed; a fresh start passes
            // null.
            String renewEntryId = Session.isRenewParkingAttempt() ? String.valueOf(Session.getRenewParkingEntryId()) : null;
            PResponse resObj;
            // Zone type "1" starts gated parking with the ticket id. Otherwise a session with a
            // space number sends the space and no plate, and one without sends the plate state and
            // number and no space. Each non-gated shape sends either a duration or an exit time.
            if (zone.getZoneTypeId().equals("1")) {
                // gated garage
                resObj = PRestService.startGatedParking(Session.getPaymentOptions(), GatedSessionController.getInstance().getTicketId());
            } else if (Session.getSpaceNumber() != null) {
                // single space
                if (exitTime == null) {
                    resObj = PRestService.startParking(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            Session.getSpaceNumber(),
                            renewEntryId,
                            null,
                            null,
                            entryTime,
                            durationInSeconds,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails()
                    );
                } else {
                    PLog.i("parking by date time" + exitTime);
                    resObj = PRestService.startParkingByDateTime(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            Session.getSpaceNumber(),
                            renewEntryId,
                            null,
                            null,
                            entryTime,
                            exitTime,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails()
                    );
                }
            } else {
                // any space
                if (exitTime == null) {
                    resObj = PRestService.startParking(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            null,
                            renewEntryId,
                            Session.getLicensePlateState(),
                            Session.getLicensePlateNumber(),
                            entryTime,
                            durationInSeconds,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails()
                    );
                } else {
                    resObj = PRestService.startParkingByDateTime(
                            zone.getZoneNumber(),
                            zone.getZoneId(),
                            null,
                            renewEntryId,
                            Session.getLicensePlateState(),
                            Session.getLicensePlateNumber(),
                            entryTime,
                            exitTime,
                            Session.getPaymentOptions(),
                            ViewUtils.getPhoneDetails()
                    );
                }
            }
            // Parsed on the same worker thread that made the request.
            parseResponse(resObj);
        }).start();
    }

    private void parseResponse(PResponse resObj) {
        JSONObject response = resObj.response;
        // Both flags are cleared on every outcome, including failures, so a later screen neither
        // resends the request nor treats it as a renewal.
        Session.setStartParkingAttempt(false);
        Session.setRenewParkingAttempt(false);
        if (response == null) {
            ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            if(response.get("status").equals(StatusCodes.SUCCESS)) {
                // Success ends the start flow so onCreate will not start parking again.
                Session.setStartParking(false);
                // This counter drives the rating prompt in updateUI and the profile prompt in
                // onHelpOverlayClicked.
                AppData.setInt("NUMBER_OF_TIMES_PARKED", AppData.getInt("NUMBER_OF_TIMES_PARKED") + 1);
                // Clearing the uuid means the extend and renew handlers must set a new one before
                // their next transaction.
                SessionHelper.setTransactionUuid(null);
                // A gated ticket pays for one session; the next gated zone asks for a new one.
                GatedSessionController.getInstance().clear();
                showComponents();
                // On this path selectedParkerSession is still null, so the reload picks the new
                // session.
                loadCurrentParkingSession();
            } else {
                hideSpinner();
                PLog.i("error code received: " + Integer.parseInt(response.get("errorcode").toString()));
                // Most branches show a dialog whose dismissal runs a follow-up action, usually
                // returning to zone entry.
                int errorCode = (int) response.get("errorcode");

                // Shared by the three card failure cases below, with fleet-specific wording.
                String message  = Whitelabel.isFleetApp() ? Strings.get(R.string.csa_sp_auth_error_fleet) :  Strings.get(R.string.csa_sp_auth_error);
                switch (errorCode) {
                    case StatusCodes.INVALID_SPACE:
                        PLog.i("Error code invalid space: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_space_error_title), Strings.get(R.string.csa_sp_space_error), Utils::goToZoneEntry);
                        break;
                    case StatusCodes.INVALID_PARKING_SESSION:
                        PLog.i("Error code invalid session: " + errorCode);
                        // An invalid session code shows no dialog and just reloads the status.
                        loadCurrentParkingSession();
                        break;
                    case StatusCodes.NO_PAYMENT_CARD:
                        PLog.i("Error code no payment card: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_no_card_error_title), Strings.get(R.string.csa_sp_card_error), () -> {
                            // An operator setting of 1 means zone cash is the only payment method,
                            // so the user is sent to zone cash and not to card entry.
                            if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()==1) {
                                openZoneCashDetailActivity();
                            } else {
                                openPaymentActivity();
                            }
                        });
                        break;
                    case StatusCodes.TRANSACTION_ERROR:
                        PLog.i("Error code transaction error: " + errorCode);
                        // After dismissal the fleet app does nothing; other apps go to zone cash
                        // or card entry by the operator setting.
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_auth_error_title), message, () -> {
                            if (!Whitelabel.isFleetApp()) {
                                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()==1) {
                                    openZoneCashDetailActivity();
                                } else {
                                    openPaymentActivity();
                                }
                            }
                        });
                        break;
                    case StatusCodes.CARD_NOT_ACCEPTED:
                        PLog.i("Error code transaction error: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_auth_error_title), message, () -> {
                            if (!Whitelabel.isFleetApp()) {
                                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()==1) {
                                    openZoneCashDetailActivity();
                                } else {
                                    openPaymentActivity();
                                }
                            }
                        });
                        break;
                    case StatusCodes.DECLINED:
                        PLog.i("Error code transaction error: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_auth_error_title), message, () -> {
                            if (!Whitelabel.isFleetApp()) {
                                if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()==1) {
                                    openZoneCashDetailActivity();
                                } else {
                                    // Differs from the two cases above only in opening card entry
                                    // with the declined-transaction flag.
                                    openPaymentActivityOnDeclinedCardTransaction();
                                }
                            }
                        });
                        break;
                    case StatusCodes.FAMILY_WALLET_INSUFFICIENT_FUNDING:
                        PLog.i("Error code invalid family wallet funding: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_family_funding_error_title), Strings.get(R.string.csa_sp_family_funding_error), Utils::goToZoneEntry);
                        break;
                    case StatusCodes.MIN_PARK_TIME_ERROR:
                        PLog.i("Error code min park time error: " + errorCode);
                        JSONObject data = (JSONObject) response.get("data");
                        // If data has no minparkingtimeinmins, no dialog is shown and the spinner
                        // is already hidden.
                        if (data.has("minparkingtimeinmins")) {
                            String mintime = ((JSONObject) response.get("data")).get("minparkingtimeinmins")
                                    .toString();
                            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_duration_error_title),
                                    Strings.get(R.string.csa_sp_duration_min_error, mintime),
                                    Utils::goToZoneEntry);
                        }
                        break;
                    case StatusCodes.MAX_PARK_TIME_ERROR:
                        PLog.i("Error code max time error: " + errorCode);
                        JSONObject maxParkTimeData = (JSONObject) response.get("data");
                        if (maxParkTimeData.has("maxparkingtimeinsecs")) {
                            Integer maxTimeSeconds = Integer.parseInt(((JSONObject) response.get("data")).get("maxparkingtimeinsecs")
                                    .toString());
                            // Seconds are truncated to whole minutes, e.g. 7200 becomes 120 and
                            // 150 becomes 2, before toWords formats them.
                            Integer maxTimeMinutes = maxTimeSeconds / 60;
                            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_sp_duration_error_title),
                                    Strings.get(R.string.csa_sp_duration_max_error, ViewUtils.toWords(maxTimeMinutes)),
                                    Utils::goToZoneEntry);
                        }
                        break;
                    case StatusCodes.REPARK_SPACE_TIME:
                        PLog.i("Error code repark space time: " + errorCode);
                        JSONObject parkData = (JSONObject) response.get("data");
                        if (parkData.has("reparktime")) {
                            // reparktime arrives in seconds; getTimeInMinutes turns "900" into
                            // "15".
                            String reparkTime = getTimeInMinutes(((JSONObject) response.get("data")).get("reparktime")
                                    .toString());
                            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_zone_repark_error_title),
                                    Strings.get(R.string.sw_repark_time_error, reparkTime),
                                    Utils::goToZoneEntry);
                        }
                        break;
                    case StatusCodes.REPARK_ZONE_TIME:
                        PLog.i("Error code repark zone time: " + errorCode);
                        JSONObject reParkData = (JSONObject) response.get("data");
                        if (reParkData.has("reparktime")) {
                            String reparkTime = getTimeInMinutes(((JSONObject) response.get("data")).get("reparktime")
                                    .toString());
                            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.csa_zone_repark_error_title),
                                    Strings.get(R.string.sw_repark_time_error, reparkTime),
                                    Utils::goToZoneEntry);
                        }
                        break;
                    case StatusCodes.QUOTED_PRICES_EXPIRED:
                        PLog.i("Error code quoted prices expired: " + errorCode);
                        // Expired quotes cancel the pending transaction instead of returning to
                        // zone entry.
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.sa_quoted_time_expired_title), Strings.get(R.string.sa_quoted_time_expired_message), () -> ParkingSessionUtils.cancelTransaction(null));
                        break;
                    case StatusCodes.BLACKLISTED_PARKER:
                        String companyName = Strings.get(R.string.company_name);
                        ViewUtils.showApiErrorMessage(response, Strings.get(R.string.blacklist_title), Strings.get(R.string.blacklist_message, companyName), Utils::goToZoneEntry);
                        break;
                    case StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
                        ViewUtils.showApiErrorMessage(response,  Strings.get(R.string.fleet_membership_required_dialog_title),Strings.get(R.string.fleet_membership_required_dialog_message), () -> {
                            // A fleet membership error logs the user out once the dialog is
                            // dismissed.
                            LoginUtils.logout();
                        });
                        break;
                    case StatusCodes.ZONECASH_PAYMENT_FAILURE:
                        ViewUtils.showApiErrorMessage(
                                response,Strings.get(R.string.sp_zonecash_payment_error_title),
                                Strings.get(R.string.sp_zonecash_payment_error_message), this::openZoneCashDetailActivity);
                        break;
                    case StatusCodes.INSUFFICIENT_BALANCE_RECHARGE_DISABLED:
                        ViewUtils.showApiErrorMessage(
                                response,Strings.get(R.string.zc_insufficient_balance),
                                Strings.get(R.string.zc_insufficient_balance_no_recharge),this::openZoneCashDetailActivity);

                        break;
                    case StatusCodes.ZONECASH_AUTO_RECHARGE_DISABLED:
                        ViewUtils.showApiErrorMessage(
                                response,Strings.get(R.string.error),
                                Strings.get(R.string.zc_insufficient_balance_no_recharge),(Utils::goToZoneEntry));
                        break;
                    case StatusCodes.ZONE_LOCKOUT:
                        PLog.i("Error code zone lockout: "+ errorCode);
                        String zoneLockMessage;
                        String zoneLockTitle;
                        // Server-supplied lockout texts replace the defaults only when
                        // lockoutmessage is present; lockouttitle is then read with getString,
                        // which throws if it is absent and reaches the catch below.
                        if(((JSONObject) response.get("data")).has("lockoutmessage")){
                            zoneLockMessage = ((JSONObject) response.get("data")).getString("lockoutmessage");
                            zoneLockTitle  = ((JSONObject) response.get("data")).getString("lockouttitle");
                        }else{
                            zoneLockMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                            zoneLockTitle = Strings.get(R.string.csa_sp_zone_lock_error_title);
                        }
                        ViewUtils.showApiErrorMessage(response,zoneLockTitle,zoneLockMessage,Utils::goToZoneEntry);
                        break;
                    case StatusCodes.SPACE_LOCKOUT:
                        PLog.i("Error code space lockout: "+ errorCode);
                        String spaceLockMessage;
                        String spaceLockTitle;
                        if(((JSONObject) response.get("data")).has("lockoutmessage")){
                            spaceLockMessage = ((JSONObject) response.get("data")).getString("lockoutmessage");
                            spaceLockTitle  = ((JSONObject) response.get("data")).getString("lockouttitle");
                        }else{
                            // Space lockout reuses the zone lock message but has its own title.
                            spaceLockMessage = Strings.get(R.string.csa_sp_zone_lock_error);
                            spaceLockTitle = Strings.get(R.string.csa_sp_space_lock_error_title);
                        }
                        ViewUtils.showApiErrorMessage(response,spaceLockTitle,spaceLockMessage,Utils::goToZoneEntry);
                        break;
                    default:
                        PLog.i("Error code default: " + errorCode);
                        ViewUtils.showApiErrorMessage(response, Utils::goToZoneEntry);
                        break;
                }
                PLog.i("Error code processed: " + errorCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures such as missing data or wrong value types all end in a generic error
            // that returns to zone entry.
            ViewUtils.showApiErrorMessage(null, Utils::goToZoneEntry);
        }
    }

    private void openZoneCashDetailActivity() {
       // The fleet app has no zone cash screen, so nothing opens.
       if (Whitelabel.isFleetApp()) {
            return;
        }
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        // The account id extra comes from the whitelabel zone cash account when the operator is
        // zone-cash-only and that account exists, otherwise from the picked offer, otherwise it is
        // omitted.
        if (MobileApp.getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod()==1 && Session.getWhitelabelZoneCashAccount() != null) {
            intent.putExtra("zoneCashAccountId",  Session.getWhitelabelZoneCashAccount().getId());
        } else if (SessionHelper.getPickedOffer() != null) {
            intent.putExtra("zoneCashAccountId", SessionHelper.getPickedOffer().getId());
        }
        startActivity(intent);
        // Finishing removes this session screen, so returning from zone cash does not land here.
        finish();
    }

    @Override
    public void navigateBack() {
        // Back first closes an expanded options panel and only leaves the screen when the panel is
        // already collapsed.
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            super.navigateBack();
        }
    }

    public void onSessionOptionsClick(View view) {
        if (mSlidingUpPanelLayout.isExpanded()) {
            mSlidingUpPanelLayout.collapse();
        } else {
            mSlidingUpPanelLayout.expand();
        }
    }

    private void showSMSOffersTerms() {
        runOnUiThread(() -> {
            // The %1$s placeholder is filled by plain text replacement with a fixed phrase.
            String message = Strings.get(R.string.ow_sms_offers_terms_message).replace("%1$s", "the website for full details");
            message += "\n\n";
            // Continue opts in directly when a phone number is on file and otherwise asks for one
            // first; the null negative action makes Cancel do nothing.
            PDialog dialog = new PDialog(this, Strings.get(R.string.ow_sms_offers_terms_title), message, () -> {
                if (AppData.getBoolean("HAS_PHONE_NUMBER")) {
                    updateAccountInfo(true, null);
                } else {
                    showPhoneInputDialog();
                }
            }, null);
            dialog.setPositiveButtonText(Strings.get(R.string.continueword));
            dialog.setNegativeButtonText(Strings.get(R.string.cancel));
            dialog.show();
        });
    }

    private void showSMSOfferPopup() {
        runOnUiThread(() -> {
            // Yes leads to the terms dialog; No records the opt-out by sending setSMSOffers "0"
            // with no phone number.
            PDialog dialog = new PDialog(this, Strings.get(R.string.zw_sms_offer_prompt_title), Strings.get(R.string.zw_sms_offer_prompt_message), SessionActivity.this::showSMSOffersTerms, () -> updateAccountInfo(false, null));
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.show();
        });

    }

    /**
     * The dialog view is inflated with a null parent because the AlertDialog supplies its own
     * container.
     */
    @SuppressLint("InflateParams")
    private void showPhoneInputDialog() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
        View alertDialogView = layoutInflaterAndroid.inflate(R.layout.dialog_enter_phone, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(alertDialogView);

        EditText userPhoneInput = alertDialogView.findViewById(R.id.userPhoneInput);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Update", (dialogBox, id) -> {
                    String phone = userPhoneInput.getText().toString();

                    // An invalid number shows a toast and opens a new dialog, so the user stays in
                    // this loop until a valid number is entered or Cancel is tapped.
                    if (checkPhoneNumber(phone)) {
                        updateAccountInfo(true, phone);
                    } else {
                        runOnUiThread(() -> {
                            ViewUtils.toast(this, Strings.get(R.string.zw_phone_error_invalid), Toast.LENGTH_SHORT);
                            showPhoneInputDialog();
                        });
                    }
                })
                .setNegativeButton("Cancel", (dialogBox, id) -> dialogBox.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void updateAccountInfo(boolean setSMSOffers, String phoneNumber) {
        // The double-brace map is an anonymous HashMap subclass; phoneNumber is added only when
        // supplied, so opting in with a known phone sends just the flag.
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("setSMSOffers", setSMSOffers ? "1" : "0");
            if (phoneNumber != null) put("phoneNumber", phoneNumber);
        }};
        PRestService.updateAccountInfo(params, response ->
                        ViewUtils.toast(this, Strings.get(R.string.ow_save_success_message), Toast.LENGTH_SHORT),
                ViewUtils::showApiErrorMessage);
    }

    /**
     * Accepts only a non-empty string of ASCII digits, since Java's \d means [0-9] by default and
     * matches() checks the whole string; "5551234" passes while "+1 555" and "" fail.
     */
    private boolean checkPhoneNumber(String phoneNumber) {
        if (!phoneNumber.isEmpty()) {
            Pattern pattern = Pattern.compile("\\d+");
            Matcher matcher = pattern.matcher(phoneNumber);
            return matcher.matches();
        }
        return false;
    }

    public void onStopParkingClick(View view) {
        collapseSessionOptions();
        // The stop request is sent only after the user confirms; the null cancel action does
        // nothing.
        ViewUtils.alertOkCancel(this, Strings.get(R.string.stop_parking_confirmation_title), Strings.get(R.string.stop_parking_confirmation), () -> {
            PLog.i(getTag(), "Stop Parking called");
            stopParking();
        }, null);
    }

    private void initComponents() {
        setMenuEnabled(true);
        mSlidingUpPanelLayout = findViewById(R.id.slidinguppanel);
        mSlidingUpPanelLayout.setInterceptingPanelEvents(true);
        // The session_options view becomes the handle that drags the panel; updateSessionOptionsUI
        // removes it again in compact mode.
        mSlidingUpPanelLayout.setDraggerView(findViewById(R.id.session_options), getResources().getDimensionPixelSize(R.dimen.panel_height));
        mSlidingUpPanelLayout.setMaxContentHeightRatio(0.74f);
        locationText = findViewById(R.id.locationText);
        zoneText = findViewById(R.id.zoneText);
        sessionDetails = findViewById(R.id.sessionDetails);
        timeSectionDayView = findViewById(R.id.timeSectionDayView);
        timeSectionViewDayHourPadding = findViewById(R.id.timeSectionViewDayHourPadding);
        timeSectionViewMinuteSecondPadding = findViewById(R.id.timeSectionViewMinuteSecondPadding);
        timeSectionSecondView = findViewById(R.id.timeSectionSecondView);
        durationTimerDaysString = findViewById(R.id.durationTimerDays);
        durationTimerHoursString = findViewById(R.id.durationTimerHours);
        durationTimerMinutesString = findViewById(R.id.durationTimerMinutes);
        durationTimerSecondsString = findViewById(R.id.durationTimerSeconds);
        Typeface typeface = ViewUtils.getHelpTypeFace(getApplicationContext());
        ((TextView) findViewById(R.id.overlay_header)).setTypeface(typeface);
        ((TextView) findViewById(R.id.overlay_description)).setTypeface(typeface);
        ((TextView) findViewById(R.id.overlay_tap_to_close)).setTypeface(typeface);
        ((TextView) findViewById(R.id.overlay_options)).setTypeface(typeface);
    }

    @SuppressLint("SimpleDateFormat")
    private void updateUI() {
        // updateUI is called from network callbacks, so the whole refresh is posted to the UI
        // thread; any exception stops the remaining steps and is only logged.
        runOnUiThread(() -> {
            try {
                setSessionTitle();
                // Reminders are rebuilt on each refresh: all are cancelled, then created again.
                ReminderUtils.cancelAllReminder(this);
                ReminderUtils.createReminder(this);
                // The server's time, not the device clock, anchors the timers, so a wrong phone
                // clock does not shift the countdown.
                PRestService.getServerTime(response -> {
                    try {
                        startTimer(response.getString("servertime"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }, ViewUtils::showApiErrorMessage);

                //Update Confirmation Items
                sessionDetails.removeAllViews();

                if (selectedParkerSession != null && selectedParkerSession.getConfirmationItems().size() > 0) {

                    LayoutInflater inflater = LayoutInflater.from(this);
                    Typeface boldTypeface = ViewUtils.getDefaultBoldTypeFace(getApplicationContext());
                    Typeface typeface = ViewUtils.getDefaultTypeFace(getApplicationContext());

                    for (final PConfirmationItem confirmationItem : selectedParkerSession.getConfirmationItems()) {
                        final View customView = inflater.inflate(R.layout.session_detail_item, null);

                        TextView txtLabel = customView.findViewById(R.id.label);
                        txtLabel.setTypeface(boldTypeface);
                        TextView txtValue = customView.findViewById(R.id.value);
                        txtValue.setTypeface(typeface);

                        txtLabel.setText(confirmationItem.getLabel());

                        // A value that starts with "<img src=" is shown as the PayPal payment
                        // label instead of raw markup.
                        if (confirmationItem.getValue().startsWith("<img src=")) {
                            txtValue.setText(Strings.get(R.string.payment_method_paypal));
                        } else {
                            txtValue.setText(confirmationItem.getValue());
                        }

                        sessionDetails.addView(customView);
                    }
                }

                String zoneName;
                String zoneNumber;
                if (selectedParkerSession == null) {
                    zoneName = "";
                    zoneNumber = "";
                } else if (MobileApp.getOperatorSettings().getRecentZonesType().equals("no_parent")) {
                    zoneName = selectedParkerSession.getZoneName();
                    zoneNumber = selectedParkerSession.getZoneparentnumber();
                } else {
                    zoneName = selectedParkerSession.getZoneparentname() == null ? selectedParkerSession.getZoneName() : selectedParkerSession.getZoneparentname();
                    zoneNumber = selectedParkerSession.getZoneparentnumber() == null ? selectedParkerSession.getZoneNumber() : selectedParkerSession.getZoneparentnumber();
                }

                if (selectedParkerSession != null) {
                    locationText.setText(Strings.get(R.string.sa_parking_location, selectedParkerSession.getCity(), selectedParkerSession.getState()));
                    // Whitelabels with a single zone number leave the zone line as it is.
                    if (!Whitelabel.hasSingleZoneNumber()) {
                        zoneText.setText(Strings.get(R.string.sa_parking_zone, zoneName, zoneNumber));
                    }
                }
                if(!AppData.getBoolean("RATED_THE_APP") && !rateAppDialogShown){
                    int numberOfTimesParked = AppData.getInt("NUMBER_OF_TIMES_PARKED");
                    boolean remindMeLater = AppData.getBoolean("REMIND_ME_LATER");
                    // Example: 2 parks prompts; 10 parks prompts only if the user chose remind
                    // later; 3 or 7 never prompt. Once RATED_THE_APP is set, no prompt appears.
                    if(numberOfTimesParked == 2 || (numberOfTimesParked > 0 && (numberOfTimesParked % 5 == 0) && remindMeLater)){
                        rateAppDialogShown = true;
                        rateThisApp();
                    }
                }

                // The help overlay text is the extend hint, the discount hint when validation is
                // on, and any numbered additional info strings.
                String overlayOptions = Strings.get(R.string.sh_extend_your_stay).trim();
                if (isValidationEnabled()) {
                    overlayOptions += " " + Strings.get(R.string.sh_discount_your_parking).trim();
                }
                overlayOptions += getAdditionalSessionInfo();

                setViewText(findViewById(R.id.overlay_options), overlayOptions);
                if (selectedParkerSession != null) {
                    // Option buttons and the help overlay need a session, so they are skipped
                    // until one is loaded.
                    updateSessionOptionsUI();
                    showHelpOverlay();
                }

                // prompt for sms offers if applicable
                if (MobileApp.getOperatorSettings().isSMSOffersEnabled() && selectedParkerSession != null && selectedParkerSession.getZoneInfo().getSMSOffersStatus().equals("1") && !AppData.getBoolean("SMS_OFFERS_ENABLED")) {
                    showSMSOfferPopup();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private String getAdditionalSessionInfo() {
        String text = "";
        // Reads sh_additional_info_1, _2 and so on until the first missing index, each prefixed by
        // a blank line; if only _2 exists, nothing is added because _1 ends the loop.
        for (int i = 1; Strings.isPresent("sh_additional_info_" + i); i++) {
            text += "\n\n" + Strings.get("sh_additional_info_" + i).trim();
        }
        return text;
    }

    private void updateSessionOptionsUI() {
        // Zone type "6" relabels both info buttons with the space info title.
        if (selectedParkerSession.getZoneInfo().getZoneTypeId().equals("6")) {
            String spaceInfoButton = Strings.get(R.string.sw_space_info_button_title);
            ((PPButton) findViewById(R.id.zoneInfoButton)).setText(spaceInfoButton);
            ((PPButton) findViewById(R.id.btnZoneInfoOnly)).setText(spaceInfoButton);
        }

        // The full sliding panel is used when stop or discount is available and the session is not
        // QR-gated; otherwise a compact bar is shown and the dragger is removed so the panel
        // cannot be pulled up.
        if (shutterPanelEnabled()) {
            setViewVisibility(findViewById(R.id.session_options), true);
            setViewVisibility(findViewById(R.id.zoneInfoButton), infoOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParking), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnValidateParking), discountOptionEnabled());
            setViewVisibility(findViewById(R.id.btnStopParking), stopOptionEnabled());
            setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfo), isUpdateAdditionalInfoOptionEnabled());
        } else {
            mSlidingUpPanelLayout.setDraggerView(null, 0);
            setViewVisibility(findViewById(R.id.panelCompact), true);
            // The standalone info button appears only when extend is unavailable and the session
            // is not QR-gated; with extend available, the compact info button sits beside the
            // extend button.
            setViewVisibility(findViewById(R.id.btnZoneInfoOnly), infoOptionEnabled() && !extendOptionEnabled() && !isQrGatedSession());
            setViewVisibility(findViewById(R.id.btnZoneInfoCompact), infoOptionEnabled() && extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnExtendParkingCompact), extendOptionEnabled());
            setViewVisibility(findViewById(R.id.btnUpdateAdditionalInfoCompact), isUpdateAdditionalInfoOptionEnabled());
        }

        // QR-gated sessions get an exit-garage button and the zone info web page.
        if (isQrGatedSession()) {
            String text = Strings.get(R.string.qrgated_exit_garage_button_title);
            PPButton btnExitGarage = findViewById(R.id.btnExitGarage);
            btnExitGarage.setText(text);
            btnExitGarage.setVisibility(View.VISIBLE);
            setupWebview();
        }
        // Renewal depends only on the operator setting, not on the session's state.
        setViewVisibility(findViewById(R.id.renewButton), Whitelabel.getOperatorSettings().isEnabled("allow_parking_session_renewal"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebview() {
        runOnUiThread(() -> {
            // get webview with session's zone info
            String url = PRestService.getApiBaseUrl();
            // The zone info page is requested from the API base with the session's zone id,
            // operator id and current locale as query parameters.
            url += "getzoneinfowebviewcontent?zoneid=" + selectedParkerSession.getZoneId() + "&operator_id=" + selectedParkerSession.getOperatorId() + "&locale=" + LocaleUtils.getLocale();
            zoneInfoWebView = findViewById(R.id.zoneInfoWebView);
            zoneInfoWebView.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // The web view is made visible once a page has finished loading.
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Defers to WebViewClient's default handling, which cancels the load on a
                    // certificate error.
                    super.onReceivedSslError(view, handler, error);
                }
            });
            zoneInfoWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // Page alerts are shown as an app dialog and the JsResult is cancelled at
                    // once, so the page does not wait for the user.
                    ViewUtils.alert(MobileApp.getActivityContext(), "", message);
                    result.cancel();
                    return true;
                }
            });

            zoneInfoWebView.getSettings().setJavaScriptEnabled(true);
            zoneInfoWebView.getSettings().setDefaultTextEncodingName("utf-8");
            zoneInfoWebView.loadUrl(url);
        });
    }

    private boolean shutterPanelEnabled() {
        // Open-ended QR-gated sessions never get the sliding panel, even with stop or discount
        // enabled.
        return (stopOptionEnabled() || discountOptionEnabled()) && !isQrGatedSession();
    }

    private boolean extendOptionEnabled() {
        // Sessions without a fixed end (fastpass, gated or QR-gated) cannot be extended.
        return (selectedParkerSession != null && selectedParkerSession.getZoneInfo().isExtensionsEnabled() && !isOpenEndedSession());
    }

    private boolean discountOptionEnabled() {
        // Discount is offered only until a nonzero validated amount exists on the session.
        return (isValidationEnabled() && getValidatedAmount() == 0);
    }

    private boolean stopOptionEnabled() {
        return (selectedParkerSession != null && selectedParkerSession.getZoneInfo().getEnableStopParking() == 1);
    }

    private boolean isUpdateAdditionalInfoOptionEnabled() {
        return Whitelabel.isFleetApp() && selectedParkerSession != null && selectedParkerSession.getAdditionalInfoItems().size() > 0;
    }

    private boolean isValidationEnabled() {
        // Each link in the chain is null-checked in order before the zone's validation flag is
        // compared to 1.
        return (selectedParkerSession != null && selectedParkerSession.getOperatorSettings() != null && selectedParkerSession.getOperatorSettings().isValidationEnabled() && selectedParkerSession.getZoneInfo() != null && selectedParkerSession.getZoneInfo().getEnablevalidation() == 1);
    }

    private boolean isFastPassSession() {
        return (selectedParkerSession != null && selectedParkerSession.getEntryExitType().equals("fastpass"));
    }

    private boolean isGatedSession() {
        return (selectedParkerSession != null && selectedParkerSession.getZoneInfo().getZoneTypeId().equals("1"));
    }

    private boolean isQrGatedSession() {
        return (selectedParkerSession != null && selectedParkerSession.getEntryExitType().equals("qrgated"));
    }

    private boolean isOpenEndedSession() {
        // Open-ended sessions count up from entry in startTimer instead of counting down to exit.
        return isFastPassSession() || isGatedSession() || isQrGatedSession();
    }


    private void rateThisApp() {
        // Rate sets RATED_THE_APP, clears remind-later and opens the store URL; decline also sets
        // RATED_THE_APP so no later prompt appears; later sets REMIND_ME_LATER, which enables the
        // multiple-of-five prompts.
        ViewUtils.rateTheAppDialog(this, Strings.get(R.string.ratethisapp_title), Strings.get(R.string.ratethisapp_message), () -> {
            PLog.i("user rating the app");
            AppData.setBoolean("RATED_THE_APP", true);
            AppData.remove("REMIND_ME_LATER");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            try {
                // Without operator settings no store page opens, but the user is still marked as
                // having rated.
                if (selectedParkerSession.getOperatorSettings() != null) {
                    intent.setData(Uri.parse(selectedParkerSession.getOperatorSettings().getAndroidAppStoreURL()));
                    startActivity(intent);
                } else {
                    PLog.i("couldn't get operator settings / app store url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, () -> {
            PLog.i("user doesn't want to rate the app");
            AppData.setBoolean("RATED_THE_APP", true);
            AppData.remove("REMIND_ME_LATER");
        }, () -> {
            PLog.i("user chose to remind later");
            AppData.setBoolean("REMIND_ME_LATER", true);
        });
    }

    private void updateProfile() {
        // Yes opens the profile screen; No only logs.
        PDialog dialog = new PDialog(this, Strings.get(R.string.sa_update_email_notification_title), Strings.get(R.string.sa_update_email_notification_message), () -> {
            Intent intent = new Intent(this, ProfileActivity.class);
            startActivity(intent);
        }, () -> PLog.i("user chose to do it later"));
        dialog.setPositiveButtonText(Strings.get(R.string.sa_update_email_yes));
        dialog.setNegativeButtonText(Strings.get(R.string.sa_update_email_no));
        dialog.show();
    }

    private void loadCurrentParkingSession() {
        // Reload without a spinner and keep the current session by id.
        loadCurrentParkingSession(false, false);
    }

    private void loadCurrentParkingSession(boolean showLoader) {
        // Same as above but lets the caller show the refresh spinner.
        loadCurrentParkingSession(showLoader, false);
    }

    /**
     * reloadSparkSession forces a fresh choice of session, which is needed after a stop; otherwise
     * the current session is refetched by entry id. The second callback sends the user to zone
     * entry, and the third shows the error and finishes this activity when dismissed.
     */
    private void loadCurrentParkingSession(boolean showLoader, boolean reloadSparkSession) {
        PLog.i("---- Load current parking session----");
        if (showLoader) {
            showSpinner(Strings.get(R.string.sw_refresh_parking_dialog));
        }

        PRestService.getParkerStatus(res -> {
            hideSpinner();
            if (selectedParkerSession == null || reloadSparkSession) {
                // The spark session is preferred, with the last parked session as fallback; the
                // chosen id is written into this activity's intent extras.
                selectedParkerSession = ParkingSessionUtils.getSparkSession();
                if (selectedParkerSession == null) {
                    selectedParkerSession = $.last(Session.getParkedSessions());//just get the last session if spark session is null
                }
                getIntent().putExtra("parkerentryid", selectedParkerSession.getEntryId());
            } else {
                // Refetched by entry id after the status call so updated fields such as exit time
                // are shown.
                selectedParkerSession = ParkingSessionUtils.getSessionById(selectedParkerSession.getEntryId());
            }
            updateUI();

        }, resObj -> {
            hideSpinner();
            Utils.goToZoneEntry();
        }, res -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(res, this::finish);
        });
    }

    public void onExtendParkingClick(View view) {
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("extend_parking")
                .setValue(view.getId())
                .build());
        // refresh the transaction uuid
        SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
        extendParking();
        collapseSessionOptions();
    }

    /**
     * Example: entry 10:00 and exit 11:30 give 90 minutes parked; a zone max of 7200 seconds is
     * 120 minutes, leaving 30, so rate shortcuts load. A zone max of 0 uses the large constant
     * instead. A NullPointerException from missing dates or zone data sets 0, which shows the
     * max-time alert.
     */
    private void extendParking() {
        long parkedForMinutes;
        int timeRemainingInMinutes = 0;
        try {
            Date exitDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExitTime());
            Date entryDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntryTime());
            parkedForMinutes = (exitDate.getTime() - entryDate.getTime()) / 60000;
            int maxParkTime = Integer.parseInt(selectedParkerSession.getZoneMaxParkingTimeInSecs()) / 60;
            // no zone max time: allow a very long extension
            timeRemainingInMinutes = (maxParkTime == 0) ? 142560 : (int) (maxParkTime - parkedForMinutes);
            // The extend flow reads zone and plate from the static Session, so both are seeded
            // from this session.
            Session.setZone(selectedParkerSession.getZoneInfo());
            Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
            PLog.i("current Parking duration in mins = " + parkedForMinutes);
            PLog.i("zone max time in mins = " + maxParkTime);
        } catch (NullPointerException e) {
            e.printStackTrace();
            timeRemainingInMinutes = 0;
        }
        if (timeRemainingInMinutes == 0) {
            ViewUtils.alert(this,
                    Strings.get(R.string.sw_extend_parking_time_error_message_title),
                    Strings.get(R.string.sw_extend_parking_max_time_error_message));
        } else {
            RateShortcutUtils.getRateShortcuts(selectedParkerSession);
        }
    }

    private int getValidatedAmount() {
        if (selectedParkerSession != null) {
            PValidation validation = selectedParkerSession.getValidation();
            if (validation != null) {
                // The amount arrives as a string of cents; 0 means no discount has been applied.
                return Integer.parseInt(validation.getValidatedAmountInCents());
            }
        }
        return 0;
    }

    public void onValidationClick(View view) {
        collapseSessionOptions();
        sendAnalyticsEvent(new HitBuilders.EventBuilder()
                .setCategory("session_screen")
                .setAction("button_click")
                .setLabel("discount")
                .setValue(view.getId())
                .build());
        Intent intent = new Intent(this, ValidationActivity.class);
        intent.putExtra("parkerentryid", selectedParkerSession.getEntryId());
        intent.putExtra("zoneid", selectedParkerSession.getZoneId());
        // Started with VALIDATION_REQUEST_CODE so that returning reloads the session.
        startActivityForResult(intent, VALIDATION_REQUEST_CODE);
    }

    private void startTimer(String serverTime) {
        if (selectedParkerSession == null) return;

        // All three instants come from the server and the session's UTC fields, so the countdown
        // does not depend on the device clock or time zone.
        Date exitDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getExittimeInUTC());
        Date entryDate = ViewUtils.getDateFromMysqlDateTime(selectedParkerSession.getEntrytimeInUTC());
        Date currentDate = ViewUtils.getDateFromMysqlDateTime(serverTime);

        try {
            // Both values are in milliseconds; e.g. exit 12:00 and server time 11:45 give a
            // remainingTime of 900,000.
            remainingTime = Long.parseLong(String.valueOf(exitDate.getTime() - currentDate.getTime()));
            elapsedTime = Long.parseLong(String.valueOf(currentDate.getTime() - entryDate.getTime()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> {
            // Open-ended sessions count up. A past exit time is clamped to a zero countdown, so
            // the timer finishes at once and shows the expiry dialog.
            if (isOpenEndedSession()) {
                initCountUpTimer(elapsedTime);
            } else if (remainingTime > 0) {
                initCountDownTimer(remainingTime, MILLISECONDS_IN_SECOND);
            } else {
                initCountDownTimer(0, MILLISECONDS_IN_SECOND);
            }
        });
    }

    private void initCountDownTimer(long milliSeconds, int countDownInterval) {
        PLog.i("duration timer value in ms= " + milliSeconds);
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        // Ticks every countDownInterval, and each tick redraws the digit fields with the time
        // left.
        durationTimer = new CountDownTimer(milliSeconds, countDownInterval) {

            @Override
            public void onTick(long millisUntilFinished) {
                updateCountTimerDuration(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (!activityDestroyed) {
                    // In the fleet app, the prompt depends on
                    // shouldPromptForAdditionalInfoCompletion() returning true.
                    if (Whitelabel.isFleetApp()  && selectedParkerSession != null && selectedParkerSession.shouldPromptForAdditionalInfoCompletion()) {
                        // In the fleet app, a session with unanswered items asks for them, and
                        // declining goes to zone entry; otherwise the expiry alert runs a status
                        // fetch before going to zone entry.
                        PDialog dialog = new PDialog(
                                MobileApp.getActivityContext(),
                                Strings.get(R.string.addtl_info_incomplete_session_end_dialog_title),
                                Strings.get(R.string.addtl_info_incomplete_session_end_dialog_message),
                                () -> updateAdditionalInfo(true),
                                Utils::goToZoneEntry
                        );
                        dialog.setPositiveButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_positive));
                        dialog.setNegativeButtonText(Strings.get(R.string.addtl_info_incomplete_session_end_dialog_button_negative));
                        dialog.show();
                    } else {
                        ViewUtils.alert(
                                SessionActivity.this,
                                Strings.get(R.string.sw_expired_session_message_title),
                                Strings.get(R.string.sw_expired_session_message, Strings.get(R.string.company_name)
                                ),  () -> PRestService.getParkerStatus(Utils::goToZoneEntry));
                    }
                }
            }
        };
        durationTimer.start();
    }

    private void updateCountTimerDuration(long millisUntilFinished) {
        // Example: 93,784,000 ms is 1 day, 2 h, 3 min and 4 s, shown as "01", "02", "03", "04".
        // Days are not wrapped, and each field is zero-padded to at least two digits.
        int seconds = (int) (millisUntilFinished / MILLISECONDS_IN_SECOND) % 60;
        int minutes = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60)) % 60);
        int hours = (int) ((millisUntilFinished / (MILLISECONDS_IN_SECOND * 60 * 60)) % 24);
        int days = (int) (millisUntilFinished / (MILLISECONDS_IN_SECOND * 60 * 60 * 24));
        String secondsText = seconds >= 10 ? "" + seconds : "0" + seconds;
        String minutesText = minutes >= 10 ? "" + minutes : "0" + minutes;
        String hoursText = hours >= 10 ? "" + hours : "0" + hours;
        String daysText = days >= 10 ? "" + days : "0" + days;
        durationTimerDaysString.setText(daysText);
        durationTimerHoursString.setText(hoursText);
        durationTimerMinutesString.setText(minutesText);
        durationTimerSecondsString.setText(secondsText);
        durationCountFlipDaysOrSeconds(millisUntilFinished);
    }

    private void durationCountFlipDaysOrSeconds(long millisUntilFinished) {
        // Same day computation as above, repeated so the layout switch follows the same value.
        int days = (int) (millisUntilFinished / (MILLISECONDS_IN_SECOND * 60 * 60 * 24));
        // With a day or more, the day section is shown and the seconds section hidden; under a
        // day, the reverse, so the display keeps three visible units.
        if (days >= 1) {
            timeSectionDayView.setVisibility(View.VISIBLE);
            timeSectionViewDayHourPadding.setVisibility(View.VISIBLE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.GONE);
            timeSectionSecondView.setVisibility(View.GONE);
        } else {
            timeSectionDayView.setVisibility(View.GONE);
            timeSectionViewDayHourPadding.setVisibility(View.GONE);
            timeSectionViewMinuteSecondPadding.setVisibility(View.VISIBLE);
            timeSectionSecondView.setVisibility(View.VISIBLE);
        }
    }

    private void initCountUpTimer(long elapsedTime) {
        // The base is set to now minus elapsed, i.e. the entry instant on the elapsed-realtime
        // clock; with 90 s elapsed, the first refresh shows 00:01:30.
        countUpTimer.setBase(SystemClock.elapsedRealtime() - elapsedTime);
        countUpTimer.start();
        // Each call replaces the Timer of the call before, and onDestroy cancels the last one.
        if (countUpRefresh != null) {
            countUpRefresh.cancel();
        }
        countUpRefresh = new Timer();
        // Runs at once and then every second, each run posting a recomputed elapsed time to the UI
        // thread, where the countdown's formatter draws it.
        countUpRefresh.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    long millisUntilFinished = SystemClock.elapsedRealtime() - countUpTimer.getBase();
                    updateCountTimerDuration(millisUntilFinished);
                });
            }
        }, 0, MILLISECONDS_IN_SECOND);
    }

    public void onExitGarageButtonClick(View view) {
        Intent intent = new Intent(this, GatedParkingExitActivity.class);
        // The exit screen gets the confirmation items as a Gson JSON string, plus the session's QR
        // token.
        String confirmationItems = new Gson().toJson(selectedParkerSession.getConfirmationItems());
        selectedParkerSession.getEntryId();
        intent.putExtra("confirmationItems", confirmationItems);
        intent.putExtra("qrToken", selectedParkerSession.getQrToken());
        startActivity(intent);
    }

    private boolean infoOptionEnabled() {
        return true;
    }

    public void onRenewButtonClick(View view) {
        // obtain zone, LP, space properties from session
        Session.setZone(selectedParkerSession.getZoneInfo());
        Session.setLicensePlateNumber(selectedParkerSession.getLicenseNumber());
        Session.setLicensePlateState(selectedParkerSession.getState());
        Session.setSpaceNumber(selectedParkerSession.getSpacenumber());
        // allow starting parking session
        Session.setRenewParkingAttempt(true);
        // set the entryId of the session which needs renewal
        Session.setRenewParkingEntryId(selectedParkerSession.getEntryId());
        // a renewal is a new transaction (the last one's uuid was cleared on success)
        SessionHelper.setTransactionUuid(UUID.randomUUID().toString());

        // launch rate shortcut page for the existing session
        PLog.i("Proceeding for session renewal. Refreshing rate shortcut.");
        // The rate shortcut flow takes over navigation from here; onCreate treats the renewal flag
        // as a request to start parking.
        RateShortcutUtils.getRateShortcuts(selectedParkerSession);
    }

    public void onInfoButtonClick(View view) {
        collapseSessionOptions();
        showSpinner(Strings.get(R.string.loading));
        PRestService.zoneCheck(new HashMap<String, String>() {{
            // Single-space zones are looked up by their space number, other zones by the session's
            // zone number.
            if (selectedParkerSession.getZoneInfo().isSingleSpaceZone()) {
                put("zoneNumber", selectedParkerSession.getZoneInfo().getSingleSpaceNumber());
            } else {
                put("zoneNumber", selectedParkerSession.getZoneNumber());
            }
        }}, response -> {
            hideSpinner();
            try {
                PZone zone = new PZone(response.getJSONObject("data"));
                // The fetched zone replaces Session's zone before either display path runs.
                Session.setZone(zone);
                // A setting of 1 opens ZoneInfoActivity with zone selection disabled; any other
                // value shows the zone info text in an alert.
                if (zone.getOperatorSettings().getZoneInfoButtonShouldLaunchActivity() == 1) {
                    Router.go(ZoneInfoActivity.class, new HashMap<String, Object>() {{
                        put("disableZoneSelect", true);
                    }});
                } else {
                    ViewUtils.alert(this, Strings.get(R.string.zi_title), zone.getInfo());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, response -> {
            hideSpinner();
            ViewUtils.showApiErrorMessage(response, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
        });
    }

    public void onUpdateAdditionalInfoClick(View view) {
        collapseSessionOptions();
        updateAdditionalInfo(false);
    }

    private void updateAdditionalInfo(boolean isSessionEnd) {
        if (selectedParkerSession == null) return;

        // At session end only items flagged to need a response before the end are passed on; a
        // manual update passes all items.
        List<AdditionalInfoItem> additionalInfoItems = $.filter(
                selectedParkerSession.getAdditionalInfoItems(),
                item -> !isSessionEnd || item.shouldPromptResponseBeforeSessionEnd()
        );
        // The items are handed over through the shared controller singleton, so this must happen
        // before routing to AdditionalInfoActivity.
        AdditionalInfoItemController.getInstance().setAdditionalInfoItems(additionalInfoItems);

        Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {{
            put("isSessionEnd", isSessionEnd);
            put("isUpdateSessionInfoFlow", true);
            put("parkerentryid", String.valueOf(selectedParkerSession.getEntryId()));
        }});
    }

    @Override
    public void onHelpOverlayClicked(View view) {
        super.onHelpOverlayClicked(view);
        PLog.i("onOverlayClickedTimes Parked:" + AppData.getInt("NUMBER_OF_TIMES_PARKED"));
        // Asks only new users, with at most one park, no saved email and no earlier ask; the flag
        // is set before the dialog so the prompt never repeats.
        if (AppData.getInt("NUMBER_OF_TIMES_PARKED") <= 1 && !AppData.has("EMAIL_ADDRESS") && !AppData.getBoolean("ASKED_TO_UPDATE_PROFILE")) {
            AppData.setBoolean("ASKED_TO_UPDATE_PROFILE", true);
            updateProfile();
        }
    }

    private static String getTimeInMinutes(String reparkTime) {
        String reparkTimeInMins;
        try {
            // Integer division truncates, so "150" seconds gives "2"; a non-numeric value gives
            // "0".
            reparkTimeInMins = ((Integer.parseInt(reparkTime)) / 60) + "";
        } catch (NumberFormatException nex) {
            nex.printStackTrace();
            reparkTimeInMins = "0";
        }
        return reparkTimeInMins;
    }

    private void collapseSessionOptions() {
        // Posted to the UI thread, and skipped if the panel is not bound yet or already collapsed.
        runOnUiThread(() -> {
            if (mSlidingUpPanelLayout != null && mSlidingUpPanelLayout.isExpanded()) {
                mSlidingUpPanelLayout.collapse();
            }
        });
    }
}
