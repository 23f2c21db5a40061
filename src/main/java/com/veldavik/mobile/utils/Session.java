/*
 * Holds the static state behind the parking screens and the parker's account; the private
 * constructor leaves only static access. Screens fill the flow fields through the setters as the
 * parker picks a zone, vehicle, time and payment. Utils.parseParkerStatus writes the account
 * fields: parked sessions, card flag, zone-cash wallets and family count. resetParkingFlow drops
 * the flow fields only, and clear() calls it and then drops the account fields as well. The
 * shortcuts and parkedSessions lists are final and handed out by reference, so callers that change
 * them change this state.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import com.veldavik.mobile.server.PRestService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * In-memory state of the parking flow (zone, space, vehicle, time, payment) and of the parker's
 * account as the last parker status reported it (sessions, zone-cash accounts, saved card).
 */
public final class Session {

    // Parking flow
    private static PZone zone;
    private static PZone parentZone;
    private static ZoneItem zoneItem;
    private static String spaceNumber;
    private static String licensePlateNumber;
    private static String licensePlateState;
    private static Date entryTime;
    private static Date exitTime;
    private static int logOffTimeInSeconds;
    private static int durationInSeconds;
    /**
     * resetParkingFlow restores this same card default, so the initializer and the reset must stay
     * in step.
     */
    private static String billingTypeId = PRestService.Constants.BILLING_TYPE_CC;
    private static String zcBillingType;
    private static String paymentOptions;
    private static String validationCode;
    private static String currentFamilyId;
    /**
     * The reference never changes, so a list a caller obtained earlier is emptied by
     * resetParkingFlow as well.
     */
    private static final List<PShortcut> shortcuts = new ArrayList<>();
    private static boolean startParking;
    private static boolean startParkingAttempt;
    private static boolean renewParkingAttempt;
    /**
     * Boxed so that null can mean no entry is being renewed; resetParkingFlow sets it back to
     * null.
     */
    private static Integer renewParkingEntryId;
    private static String redirectBackTo;
    /**
     * Kept across resetParkingFlow; only clear() drops it, so a flow reset before login still
     * lands on this intent afterwards.
     */
    private static Intent afterLoginIntent;

    // Parker account
    private static final ArrayList<PSession> parkedSessions = new ArrayList<>();
    /**
     * parseParkerStatus sets this to true only when the cards array has at least one entry. When
     * the answer has no payment methods, the previous value stays.
     */
    private static boolean parkerHasSetCard;
    /**
     * Only the first zonecash entry is kept. This is null when the array is absent, is empty or
     * its first entry fails to parse.
     */
    private static PParkerZoneCash whitelabelZoneCashAccount;
    /**
     * Built from the first element of the family zone-cash array, or null when that element is
     * missing or is not an object.
     */
    private static FamilyZoneCash familyZoneCashAccount;
    /**
     * The length of the family accounts' member array, or 0 when either level is absent.
     */
    private static int currentMemberFamilyCount;

    private Session() {
    }

    /**
     * The family wallet a fleet parker pays from.
     */
    public static class FamilyZoneCash {
        private final String familyId;
        private final String zoneCashId;

        /**
         * optString turns missing keys into "" rather than null, so the getters below never return
         * null. A null argument throws.
         */
        public FamilyZoneCash(JSONObject familyZoneCash) {
            familyId = familyZoneCash.optString("familyaccount_id");
            zoneCashId = familyZoneCash.optString("zonecash_id");
        }

        public String getFamilyId() {
            return familyId;
        }

        public String getZoneCashId() {
            return zoneCashId;
        }
    }

    public static PZone getZone() {
        return zone;
    }

    public static void setZone(PZone zone) {
        Session.zone = zone;
    }

    public static PZone getParentZone() {
        return parentZone;
    }

    public static void setParentZone(PZone parentZone) {
        Session.parentZone = parentZone;
    }

    public static ZoneItem getZoneItem() {
        return zoneItem;
    }

    public static void setZoneItem(ZoneItem zoneItem) {
        Session.zoneItem = zoneItem;
    }

