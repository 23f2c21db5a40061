package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.widget.DurationPicker;

/**
 * Lets the parker pick a parking duration within the zone limits, for a new session or an
 * extension of an existing one.
 */
public class DurationActivity extends PActivity {

    private int minTime;
    private int maxTime;
    private int logOffSeconds;
    private TextView durationText;
    private PSession currentSession;

    private DurationPicker durationPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration);

        setupUI(findViewById(R.id.parent));
        this.initComponents();
    }

    /**
     * Initialize the UI components (labels and min, max and increment of duration picker)
     */
    private void initComponents() {

        // An id of 0 is the default when none is passed; a non-null session means this screen
        // extends that session.
        this.currentSession = ParkingSessionUtils.getSessionById(this.activityParams.getInt("parkerentryid", 0));

        TextView headerText = findViewById(R.id.viewHeader);
        TextView durationDescription = findViewById(R.id.durationDescriptionTextView);

        if (this.currentSession != null) {
            headerText.setText(Strings.get(R.string.dpa_extend_title));
            durationDescription.setText(Strings.get(R.string.dpa_extend_info));
            ((Button) findViewById(R.id.duration_next_btn)).setText(Strings.get(R.string.dpa_extend_button));
        } else {
            headerText.setText(Strings.get(R.string.dpa_duration_title));
            durationDescription.setText(Strings.get(R.string.dpa_duration_info));
        }

        durationText = findViewById(R.id.durationText);
        TextView convenienceFeeWaiverText = findViewById(R.id.convFeeWaiverText);

        durationPicker = findViewById(R.id.duration_picker);

        // Retrieve the maximum and minimum time allowed for the current zone
        this.maxTime = this.activityParams.getInt("maximumSeconds", 0);
        this.minTime = this.activityParams.getInt("minimumSeconds", 0);
        int defaultTimeInMinutes = this.activityParams.getInt("defaultTimeInMinutes", 0);
        // Minutes are converted to seconds; the minimum and maximum are already in seconds.
        this.logOffSeconds = defaultTimeInMinutes * 60;

        durationPicker.setDurationDefaults(this.minTime, this.maxTime, this.activityParams.getInt("incrementalMinutes", 0), defaultTimeInMinutes);
        durationPicker.addDurationChangeListener(this::durationChanged);

        String durationTime = ViewUtils.toWords(this.logOffSeconds / 60);
        durationText.setText(durationTime);

        // Show the convenience fee waiver threshold if defined
        if (Session.getZone() != null) {
            PZone zone = Session.getZone();
            if (zone.getConvinenceFeeThresholdMinutes() > 0) {
                convenienceFeeWaiverText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(zone.getConvinenceFeeThresholdMinutes())));
                convenienceFeeWaiverText.setVisibility(View.VISIBLE);
            } else {
                convenienceFeeWaiverText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Take the duration specified by the user and show the next screen. If the parker extends his parking from the ParkingSession
     * screen, it is obtained with the extension rate, otherwise, they are shown the Payment Method Selection screen.
     *
     * @param view The current {@link View} the user is pressing.
     */
    public void onNextButtonClick(View view) {
        // A maximum of 0 means no limit. A maximum that is not a whole minute allows one extra
        // minute: with a maximum of 150 s, 180 s passes, and the check below then clamps it to 150.
        boolean validDuration = logOffSeconds > 0
                && (logOffSeconds >= minTime)
                && (logOffSeconds <= maxTime ||
                maxTime == 0 ||
                logOffSeconds <= maxTime + (maxTime % 60 == 0 ? 0 : 60)
        );
        if (validDuration) {
            // Clamps to the exact maximum after the one-minute allowance for non-whole-minute
            // maximums.
            if (logOffSeconds >= maxTime && maxTime != 0) {
                logOffSeconds = maxTime;
            }

            Session.setLogOffTimeInSeconds(logOffSeconds);
            Session.setExitTime(null);
            if (this.currentSession != null) {
                new SessionHelper(this, this).calculateExtensionRate(logOffSeconds, this.currentSession);
            } else {
                ParkingSessionUtils.beginPaymentMethodSelection();
            }
        } else if (logOffSeconds == 0) {
            ViewUtils.toast(this, Strings.get(R.string.dpa_no_duration_set), Toast.LENGTH_SHORT);
        } else {
            ViewUtils.toast(this, Strings.get(R.string.dpa_duration_error), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Get the user-selected duration from the current duration picker (minutes, hours, days)
     *
     * @return the duration in minutes
     */
    private int getDuration() {
        return durationPicker.getValue();
    }

    /**
     * Handle the user scrolling the duration picker to change the time.
     *
     * @param currentDuration in minutes
     */
    private void durationChanged(int currentDuration) {
        PLog.i("durationchanged: " + currentDuration);
        String zoneNumber = currentSession != null ? currentSession.getZoneNumber() :
                Session.getParentZone() != null ? Session.getParentZone().getZoneNumber() : Session.getZone().getZoneNumber();

        int duration = getDuration();
        // minTime / 60 is integer division; the minimum's message rounds up (90 s gives 2 minutes),
        // while the maximum's Math.ceil calls receive already-truncated values.
        if (duration <= minTime / 60) {
            PLog.i("currentDuration <= minTime / 60 : " + duration);
            logOffSeconds = minTime;
            if (minTime != 0) {
                String formattedString = Strings.get(R.string.dpa_min_time_error, zoneNumber, ViewUtils.toWords((int)Math.ceil(minTime / 60.0)));
                showDurationToast(formattedString);
            } else {
                showZeroMinDuration(zoneNumber);
            }

        } else if (duration >= maxTime / 60 && maxTime != 0) {
            PLog.i("currentDuration >= maxTime / 60 && maxTime != 0 : " + duration);
            // For a maximum of 150 s the message shows 2 + 1 = 3 minutes, matching the one-minute
            // allowance in onNextButtonClick.
            if (maxTime % 60 != 0 && duration <= ((maxTime / 60) + 1)) {
                PLog.i("maxTime % 60 != 0 && currentDuration <= maxTime / 60 + 1 : " + duration + " Maxtime" + maxTime);
                logOffSeconds = maxTime;
                String formattedString = Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords(((int)Math.ceil(maxTime / 60)) + 1));
                showDurationToast(formattedString);
            } else {
                PLog.i("else : " + duration);
                logOffSeconds = maxTime;
                String formattedString = Strings.get(R.string.dpa_max_time_error, zoneNumber, ViewUtils.toWords((int)Math.ceil(maxTime / 60)));
                showDurationToast(formattedString);
            }

        } else {
            logOffSeconds = duration * 60;
        }

        String durationTime = ViewUtils.toWords(currentDuration);
        durationText.setText(durationTime);
    }

    /**
     * Display a toast message if currentDuration is zero
     *
     * @param zone The zone number to be displayed in the toast message
     */
    private void showZeroMinDuration(String zone) {
        // When no unit is enabled the text is just "0 " without a unit.
        String zeroDuration = "0 ";
        if (durationPicker.minutesEnabled()) {
            zeroDuration = "0 " + Strings.get(R.string.duration_minutes);
        } else if (durationPicker.hoursEnabled()) {
            zeroDuration = "0 " + Strings.get(R.string.duration_hours);
        } else if (durationPicker.daysEnabled()) {
            zeroDuration = "0 " + Strings.get(R.string.days);
        }

        String formattedString = Strings.get(R.string.dpa_min_time_error, zone, zeroDuration);
        showDurationToast(formattedString);
    }

    /**
     * Display a toast message if the current duration is not valid.
     *
     * @param formattedString The message to be displayed in the toast.
     */
    private void showDurationToast(CharSequence formattedString) {
        ViewUtils.toast(this, formattedString.toString(), Toast.LENGTH_LONG);
    }

    @Override
    public void navigateBack() {
        // A renew attempt clears its flags and closes the screen; otherwise the quote is cancelled
        // or the rate shortcuts are reloaded.
        if (Session.isRenewParkingAttempt()) {
            Session.setRenewParkingAttempt(false);
            Session.setRenewParkingEntryId(null);
            this.finish();
        } else if (RateShortcutUtils.shouldSkipShortcuts(this.currentSession != null)) {
            ParkingSessionUtils.cancelQuote(this.currentSession);
        } else {
            RateShortcutUtils.getRateShortcuts(this.currentSession);
        }
    }
}
