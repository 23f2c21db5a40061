/*
 * Loads rate shortcuts for a new parking session or for an extension, and sends the user to the
 * next step. getRateShortcuts shows a spinner, requests the shortcuts, stores them in Session, and
 * then picks one by itself or opens the shortcut list. selectShortcut resets the entry time, exit
 * time and log-off seconds in Session, sets the values the shortcut's type needs, and then opens
 * the duration picker, calculates an extension rate, or starts payment method selection. The
 * predicates at the end read the shortcuts stored by the last fetch.
 */
package com.veldavik.mobile.utils;

import com.github.underscore.$;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public final class RateShortcutUtils {

    public static void getRateShortcuts() {
        getRateShortcuts(null);
    }

    /**
     * A null session means new parking. A renew attempt also sends the new-parking parameters,
     * even when a session is passed in.
     */
    public static void getRateShortcuts(PSession currentSession) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));

        PRestService.getRateShortcuts(
                new HashMap<String, String>() {
                    {
                        // Extensions identify the existing entry and its zone; otherwise the zone
                        // currently selected in Session is sent.
                        if (currentSession != null && !Session.isRenewParkingAttempt()) {
                            put("parkerEntryId", Integer.toString(currentSession.getEntryId()));
                            put("zoneId", Integer.toString(currentSession.getZoneId()));
                        } else {
                            put("zoneId", Session.getZone().getZoneId());
                        }
                        put("licensePlateNumber", Session.getLicensePlateNumber());
                        put("spaceNumber", Session.getSpaceNumber());
                        put("stateAbbreviation", Session.getLicensePlateState());
                    }
                },
                response -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    // The old shortcuts are cleared before parsing, so a JSON error leaves the
                    // list empty or only partly filled.
                    Session.getShortcuts().clear();

                    try {
                        // After the loop this holds the last item in the array, which the renew
                        // check below inspects.
                        PShortcut shortcut = null;
                        JSONArray shortcutArray = response.getJSONArray("data");

                        for (int i = 0; i < shortcutArray.length(); i++) {
                            shortcut = new PShortcut(shortcutArray.optJSONObject(i));
                            Session.getShortcuts().add(shortcut);
                        }

                        // Type 2 is a custom duration shortcut
                        if ((Session.isRenewParkingAttempt()) &&
                                (shortcut != null) &&
                                (shortcut.getType() == 2)) {
                            // When renewing, continue directly with the last shortcut
                            selectShortcut(shortcut, null);
                        } else if (Session.getShortcuts().size() == 1 &&
                                ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1 &&
                                !shouldShowPermitShorcut((currentSession != null))) {
                            // A single shortcut with single rate forwarding and no permits is selected right away
                            selectShortcut($.first(Session.getShortcuts()), Session.isRenewParkingAttempt() ? null : currentSession);
                        } else {
                            // Continue to shortcut activity
                            Router.goFromRoot(DurationShortcutActivity.class, new HashMap<String, Object>() {
                                {
                                    if (currentSession != null) {
                                        put("parkerentryid", currentSession.getEntryId());
                                    }
                                    put("paymentFlow", true);
                                }
                            });
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                error -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    ViewUtils.showApiErrorMessage(
                            error,
                            Strings.get(R.string.sw_extend_parking_time_error_message_title),
                            Strings.get(R.string.sw_extend_parking_max_time_error_message));
                },
                error -> {
                    ViewUtils.hideCurrentActivitySpinner();
                    if (currentSession != null) {
                        ViewUtils.showApiErrorMessage(
                                error,
                                Strings.get(R.string.spw_no_shortcuts_title),
                                Strings.get(R.string.spw_no_shortcuts_message));
                    } else {
                        ViewUtils.showApiErrorMessage(
                                error,
                                Strings.get(R.string.spw_start_parking_no_shortcuts_title),
                                Strings.get(R.string.spw_start_parking_no_shortcuts_message));
                    }
                });
    }

    /**
     * A null currentSession starts new parking, and a non-null one extends that session. On a
     * parse error the method shows a message and returns before any navigation.
     */
    public static void selectShortcut(PShortcut shortcut, PSession currentSession) {
        // Default entry and exit for extending
        Session.setEntryTime(null);
        // All three values are reset, so nothing from an earlier selection carries over; only the
        // value for this shortcut's type is set again below.
        Session.setExitTime(null);
        Session.setLogOffTimeInSeconds(0);

        if (currentSession == null) {
            try {
                // Start new session (not extending)
                // Have to do this before the custom/exitime/logoffTime checks below to
                // apply to all shortcut types.
                Session.setEntryTime(Utils.parseDateTime(shortcut.getQuotedlocaltime()));
            } catch (ParseException ex) {
                ex.printStackTrace();
                ViewUtils.showApiErrorMessage();
                return;
            }
        }

        // Custom duration (type 2): open the duration picker
        if (shortcut.getType() == 2) {
            // The duration picker gets the shortcut's default, step, maximum and minimum, with the
            // maximum and minimum given in seconds.
            final HashMap<String, Object> options = new HashMap<>();
            options.put("defaultTimeInMinutes", shortcut.getDefaultTimeInMinutes());
            options.put("incrementalMinutes", shortcut.getIncrementalMinutes());
            options.put("maximumSeconds", shortcut.getMaxtimeInSeconds());
            options.put("minimumSeconds", shortcut.getMintimeInSeconds());

            if (currentSession != null) {
                options.put("parkerentryid", currentSession.getEntryId());
            }

            options.put("paymentFlow", true);

            if (Session.isRenewParkingAttempt()) {
                Router.go(DurationActivity.class, options);
            } else {
                Router.goFromRoot(DurationActivity.class, options);
            }

            return;
        } else if (shortcut.getType() == 1) {
            // Type 1 shortcuts carry a length of time in seconds. The remaining types, apart from
            // 2, carry an absolute exit date-time, which is parsed below.
            Session.setLogOffTimeInSeconds(Utils.stringToInt(shortcut.getValueInSeconds()));
        } else {
            try {
                Session.setExitTime(Utils.parseDateTime(shortcut.getValue()));
            } catch (ParseException ex) {
                ex.printStackTrace();
                ViewUtils.showApiErrorMessage();
                return;
            }
        }

        // Extensions are priced from the log-off seconds for type 1 and from the exit time for the
        // other types. New sessions go to payment method selection.
        if (currentSession != null) {
            if (shortcut.getType() == 1) {
                new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext()).calculateExtensionRate(
                        Session.getLogOffTimeInSeconds(),
                        currentSession);
            } else {
                new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext()).calculateExtensionRateByDateTime(
                        Session.getExitTime(),
                        currentSession);
            }
        } else {
            ParkingSessionUtils.beginPaymentMethodSelection(shortcut);
        }
    }

    /**
     * The permit shortcut is offered only for new sessions in a zone whose permit options are
     * enabled in the app; a missing zone or missing permit options gives false.
     */
    public static boolean shouldShowPermitShorcut(boolean hasSession) {
        return (Session.getZone() != null && Session.getZone().getPermitOptions() != null
                && Session.getZone().getPermitOptions().isEnabledInApp() && !hasSession);
    }

    /**
     * Unlike the exact-one check in getRateShortcuts, this also returns true for an empty list
     * when single-rate forwarding is on and no permit shortcut applies.
     */
    public static boolean shouldSkipShortcuts(boolean hasSession) {
        return (Session.getShortcuts().size() <= 1 &&
                ParkingSessionUtils.getOperatorSettings().getSingleRateForwardEnabled() == 1 &&
                !shouldShowPermitShorcut(hasSession));
    }

    /**
     * The size check ensures that $.first reads an existing element. For example, one stored
     * shortcut of type 2 gives true, while one of type 1 gives false.
     */
    static boolean shouldSkipShortcutsAndGoToDurationPicker(boolean hasSession) {
        return (shouldSkipShortcuts(hasSession) &&
                Session.getShortcuts().size() == 1 &&
                $.first(Session.getShortcuts()).getType() == 2);
    }

    /**
     * Returns true if any stored shortcut has a threshold-based convenience fee break, and false
     * when the list is empty.
     */
    public static boolean shouldConvenienceFeeWaiveOnThreshold() {
        return $.size(
                $.filter(
                        Session.getShortcuts(),
                        PShortcut::isConvFeeBreakBasedOnThreshold)) > 0;
    }
}