    public static String getSpaceNumber() {
        return spaceNumber;
    }

    public static void setSpaceNumber(String spaceNumber) {
        Session.spaceNumber = spaceNumber;
    }

    public static String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public static void setLicensePlateNumber(String licensePlateNumber) {
        Session.licensePlateNumber = licensePlateNumber;
    }

    public static String getLicensePlateState() {
        return licensePlateState;
    }

    public static void setLicensePlateState(String licensePlateState) {
        Session.licensePlateState = licensePlateState;
    }

    public static Date getEntryTime() {
        return entryTime;
    }

    public static void setEntryTime(Date entryTime) {
        Session.entryTime = entryTime;
    }

    public static Date getExitTime() {
        return exitTime;
    }

    public static void setExitTime(Date exitTime) {
        Session.exitTime = exitTime;
    }

    public static int getLogOffTimeInSeconds() {
        return logOffTimeInSeconds;
    }

    public static void setLogOffTimeInSeconds(int logOffTimeInSeconds) {
        Session.logOffTimeInSeconds = logOffTimeInSeconds;
    }

    public static int getDurationInSeconds() {
        return durationInSeconds;
    }

    public static void setDurationInSeconds(int durationInSeconds) {
        Session.durationInSeconds = durationInSeconds;
    }

    /**
     * "1" card, "2" zone cash, "3" validation, "4" (no charge), "5" PayPal; "1" until set.
     */
    public static String getBillingTypeId() {
        return billingTypeId;
    }

    public static void setBillingTypeId(String billingTypeId) {
        Session.billingTypeId = billingTypeId;
    }

    public static String getZCBillingType() {
        return zcBillingType;
    }

    public static void setZCBillingType(String zcBillingType) {
        Session.zcBillingType = zcBillingType;
    }

    /**
     * The payment options JSON sent with the start-parking request.
     */
    public static String getPaymentOptions() {
        return paymentOptions;
    }

    public static void setPaymentOptions(String paymentOptions) {
        Session.paymentOptions = paymentOptions;
    }

    public static String getValidationCode() {
        return validationCode;
    }

    public static void setValidationCode(String validationCode) {
        Session.validationCode = validationCode;
    }

    public static String getCurrentFamilyId() {
        return currentFamilyId;
    }

    public static void setCurrentFamilyId(String currentFamilyId) {
        Session.currentFamilyId = currentFamilyId;
    }

    public static void clearCurrentFamilyId() {
        currentFamilyId = null;
    }

    /**
     * True while a family account is chosen to pay.
     */
    public static boolean isPayingWithFamily() {
        // Depends only on currentFamilyId, so an empty family id still counts as paying with
        // family. clearCurrentFamilyId and resetParkingFlow both turn this false.
        return currentFamilyId != null;
    }

    /**
     * The rate shortcuts of the current zone; callers fill and clear this list.
     */
    public static List<PShortcut> getShortcuts() {
        // Returns the live list, so additions by a caller are what later readers see, until
        // resetParkingFlow clears it.
        return shortcuts;
    }

    public static boolean isStartParking() {
        return startParking;
    }

    public static void setStartParking(boolean startParking) {
        Session.startParking = startParking;
    }

    public static boolean isStartParkingAttempt() {
        return startParkingAttempt;
    }

    public static void setStartParkingAttempt(boolean startParkingAttempt) {
        Session.startParkingAttempt = startParkingAttempt;
    }

    public static boolean isRenewParkingAttempt() {
        return renewParkingAttempt;
    }

    public static void setRenewParkingAttempt(boolean renewParkingAttempt) {
        Session.renewParkingAttempt = renewParkingAttempt;
    }

    public static Integer getRenewParkingEntryId() {
        return renewParkingEntryId;
    }

    public static void setRenewParkingEntryId(Integer renewParkingEntryId) {
        Session.renewParkingEntryId = renewParkingEntryId;
    }

    public static String getRedirectBackTo() {
        return redirectBackTo;
    }

