/*
 * Drives the purchase of a parking session through SessionFlow and then checks both the screens
 * and the backend data that the Host rule serves. Each test signs in, picks zone 1002 space 5 (or
 * zone 1001 by vehicle), chooses a duration and confirms the quote dialog. Tests change the
 * backend data before the flow starts, so the app sees those changes when it loads the zone.
 * Prices follow the zone's $3.00 hourly rate, and payment comes from the default card, a wallet, a
 * one-off card or a validation code.
 */
package com.veldavik.mobile.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.AdditionalInfoActivity;
import com.veldavik.mobile.activity.DurationActivity;
import com.veldavik.mobile.activity.DurationShortcutActivity;
import com.veldavik.mobile.activity.PaymentMethodActivity;
import com.veldavik.mobile.activity.SessionActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.activity.ZoneCashAccountListActivity;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Strings;

import backend.PaymentRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying parking: rate shortcuts, custom duration, additional info, payment choice, start. */
@RunWith(RobolectricTestRunner.class)
public class BuyParkingTest {
    @Rule
    public final Host host = new Host();
    /**
     * Shares this test's Host, so the flow taps the same current activity and reads the same
     * backend data.
     */
    private final SessionFlow flow = new SessionFlow(host);

    @Test
    public void shortcutsArePricedFromTheZoneRateAndTheCustomDurationKeepsItsLimits() throws Exception {
        assertEquals(DurationShortcutActivity.class, flow.toShortcuts().getClass());
        // Zone 1002 charges $3.00 an hour.
        assertTrue(flow.texts().containsAll(java.util.Arrays.asList("1 hour", "$3.00", "2 hours", "$6.00", "4 hours", "$12.00", "Other duration")));

        // Below the zone's 30 minutes the picker stops at 30.
        assertEquals(DurationActivity.class, flow.tap("Other duration").getClass());
        // Two steps down would go below the zone minimum, so the picker is expected to hold at 30
        // minutes.
        host.current.findViewById(R.id.hourPicker).findViewById(R.id.spinner_down_button).performClick();
        host.current.findViewById(R.id.hourPicker).findViewById(R.id.spinner_down_button).performClick();
        flow.tap("Next");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Duration 30 minutes\nEnds"));
        // Thirty minutes at $3.00 an hour gives $1.50.
        assertTrue(flow.dialogTexts().contains("Total $1.50"));

        // Declining returns to the shortcuts; above the zone's 8 hours the picker stops at 8.
        assertEquals(DurationShortcutActivity.class, flow.answer("No").getClass());
        flow.tap("Other duration");
        // Ten steps up overshoot the limit; the picker holds at 8 hours, and 8 times $3.00 gives
        // the $24.00 total checked below.
        for (int i = 0; i < 10; i++) {
            host.current.findViewById(R.id.hourPicker).findViewById(R.id.spinner_up_button).performClick();
        }
        flow.tap("Next");
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Duration 8 hours\nEnds"));
        assertTrue(flow.dialogTexts().contains("Total $24.00"));
    }

    @Test
    public void additionalInfoIsAskedBeforeTheQuoteAndSentWithTheStart() throws Exception {
        // Adds a required free-form question to zone 1002 in the backend data before sign-in, so
        // the app sees it when it looks up the zone.
        flow.zone("1002").put("additionalinfoitems", new JSONArray().put(new JSONObject()
                .put("id", "7").put("label", "Trip purpose").put("freeform_info", "1").put("required", "1")));
        // Walks the screens by hand rather than through toShortcuts, because after the space the
        // flow stops on AdditionalInfoActivity instead of the shortcuts.
        host.launchSignedIn();
        flow.type(R.id.zoneTextBox, "1002");
        flow.tap("Next");
        flow.type(R.id.spaceTextBox, "5");
        assertEquals(AdditionalInfoActivity.class, flow.tap("Next").getClass());

        // A required answer left empty stops the flow.
        assertEquals(AdditionalInfoActivity.class, flow.tap("Continue").getClass());
        assertTrue(flow.dialogTexts().contains("Trip purpose"));
        flow.answer("Ok");

        ViewGroup container = host.current.findViewById(R.id.additionalInfoContainer);
        // The answer field is nested inside the container, so it is found by a recursive search.
        EditText answer = findEditText(container);
        answer.setText("Client visit");
        assertEquals(DurationShortcutActivity.class, flow.tap("Continue").getClass());
        flow.tap("1 hour");
        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());

