package com.veldavik.mobile.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.PSession;
import com.veldavik.mobile.utils.PShortcut;
import com.veldavik.mobile.utils.PZone;
import com.veldavik.mobile.utils.ParkingSessionUtils;
import com.veldavik.mobile.utils.RateShortcutUtils;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.HashMap;

/**
 * Lists the rate shortcuts in Session.getShortcuts() for a new session, an extension
 * ("parkerentryid" of the session to extend) or a renewal; a tap hands the shortcut to
 * RateShortcutUtils.selectShortcut. A permit entry is offered when the zone sells permits in the
 * app.
 */
public class DurationShortcutActivity extends PActivity {

    /**
     * The session being extended, or null for a new session and for a renewal (which starts a new
     * session).
     */
    private PSession currentSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duration_shortcut);
        setupUI(findViewById(R.id.parent));
        initComponents();
    }

    private void initComponents() {
        // A renewal leaves currentSession null, so the screen reads as a new session and the
        // picked shortcut starts one.
        if (!Session.isRenewParkingAttempt()) {
            // currentSession decides the titles, the permit check and the session selectShortcut
            // extends.
            currentSession = ParkingSessionUtils.getSessionById(activityParams.getInt("parkerentryid", 0));
        }

        setViewText(findViewById(R.id.viewHeader), Strings.get(currentSession != null ? R.string.dpa_extend_title : R.string.dpa_duration_title));
        setViewText(findViewById(R.id.shortcutDescription), Strings.get(currentSession != null ? R.string.dpa_extend_info : R.string.dpa_duration_info));

        LinearLayout shortcutList = findViewById(R.id.shortcutList);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (final PShortcut shortcut : Session.getShortcuts()) {
            // The row is not attached here, so it takes its layout params from the list and is
            // added once below.
            View row = inflater.inflate(R.layout.duration_shortcut_item, shortcutList, false);
            ((TextView) row.findViewById(R.id.shortcutLabel)).setText(shortcut.getLabel());
            // Custom durations are priced after the duration is picked.
            TextView rate = row.findViewById(R.id.shortcutRate);
            if (shortcut.getType() == 2) {
                rate.setVisibility(View.GONE);
            } else {
                rate.setText(ViewUtils.getDollarsFromCents(shortcut.getTotalRateInCents()));
            }
            row.setOnClickListener(view -> RateShortcutUtils.selectShortcut(shortcut, currentSession));
            shortcutList.addView(row);
        }

        // The permit entry depends on whether this is an extension.
        setViewVisibility(findViewById(R.id.permitButton), RateShortcutUtils.shouldShowPermitShorcut(currentSession != null));

        TextView convFeeWaiverText = findViewById(R.id.convFeeWaiverText);
        PZone zone = Session.getZone();
        // A threshold of 0 or less, or no zone, hides the waiver text rather than offering a
        // waiver at zero minutes.
        if (RateShortcutUtils.shouldConvenienceFeeWaiveOnThreshold() && zone != null && zone.getConvinenceFeeThresholdMinutes() > 0) {
            convFeeWaiverText.setText(Strings.get(R.string.dpa_conv_fee_waive, ViewUtils.toWords(zone.getConvinenceFeeThresholdMinutes())));
            convFeeWaiverText.setVisibility(View.VISIBLE);
        } else {
            convFeeWaiverText.setVisibility(View.GONE);
        }
    }

    public void onPermitButtonClick(View view) {
        Router.go(PermitActivity.class, new HashMap<String, Object>() {{
            put("fromParkingFlow", true);
            put("subdomain", Session.getZone().getPermitOptions().getSubdomain());
        }});
    }

    /**
     * Back drops the quote: an extension returns to its session, a renewal to the renewed session
     * (with the renewal cleared, so that screen does not start parking), and a new session to the
     * space or vehicle step.
     */
    @Override
    public void navigateBack() {
        if (Session.isRenewParkingAttempt()) {
            // Read before clearing, or the renewed session could no longer be found.
            final Integer renewedEntryId = Session.getRenewParkingEntryId();
            // Cleared before cancelQuote, so the renewed session's screen does not take this as a
            // renewal and start parking.
            Session.setRenewParkingAttempt(false);
            Session.setRenewParkingEntryId(null);
            ParkingSessionUtils.cancelQuote(renewedEntryId != null ? ParkingSessionUtils.getSessionById(renewedEntryId) : null);
        } else {
            ParkingSessionUtils.cancelQuote(currentSession);
        }
    }
}
