package com.veldavik.mobile.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.GatedScanTicketActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.SpaceActivity;
import com.veldavik.mobile.activity.VehicleListActivity;
import com.veldavik.mobile.activity.VehicleUpdateActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zone, space, vehicle and payment steps of starting a parking session; each step shows any
 * blocking or informational dialog before handing control to the next step.
 */
public final class ParkingSessionUtils {

    /**
     * Dialog order is lockout, then gated help or nonstandard message, then notification; only the
     * first lockout and the first notification in each list are shown.
     */
    public static void selectZone(final PZone zone, final Runnable runnable) {
        Runnable selectZone = new Runnable() { // Select Zone after accepting any lockout, notification, and/or gated help dialogs.

            public void run() {
                Session.setZone(zone);
                Session.setParentZone(null);
                // Zone type "6" is the single-space type, so its one space becomes the session's
                // space; every other type clears the space to be picked later.
                if (!Session.getZone().getZoneTypeId().equals("6"))
                    Session.setSpaceNumber(null);
                else
                    Session.setSpaceNumber(zone.getSingleSpaceNumber()); // Single-space zones get one associated space by default; other zone types don't have associated spaces.
                Session.setLicensePlateNumber(null); // Clear the previously-set LPN, since the user is starting a new parking session.
                // A fresh transaction UUID is generated on every zone selection, so a retried or
                // restarted flow never reuses the previous session's identifier.
                SessionHelper.setTransactionUuid(UUID.randomUUID().toString());
                runnable.run();
            }
        };

        // A lockout does not stop selection here: the lockout alert's OK button runs selectZone,
        // and the gated, nonstandard and notification dialogs are skipped.
        if (!zone.getLockouts().isEmpty()) { // Lockout Found: Alert user then continue zone selection.
            showLockout(zone.getLockouts().get(0), selectZone);
        } else if (zone.getZoneTypeId().equals("1")
                && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) { // Gated Zone.
            // The scan-ticket screen already shows gated help, so it is not shown again there.
            if (!(MobileApp.getActivityContext() instanceof GatedScanTicketActivity)) { // Display Gated help dialog.
                showGatedHelpDialog(zone, new Runnable() {
                    public void run() {
                        if (!zone.getNotifications().isEmpty()) { // Notification Found: Alert user then continue zone selection.
                            showNotification(zone.getNotifications().get(0), selectZone);
                        } else { // No Notification.
                            selectZone.run();
                        }
                    }
                });
            } else if (!zone.getNotifications().isEmpty()) { // Notification Found: Alert user then continue zone selection.
                showNotification(zone.getNotifications().get(0), selectZone);
            } else { // No Notification.
                selectZone.run();
            }
        } else if (zone.getNonstandardAttributes() != null && !zone.getNonstandardAttributes().getMessage().isEmpty()
                   && !Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")).contains(zone.getZoneId())) { // Nonstandard Zone.
            showNonstandardZoneSelectDialog(zone, new Runnable() {
                public void run() {
                    if (!zone.getNotifications().isEmpty()) { // Notification Found: Alert user then continue zone selection.
                        showNotification(zone.getNotifications().get(0), selectZone);
                    } else { // No Notification.
                        selectZone.run();
                    }
                }
            });
        } else if (!zone.getNotifications().isEmpty()) { // Notification Found: Alert user then continue zone selection.
            showNotification(zone.getNotifications().get(0), selectZone);
        } else { // No Notification.
            selectZone.run();
        }
    }

    /**
     * Unlike selectZone, a child lockout ends selection; the alert has a no-op button and the
     * session zone stays unchanged.
     */
    public static void selectZoneFromParent (final PZone parentZone, final PZone childZone, final Runnable runnable) {
        if (!childZone.getLockouts().isEmpty()) { // Child is locked out, Alert user then cancel out of zone selection.
            showLockout(childZone.getLockouts().get(0));
        } else {
            Runnable selectZone = new Runnable() {

                public void run() {
                    // The parent must be set before the child, since selectZone clears the parent
                    // whenever it sets a zone.
                    Session.setParentZone(parentZone);
                    Session.setZone(childZone);
                    runnable.run();
                }
            };
            if (!childZone.getNotifications().isEmpty()) { // Child Notification Found: Alert user then continue zone selection.
                showNotification(childZone.getNotifications().get(0), selectZone);
            } else { // No Child Notification.
                selectZone.run();
            }
        }
    }

