/*
 * Robolectric tests walk a new rider through onboarding: country choice, the welcome and terms
 * screens, sign-up by phone or email with a one-time code and a PIN, and a hidden server switch.
 * Each test drives the screens with the tap, type and answer helpers it inherits, which return the
 * activity showing once the app has settled. It then checks three things: the screen class, the
 * JSON the in-test server keeps in host.server (sent messages, parkers, sessions, verification
 * codes) and the values the app stored in AppData. Server data must be seeded before host.launch()
 * or the navigation helpers, because the first screen reads it when it opens.
 */
package com.veldavik.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CodeVerificationActivity;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.CreatePinActivity;
import com.veldavik.mobile.activity.EmailVerificationActivity;
import com.veldavik.mobile.activity.FAQActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.MobileVerificationActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.widget.TextFieldDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends OnboardingBase {

    @Test
    public void countryListComesFromServerAndChoiceIsStored() throws Exception {
        // Seeds one extra country before launch. The spinner then holds four entries, and the DE
        // assertion only holds if this added entry lands at index 3.
        host.server.list("countries").put(new JSONObject().put("name", "Germany").put("iso_code", "DE").put("phoneprefix", "+49"));
        Activity screen = host.launch();
        assertEquals(CountrySelectionActivity.class, screen.getClass());
        Spinner countries = screen.findViewById(R.id.countrySpinner);
        assertEquals(4, countries.getCount());
        // Choosing the last index picks the seeded country, so COUNTRY_ISO_CODE can only become DE
        // if the spinner is filled from the server list in order.
        countries.setSelection(3);

        screen = click("Continue");
        assertEquals("DE", AppData.getString("COUNTRY_ISO_CODE"));
        assertEquals(WelcomeActivity.class, screen.getClass());
    }

    @Test
    public void signUpByPhone() throws Exception {
        toLoginMethod();
        assertEquals(MobileVerificationActivity.class, click("Phone number").getClass());
        // A three-digit number is too short and must raise the phone-number error dialog instead
        // of sending a code.
        type(R.id.phoneTextBox, "555");
        click("Text me");
        assertEquals(text(R.string.mvw_phonenumber_error_title), dialogTitle());
        answer(R.id.btnOk);

        type(R.id.phoneTextBox, "3105550147");
        click("Text me");
        // The accepted number raises a confirmation dialog, and only answering it moves on to code
        // entry.
        Activity screen = answer(R.id.btnOk);
        assertEquals(CodeVerificationActivity.class, screen.getClass());
        JSONObject sms = lastMessage();
        assertEquals("SMS", sms.getString("type"));
        assertEquals("3105550147", sms.getString("phonenumber"));
        // The country prefix travels in its own field, apart from the number the rider typed.
        assertEquals("+1", sms.getString("prefix"));

        // The code is read from the message the server recorded, so the test never depends on how
        // codes are generated.
        type(R.id.codeTextBox, sms.getString("code"));
        assertEquals(CreatePinActivity.class, click("Verify").getClass());
        type(R.id.pinTextBox, "2468");
        // The confirmation differs in its last digit, so the PIN is refused with the try-again
        // dialog.
        type(R.id.confirmPinTextBox, "2469");
        click("Create PIN");
        assertEquals(text(R.string.cpw_try_again_title), dialogTitle());
        answer(R.id.btnOk);
        // A mismatched PIN must create no parker at all; the account only exists after a matching
        // pair.
        assertNull(parker("phonenumber", "3105550147"));

        type(R.id.pinTextBox, "2468");
        type(R.id.confirmPinTextBox, "2468");
        click("Create PIN");
        assertEquals(text(R.string.cpw_account_created_title), dialogTitle());
        screen = answer(R.id.btnOk);
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
        JSONObject parker = parker("phonenumber", "3105550147");
        assertEquals("2468", parker.getString("pin"));
        // The locally stored parker id has to be the one the server assigned to the new record.
        assertEquals(parker.getString("parkerid"), AppData.getString("PARKER_ID"));
        // The landing screen is only printed, not asserted, so any destination after sign-up
        // passes.
        System.out.println("LANDED " + screen.getClass());
    }

    @Test
    public void welcomeAsksForTermsAndShowsThePages() throws Exception {
        Activity welcome = toWelcome();
        // The first tap asks for the terms instead of navigating, because TERMS_ACCEPTED is still
        // false.
        click("Sign up / Log in");
        assertEquals(text(R.string.ws_terms), dialogTitle());
        // The expected link is built from the in-test server address, so the app must take its
        // page host from the server it talks to.
        String termsUrl = "http://" + host.server.address() + "/pages/terms.html";
        click(dialog(), text(R.string.term_update_ts_and_cs_link));
        // Tapping the link hands the URL to an outside browser, and Robolectric records that
        // started intent instead of opening it.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(termsUrl, browser.getDataString());
        assertTrue(fetch(termsUrl).contains("<h1>Terms and Conditions</h1>"));

        // Cancelling keeps the welcome screen and leaves terms unaccepted, so the next tap asks
        // again.
        Activity screen = answer(R.id.btnCancel);
        assertEquals(WelcomeActivity.class, screen.getClass());
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
        click("Sign up / Log in");
        // Only the positive answer both moves on to the login method screen and stores the
        // acceptance.
        assertEquals(LoginMethodActivity.class, answer(R.id.btnOk).getClass());
        assertTrue(AppData.getBoolean("TERMS_ACCEPTED"));

        host.current.onBackPressed();
        // Going back must return the very same welcome instance, not a new one.
        assertEquals(welcome, host.settle());
        // Terms and privacy from the welcome screen's policy links, FAQ as the side menu opens it.
        assertEquals(termsUrl, loadedUrl(click("Terms"), R.id.termsWebView));
        host.current.onBackPressed();
        assertEquals(welcome, host.settle());
        // The privacy URL is read back from the web view rather than predicted, and is then
        // fetched to check its content.
        String privacyUrl = loadedUrl(click("Privacy"), R.id.termsWebView);
        assertTrue(fetch(privacyUrl).contains("Privacy Policy"));
        // FAQ is started directly with the fromSideMenu extra, which is how the side menu opens
        // it.
        String faqUrl = loadedUrl(host.start(new Intent(welcome, FAQActivity.class).putExtra("fromSideMenu", true)), R.id.faqWebView);
        assertTrue(fetch(faqUrl).contains("Frequently Asked Questions"));
    }

    @Test
    public void signUpByEmail() throws Exception {
        toLoginMethod();
        assertEquals(EmailVerificationActivity.class, click("Email address").getClass());
        type(R.id.emailTextBox, "new.rider@example.com");
        click("Send code");
        Activity screen = answer(R.id.btnOk);
        assertEquals(CodeVerificationActivity.class, screen.getClass());
        JSONObject email = lastMessage();
        assertEquals("EMAIL", email.getString("type"));
        assertEquals("new.rider@example.com", email.getString("emailaddress"));

        type(R.id.codeTextBox, email.getString("code"));
        assertEquals(CreatePinActivity.class, click("Verify").getClass());
        type(R.id.pinTextBox, "1234");
        type(R.id.confirmPinTextBox, "1234");
        click("Create PIN");
        answer(R.id.btnOk);
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
        // The new record is looked up by the email it was created with, not by PIN.
        JSONObject parker = parker("emailaddress", "new.rider@example.com");
        assertEquals(parker.getString("parkerid"), AppData.getString("PARKER_ID"));
        // Signed in as the new parker, not as parker 1001 who has the same PIN.
        assertEquals(parker.getString("parkerid"), host.server.sessions.get(AppData.getString("SESSION_KEY")).getString("parkerid"));
    }

    @Test
    public void onlyTheLastCodeSentVerifies() throws Exception {
        toLoginMethod();
        Activity phoneScreen = click("Phone number");
        type(R.id.phoneTextBox, "3105550147");
        click("Text me");
        answer(R.id.btnOk);
        String smsCode = lastMessage().getString("code");
        // Going back from code entry to the same phone screen lets a second code be requested by
        // voice call for the same number.
        host.current.onBackPressed();
        assertEquals(phoneScreen, host.settle());
        click("Call me");
        answer(R.id.btnOk);
        JSONObject call = lastMessage();
        assertEquals("VOICE", call.getString("type"));

        // Picks a code sure to be wrong: normally the older SMS code, but if both codes happen to
        // match, for example both 4821, it uses 000 instead.
        String wrong = smsCode.equals(call.getString("code")) ? "000" : smsCode;
        type(R.id.codeTextBox, wrong);
        click("Verify");
        assertEquals(text(R.string.cvw_invalid_code_title), dialogTitle());
        answer(R.id.btnOk);
        // A rejected code is cleared from the field before the next attempt.
        assertEquals("", textOf(R.id.codeTextBox));
        // A two-digit code is also refused with the same invalid-code dialog.
        type(R.id.codeTextBox, "12");
        click("Verify");
        assertEquals(text(R.string.cvw_invalid_code_title), dialogTitle());
        answer(R.id.btnOk);

        type(R.id.codeTextBox, call.getString("code"));
        assertEquals(CreatePinActivity.class, click("Verify").getClass());
        // A code is used up once it verified.
        assertFalse(host.server.data.getJSONObject("verificationcodes").has("3105550147"));
    }

    @Test
    public void hiddenServerSwitch() throws Exception {
        Activity welcome = toWelcome();
        Spinner servers = welcome.findViewById(R.id.serverModeSpinner);
        View background = welcome.findViewById(R.id.parent);
        // One long press leaves the server spinner hidden; it only appears on the second press.
        background.performLongClick();
        host.settle();
        assertEquals(View.GONE, servers.getVisibility());
        background.performLongClick();
        host.settle();
        assertEquals(View.VISIBLE, servers.getVisibility());
        // Revealing the spinner alone must not open the text-field dialog.
        assertFalse("no dialog until a server is chosen", dialog() instanceof TextFieldDialog);

        // As the asserts show, spinner position plus one is the stored SERVER_MODE: position 1
        // gives 2, 0 gives 1, 2 gives 3.
        servers.setSelection(1);
        host.settle();
        assertEquals(welcome.getString(R.string.staging_dialog_title), dialogTitle());
        answer(R.id.btnCancel);
        // Cancelling the staging dialog puts the spinner back to position 2 and leaves SERVER_MODE
        // at 3.
        assertEquals(2, servers.getSelectedItemPosition());
        assertEquals(3, AppData.getInt("SERVER_MODE"));

        servers.setSelection(1);
        host.settle();
        ((EditText) dialog().findViewById(R.id.textField)).setText("42");
        dialog().findViewById(R.id.btnOk).performClick();
        assertEquals(2, AppData.getInt("SERVER_MODE"));
        assertEquals("42", AppData.getString("STAGING_BUILD_NUMBER"));
        // Switching servers clears the terms acceptance, so the rider must accept again on the new
        // server.
        assertFalse(AppData.getBoolean("TERMS_ACCEPTED"));
        // After the switch the app restarts itself through the launcher activity.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher(), restart.getComponent());

        servers.setSelection(0);
        // Position 0 opens no dialog, so idling the main looper is enough before reading the
        // stored mode.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, AppData.getInt("SERVER_MODE"));
        assertEquals(launcher(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());

        servers.setSelection(2);
        host.settle();
        assertEquals(welcome.getString(R.string.virtual_box_dialog_title), dialogTitle());
        ((EditText) dialog().findViewById(R.id.textField)).setText(host.server.address());
        // Pointing the virtual box mode at the in-test server address restarts onboarding at
        // country selection.
        Activity screen = answer(R.id.btnOk);
        assertEquals(3, AppData.getInt("SERVER_MODE"));
        assertEquals(CountrySelectionActivity.class, screen.getClass());
        // Without the extra seeded country the list here has three entries, not four.
        assertEquals(3, ((Spinner) screen.findViewById(R.id.countrySpinner)).getCount());
    }
}
