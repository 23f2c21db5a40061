/*
 * Runs the paid-parking purchase flow for a new session and the extension flow for an existing
 * one. Each flow reads state from Session, asks the server for a rate on a background thread, and
 * then posts dialogs to the UI thread through the held Activity. For a new session, startParking
 * picks one of three paths: gated quote, duration-based rate or exit-time rate. parseResponse then
 * builds the payment options JSON and the confirmation text, and confirming stores the duration
 * and start flag in Session before opening SessionActivity. For extensions, the two
 * calculateExtension methods record extendSecs, exitTime and currentSession, which
 * extendParkingConfirmed reads later to choose between a duration request and an exit-time
 * request. The picked offer and transaction UUID are static, so every instance shares them.
 */
package com.veldavik.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps flow state between the rate request and the user's answer, so one instance must live from
 * the rate call until the confirmation dialog is answered. It needs a live Activity because
 * results are posted with runOnUiThread and every dialog is attached to it.
 */
public class SessionHelper {

    /**
     * createPaymentJSON appends one option object per call, and startParking replaces the array
     * with an empty one, so a repeated start does not resend old options. The exit-time extension
     * request also serialises this array as its paymentoptions value.
     */
    private JSONArray paymentOptionsArray = new JSONArray();
    private PZone zone;
    private String billingtypeid;
    /**
     * These three ids are set by callers through the setters before a rate request. A null value
     * leaves the matching key out of the rate request and out of the payment option object.
     */
    private String cardId = null;
    private String zoneCashId = null;
    private String offerId = null;
    private Context context;
    private Activity activity;
    /**
     * When true, the new-session confirmation dialog gains a neutral button that opens
     * PaymentMethodActivity, and its negative button runs onRateDialogDismiss instead of
     * cancelling the transaction directly.
     */
    private boolean usingDefaultCard = false;
    /**
     * Set only by the two extension-rate methods; on the new-session paths it stays null unless an
     * earlier extension call set it. In that case openSessionActivity adds no entry id extra and
     * cancelTransaction receives null.
     */
    private PSession currentSession;
    /**
     * calculateFeeDialog is rebuilt before each rate request, while extendParkingDialog is built
     * once in init and reused for every extension request.
     */
    private ProgressDialog calculateFeeDialog;
    private ProgressDialog extendParkingDialog;
    private String zoneIdToCalculateRate;

    /**
     * Public request and result codes for the card, zone cash, PayPal, vehicle and family screens,
     * read by callers when starting and handling those screens.
     */
    public static final int ADD_PAYMENT_CARD = 112;
    public static final int PICK_CARD = 114;
    public static final int PICK_ZONE_CASH = 115;
    public static final int SCAN_CARD = 117;
    public static final int UPDATE_VEHICLE = 121;
    public static final int ADD_PAYPAL = 123;
    public static final int ADD_PAYPAL_SUCCESS = 124;
    public static final int ADD_PAYPAL_CANCELED = 125;
    public static final int ADD_PAYPAL_ERROR = 126;

    public static final int PICK_FAMILY = 129;
    /**
     * Shared by all instances. startParking reads it to decide whether zone cash recharge is
     * billed through PayPal or by card.
     */
    private static PParkerZoneCash pickedOffer;
    /**
     * Shared by all instances; it is cleared after a successful extension.
     */
    private static String transactionUuid;

    /**
     * A nonzero logOffSeconds selects the duration-based rate in startParking. It is also the
     * value stored as the session duration when the user confirms.
     */
    private int logOffSeconds;
    private Date exitTime;
    /**
     * A value above zero makes extendParkingConfirmed send a duration extension. Zero makes it
     * send the stored exitTime instead.
     */
    private int extendSecs;

    /**
     * Builds both progress dialogs immediately through init, so the given context must be able to
     * host a dialog.
     */
    public SessionHelper(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
        init();
    }

    /**
     * Swaps the context and activity without rebuilding the dialogs. calculateFeeDialog picks up
     * the new context on the next rate request, but extendParkingDialog keeps the context it was
     * built with.
     */
    public void setParams(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
    }

