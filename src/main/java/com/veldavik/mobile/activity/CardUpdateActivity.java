/*
 * Collects a payment card's number, expiry and optional billing fields, checks them against rules
 * from either a zone cash offer or the operator settings, and registers the card with the server
 * through three chained requests. A save tap runs cardIsValid, may show a confirmation dialog,
 * then calls getPCITokens, which feeds its first token to storeCard, whose card hash and type feed
 * saveCard. On success, saveCard picks one follow-up from the activity's flags: a PIN reset,
 * returning to payment methods, setting a wallet funding source, returning the card to the caller,
 * or buying a zone cash offer. zoneCashAccount decides which settings source every is*Enabled
 * check reads, and newCard, filled by saveCard, is read by the follow-ups. A card.io scan can
 * prefill the form through onActivityResult.
 */
package com.veldavik.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.CustomArrayAdapter;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.i18n.ToggleSwitch;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.server.PRestService.StatusCodes;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.CardType;
import com.veldavik.mobile.utils.PCard;
import com.veldavik.mobile.utils.PDialog;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.POperatorSettings;
import com.veldavik.mobile.utils.PParkerZoneCash;
import com.veldavik.mobile.utils.Router;
import com.veldavik.mobile.utils.Session;
import com.veldavik.mobile.utils.SessionHelper;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.ViewUtils;
import com.veldavik.mobile.utils.Whitelabel;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its input flags, such as isPinResetFlow, paymentFlow and whitelabelsignupzonecash, from
 * the inherited activityParams bundle, and reports back to the caller through setResult codes.
 */
public class CardUpdateActivity extends PActivity {
    /**
     * The year spinner lists the current year through the current year plus this value, both
     * inclusive, so it shows 12 entries; for a current year Y the entries run from Y to Y+11.
     */
    private static final int YEARS_AHEAD = 11;
    /**
     * The month spinner holds the values 1 through 12, so a selected month is the calendar month
     * number, not a zero-based index.
     */
    private static final int MONTH_COUNT = 12;

    private POperatorSettings operatorSettings;
    private Button saveCardButton;
    private CustomArrayAdapter<Integer> monthsAdapter;
    private CustomArrayAdapter<Integer> yearsAdapter;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cardNumberTextBox;
    private EditText cvvTextBox;
    private EditText billingZipTextBox;
    private EditText cardNameField;
    private EditText cardHolderNameField;
    private EditText cardHolderEmailField;
    private PCard newCard;
    private ToggleSwitch saveCardToggleSwitch;
    private ToggleSwitch makeDefaultToggleSwitch;
    /**
     * Set to false only while the watcher rewrites the card number itself, so the setText call
     * inside afterTextChanged does not start a second round of formatting.
     */
    private boolean textChangeGuard = true;
    /**
     * Non-null only when the zoneCashData parameter parses, and in that case the offer's settings
     * replace the operator settings in every feature check and in the accepted card type list.
     */
    private PParkerZoneCash zoneCashAccount;