        // The answer reaches the backend under entryinfo, keyed by the question's label rather
        // than its id.
        assertEquals("Client visit", flow.sessions().getJSONObject(0).getJSONObject("entryinfo").getString("Trip purpose"));
        assertTrue(flow.texts().containsAll(java.util.Arrays.asList("Trip purpose", "Client visit")));
    }

    @Test
    public void theParkerMayPayFromAWalletInsteadOfTheDefaultCard() throws Exception {
        // The parker holds a $10.00 Metro Wallet, an offer zone 1002 accepts.
        JSONObject offer = host.server.data.getJSONArray("zonecash_offers").getJSONObject(0);
        JSONObject card = flow.parker().getJSONObject("paymentmethods").getJSONArray("cards").getJSONObject(0);
        // Creates the wallet in the backend with 1000 cents ($10.00), bought with the parker's
        // first card; the returned object is the live record, read again after the purchase.
        JSONObject wallet = PaymentRoutes.buy(host.server, flow.parker(), offer, card, 1000, 0);
        // The zone must list the offer among its zonecashoffers for the wallet to be offered as
        // payment there.
        flow.zone("1002").put("zonecashoffers", new JSONArray().put(offer));
        flow.toShortcuts();
        flow.tap("1 hour");
        assertTrue(flow.dialogTexts().contains("Payment Visa ending 1111"));

        // Card, PayPal and validation are on for the operator, the wallet for the zone; the
        // parker is in no family account.
        Activity methods = flow.answer("Change payment method");
        assertEquals(PaymentMethodActivity.class, methods.getClass());
        List<String> shown = flow.texts();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Credit card", "Zone cash", "PayPal", "Validation code")));
        assertFalse(shown.contains("Family account"));

        assertEquals(ZoneCashAccountListActivity.class, flow.tap("Zone cash").getClass());
        // Choosing the wallet returns to the same PaymentMethodActivity instance, which then shows
        // the quote with the wallet.
        assertEquals(methods, flow.tap("Metro Wallet"));
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Total $3.00\nPayment Metro Wallet"));

        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());
        // The wallet started at 1000 cents; one hour at 300 cents leaves 700.
        assertEquals("700", wallet.getString("balanceincents"));
        assertTrue(flow.texts().contains("Metro Wallet"));
    }

    @Test
    public void aConfirmedQuoteStartsTheSessionThatTheScreenShows() throws Exception {
        flow.toShortcuts();
        flow.tap("1 hour");
        String quote = flow.dialogTexts();
        assertTrue(quote, quote.contains("Zone 1002 Broadway Lot\nSpace 5\nDuration 1 hour"));
        assertTrue(quote.contains("Total $3.00\nPayment Visa ending 1111"));

        assertEquals(SessionActivity.class, flow.answer("Yes").getClass());
        List<String> screen = flow.texts();
        assertTrue(screen.toString(), screen.contains("Broadway Lot - Zone 1002"));
        assertTrue(screen.containsAll(java.util.Arrays.asList("Space", "5", "Paid", "$3.00")));
        // A range rather than exactly 60 allows for the time taken between the start and the
        // reading of the countdown.
        assertTrue(flow.minutesLeft() >= 55 && flow.minutesLeft() <= 60);

        JSONObject session = flow.sessions().getJSONObject(0);
        // One hour is 3600 seconds, and the fee is kept in cents as a string: 300 for $3.00.
        assertEquals(3600, session.getInt("parkingdurationinsecs"));
        assertEquals("300", session.getString("currentfeeincents"));
        // The session is paid with card 9001, the card the quote showed by default.
        assertEquals("9001", session.getJSONObject("payment").getString("cardid"));
    }

    @Test
    public void aCardForThisPaymentOnlyPaysTheSessionAndIsNotSaved() throws Exception {
        flow.toShortcuts();
        flow.tap("1 hour");
        flow.answer(Strings.get(R.string.csa_change_payment_method));
        flow.tap("Credit card");
        Activity form = flow.tap("Add card");
        flow.type(R.id.cardNumberTextBox, "5555555555554444");
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(2);
        flow.type(R.id.cvvTextBox, "123");
        flow.type(R.id.zipCodeTextBox, "90012");
        flow.type(R.id.cardHolderNameTextBox, "Ana Rivera");
        ((ToggleSetting) form.findViewById(R.id.saveCardToggleSetting)).getField().performClick();
        form.findViewById(R.id.saveCardButton).performClick();
        // The card goes back through the card list to the payment methods, which quote with it.
        host.settle();
        assertTrue(flow.dialogTexts(), flow.dialogTexts().contains("Payment Mastercard ending 4444"));

        assertEquals(SessionActivity.class, flow.answer(Strings.get(R.string.yes)).getClass());
        // Paid with the new card, which the parker's saved cards leave out.
        assertEquals("9002", flow.sessions().getJSONObject(0).getJSONObject("payment").getString("cardid"));
        // The locally stored payment methods still hold a single card, so the new card was not
        // added.
        assertEquals(1, new JSONObject(AppData.getString("PAYMENT_METHODS")).getJSONArray("cards").length());
    }

    @Test
    public void unknownValidationCodeIsNotTakenForACodeWithoutFunds() throws Exception {
        flow.toShortcuts();
        flow.tap("1 hour");
        flow.answer(Strings.get(R.string.csa_change_payment_method));
        flow.tap("Validation code");
        flow.type(R.id.validationTextBox, "BOGUS1");
        flow.tap("Validate");
        // Refused as not valid, which the quote drops without a message, not as lacking funds.
        assertEquals("", flow.dialogTexts());
        assertEquals(0, flow.sessions().length());
    }

    @Test
    public void aStartedSessionPutsItsZoneFirstAmongTheRecentZones() throws Exception {
        host.launchSignedIn();
        // The seeded history parked in 1002, before that in 1001.
        assertEquals(java.util.Arrays.asList("1002", "1001"), Host.visibleTexts(host.current.findViewById(R.id.recentZonesContainer)));
        flow.type(R.id.zoneTextBox, "1001");
        flow.tap("Next");
        flow.tapStartingWith("Civic");
        flow.tap("1 hour");
        flow.answer(Strings.get(R.string.yes));

        // A fresh ZoneActivity is started so the recent zones are read again after the new
        // session.
        Activity zones = host.start(new Intent(host.current, ZoneActivity.class));
        assertEquals(java.util.Arrays.asList("1001", "1002"), Host.visibleTexts(zones.findViewById(R.id.recentZonesContainer)));
    }

    /**
     * Depth-first search for the first EditText under the group, descending into nested groups in
     * child order; returns null when the tree has none.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText) {
                return (EditText) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                EditText found = findEditText((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