    private void init(){
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        extendParkingDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.sa_extending_session));
    }

    /**
     * Takes a fresh snapshot of the Session values on every call. Later results and dialogs use
     * these fields and not Session, except that showConfirmationMessage rereads the zone from
     * Session.
     */
    public void startParking(){
        paymentOptionsArray = new JSONArray();
        logOffSeconds = Session.getLogOffTimeInSeconds();
        exitTime = Session.getExitTime();
        zone = Session.getZone();
        billingtypeid = Session.getBillingTypeId();
        String validationCode = Session.getValidationCode();

        // Kept in a field so the worker threads in calculateRate and calculateRateByDateTime read
        // the zone captured here.
        zoneIdToCalculateRate = zone.getZoneId();

        // An offer picked with a PayPal id sets the zone cash billing type to PayPal; everything
        // else, including no picked offer, uses card. confirmRecharge later reads this value to
        // choose its dialog text.
        if(getPickedOffer()!=null && getPickedOffer().getPaypalId()!=null){
            Session.setZCBillingType(PRestService.Constants.BILLING_TYPE_PAYPAL);
        }else{
            Session.setZCBillingType(PRestService.Constants.BILLING_TYPE_CC);
        }

        // Zone type "1" is the gated case, the same test showConfirmationMessage uses for isGated.
        // The payment option is built with amount "0" before the quote, and the resulting dialog
        // never asks for a zone cash recharge.
        if(zone.getZoneTypeId().equals("1")){

            createPaymentJSON("0");

            ParkingSessionUtils.quoteGatedParking(() -> {
                showConfirmationMessage(Strings.get(R.string.gated_session_confirmation_dialog_title),
                        PConfirmationItem.messageBuilder(GatedSessionController.getInstance().getConfirmationItems()),
                        false);
            });
        } else if(logOffSeconds != 0){

            Log.v("Weber", "logoffseconds");

            // A nonzero duration takes priority over the exit time. For example, a logOffSeconds
            // of 3600 sends durationinsecs=3600 and ignores exitTime.
            calculateRate(logOffSeconds, validationCode);
        } else {

            Log.v("Weber", "datetime");

            // Reached only when logOffSeconds is 0, so exitTime must be set in Session for this
            // path.
            calculateRateByDateTime(exitTime, validationCode);
        }
    }

    /**
     * Builds the request on a new thread so the network call stays off the UI thread.
     * parseResponse then posts the result back through runOnUiThread, which also dismisses the
     * dialog shown here.
     */
    private void calculateRate(int logOffSeconds, String validationCode) {

        // Rebuilt on each call so the dialog belongs to the current context, which may have been
        // replaced by setParams.
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();

        new Thread(()->{
            HashMap<String, String> params = new HashMap<>();

            params.put("zoneid", zoneIdToCalculateRate);
            params.put("durationinsecs", Integer.toString(logOffSeconds));
            params.put("licenseplatenumber", Session.getLicensePlateNumber());
            params.put("stateabbreviation", Session.getLicensePlateState());
            params.put("spacenumber", Session.getSpaceNumber());
            // Locale.US keeps the digits ASCII on any device locale. A null entry time makes
            // format throw on the worker thread, and the request is then never sent.
            params.put("entrytime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Session.getEntryTime()));
            params.put("billingtype_id", billingtypeid);
            // An empty validation code is treated the same as null and is not sent.
            if (validationCode != null && !"".equals(validationCode)) {
                params.put("validationcode", validationCode);
            }
            if(getCardId() != null) {
                params.put("cardid", getCardId());
            }
            if (getZoneCashId() != null) {
                params.put("zonecashid", getZoneCashId());
            }
            // familyAccountId is added only while Session reports a family payment; otherwise the
            // rate is requested for the user's own account.
            if(Session.isPayingWithFamily()){
                params.put("familyAccountId", Session.getCurrentFamilyId());
            }
            PResponse response = PRestService.calculateRate(params);

            parseResponse(response);
        }).start();
    }

    @SuppressLint("SimpleDateFormat")
    private void calculateRateByDateTime(Date time, String validationCode) {

        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();

        new Thread(()->{
            HashMap<String, String> params = new HashMap<>();

            params.put("zoneid", zoneIdToCalculateRate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            params.put("exittime", sdf.format(time));
            params.put("entrytime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Session.getEntryTime()));
            params.put("licenseplatenumber", Session.getLicensePlateNumber());
            params.put("stateabbreviation", Session.getLicensePlateState());
            params.put("spacenumber", Session.getSpaceNumber());
            params.put("billingtype_id", billingtypeid);
            if(getCardId() != null) {
                params.put("cardid", getCardId());
            }
            if (getZoneCashId() != null) {
                params.put("zonecashid", getZoneCashId());
            }
            if (validationCode != null && !"".equals(validationCode)) {
                params.put("validationcode", validationCode);
            }
            if(Session.isPayingWithFamily()){
                params.put("familyAccountId", Session.getCurrentFamilyId());
            }
            PResponse response = PRestService.calculateRateByDateTime(params);

            parseResponse(response);
        }).start();
    }

    /**
     * parse response for rate calculation of standard zones
     * @param response
     */
    private void parseResponse(PResponse response) {
        // All work below runs on the UI thread because it touches dialogs and Session, and it
        // depends on activity having been set.
        activity.runOnUiThread(()->{
            try{
                // Any exception from dismissing is printed and ignored, so the response is still
                // handled after a failed dismiss.
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
                    calculateFeeDialog.dismiss();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            JSONObject result = response.response;

            // No data, including a JSON null that optString returns as "null", ends the flow
            // silently. The progress dialog is already gone and no payment options are stored.
            if(result == null || !result.has("data") || result.optString("data").equals("null")){
                return;
            }
            JSONObject data = (JSONObject) result.opt("data");
            // A flag value of "1" shows the insufficient-funds alert and stops before any payment
            // option is built or any confirmation is shown.
            if(data.has("insufficientvalidationfunds") && "1".equals(data.optString("insufficientvalidationfunds"))){
                showInsufficientFundsMessage();
                return;
            }

            try {
                // The server's entry time replaces the one in Session. If parsing fails, the stack
                // trace is printed and the old value stays.
                Session.setEntryTime(Utils.parseDateTime(data.optString("entrytime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            JSONArray confirmationItems = data.optJSONArray("confirmationitems");

            // In the fleet build, the server's confirmation items are merged with pending session
            // details before the message is built.
            if(Whitelabel.isFleetApp()){
                confirmationItems = PConfirmationItem.mergePendingSessionAdditionalInfo(confirmationItems);
            }

            String confirmationMessage = "";
            // The header is added only when the build defines that string, followed by a blank
            // line.
            confirmationMessage = (Strings.isPresent(R.string.csa_confirm_header)?Strings.get(R.string.csa_confirm_header) + "\n\n":"");
            confirmationMessage += PConfirmationItem.messageBuilder(confirmationItems);

            // optInt returns 0 for a missing key. With a rate of 250 and a zone fee of 35 the
            // amount is 285, and if conveniencefeeincents is present with value 0 the amount is
            // 250. A rate of 0 keeps the amount at 0 whatever the fee.
            int rateInCents = data.optInt("rateincents");
            int amountInCents = 0;
            if(rateInCents > 0){
                int fee = zone.getMobileUseFeeInCents();
                if(data.has("conveniencefeeincents")){
                    fee = data.optInt("conveniencefeeincents");
                }
                amountInCents = fee + data.optInt("rateincents");
            }

            // The amount is passed on as a decimal string, so it is stored as a string in the
            // payment option.
            createPaymentJSON(amountInCents+"");


            // Any zonecashrechargerequired value above 0 makes confirming go through the recharge
            // dialog in confirmRecharge.
            showConfirmationMessage(Strings.get(R.string.csa_please_confirm),
                    confirmationMessage,
                    data.optInt("zonecashrechargerequired") > 0);
        });
    }

    private void showInsufficientFundsMessage(){
        // No alert is shown once the activity is finishing, so a late response after leaving the
        // screen shows nothing.
        if(!activity.isFinishing()){
            ViewUtils.alert(activity, Strings.get(R.string.vw_code_insufficient_funds_title),
                    Strings.get(R.string.vw_code_insufficient_funds_message));
        }
    }

    /**
     * Used by both the gated path and the rate path. Positive always leads to confirmRecharge, and
     * dismissing always runs onRateDialogDismiss.
     */
    private void showConfirmationMessage(String title, String message, boolean zoneCashRecharge){
        PDialog dialog;
        // Reads the zone again from Session rather than the field, so the dialog reflects Session
        // at the time it is shown.
        PZone zone = Session.getZone();
        boolean isGated = zone.getZoneTypeId().equals("1");

        // With the default card there are three buttons: confirm, decline through
        // onRateDialogDismiss, and change payment method. Without it, declining calls
        // cancelTransaction directly, even during a renew attempt.
        if(usingDefaultCard){
            dialog = new PDialog(activity, title, message, ()->{
                confirmRecharge(zoneCashRecharge);
            },()->{
                onRateDialogDismiss();
            }, ()->{
                // The flag is cleared before leaving, so a later confirmation on this instance
                // shows the two-button dialog unless the flag is set again.
                usingDefaultCard = false;
                Router.go(PaymentMethodActivity.class);
            });
            dialog.setNeutralButtonText(Strings.get(R.string.csa_change_payment_method));
        }else{
            dialog = new PDialog(activity, title, message, ()->{
                confirmRecharge(zoneCashRecharge);
            },()->{
                ParkingSessionUtils.cancelTransaction(currentSession);
            });
        }
        dialog.setDismissListener(()->{onRateDialogDismiss();});

        // Buttons are stacked for gated zones and for the three-button layout, where the longer
        // labels need the room.
        dialog.setShouldStackButtons(isGated || usingDefaultCard);
        if(isGated){
            dialog.setPositiveButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_positive));
            dialog.setNegativeButtonText(Strings.get(R.string.gated_session_confirmation_dialog_button_negative));
        } else {
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
        }

        // For nonstandard zones the title is replaced and an extra paragraph is appended. An
        // override color of 0 means the title keeps its default color.
        if(zone.getNonstandardAttributes() != null){
            dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zone.getNonstandardAttributes().getCategoryName()));

            dialog.setMessage(dialog.getMessage() + "\n\n" +
                    Strings.get(R.string.nonstandard_zone_confirmation_message, zone.getNonstandardAttributes().getCategoryName()));

            if(zone.getNonstandardAttributes().getOverrideColor() != 0){
                dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
            }
        }

        dialog.show();
    }


    /**
     * confirm zone cash recharge
     */
    private void confirmRecharge(boolean zoneCashRecharge) {

        // Without a recharge, the session starts at once. With one, a second dialog is shown
        // first, and declining it runs onRateDialogDismiss.
        if(zoneCashRecharge){
            String title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
            String msg = Strings.get(R.string.zcp_zone_cash_confirmation_message);
            // A null zone cash billing type is treated as card. Any type other than card or PayPal
            // keeps the generic title and message set just above.
            String billingTypeId = Session.getZCBillingType()!=null?Session.getZCBillingType():PRestService.Constants.BILLING_TYPE_CC;
            switch (billingTypeId){
                case PRestService.Constants.BILLING_TYPE_CC:
                    title = Strings.get(R.string.zcp_zone_cash_confirmation_title);
                    msg = Strings.get(R.string.zcp_zone_cash_parking_confirmation_message);
                    break;
                case PRestService.Constants.BILLING_TYPE_PAYPAL:
                    title = Strings.get(R.string.zcp_confirm_paypal_charge_title);
                    msg = Strings.get(R.string.zcp_confirm_paypal_charge_message);
                    break;
            }

            PDialog dialog = new PDialog(activity, title, msg,()->{
                // The duration and start flag are stored before SessionActivity opens, because
                // openSessionActivity finishes this activity.
                Session.setDurationInSeconds(logOffSeconds);
                Session.setStartParking(true);
                openSessionActivity();
            }, ()->onRateDialogDismiss());
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.setDismissListener(()->{
                onRateDialogDismiss();
            });
            dialog.show();
	    } else {
            Session.setDurationInSeconds(logOffSeconds);
            Session.setStartParking(true);
            openSessionActivity();
	    }
    }

    private void onRateDialogDismiss() {
        // During a renew attempt, dismissing keeps the transaction open; otherwise it is
        // cancelled.
        if(!Session.isRenewParkingAttempt()){
            ParkingSessionUtils.cancelTransaction(currentSession);
        }
    }

    //create paymentoptions JSON object to send to server
    private void createPaymentJSON(String amount){
        // Switches on the billing type stored in Session, not the billingtypeid field. A type
        // outside these five cases appends nothing, but the array is still stored, and a null type
        // throws NullPointerException from the string switch.
        switch (Session.getBillingTypeId()) {
            case PRestService.Constants.BILLING_TYPE_CC:
                // Card payments send offer "0" and the card id, which is left out when it is null.
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null, getCardId());
                break;
            case PRestService.Constants.BILLING_TYPE_ZONE_CASH:
                // A family payment builds the family option; otherwise the picked offer id goes
                // with the zone cash id.
                if(Session.isPayingWithFamily()){
                    getPaymentJSONFamily(Session.getBillingTypeId(), amount, getZoneCashId());
                }else{
                    getPaymentJSON(Session.getBillingTypeId(), amount, getOfferId(), null, getZoneCashId(), null);
                }
                break;
            case PRestService.Constants.BILLING_TYPE_CB:
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null, null);
                break;
            case PRestService.Constants.BILLING_TYPE_VALIDATION:
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", Session.getValidationCode(), null, null);
                break;
            case PRestService.Constants.BILLING_TYPE_PAYPAL:
                getPaymentJSON(Session.getBillingTypeId(), amount, "0", null, null,null);
                break;
        }

        PLog.i("payment options = " + paymentOptionsArray.toString());
        // The whole array is stored as its JSON text, including options appended by earlier calls
        // on this instance since the last startParking.
        Session.setPaymentOptions(paymentOptionsArray.toString());
    }

    private void getPaymentJSONFamily(String billingTypeId, String amountincent, String zoneCashId){
        // The amount, the family id and the wallet flag are all stored as strings. org.json
        // removes a key put with a null value, so a null zone cash id or family id is left out.
        JSONObject paymentOption = new JSONObject();

        try {
            paymentOption.put("amountincents", amountincent);
            paymentOption.put("billingtypeid", billingTypeId);
            paymentOption.put("familyaccountid", Session.getCurrentFamilyId());
            paymentOption.put("familywallet", "true");
            paymentOption.put("zonecashid", zoneCashId);

            // If put throws, the exception is swallowed and no option is appended.
            paymentOptionsArray.put(paymentOption);
        } catch (Exception e) {//nop
        }
    }

    /**
     * The validation argument is only tested for null. The code that is written comes from
     * Session, not from this argument. The zoneCashId and cardToken values are added only when
     * they are non-null.
     */
    private void getPaymentJSON(String billingTypeId, String amountincent, String offerId, String validation, String zoneCashId, String cardToken){
        // The amount and offer id are stored as strings. For example, the arguments ("X", "285",
        // "0", null, null, "c1") produce
        // {"billingtypeid":"X","amountincents":"285","offerid":"0","cardid":"c1"}.
        JSONObject paymentOption = new JSONObject();
        try {
            paymentOption.put("billingtypeid", billingTypeId);
            paymentOption.put("amountincents", amountincent);
            paymentOption.put("offerid", offerId);
            if(validation!=null){
                paymentOption.put("validationcode", Session.getValidationCode());
            }
            if(zoneCashId!=null){
                paymentOption.put("zonecashid", zoneCashId);
            }
            if(cardToken!=null){
                paymentOption.put("cardid", cardToken);
            }
            // The option is appended only if every put above succeeded; any exception skips it
            // silently.
            paymentOptionsArray.put(paymentOption);
        } catch (Exception e) {//nop
        }
    }

    private void openSessionActivity(){
        PLog.i("openSessionActivity");
        Intent intent = new Intent(context, SessionActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a SessionActivity already in the task and removes the
        // activities above it. The current activity is then finished.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The entry id extra is present only after an extension-rate call has set currentSession.
        if(currentSession !=null){
            intent.putExtra("parkerentryid", currentSession.getEntryId());
        }
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Requests the rate for extending the given session by a number of seconds.
     * @param extendSecs
     */
    public void calculateExtensionRate(int extendSecs, PSession currentSession){
        // Both values are kept for extendParkingConfirmed. exitTime is left untouched here, and
        // extendSecs above 0 makes the confirmation use the duration request.
        this.extendSecs = extendSecs;
        this.currentSession = currentSession;
        PLog.i("calculateExtensionRate", Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));
        calculateFeeDialog.show();

        new Thread(()->{
            HashMap<String, String> params = new HashMap<String, String>();
            // The entry id is sent as a string, and the duration goes under durationinseconds,
            // unlike the durationinsecs key used for new sessions.
            params.put("parkerentryid", currentSession.getEntryId() + "");
            params.put("durationinseconds", this.extendSecs + "");
            // The plate and state are sent only when non-empty, unlike the new-session requests,
            // which always put them.
            if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
                params.put("licenseplatenumber", Session.getLicensePlateNumber());
            }
            if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
                params.put("stateabbreviation", Session.getLicensePlateState());
            }
            PResponse response = PRestService.calculateExtensionRate(params);
            parseCalculateRateResponse(response);
        }).start();
    }

    @SuppressLint("SimpleDateFormat")
    void calculateExtensionRateByDateTime(Date time, PSession currentSession){
        // The exit time is saved for extendParkingConfirmed. extendSecs is cleared, so the
        // confirmation sends this exit time and not an earlier calculateExtensionRate duration.
        this.exitTime = time;
        this.extendSecs = 0;
        this.currentSession = currentSession;
        calculateFeeDialog = ViewUtils.createProgressDialog(context, Strings.get(R.string.dpa_retrieve_rate));

        calculateFeeDialog.show();

        // Runs on its own thread like calculateExtensionRate and shares its response handler. It
        // sends exittime in place of a duration.
        new Thread(()->{
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("parkerentryid", currentSession.getEntryId()+"");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                params.put("exittime", sdf.format(time));
                if (Session.getLicensePlateNumber() != null && !"".equals(Session.getLicensePlateNumber())) {
                    params.put("licenseplatenumber", Session.getLicensePlateNumber());
                }
                if (Session.getLicensePlateState() != null && !"".equals(Session.getLicensePlateState())) {
                    params.put("stateabbreviation", Session.getLicensePlateState());
                }
                PResponse response = PRestService.calculateExtensionRateByDateTime(params);
                parseCalculateRateResponse(response);
        }).start();
    }

    private void parseCalculateRateResponse(PResponse response) {
        // Posted to the UI thread. Dismiss errors are ignored, and a missing response body shows
        // the generic API error and stops.
        activity.runOnUiThread(()->{
            try{
                if (calculateFeeDialog != null && calculateFeeDialog.isShowing()) {
                    calculateFeeDialog.dismiss();
                }
            }catch(Exception e){
            }

            if(response.response == null){
                ViewUtils.showApiErrorMessage();
                return;
            }
            try{

                JSONObject result = response.response;

                // The extend-limit error is checked before status. Acknowledging it cancels the
                // quote for this session, not the transaction.
                if(result.has("errorcode") && result.getInt("errorcode") == PRestService.StatusCodes.EXTEND_PARKING_ERROR){
                    ViewUtils.showApiErrorMessage(result, Strings.get(R.string.sw_extend_parking_time_error_message_title),
                            Strings.get(R.string.sw_extend_parking_max_time_error_message),()->{
                            ParkingSessionUtils.cancelQuote(currentSession);
                        });
                }

                else if(result.getInt("status") == PRestService.StatusCodes.SUCCESS){
                    String confirmationMessage = "";
                    confirmationMessage = (Strings.isPresent(R.string.csa_confirm_header)?Strings.get(R.string.csa_confirm_header) + "\n\n":"");
                    // Confirmation items are read from the top level of the result, not from a
                    // data object as in parseResponse.
                    confirmationMessage += PConfirmationItem.messageBuilder(result.optJSONArray("confirmationitems"));

                    // Any zonecashrechargerequired value above 0 routes the confirmation through
                    // confirmExtensionCharge.
                    confirmExtension(confirmationMessage,
                            result.optInt("zonecashrechargerequired") > 0);
                }else{
                    ViewUtils.showApiErrorMessage(result);
                }

            }catch(JSONException e){
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }

        });
    }

    private void confirmExtensionCharge(){
            // This second dialog is shown only when a recharge is needed. Only its positive button
            // leads to the extension, and declining or dismissing cancels the transaction.
            PDialog dialog = new PDialog(activity, Strings.get(R.string.zcp_zone_cash_confirmation_title),
                    Strings.get(R.string.zcp_zone_cash_parking_confirmation_message),() ->{
                        extendParkingConfirmed();
                    }, () -> ParkingSessionUtils.cancelTransaction(currentSession));
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.setDismissListener(() -> {
                ParkingSessionUtils.cancelTransaction(currentSession);
            });
            dialog.show();
    }

    private void confirmExtension(String message, boolean includeRechargeText) {
            PLog.i("confirmExtensionWithCharge", "confirm extension with charge");

            // Positive leads to confirmExtensionCharge or straight to extendParkingConfirmed.
            // Negative and dismiss both cancel the transaction, with no renew-attempt check.
            PDialog dialog = new PDialog(activity, Strings.get(R.string.sw_extend_parking_confirmation),
                    message,() ->{
                        if(includeRechargeText){
                            confirmExtensionCharge();
                        }else{
                            extendParkingConfirmed();
                        }
                    }, () -> ParkingSessionUtils.cancelTransaction(currentSession));
            dialog.setPositiveButtonText(Strings.get(R.string.yes));
            dialog.setNegativeButtonText(Strings.get(R.string.no));
            dialog.setDismissListener(() -> {
                ParkingSessionUtils.cancelTransaction(currentSession);
            });

            // Uses the zone of the session being extended. A null zone skips the nonstandard
            // title, message and color.
            PZone zone = currentSession.getZoneInfo();
            if(zone != null && zone.getNonstandardAttributes() != null){
                dialog.setTitle(Strings.get(R.string.nonstandard_zone_confirmation_title, zone.getNonstandardAttributes().getCategoryName()));

                dialog.setMessage(dialog.getMessage() + "\n\n" +
                        Strings.get(R.string.nonstandard_zone_confirmation_message, zone.getNonstandardAttributes().getCategoryName()));

                if(zone.getNonstandardAttributes().getOverrideColor() != 0){
                    dialog.setTitleTextColor(zone.getNonstandardAttributes().getOverrideColor());
                }
            }
            dialog.show();

    }

    @SuppressLint("SimpleDateFormat")
    private void extendParkingConfirmed(){
        PLog.i("extend parking confirmed");
        // The progress dialog is shown here and dismissed in parseExtendParkingResponse.
        extendParkingDialog.show();

        new Thread(()->{
            PResponse response;
            // For example, after calculateExtensionRate(1800, s) this sends extendTime for s with
            // 1800 seconds. After calculateExtensionRateByDateTime, extendSecs is 0, so the
            // exit-time request is sent instead.
            if(extendSecs > 0){
                response = PRestService.extendTime(Integer.toString(currentSession.getEntryId()), extendSecs);
            }else{
                HashMap<String, String> ext = new HashMap<>();
                ext.put("parkerentryid", currentSession.getEntryId()+"");
                ext.put("paymentoptions", paymentOptionsArray.toString());

                ext.put("licenseplatenumber", Session.getLicensePlateNumber());
                ext.put("stateabbreviation", Session.getLicensePlateState());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // exitTime must be non-null here; it holds the time given to
                // calculateExtensionRateByDateTime, or the one startParking read from Session.
                ext.put("exittime", sdf.format(exitTime));
                response = PRestService.extendTimeByDateTime(ext);
            }
            parseExtendParkingResponse(response);
        }).start();


    }

    private void parseExtendParkingResponse(PResponse response) {
        PLog.i("parseextendparkingresponse");
        try{
            // Dismiss errors are ignored, and a missing response body shows the generic error. A
            // body without a status key shows nothing.
            if (extendParkingDialog != null && extendParkingDialog.isShowing()) {
                extendParkingDialog.dismiss();
            }
        }catch(Exception e){
        }
        if(response.response == null){
           ViewUtils.showApiErrorMessage();
            return;
        }
        try {
            if (response.response.has("status")) {
                // get returns the raw JSON value, so equals matches only an Integer equal to
                // SUCCESS; a status sent as a string takes the error branch.
                if(response.response.get("status").equals(PRestService.StatusCodes.SUCCESS)){
                    //parking has been extended
                    openSessionActivity();
                    setTransactionUuid(null);
                    activity.finish();
                }else{
                        // The error code is read through toString and parsed. A missing errorcode
                        // throws JSONException, and a non-numeric one throws
                        // NumberFormatException, which is not caught here.
                        switch (Integer.parseInt(response.response.get("errorcode").toString())) {
                            case PRestService.StatusCodes.INVALID_PARKING_SESSION:
                                ViewUtils.showApiErrorMessage(response.response,
                                    Strings.get(R.string.sa_invalid_session_error_title), Strings.get(R.string.sw_no_session_error_message));
                                break;
                            case PRestService.StatusCodes.MAX_PARK_TIME_ERROR:
                                ViewUtils.showApiErrorMessage(response.response,
                                    Strings.get(R.string.sw_extend_parking_time_error_message_title), Strings.get(R.string.sw_extend_parking_time_error_message));
                                break;
                            case PRestService.StatusCodes.REPARK_SPACE_TIME:
                                // The repark message is shown only when data holds
                                // reparktimeinmins; otherwise this code shows nothing.
                                if(((JSONObject)response.response.get("data")).has("reparktimeinmins")){
                                String reparkInMins = ((JSONObject)response.response.get("data")).get("reparktimeinmins").toString();
                                    ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, reparkInMins));
                                }
                                break;
                            case PRestService.StatusCodes.REPARK_ZONE_TIME:
                                if(((JSONObject)response.response.get("data")).has("reparktimeinmins")){
                                String reparkInMins = ((JSONObject)response.response.get("data")).get("reparktimeinmins").toString();
                                    ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.csa_zone_repark_error_title), Strings.get(R.string.sw_repark_time_error, reparkInMins));
                                }
                                break;
                            case PRestService.StatusCodes.ZONE_LOCKOUT:
                                // Lockout messages need both entrytime and exittime in data; with
                                // either missing nothing is shown.
                                if(((JSONObject)response.response.get("data")).has("entrytime") &&
                                    ((JSONObject) response.response.get("data")).has("exittime")){
                                    ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.csa_sp_zone_lock_error_title),
                                        Strings.get(R.string.csa_sp_zone_lock_error));
                                }
                                break;
                            case PRestService.StatusCodes.SPACE_LOCKOUT:
                                if(((JSONObject)response.response.get("data")).has("entrytime") &&
                                        ((JSONObject) response.response.get("data")).has("exittime")){
                                    ViewUtils.showApiErrorMessage(response.response,
                                            Strings.get(R.string.csa_sp_space_lock_error_title),
                                            Strings.get(R.string.csa_sp_space_lock_error));
                                }
                                break;
                            case PRestService.StatusCodes.DECLINED:
                                // The fleet build gets its own decline text, while the title is
                                // the same for both builds.
                                String errorMsg = Whitelabel.isFleetApp()? Strings.get(R.string.csa_sp_auth_error_fleet):
                                        Strings.get(R.string.csa_sp_auth_error);
                                ViewUtils.showApiErrorMessage(response.response,
                                            Strings.get(R.string.csa_sp_auth_error_title), errorMsg);
                                break;
                            case PRestService.StatusCodes.NO_PAYMENT_CARD:
                                    ViewUtils.showApiErrorMessage(response.response,
                                            Strings.get(R.string.csa_sp_card_error_title), Strings.get(R.string.csa_sp_card_error));
                                    break;
                            case PRestService.StatusCodes.NOT_ENOUGH_BALANCE:
                                ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.sw_not_enough_balance_error_title), Strings.get(R.string.sw_not_enough_balance_error_message));
                                break;
                            case PRestService.StatusCodes.INSUFFICIENT_VALIDATION_AMOUNT_FOR_EXTENSION:
                                ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.sa_insufficient_val_amount_extension_title), Strings.get(R.string.sa_insufficient_val_amount_extension_message));
                                break;
                            case PRestService.StatusCodes.E_FLEET_MEMBERSHIP_REQUIRED:
                                // Acknowledging the membership message logs the user out.
                                ViewUtils.showApiErrorMessage(response.response,
                                        Strings.get(R.string.fleet_membership_required_dialog_title), Strings.get(R.string.fleet_membership_required_dialog_message),
                                        () -> LoginUtils.logout());
                                break;
                            default:
                                ViewUtils.showApiErrorMessage(response.response);
                                break;
                        }
                    }
            }
        } catch (JSONException e) {
                // Any JSON error shows the generic message, and acknowledging it finishes the
                // activity.
                ViewUtils.showApiErrorMessage(null, ()->{
                    activity.finish();
                });
        }
    }

    private String getCardId() {
        return cardId;
    }

    /**
     * A null value keeps cardid out of both the rate request and the payment option.
     */
    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    private String getZoneCashId() {
        return zoneCashId;
    }

    public void setZoneCashId(String zoneCashId) {
        this.zoneCashId = zoneCashId;
    }

    private String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    /**
     * Package-private; it is read only when showConfirmationMessage builds its dialog.
     */
    void setUsingDefaultCard(boolean value) {
        this.usingDefaultCard = value;
    }

    public static String getTransactionUuid() {
        return transactionUuid;
    }

    /**
     * Static, so the value is visible to every instance until it is cleared after a successful
     * extension.
     */
    public static void setTransactionUuid(String transactionUuid) {
        SessionHelper.transactionUuid = transactionUuid;
    }
    public static PParkerZoneCash getPickedOffer() {
        return pickedOffer;
    }

    /**
     * Static and read by startParking to choose PayPal or card billing for zone cash.
     */
    public static void setPickedOffer(PParkerZoneCash pickedOffer) {
        SessionHelper.pickedOffer = pickedOffer;
    }    
}