    /**
     * Reformats the card number while it is typed and keeps the suggested card name in step with
     * it.
     */
    private final TextWatcher onCardTextChangeListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable editable) {
            // Skips empty text, and skips the callback fired by its own setText while the guard is
            // false.
            if ((editable.length() > 0) && textChangeGuard) {
                //Update the format as the user inputs it.
                CardType cardType = CardType.fromBin(cardNumberTextBox.getText().toString());
                // fromBin works from the leading digits, so formatting can apply before the number
                // is complete.
                if (cardType.isValid()) {
                    // Without the guard, setText would call afterTextChanged again and reformat
                    // recursively.
                    textChangeGuard = false;
                    cardNumberTextBox.setText(cardType.format());
                    textChangeGuard = true;

                    // setText resets the cursor, so it is moved to the end of the formatted text
                    // to keep typing appending.
                    cardNumberTextBox.setSelection(cardType.format().length());
                }
                //Update the suggested card name as the user inputs numbers.
                cardType = CardType.fromNumber(cardNumberTextBox.getText().toString());
                // fromNumber judges the whole number, so a name appears only once the number is
                // complete; the name is built from the last four digits, for example the tail 1234
                // of a number ending in 1234.
                if (cardType.isValid()) {
                    cardNameField.setText(Strings.getCardFriendlyName(cardType.getType(), cardType.getCardNumber().substring(cardType.getCardNumber().length() - 4)));
                } else {
                    // Clearing here keeps a name that was suggested for an earlier, complete
                    // number from staying once the digits change.
                    cardNameField.getText().clear();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_update);
        setupUI(findViewById(R.id.parent));
        // Must run before initComponents, because every is*Enabled check there falls back to
        // operatorSettings when no zone cash account is present.
        getOperatorSettings();
        initComponents();
        // Cancellation is the default result, so leaving without saving reports RESULT_CANCELED
        // unless a later path overrides it.
        setResult(RESULT_CANCELED);
    }

    private void getOperatorSettings() {
        // The current zone's operator settings win when both the zone and its settings exist;
        // otherwise the app-wide settings are used.
        if (Session.getZone() != null && Session.getZone().getOperatorSettings() != null) {
            operatorSettings = Session.getZone().getOperatorSettings();
        } else {
            operatorSettings = MobileApp.getOperatorSettings();
        }
    }

    private void initiateCardScan() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);

        // The scanner must return an expiry, while CVV and postal code are optional; the result
        // arrives in onActivityResult under SCAN_CARD.
        scanIntent.putExtra("io.card.payment.requireExpiry", true); // Expiration info is required.
        scanIntent.putExtra("io.card.payment.requireCVV", false); // CVV not required.
        scanIntent.putExtra("io.card.payment.requirePostalCode", false); // Postal code not required.
        scanIntent.putExtra("io.card.payment.hideLogo", true); // Hide card.io logo.
        scanIntent.putExtra("io.card.payment.intentSenderIsPayPal", false);

        startActivityForResult(scanIntent, SessionHelper.SCAN_CARD);
    }

    @Override
    public void navigateBack() {
        // In the missing-card flow, going back opens the payment method step instead of just
        // closing the screen.
        if (activityParams.getBoolean("missingCardOnFile", false)) {
            openPaymentMethodActivity();
        } else {
            finish();
        }
    }

    private void returnCard(PCard card) {
        Intent output = new Intent();
        output.putExtra("card", card);
        // Uses ADD_PAYMENT_CARD as the result code with the card as an extra, replacing the
        // RESULT_OK that saveCard sets just before.
        setResult(SessionHelper.ADD_PAYMENT_CARD, output);
        finish();
    }

    public void onSaveButtonClick(View view) {
        // The button is disabled first so repeated taps cannot start two saves; every rejection
        // path below re-enables it.
        runOnUiThread(() -> saveCardButton.setEnabled(false));

        if (cardIsValid()) {
            if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                final String message = Strings.get(R.string.zcp_zone_cash_confirmation_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")), ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents")));
                // Yes continues to getPCITokens, and No only re-enables the save button; the
                // message shows the same buy amount in both placeholders.
                PDialog dialog = new PDialog(this, Strings.get(R.string.zcp_zone_cash_confirmation_title), message, this::getPCITokens, () -> runOnUiThread(() -> saveCardButton.setEnabled(true)));
                dialog.setPositiveButtonText(Strings.get(R.string.yes));
                dialog.setNegativeButtonText(Strings.get(R.string.no));
                dialog.show();
            } else {
                getPCITokens();
            }
        } else {
            runOnUiThread(() -> saveCardButton.setEnabled(true));
        }
    }

    private void initComponents() {
        // The menu icon and the back icon are shown exclusively, depending on whether the screen
        // was opened from a gated activity.
        setMenuEnabled(activityParams.getBoolean("fromGatedActivity", false));
        setViewVisibility(findViewById(R.id.menuImageView), menuEnabled);
        setViewVisibility(findViewById(R.id.backImageView), !menuEnabled);

        //Get ParkerZone Cash Account
        if (activityParams.getString("zoneCashData", null) != null) {
            // If the JSON fails to parse, zoneCashAccount stays null and every check falls back to
            // the operator settings.
            try {
                zoneCashAccount = new PParkerZoneCash(new JSONObject(activityParams.getString("zoneCashData")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Card Number
        cardNumberTextBox = findViewById(R.id.cardNumberTextBox);
        cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);

        // Card Scan Button
        View scanButtonLayout = findViewById(R.id.scanButtonLayout);
        scanButtonLayout.setOnClickListener(view -> initiateCardScan());
        setViewVisibility(scanButtonLayout, isCardScanEnabled());

        populateMonthSpinner();
        // yearSpinner is looked up here, while monthSpinner is assigned inside
        // populateMonthSpinner.
        yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
        populateYearSpinner();

        // Card Zip
        billingZipTextBox = findViewById(R.id.zipCodeTextBox);
        setViewVisibility(billingZipTextBox, isZipEnabled());
        setViewVisibility(findViewById(R.id.zipCodeTextView), isZipEnabled());

        // Card Holder Name
        cardHolderNameField = findViewById(R.id.cardHolderNameTextBox);
        setViewVisibility(cardHolderNameField, isCardHolderNameEnabled());
        setViewVisibility(findViewById(R.id.cardHolderNameLabel), isCardHolderNameEnabled());

        // Card Holder Email
        cardHolderEmailField = findViewById(R.id.cardHolderEmailTextBox);
        setViewVisibility(cardHolderEmailField, isCardHolderEmailEnabled());
        setViewVisibility(findViewById(R.id.cardHolderEmailLabel), isCardHolderEmailEnabled());

        //CVV Text Box
        cvvTextBox = findViewById(R.id.cvvTextBox);
        setViewVisibility(cvvTextBox, isCvvEnabled());
        setViewVisibility(findViewById(R.id.cvvTextLabel), isCvvEnabled());

        // When only one of ZIP and CVV is shown, that field gets weight 1 so it fills the row; the
        // spacers below appear only when both are visible.
        if (isZipEnabled() && !isCvvEnabled()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) billingZipTextBox.getLayoutParams();
            layoutParams.weight = 1;
            billingZipTextBox.setLayoutParams(layoutParams);
        } else if (isCvvEnabled() && !isZipEnabled()) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cvvTextBox.getLayoutParams();
            layoutParams.weight = 1;
            cvvTextBox.setLayoutParams(layoutParams);
        }

        setViewVisibility(findViewById(R.id.spacer), isZipEnabled() && isCvvEnabled());
        setViewVisibility(findViewById(R.id.label_spacer), isZipEnabled() && isCvvEnabled());

        ToggleSetting saveCardToggleSetting = findViewById(R.id.saveCardToggleSetting);
        // The save-card toggle is hidden during PIN reset even when saving is allowed.
        setViewVisibility(saveCardToggleSetting, isSaveCardEnabled() && !activityParams.getBoolean("isPinResetFlow", false));
        saveCardToggleSwitch = saveCardToggleSetting.getField();
        // saveCard builds useOnce from this switch's isEnabled state, sending 0 when it is
        // enabled.
        saveCardToggleSwitch.setEnabled(true);


        // Card Name
        cardNameField = findViewById(R.id.cardNameTextBox);
        setViewVisibility(findViewById(R.id.friendlyCardNameView), isCardNameEnabled());


        // Make Card Default
        ToggleSetting makeCardDefaultToggleSetting = findViewById(R.id.makeDefaultToggleSetting);
        // Visibility comes from Whitelabel's operator settings, not from operatorSettings or the
        // zone cash offer.
        setViewVisibility(makeCardDefaultToggleSetting, Whitelabel.getOperatorSettings().isEnabled("use_default_card"));
        makeDefaultToggleSwitch = makeCardDefaultToggleSetting.getField();

        //If this is the users first card, make it default with no asking.
        try {
            // An empty cards array in the stored PAYMENT_METHODS JSON means this is the first
            // card, so it is forced to default and locked; a parse failure leaves the toggle as it
            // was.
            if (new JSONObject(AppData.getString("PAYMENT_METHODS")).getJSONArray("cards").length() == 0) {
                makeDefaultToggleSwitch.toggle(true);
                makeDefaultToggleSwitch.setInputEnabled(false);
            } else {
                makeDefaultToggleSwitch.toggle(false);
                makeDefaultToggleSwitch.setInputEnabled(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveCardButton = findViewById(R.id.saveCardButton);

        // The header and button text depend on the flow: PIN reset (unless a new card is already
        // approved), the zone-cash-only funding flow, or the normal add-card case.
        if (activityParams.getBoolean("isPinResetFlow", false) && !activityParams.getBoolean("newCardOK", false)) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_confirm_window_title));
            ((TextView) findViewById(R.id.pinResetText)).setText(Strings.get(R.string.cau_pinreset_text, activityParams.getString("confirmCardTail", "")));
            findViewById(R.id.pinResetText).setVisibility(View.VISIBLE);
            findViewById(R.id.cardNumberTextView).setVisibility(View.GONE);
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        } else if (activityParams.getBoolean("zcFundingSourceFlow", false) && operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_window_title));
        } else {
            ((TextView) findViewById(R.id.viewHeader)).setText(Strings.get(R.string.cau_add_window_title));
        }

        // The sign-up zone cash flow charges the card after saving, so the button reads as a
        // review step.
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            saveCardButton.setText(Strings.get(R.string.cau_review_and_continue));
        }

        ((LinearLayout) findViewById(R.id.ccIcons)).removeAllViews();
        //Show Supported card types.
        for (int i = 0; i < getAcceptedCardTypes().length; i++) {
            // Builds one icon per accepted card type; names outside the four known types still get
            // an ImageView, but it has no image.
            ImageView cardTypeIcon = new ImageView(getApplicationContext());

            int screenWidth = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            // Icons are square at one eighth of the screen width; for example, a 1080-pixel-wide
            // screen gives 135 by 135 pixels.
            int iconWidth = screenWidth / 8;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, iconWidth);

            // Every icon but the last gets a right margin, so the row has no trailing gap.
            if (i < getAcceptedCardTypes().length - 1) {
                layoutParams.rightMargin = (int) (getResources().getDimension(R.dimen.accepted_card_type_images_margin_right));
            }

            cardTypeIcon.setLayoutParams(layoutParams);

            if (getAcceptedCardTypes()[i].equalsIgnoreCase("Visa")) {
                cardTypeIcon.setImageResource(R.drawable.card_visa);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("Discover")) {
                cardTypeIcon.setImageResource(R.drawable.card_discover);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("Mastercard")) {
                cardTypeIcon.setImageResource(R.drawable.card_mastercard);
            } else if (getAcceptedCardTypes()[i].equalsIgnoreCase("AmericanExpress")) {
                cardTypeIcon.setImageResource(R.drawable.card_amex);
            }
            ((LinearLayout) findViewById(R.id.ccIcons)).addView(cardTypeIcon);
        }
    }

    private void populateMonthSpinner() {
        final List<Integer> months = buildNumberList(1, MONTH_COUNT);
        monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
        monthsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, months);
        monthSpinner.setAdapter(monthsAdapter);
    }

    private void populateYearSpinner() {
        final Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        final List<Integer> years = buildNumberList(currentYear, currentYear + YEARS_AHEAD);
        yearsAdapter = new CustomArrayAdapter<>(this, R.layout.spinner_drop_down_row, R.layout.spinner_row, R.id.spinnerRow, years);
        yearSpinner.setAdapter(yearsAdapter);
    }

    /**
     * Both ends are inclusive, so (1, 12) gives twelve values, and a start above the end gives an
     * empty list.
     */
    private List<Integer> buildNumberList(int start, int end) {
        final List<Integer> numberList = new ArrayList<>();
        int count = start;
        while (count <= end) {
            numberList.add(count);
            count++;
        }
        return numberList;
    }

    /**
     * Checks run in a fixed order and the first failure shows its alert and returns false, so the
     * user sees only one problem at a time.
     */
    private boolean cardIsValid() {
        CardType cardType;
        final String cardNumber = cardNumberTextBox.getText().toString();
        final String expirationMonth = monthSpinner.getSelectedItem().toString();
        final String expirationYear = yearSpinner.getSelectedItem().toString();
        final String zipCode = billingZipTextBox.getText().toString();
        final String cvv = cvvTextBox.getText().toString();

        cardType = CardType.fromNumber(cardNumber);
        if (!cardType.isValid()) {
            ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_message));
            return false;
        }

        // List.contains compares with equals, so the card type's operator-setting name must match
        // an accepted entry exactly, including case, unlike the case-insensitive icon matching.
        if (!Arrays.asList(getAcceptedCardTypes()).contains(CardType.fromNumber(cardNumber).getOperatorSetting())) {

            ViewUtils.alert(this, Strings.get(R.string.cpa_card_not_accepted_title), Strings.get(R.string.cpa_card_not_accepted, StringUtils.join(getAcceptedCardTypes(), ", ")));
            return false;
        }

        // Only a year that is not after the current one triggers the month check; the year spinner
        // starts at the current year, so this in effect means the current year.
        if (Integer.parseInt(expirationYear) <= Calendar.getInstance().get(Calendar.YEAR)) {
            // Calendar.MONTH is zero-based, hence the +1; for example, in March (index 2, so 3) a
            // selected month of 2 is rejected and 3 is accepted.
            if (Integer.parseInt(expirationMonth) < Calendar.getInstance().get(Calendar.MONTH) + 1) {
                ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_expiration_off));
                return false;
            }
        }

        //check the zip code if it is enabled.
        if (isZipEnabled()) {
            // Accepts ZIP codes of 2 to 16 characters inclusive, with no check on which characters
            // they contain.
            if (zipCode.length() < 2 || zipCode.length() > 16) {
                ViewUtils.alert(this, Strings.get(R.string.pa_invalid_zip_title), Strings.get(R.string.pa_invalid_zip));
                return false;
            }
        }

        //check the CVV if it is enabled.
        if (isCvvEnabled()) {
            if (!validateCvv(cardNumber, cvv)) {
                ViewUtils.alert(this, Strings.get(R.string.pa_invalid_cvv_title), Strings.get(R.string.pa_invalid_cvv));
                return false;
            }
        }

        //check the Card Holder Name if it is enabled.
        if (isCardHolderNameEnabled()) {
            if (!isCardHolderNameValid(cardHolderNameField)) {
                ViewUtils.alert(this, Strings.get(R.string.pa_invalid_name_title), Strings.get(R.string.pa_invalid_name));
                return false;
            }
        }

        //check the Card Holder Email if it is enabled.
        if (isCardHolderEmailEnabled()) {
            if (!isCardHolderEmailValid(cardHolderEmailField)) {
                ViewUtils.alert(this, Strings.get(R.string.pa_invalid_email_title), Strings.get(R.string.pa_invalid_email));
                return false;
            }
        }

        return true;
    }

    private boolean validateCvv(String cardNumber, String cvv) {
        Pattern pattern;
        Matcher matcher;

        // The CVV pattern comes from the card type found by the full number, so the allowed length
        // can differ by card brand.
        pattern = Pattern.compile(CardType.fromNumber(cardNumber).getCvvRegex());
        matcher = pattern.matcher(cvv);
        // find() succeeds on any matching substring, so the result is strict only as far as the
        // type's regex is anchored.
        return matcher.find();
    }

    private boolean isCardHolderNameValid(EditText editText) {
        // Any non-empty text passes, including whitespace alone.
        if (editText.length() > 0)
            return true;
        return false;
    }

    private boolean isCardHolderEmailValid(EditText editText) {
        // Only emptiness is checked; the text is not checked against any email format.
        if (editText.length() > 0)
            return true;
        return false;
    }

    private void getPCITokens() {
        // The spinner text shows whether the card is being charged, in sign-up zone cash, or just
        // saved.
        if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
            showSpinner(Strings.get(R.string.cau_charging_card));
        } else {
            showSpinner(Strings.get(R.string.saving));
        }

        PRestService.getPCITokens(response -> {
            try {
                // Only the first token in data.tokens is used, and it becomes the access token for
                // storeCard.
                storeCard(response.getJSONObject("data").getJSONArray("tokens").get(0).toString());
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(error);
        });
    }

    private void storeCard(String accessToken) {
        // Double-brace initialization creates an anonymous HashMap subclass; CVV and ZIP are
        // included only when their fields are shown.
        HashMap<String, String> subParams = new HashMap<String, String>() {{
            put("accessToken", accessToken);
            // The number goes through CardType.deformat before sending, so the display formatting
            // from the watcher is not sent.
            put("cardNumber", CardType.deformat(cardNumberTextBox.getText().toString()));
            put("customerId", AppData.getString("PARKER_ID"));
            if (isCvvEnabled()) {
                put("cvv", cvvTextBox.getText().toString());
            }
            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());
            if (isZipEnabled()) {
                put("zipCode", billingZipTextBox.getText().toString());
            }
        }};

        PRestService.storeCard(subParams, response -> {
            try {
                // Here data arrives as a JSON string and is parsed again, unlike the object
                // returned by the token request.
                JSONObject subData = new JSONObject(response.getString("data"));
                saveCard(subData.getString("cardhash"), subData.getString("cardtype"));
            } catch (JSONException e) {
                e.printStackTrace();
                hideSpinner();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(error, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Registers the stored card and routes onward once the server returns the updated payment
     * methods.
     */
    private void saveCard(String cardHash, String cardType) {
        final String cardNumber = CardType.deformat(cardNumberTextBox.getText().toString());
        HashMap<String, String> subParams = new HashMap<String, String>() {{
            put("cardHash", cardHash);
            put("cardName", cardNameField.getText().toString());
            // The BIN is the first six digits and the tail is the last four; a 16-digit number
            // sends digits 1 to 6 and 13 to 16.
            put("bin", cardNumber.substring(0, 6));
            put("cardTail", cardNumber.substring(cardNumber.length() - 4));
            put("cardType", cardType);
            // Unlike storeCard, this request always sends CVV and ZIP, which are empty strings
            // when the fields are hidden.
            put("cvv", cvvTextBox.getText().toString());
            put("expMonth", monthSpinner.getSelectedItem().toString());
            put("expYear", yearSpinner.getSelectedItem().toString());
            // Multiple cards are reported as supported unless the operator's zone-cash-only
            // payment setting is 1.
            put("multipleCardSupport", operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() != 1 ? "1" : "0");
            put("resetPin", activityParams.getBoolean("isPinResetFlow", false) ? "1" : "0");
            put("useOnce", saveCardToggleSwitch.isEnabled() ? "0" : "1");
            put("makeDefault", makeDefaultToggleSwitch.isEnabled() ? "1" : "0");
            put("zipCode", billingZipTextBox.getText().toString());

            if (isCardHolderNameEnabled()) {
                put("cardHolderName", cardHolderNameField.getText().toString());
            }

            if(isCardHolderEmailEnabled()) {
                put("cardHolderEmail", cardHolderEmailField.getText().toString());
            }
        }};

        PRestService.saveCard(subParams, response -> {
            hideSpinner();
            try {
                JSONObject subData = response.getJSONObject("data");
                JSONArray cards = subData.getJSONObject("paymentmethods").getJSONArray("cards");
                // newCard is chosen by matching the cardid the server returned against the
                // returned card list; if nothing matches, it keeps its earlier value, which may be
                // null.
                for (int i = 0; i < cards.length(); i++) {
                    if (cards.getJSONObject(i).getString("cardid").equals(subData.getString("cardid"))) {
                        newCard = new PCard(cards.getJSONObject(i));
                    }
                }

                // RESULT_OK is set before routing, and the returnCard and
                // openPaymentMethodActivity paths replace it with their own codes.
                setResult(RESULT_OK);
                Session.setParkerHasSetCard(true);
                // The zone cash sign-up and fast pass flows skip this routing and buy the offer
                // with the new card instead.
                if (!activityParams.getBoolean("whitelabelsignupzonecash", false) && !activityParams.getBoolean("fastPassFlow", false)) {
                    if (activityParams.getBoolean("isPinResetFlow", false)) {
                        ViewUtils.alert(this, Strings.get(R.string.success), Strings.get(R.string.pa_success_message), () -> Router.goFromRoot(CreatePinActivity.class, new HashMap<String, Object>() {{
                            put("isPinResetFlow", true);
                        }}));
                    } else {
                        // The branches are tried in order, so the missing-card flag wins over a
                        // pending redirect, which wins over the offer and payment flows.
                        if (activityParams.getBoolean("missingCardOnFile", false)) {
                            openPaymentMethodActivity();
                        } else if (Session.getRedirectBackTo() != null && Session.getRedirectBackTo().equals("PaymentActivity")) {
                            // The redirect target is cleared before use so a later card save does
                            // not follow it again.
                            Session.setRedirectBackTo(null);
                            openPaymentMethodActivity();
                        } else if (activityParams.getBoolean("newOfferCardFlow", false)) {
                            setWalletFundingSource();
                        } else if (activityParams.getBoolean("paymentFlow", false)) {
                            returnCard(newCard);
                        } else {
                            navigateBack();
                        }
                    }
                } else {
                    purchaseZoneCashOffer();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            try {
                // Known server error codes get specific messages, and any other code falls back to
                // the generic API error.
                if (!error.isNull("errorcode") && error.getInt("errorcode") == StatusCodes.INVALID_CARD) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_invalid_card_error));
                } else if (!error.isNull("errorcode") && error.getInt("errorcode") == StatusCodes.CANNOT_UPDATE_SESSION_ACTIVE) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_active_session_error));
                } else if (!error.isNull("errorcode") && error.getInt("errorcode") == StatusCodes.DECLINED) {
                    ViewUtils.alert(this, Strings.get(R.string.pa_invalid_card_title), Strings.get(R.string.pa_amex_error_message));
                } else {
                    ViewUtils.showApiErrorMessage(error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ViewUtils.showApiErrorMessage();
            }
        }, error -> {
            hideSpinner();
            runOnUiThread(() -> saveCardButton.setEnabled(true));
            ViewUtils.showApiErrorMessage(error);
        });
    }

    /**
     * Buys the offer named by offerid with the new card, then finds the returned zone cash entry
     * for that offer, stores it in the session, and routes after the success alert is dismissed.
     */
    private void purchaseZoneCashOffer() {
        Utils.purchaseZoneCashOffer(
                activityParams.getString("offerid"),
                PRestService.Constants.BILLING_TYPE_CC,
                newCard.getId(),
                activityParams.getString("buyamountincents"),
                activityParams.getString("rechargeamountincents"),
                response -> {
                    try {
                        JSONArray zonecash = response.getJSONObject("data").getJSONObject("paymentmethods").getJSONArray("zonecash");

                        for (int i = 0; i < zonecash.length(); i++) {
                            // Only the first entry whose offer id matches is used; if none
                            // matches, no alert is shown and the screen stays open.
                            if (zonecash.getJSONObject(i).getJSONObject("offer").getString("id").equals(activityParams.getString("offerid"))) {
                                Session.setWhitelabelZoneCashAccount(new PParkerZoneCash(zonecash.getJSONObject(i)));
                                ViewUtils.alert(this, Strings.get(R.string.zcp_zone_cash_purchased_title), Strings.get(R.string.zcp_zone_cash_purchased_message, ViewUtils.getDollarsFromCents(activityParams.getString("buyamountincents"))), () -> {
                                    if (activityParams.getBoolean("whitelabelsignupzonecash", false)) {
                                        AppData.setBoolean("USER_IS_LOGGED_IN", true);
                                        Utils.goToZoneEntry();
                                    } else if (activityParams.getBoolean("fastPassFlow", false)) {
                                        Router.goFromRoot(FastPassActivity.class);
                                    }
                                });
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                }
        );
    }

    private void openZoneCashDetailActivity() {
        Intent intent = new Intent(this, ZoneCashDetailActivity.class);
        intent.putExtra("zoneCashAccountId", zoneCashAccount.getId());
        // The fast pass extra is taken from fastPassFundingFlow, not from fastPassFlow.
        intent.putExtra("fastPassFlow", activityParams.getBoolean("fastPassFundingFlow", false));

        if (activityParams.getBoolean("skipZoneCashList", false)) {
            intent.putExtra("skipZoneCashList", true);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Needs both zoneCashAccount and newCard set, since their ids form the request that points the
     * wallet at the new card.
     */
    private void setWalletFundingSource() {
        showSpinner(Strings.get(R.string.loading));
        PRestService.changeZoneCashFundingSource(
                new HashMap<String, String>() {{
                    put("zoneCashId", zoneCashAccount.getId());
                    put("billingTypeId", PRestService.Constants.BILLING_TYPE_CC);
                    put("cardId", newCard.getId());
                }},
                response -> {
                    hideSpinner();
                    // The account is stored in the session only when the operator allows zone cash
                    // as the only payment method.
                    if (operatorSettings.getWhitelabelZonecashOnlyPaymentMethod() == 1) {
                        Session.setWhitelabelZoneCashAccount(zoneCashAccount);
                    }
                    openZoneCashDetailActivity();
                }, error -> {
                    hideSpinner();
                    ViewUtils.showApiErrorMessage(error);
                }
        );
    }

    private void openPaymentMethodActivity() {
        // A declined transaction reopens the payment method screen directly; otherwise PICK_CARD
        // is returned to the caller.
        if (activityParams.getBoolean("declinedCardTransaction", false)) {
            startActivity(new Intent(this, PaymentMethodActivity.class).putExtra("declinedCardTransaction", true));
        } else {
            setResult(SessionHelper.PICK_CARD, new Intent());
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on scan results that carry card data, so a cancelled scan changes nothing.
        if (requestCode == SessionHelper.SCAN_CARD && (data != null) && (data.hasExtra("io.card.payment.scanResult"))) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

            // resultStr is built only for the log, and it uses the redacted card number.
            String resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
            // Setting the text also runs the card watcher, which reformats the number and suggests
            // a name before the scan's own name below replaces it.
            cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

            if (scanResult.isExpiryValid()) {
                resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                // The spinners are moved by looking up the scanned month and year as Integer
                // values in their adapters.
                monthSpinner.setSelection(monthsAdapter.getPosition(scanResult.expiryMonth));
                yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
            }

            if (scanResult.cvv != null) {
                // Never log or display a CVV
                resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
            }

            if (scanResult.postalCode != null) {
                resultStr += "Postal Code: " + scanResult.postalCode + "\n";
                billingZipTextBox.setText(scanResult.postalCode);
            }

            // The friendly name uses card.io's card type name and last four digits, overwriting
            // any name the watcher suggested.
            cardNameField.setText(Strings.getCardFriendlyName(scanResult.getCardType().name, scanResult.getLastFourDigitsOfCardNumber()));

            PLog.i("SCAN RESULT " + resultStr);
            PLog.i("CARD TYPE " + scanResult.getCardType());
        }
    }

    public void onPrivacyClick(View view) {
        Router.go(PrivacyActivity.class);
    }

    private String[] getAcceptedCardTypes() {
        // Every feature check below follows this rule: offer settings when a zone cash account
        // exists, operator settings otherwise.
        if (zoneCashAccount != null) {
            return zoneCashAccount.getOfferAcceptedCardTypes();
        } else {
            return operatorSettings.getAcceptedCardTypes();
        }
    }

    private boolean isZipEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferZipEnabled();
        } else {
            // Operator flags are integers, and only 1 turns a feature on.
            return operatorSettings.isZipEnabled() == 1;
        }
    }

    private boolean isCvvEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferCvvEnabled();
        } else {
            return operatorSettings.getCvvEnabled() == 1;
        }
    }

    private boolean isSaveCardEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferSaveCardEnabled();
        } else {
            return operatorSettings.getSaveCardEnabled() == 1;
        }
    }

    private boolean isCardNameEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferCardNameEnabled();
        } else {
            // The operator flag is inverted: a value of 1 disables the friendly name, and any
            // other value shows it.
            return operatorSettings.getWhitelabelDisableCardFriendlyName() != 1;
        }
    }

    private boolean isCardScanEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferCardScaneEnabled();
        } else {
            return operatorSettings.getCardScanEnabled() == 1;
        }
    }

    private boolean isCardHolderNameEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferCardHolderNameEnabled();
        } else {
            return operatorSettings.isCardHolderNameEnabled() == 1;
        }
    }

    private boolean isCardHolderEmailEnabled() {
        if (zoneCashAccount != null) {
            return zoneCashAccount.isOfferCardHolderEmailEnabled();
        }else{
            return operatorSettings.isCardHolderEmailEnabled() == 1;
        }
    }
}