    private static void showLockout(final PLockout lockout) {
        showLockout(lockout, new Runnable() {
            public void run() {}
        }); // Basic lockout: Just show the alert and do nothing else when the user taps the ok button.
    }

    private static void showLockout(final PLockout lockout, final Runnable runnable) {
        // Only an empty string falls back to the default text; a null title or description passes
        // through unchanged.
        String lockoutTitle = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
        String lockoutDescription = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);

        ViewUtils.alert(MobileApp.getActivityContext(), lockoutTitle, lockoutDescription, runnable);
    }

    /**
     * Entry point used outside zone selection; a null zone makes "don't show again" set the global
     * DISABLE_NON_ZONE_GATED_HELP_DIALOG flag instead of suppressing one zone.
     */
    public static void showGatedHelpDialog() {
        showGatedHelpDialog(null, null);
    }

    private static void showGatedHelpDialog(final PZone zone, final Runnable runnable) {
        StringBuilder gatedMessageBuilder = new StringBuilder();
        // Each step line is appended only if every earlier step exists, so a missing step 2 also
        // hides steps 3 and 4.
        if (Strings.isPresent(R.string.gated_help_dialog_message_step_1)) {
            gatedMessageBuilder.append("\n\n");
            gatedMessageBuilder.append(Strings.get(R.string.gated_help_dialog_message_step_1));
            if (Strings.isPresent(R.string.gated_help_dialog_message_step_2)) {
                gatedMessageBuilder.append("\n");
                gatedMessageBuilder.append(Strings.get(R.string.gated_help_dialog_message_step_2));
                if (Strings.isPresent(R.string.gated_help_dialog_message_step_3)) {
                    gatedMessageBuilder.append("\n");
                    gatedMessageBuilder.append(Strings.get(R.string.gated_help_dialog_message_step_3));
                    if (Strings.isPresent(R.string.gated_help_dialog_message_step_4)) {
                        gatedMessageBuilder.append("\n");
                        gatedMessageBuilder.append(Strings.get(R.string.gated_help_dialog_message_step_4));
                    }
                }
            }
        }

        final Runnable onNegativeButtonClickRunnable = new Runnable() { // Negative button: don't show this dialog again.

            public void run() {
                if (zone != null) { // Dialog was suppressed for this Zone.
                    // Appends to the stored comma list; when nothing is stored, the split result
                    // gives the joined list a leading empty entry.
                    ArrayList suppressedZoneIdList = new ArrayList(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                    suppressedZoneIdList.add(zone.getZoneId())  ;
                    AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", suppressedZoneIdList)); // When Zone is selected, this directs the flow to continue to any notifications.
                } else { // Dialog was suppressed when not selecting a Zone.
                    AppData.setBoolean("DISABLE_NON_ZONE_GATED_HELP_DIALOG", true);
                }

                // The runnable is null when called from the public overload, so suppression then
                // only saves the preference.
                if (runnable != null)
                    runnable.run();
            }
        };

        // The neutral button is intended to cancel out of the dialog. Therefore we define its functionality here, rather than passing the neutral button runnable passed into this method.
        Runnable onNeutralButtonClickRunnable = new Runnable() {

            public void run() {
                // Outside the scan-ticket screen, the neutral button only closes the dialog, and
                // zone selection is abandoned.
                if (MobileApp.getActivityContext() instanceof GatedScanTicketActivity) {
                    GatedScanTicketActivity activity = (GatedScanTicketActivity) MobileApp.getActivityContext();
                    activity.navigateBack();
                }
            }};

        PDialog dialog = new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.gated_help_dialog_title), gatedMessageBuilder.toString(), runnable, onNegativeButtonClickRunnable, onNeutralButtonClickRunnable);

        dialog.setPositiveButtonText(Strings.get(R.string.gated_help_dialog_button_positive));
        dialog.setNegativeButtonText(Strings.get(R.string.gated_help_dialog_button_positive_suppress));
        dialog.setNeutralButtonText(Strings.get(R.string.gated_help_dialog_button_negative));
        // The image is looked up by name at runtime, so a whitelabel build without that drawable
        // gets id 0.
        dialog.setImageResourceId(MobileApp.getActivityContext().getResources().getIdentifier("gated_help_dialog_image", "drawable", MobileApp.getActivityContext().getPackageName()));
        dialog.show();
    }

    private static void showNonstandardZoneSelectDialog(final PZone zone, final Runnable runnable) {
        MobileApp.getActivityContext().runOnUiThread( new Runnable() {

            public void run() {
                // A null positive runnable makes "cancel" abandon selection; negative continues;
                // neutral suppresses this zone and then continues.
                final PDialog dialog = new PDialog(MobileApp.getActivityContext(), zone.getNonstandardAttributes().getCategoryName(), zone.getNonstandardAttributes().getMessage(), null, runnable, new Runnable() {

                    public void run() { // Don't show this message again for this zone, then continue.
                        ArrayList suppressedZoneIdList = new ArrayList(Arrays.asList(AppData.getString("DISABLED_ZONE_SELECT_MESSAGE_IDS").split(",")));
                        suppressedZoneIdList.add(zone.getZoneId()); // Add this zone to list of zones to never show the select message for in the future.
                        AppData.setString("DISABLED_ZONE_SELECT_MESSAGE_IDS", TextUtils.join(",", suppressedZoneIdList));
                        runnable.run();
                    }
                });

                dialog.setPositiveButtonText(Strings.get(R.string.cancel));
                dialog.setNegativeButtonText(Strings.get(R.string.continueword));
                dialog.setNeutralButtonText(Strings.get(R.string.zone_select_dialog_button_accept_dimiss));

                // Zero means no override colour, so fully transparent black can't be used as an
                // override.
                if (zone.getNonstandardAttributes().getOverrideColor() != 0) {
                    dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                    dialog.setButtonColor(zone.getNonstandardAttributes().getOverrideColor());
                }

                dialog.show();
            }
        });
    }

    private static void showNotification(final PLockout lockout, final Runnable runnable) { // Must wrap in runOnUiThread (below), since this method is sometimes called outside the MainThread (such as from a REST callback)
        MobileApp.getActivityContext().runOnUiThread(new Runnable() {
            public void run() {
                String lockoutTitle = !"".equals(lockout.getTitle()) ? lockout.getTitle() : Strings.get(R.string.zw_lockout_title);
                String lockoutDescription = !"".equals(lockout.getDescription()) ? lockout.getDescription() : Strings.get(R.string.zw_lockout_description);

                // Cancel passes null, so declining a notification ends the whole selection or
                // space flow.
                PDialog dialog = new PDialog(MobileApp.getActivityContext(), lockoutTitle, lockoutDescription, runnable, null);
                dialog.setPositiveButtonText(Strings.get(R.string.continueword));
                dialog.setNegativeButtonText(Strings.get(R.string.cancel));
                dialog.show();
            }
        });
    }

    public static void navigateForwardAfterSelectZone() {

        // Built up front because it serves both as the post-login destination and as the logged-in
        // route for zone type "3".
        final Intent vehicleListActivityIntent = Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{ put("paymentFlow", true); }});
        if (!AppData.getBoolean("USER_IS_LOGGED_IN")) { // User should not be here: Login or Sign up.
            // Only type "3" (vehicle) and type "2" (stall) zones store a post-login destination;
            // other types return to the default destination after login.
            if (Session.getZone().getZoneTypeId().equals("3"))
                Session.setAfterLoginIntent(vehicleListActivityIntent);
            else if (Session.getZone().getZoneTypeId().equals("2"))
                Session.setAfterLoginIntent(Router.newIntent(SpaceActivity.class));

            if (LoginUtils.isNonFacebookAccountValid()) {
                Router.go(LoginActivity.class);
            } else {
                Router.go(WelcomeActivity.class);
            }

        // Condition: User only sees Scan Ticket Screen if they don't have an active Gated Session already.
        } else if (Session.getZone().getZoneTypeId().equals("1")) {
            // An existing ticket skips scanning and goes straight to payment.
            if (GatedSessionController.getInstance().hasTicket()) {
                beginPaymentMethodSelection();
            } else {
                Router.go(GatedScanTicketActivity.class, new HashMap<String, Object>() {{ put("isZoneSelectFlow", true); }});
            }

        // Condition: User has selected Stall Zone, so begin selecting a parking space.
        } else if (Session.getZone().getZoneTypeId().equals("2")) {
            Router.go(SpaceActivity.class);

        // Condition: User has selected Vehicle Zone, so begin selecting a vehicle.
        } else if (Session.getZone().getZoneTypeId().equals("3")) {
            Router.go(vehicleListActivityIntent);

        // Condition: User has selected Single-Space Zone, so the space is already known, so check that the space exists and proceed if it does.
        } else if (Session.getZone().getZoneTypeId().equals("6")) {
            // Single-space zones still go through the server check, which is what brings up
            // notifications and the duplicate-session prompt.
            checkSpace(Session.getSpaceNumber());
        }
    }

    public static void checkSpace(final String spaceNumber) {
        ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.spw_verifying_space));
        PRestService.spaceExists(new HashMap<String, String>() {{
                                     put("zoneNumber", Session.getZone().getZoneNumber());
                                     put("spaceNumber", spaceNumber);
                                 }},
                new AsyncRestCallbackHandler() {

                    public void postAction(JSONObject jsonObject) {
                        ViewUtils.hideCurrentActivitySpinner();
                        try {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray currentlockouts = data.getJSONArray("currentlockouts");
                            // Lockouts are ignored for single-space zones, since selectZone
                            // already showed the zone lockout for them.
                            if (currentlockouts.length() > 0 && !Session.getZone().getZoneTypeId().equals("6")) { // User is locked out, so Alert user then cancel out of space selection.
                                showLockout(new PLockout(currentlockouts.getJSONObject(0)));
                            } else {  // No Lockout.
                                // The server sends "duplicatesession" as the string "1"; any other
                                // value counts as no duplicate.
                                final boolean duplicateSession = "1".equals(data.getString("duplicatesession"));
                                JSONArray currentNotifications = data.getJSONArray("currentnotifications");

                                if (currentNotifications.length() > 0) { // Notification Found: Alert user then continue space selection.
                                    Runnable selectSpace = new Runnable() {

                                        public void run() {
                                            confirmSelectSpace(spaceNumber, duplicateSession);
                                        }
                                    };

                                    showNotification(new PLockout(currentNotifications.getJSONObject(0)), selectSpace);
                                } else { // No notification.
                                    confirmSelectSpace(spaceNumber, duplicateSession);
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed responses are reported as a generic API error; the spinner
                            // is already hidden.
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    }
                },
                new AsyncRestErrorHandler() {

                    public void postAsyncRestError(JSONObject jsonObject) {
                        ViewUtils.hideCurrentActivitySpinner();
                        ViewUtils.showApiErrorMessage(jsonObject, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));
                    }
                });
    }

    /**
     * A "no" answer to the duplicate prompt passes null, which leaves the space unset and stops
     * the flow.
     */
    public static void confirmSelectSpace(final String spaceNumber, final boolean duplicateSession) { // Called after passing lockout, notification, and duplicate-session checks.
        if (!duplicateSession) { // No duplicate session to worry about; Continue confirming space and vehicle further.
            confirmSpaceSelection(spaceNumber);
        } else { // Duplicate session; User may or may not intend to have two sessions, so ask user about parking at a duplicate space.
            MobileApp.getActivityContext().runOnUiThread(new Runnable() {

                public void run() {
                    PDialog dialog = new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.spw_duplicate_session), Strings.get(R.string.spw_duplicate_session_message), new Runnable() {
                        public void run() {
                            confirmSpaceSelection(spaceNumber);
                        }
                    }, null);

                    dialog.setPositiveButtonText(Strings.get(R.string.yes));
                    dialog.setNegativeButtonText(Strings.get(R.string.no));
                    dialog.show();
                }
            });
        }
    }

    private static void confirmSpaceSelection(String spaceNumber) { // All zone checks complete and user has confirmed selection: store selected Space Number, then get rate.
        Session.setSpaceNumber(spaceNumber);
        checkAdditionalInfoThenGetQuote();
    }

    public static void selectVehicle(final PVehicle vehicle) {
        // The vehicle editor opens with request code 121; the result handler must call this method
        // again to continue.
        if (Whitelabel.getOperatorSettings().isEnabled("save_vehicle_type_required") && vehicle.getType() == 0) {
            Router.goForResult(VehicleUpdateActivity.class, SessionHelper.UPDATE_VEHICLE, new HashMap<String, Object>() {{
                put("vehicleTypeRequired", true);
                put("vehicleJsonData", vehicle.getJsonData());
            }});
        } else {
            ViewUtils.showCurrentActivitySpinner(Strings.get(R.string.loading));
            PRestService.checkDuplicateVehicleSession(new HashMap<String, String>() {{
                                                          put("lpn", vehicle.getLpn());
                                                          if (vehicle.getStateAbbreviation() != null)
                                                              put("stateAbbreviation", vehicle.getStateAbbreviation());
                                                          put("zoneNumber", Session.getZone().getZoneNumber());
                                                      }},
                    new AsyncRestCallbackHandler() {
                        public void postAction(JSONObject response) {
                            ViewUtils.hideCurrentActivitySpinner();
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // Here duplicatesession is read as an int, unlike the string
                                // compare in checkSpace.
                                if (data.getInt("duplicatesession") == 1) {
                                    MobileApp.getActivityContext().runOnUiThread(new Runnable() {
                                        public void run() {
                                            PDialog dialog = new PDialog(MobileApp.getActivityContext(), Strings.get(R.string.spw_duplicate_session), Strings.get(R.string.spw_duplicate_session_lpn_message), new Runnable() {
                                                public void run() {
                                                    confirmVehicleSelection(vehicle);
                                                }
                                            }, null);
                                            dialog.setPositiveButtonText(Strings.get(R.string.yes));
                                            dialog.setNegativeButtonText(Strings.get(R.string.no));
                                            dialog.show();
                                        }
                                    });
                                } else {
                                    confirmVehicleSelection(vehicle);
                                 }
                            } catch (JSONException e) {
                                // A parse failure here shows the API error and does not continue,
                                // leaving the user on the vehicle list.
                                e.printStackTrace();
                                ViewUtils.showApiErrorMessage();
                            }
                        }
                    },
                    new AsyncRestErrorHandler() {
                        public void postAsyncRestError(JSONObject error) {
                            ViewUtils.hideCurrentActivitySpinner();
                            ViewUtils.showApiErrorMessage(error);
                        }
                    });
        }
    }

    private static void confirmVehicleSelection(PVehicle vehicle) { // All zone checks complete and user has confirmed selection: store selected LPN and LPN State, then get rate.
        Session.setLicensePlateNumber(vehicle.getLpn());
        Session.setLicensePlateState(vehicle.getStateAbbreviation());
        checkAdditionalInfoThenGetQuote();
    }

    private static void checkAdditionalInfoThenGetQuote() {
        // Zones with additional info items go to the info form first; rates are fetched only after
        // the form is done.
        if ((Session.getZone() != null) && (Session.getZone().getAdditionalInfoItems().size() > 0)) {
            AdditionalInfoItemController.getInstance().setAdditionalInfoItems(Session.getZone().getAdditionalInfoItems());
            Router.go(AdditionalInfoActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }});
        } else {
            // Continue to get rates.
            RateShortcutUtils.getRateShortcuts();
        }
    }

    /**
     * Zone-level operator settings override the app-wide ones whenever a zone is selected.
     */
    public static POperatorSettings getOperatorSettings() {
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            return Session.getZone().getOperatorSettings();
        }
        return MobileApp.getOperatorSettings();
    }

    /**
     * Returns null when no parked session has that entry ID; the first match wins if IDs repeat.
     */
    public static PSession getSessionById(int entryId) {
        for (PSession session : Session.getParkedSessions()) {
            if (session.getEntryId() == entryId) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns the first parked session whose entry/exit type is "fastpass", or null.
     */
    public static PSession getSparkSession() {
        for (PSession session : Session.getParkedSessions()) {
            if (session.getEntryExitType().equals("fastpass")) {
                return session;
            }
        }
        return null;
    }

    /**
     * goFromRoot resets the back stack; unknown or missing zones go back to zone entry.
     */
    public static void goToSpaceOrVehicleActivity() {
        if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("2")) {
            Router.goFromRoot(SpaceActivity.class);
        } else if (Session.getZone() != null && Session.getZone().getZoneTypeId().equals("3")) {
            Router.goFromRoot(Router.newIntent(VehicleListActivity.class, new HashMap<String, Object>() {{
                put("paymentFlow", true);
            }}));
        } else {
            Utils.goToZoneEntry();
        }
    }

    public static void beginPaymentMethodSelection() {
        beginPaymentMethodSelection(null);
    }

    static void beginPaymentMethodSelection(PShortcut paymentShortcut) { // Start parking directly with ZoneCash, a free shortcut or the default card when possible; otherwise let the user pick a payment method.
        PCard cardDefault = Utils.getDefaultCard();
        String cardId = null;
        if (cardDefault != null) {
            cardId = cardDefault.getId();
        }
        // Cleared first so a family ID left from an earlier session isn't carried over; only the
        // Fleet branch sets a new one.
        Session.clearCurrentFamilyId();
        // Checks run in priority order: ZoneCash-only mode, then a free shortcut, then the default
        // card, then manual picking.
        if (getOperatorSettings().getWhitelabelZonecashOnlyPaymentMethod() == 1) { // Only (Whitelabel) ZoneCash is used for Payment, so create the start parking request here.
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_ZONE_CASH);
            Session.setValidationCode(null);
            if (Whitelabel.isFleetApp()) { // The Fleet app uses the FamilyZoneCash account.
                if (Session.getFamilyZoneCashAccount() == null) {
                    // Fleet users without a family ZoneCash account can't pay, so they are logged
                    // out.
                    LoginUtils.logout();
                    return;
                }
                Session.setCurrentFamilyId(Session.getFamilyZoneCashAccount().getFamilyId());
            } else {
                // Offer card wins over PayPal; if neither is present, the ZC billing type stays
                // unchanged.
                if (Session.getWhitelabelZoneCashAccount().getOfferCard() != null) {
                    Session.setZCBillingType(PRestService.Constants.BILLING_TYPE_CC);
                } else if (Session.getWhitelabelZoneCashAccount().getPaypalId() != null) {
                    Session.setZCBillingType(PRestService.Constants.BILLING_TYPE_PAYPAL);
                }

                //getPickedOffer() is needed in the ChargePrompt validations. Payment Method handles the storage for the other payment methods we support.
                SessionHelper.setPickedOffer(Session.getWhitelabelZoneCashAccount());
                sessionHelper.setOfferId(Session.getWhitelabelZoneCashAccount().getOfferId());
            }
            sessionHelper.setZoneCashId(!Whitelabel.isFleetApp() ? Session.getWhitelabelZoneCashAccount().getId() : Session.getFamilyZoneCashAccount().getZoneCashId());
            sessionHelper.startParking();
        } else if (paymentShortcut != null && paymentShortcut.getTotalRateInCents() == 0) {
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_CC);
            sessionHelper.startParking();
        // Option to Use Default Card (ie. Skip Payment Method Selection) is enabled, so set the card ID.
        } else if (cardId != null && Whitelabel.getOperatorSettings().isEnabled("use_default_card")) { // You have a valid default card on file, and the option to use that card is enabled.
            SessionHelper sessionHelper = new SessionHelper(MobileApp.getActivityContext(), MobileApp.getActivityContext());
            Session.setBillingTypeId(PRestService.Constants.BILLING_TYPE_CC);
            sessionHelper.setCardId(cardId);
            sessionHelper.setUsingDefaultCard(true);
            sessionHelper.startParking();
        } else {
            Router.go(PaymentMethodActivity.class);
        }
    }

    public static void cancelTransaction(final PSession currentSession) {
        // Shortcuts are shown again unless skipped, or when skipping should open the duration
        // picker; otherwise the quote is abandoned.
        if (!RateShortcutUtils.shouldSkipShortcuts(currentSession != null)
            || RateShortcutUtils.shouldSkipShortcutsAndGoToDurationPicker(currentSession != null)) {
            RateShortcutUtils.getRateShortcuts(currentSession);
        } else {
            cancelQuote(currentSession);
        }
    }

    public static void cancelQuote(final PSession currentSession) {
        if (currentSession != null) {
            Router.goFromRoot(SessionActivity.class, new HashMap<String, Object>() {{ put("parkerentryid", currentSession.getEntryId()); }});
        } else if (Session.getZone() != null && Session.getZone().getAdditionalInfoItems().isEmpty()) {
            goToSpaceOrVehicleActivity();
        } else {
            Utils.goToZoneEntry();
        }
    }

    /**
     * Stores the server's confirmation items and then runs the runnable; nothing runs on a parse
     * failure.
     */
    static void quoteGatedParking(final Runnable runnable) {
        PRestService.quoteGatedParking(new HashMap<String, String>() {{ put("paymentOptions", Session.getPaymentOptions());
                                                                        put("ticketId", GatedSessionController.getInstance().getTicketId()); }},
                new AsyncRestCallbackHandler() {
                    public void postAction(JSONObject result) {
                        try {
                            GatedSessionController.getInstance().setConfirmationItems(result.getJSONArray("confirmationitems"));
                            runnable.run();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ViewUtils.showApiErrorMessage();
                        }
                    }
                },
                new AsyncRestErrorHandler() {
                    public void postAsyncRestError(JSONObject error) {
                        // Only the error path hides the spinner; on success the runnable or its
                        // caller must hide it.
                        ViewUtils.hideCurrentActivitySpinner();
                        ViewUtils.showApiErrorMessage(error);
                    }
                });
    }
}
