/*
 * Covers three ways a parker lowers a price, all driven through Screens against the Host's fake
 * server. They are entering a validation code on a running session, paying a scanned garage ticket
 * with a code, and enrolling in eligibility programs. Each test seeds server data first, such as a
 * running session or a used code, then acts as the user. It checks both the visible texts and the
 * server-side JSON that changed. The helpers return the server's own JSON objects, so asserts on
 * them see those updates.
 */
package com.veldavik.mobile.gated;

import static org.junit.Assert.*;

import android.app.*;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.*;
import java.text.SimpleDateFormat;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Validation codes (running session, garage stay) and eligibility deals. */
@RunWith(RobolectricTestRunner.class)
public class DiscountsTest {
    @Rule
    public final Host host = new Host();

    /**
     * Returns the server's stored entry at that position in validation_codes, so a put on it
     * changes what the server checks.
     */
    private JSONObject code(int index) throws Exception {
        return host.server.list("validation_codes").getJSONObject(index);
    }

    /** A $4.00 session running for half an hour in zone 1001, which takes validations. */
    private JSONObject running() throws Exception {
        // Times are written in GMT as yyyy-MM-dd HH:mm:ss. Entry is 1,800,000 ms (30 min) ago and
        // exit 5,400,000 ms (90 min) ahead, so the session is running when the test launches.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("GMT"));
        String entry = utc.format(new Date(System.currentTimeMillis() - 1800000));
        String exit = utc.format(new Date(System.currentTimeMillis() + 5400000));
        // The first zone is copied through its JSON text, so enabling validation and attaching
        // operator settings change only this session's zone_data, not the server's zone.
        JSONObject zone = new JSONObject(host.server.list("zones").getJSONObject(0).toString()).put("enablevalidation", 1)
                .put("operator_settings", host.server.data.getJSONObject("operator_settings"));
        JSONObject session = new JSONObject().put("entryid", 70500).put("zoneid", 501).put("zonenumber", "1001")
                .put("entrytime", entry).put("exittime", exit).put("entrytime_utc", entry).put("exittime_utc", exit)
                .put("currentfeeincents", "400").put("enablereminders", "0").put("zone_data", zone)
                .put("confirmationitems", new JSONArray().put(new JSONObject().put("namelabel", "Paid").put("namevalue", "$4.00")));
        // The session goes onto the first parker's sessions, and that same object is returned so
        // the test can read the fee the server updates.
        host.server.list("parkers").getJSONObject(0).getJSONArray("sessions").put(session);
        return session;
    }

    /**
     * Types the code and taps the submit button; the caller checks the dialog that follows.
     */
    private void discount(String text) throws Exception {
        Screens.type(host, R.id.validationTextBox, text);
        Screens.tap(host, "Discount me");
    }

    @Test
    public void codeLowersRunningSessionOnceAndBadCodesAreRefused() throws Exception {
        JSONObject session = running();
        // The second stored code is marked used before launch, so one of the two refusals below is
        // for a used code.
        code(1).put("used", true);
        host.launchSignedIn();
        Screens.tap(host, "Session options");
        Screens.tap(host, "Discount");

        discount("BOGUS1");
        Screens.dialogShows("This validation code is not valid.");
        Screens.answer(host, "Ok");
        discount("CINEMA3");
        Screens.dialogShows("already been used");
        Screens.answer(host, "Ok");
        // Neither refusal touched the session: the fee is still 400 cents.
        assertEquals("400", session.getString("currentfeeincents"));

        discount("MUSEUM5");
        Screens.answer(host, "Ok");
        assertTrue(Screens.screenText(host), Screens.screenText(host).contains("$0.00") && !Screens.screenText(host).contains("$4.00"));
        assertEquals("0", session.getString("currentfeeincents"));
        // The MUSEUM5 code is worth $5.00 (see the garage quote) but the fee is only $4.00, so
        // only 400 cents are validated and the fee drops to 0.
        assertEquals("400", session.getJSONObject("validation").getString("validatedamountincents"));
        // The code that succeeded is the first entry, and it is now marked used.
        assertTrue(code(0).getBoolean("used"));
    }

    @Test
    public void garageStayPaidWithValidationCode() throws Exception {
        host.launchSignedIn();
        Screens.scanTicketAtGarage(host, "440012345");
        Screens.answer(host, "Change payment method");
        Screens.tap(host, "Validation code");

        Screens.type(host, R.id.validationTextBox, "NOPE");
        Screens.tap(host, "Validate");
        Screens.dialogShows("not valid or has been used");
        Screens.answer(host, "Ok");

        Screens.type(host, R.id.validationTextBox, "MUSEUM5");
        Screens.tap(host, "Validate");
        String quote = Screens.dialogText();
        // The quote takes the code's $5.00 off the stay and leaves $1.00, which the asserts below
        // see as 100 cents on the session.
        assertTrue(quote, quote.contains("Validation -$5.00") && quote.contains("Total $1.00"));
        Screens.answer(host, "Confirm");
        assertEquals(SessionActivity.class, host.current.getClass());
        assertEquals("100", Screens.lastSession(host).getString("currentfeeincents"));
        // The code leaves $1.00, which goes on the parker's card.
        assertEquals("9001", Screens.lastSession(host).getJSONObject("payment").getString("cardid"));
        assertTrue(code(0).getBoolean("used"));
    }

    /**
     * The first parker's eligibilities in enrollment order; in the last test index 0 is Metro U
     * and index 1 is City Workers.
     */
    private JSONArray own() throws Exception {
        return host.server.list("parkers").getJSONObject(0).getJSONArray("eligibilities");
    }

    @Test
    public void enrollInDealsAndSwitchTheActiveOne() throws Exception {
        host.launchSignedIn();
        // The Eligibility entry is reached through the menu header, so the menu is opened and its
        // header tapped first.
        host.current.findViewById(R.id.menuImageView).performClick();
        host.settle();
        host.current.findViewById(R.id.menuHeader).performClick();
        host.settle();
        assertEquals(EligibilitySystemActivity.class, Screens.tap(host, "Eligibility").getClass());
        assertTrue(Screens.screenText(host).contains("Available discounts"));

        // An id the partner does not know is refused.
        Screens.tapInRow(host, "City Workers", "ENROLL");
        Screens.answerWith(host, "E000", "OK");
        Screens.dialogShows("The partner does not know this id.");
        Screens.answer(host, "Ok");

        Screens.tapInRow(host, "Metro U", "ENROLL");
        Screens.dialogShows("Enter your student id.");
        Screens.answerWith(host, "S12345", "OK");
        assertTrue(Screens.screenText(host).contains("My discounts"));
        // The first enrollment becomes the active one, marked by default "1".
        assertEquals("1", own().getJSONObject(0).getString("default"));

        Screens.tapInRow(host, "City Workers", "ENROLL");
        Screens.answerWith(host, "E777", "OK");
        // A later enrollment joins inactive, so Metro U stays active.
        assertEquals("0", own().getJSONObject(1).getString("default"));
        Screens.tapInRow(host, "City Workers", "ACTIVATE");
        // Activating one program clears the flag on the other, so exactly one of the two is active
        // at any time.
        assertEquals("0", own().getJSONObject(0).getString("default"));
        assertEquals("1", own().getJSONObject(1).getString("default"));
        Screens.tapInRow(host, "Metro U", "ACTIVATE");
        assertEquals("1", own().getJSONObject(0).getString("default"));
    }
}