    public static void setRedirectBackTo(String redirectBackTo) {
        Session.redirectBackTo = redirectBackTo;
    }

    /**
     * Opened instead of the landing screen once login completes.
     */
    public static Intent getAfterLoginIntent() {
        return afterLoginIntent;
    }

    public static void setAfterLoginIntent(Intent afterLoginIntent) {
        Session.afterLoginIntent = afterLoginIntent;
    }

    /**
     * The parker's active sessions; callers may remove ended ones.
     */
    public static ArrayList<PSession> getParkedSessions() {
        // This is the same list setParkedSessions refills, so removals here change what every
        // later caller sees.
        return parkedSessions;
    }

    /**
     * The sessions are copied into the existing list instead of replacing it, so earlier
     * references see the new contents. The list runs clear() before copying, so passing it its own
     * list leaves it empty.
     */
    public static void setParkedSessions(List<PSession> sessions) {
        parkedSessions.clear();
        parkedSessions.addAll(sessions);
    }

    public static boolean parkerHasSetCard() {
        return parkerHasSetCard;
    }

    public static void setParkerHasSetCard(boolean parkerHasSetCard) {
        Session.parkerHasSetCard = parkerHasSetCard;
    }

    public static PParkerZoneCash getWhitelabelZoneCashAccount() {
        return whitelabelZoneCashAccount;
    }

    public static void setWhitelabelZoneCashAccount(PParkerZoneCash whitelabelZoneCashAccount) {
        Session.whitelabelZoneCashAccount = whitelabelZoneCashAccount;
    }

    public static FamilyZoneCash getFamilyZoneCashAccount() {
        return familyZoneCashAccount;
    }

    public static void setFamilyZoneCashAccount(FamilyZoneCash familyZoneCashAccount) {
        Session.familyZoneCashAccount = familyZoneCashAccount;
    }

    public static int getCurrentMemberFamilyCount() {
        return currentMemberFamilyCount;
    }

    public static void setCurrentMemberFamilyCount(int currentMemberFamilyCount) {
        Session.currentMemberFamilyCount = currentMemberFamilyCount;
    }

    /**
     * The zone-cash offers of the selected zone; empty without one.
     */
    public static List<PZoneCashOffer> getCurrentZoneCashOffers() {
        // Without a zone this returns a new empty list, so anything added to it is lost. With a
        // zone it returns whatever the zone gives.
        return zone != null ? zone.getZoneCashOffers() : new ArrayList<>();
    }

    /**
     * Forgets the choices of a parking flow in progress; the parker's account state stays.
     */
    public static void resetParkingFlow() {
        // The zone and the parent zone are dropped together. Otherwise getCurrentZoneCashOffers
        // could keep reading offers of a zone the parker has left.
        zone = null;
        parentZone = null;
        zoneItem = null;
        spaceNumber = null;
        licensePlateNumber = null;
        licensePlateState = null;
        entryTime = null;
        exitTime = null;
        logOffTimeInSeconds = 0;
        durationInSeconds = 0;
        // Returns billing to card, the same value the field starts with, not to null.
        billingTypeId = PRestService.Constants.BILLING_TYPE_CC;
        zcBillingType = null;
        paymentOptions = null;
        validationCode = null;
        currentFamilyId = null;
        // The list is cleared in place rather than replaced, because the field is final and
        // callers may hold it.
        shortcuts.clear();
        startParking = false;
        startParkingAttempt = false;
        renewParkingAttempt = false;
        renewParkingEntryId = null;
        redirectBackTo = null;
    }

    /**
     * Forgets everything, as on logout.
     */
    public static void clear() {
        // Reusing resetParkingFlow means any flow field added to that method is also cleared on
        // logout.
        resetParkingFlow();
        // The only place this intent is dropped; resetParkingFlow leaves it alone.
        afterLoginIntent = null;
        parkedSessions.clear();
        parkerHasSetCard = false;
        whitelabelZoneCashAccount = null;
        familyZoneCashAccount = null;
        currentMemberFamilyCount = 0;
    }
}
