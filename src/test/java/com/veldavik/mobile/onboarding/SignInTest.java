/*
 * Tests sign-in for an existing parker: PIN login with auto-login and lockout, PIN reset by bypass
 * or by the card on file, logout when a session is refused, and Facebook login. Most paths start
 * from launch with OnboardingBase helpers and verify parker 1001's phone to reach the login
 * screen. Results are checked in three places: stored AppData keys, the fake server's parker
 * records and its sessions map, whose clearing stands for a server forgetting every session. The
 * Facebook access token is static, so it is cleared after each test.
 */
package com.veldavik.mobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.activity.CountrySelectionActivity;
import com.veldavik.mobile.activity.CreatePinActivity;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.LoginMethodActivity;
import com.veldavik.mobile.activity.ZoneActivity;
import com.veldavik.mobile.i18n.ToggleSetting;
import com.veldavik.mobile.services.LockScreenAlert;
import com.veldavik.mobile.services.LogoutReceiver;
import com.veldavik.mobile.utils.AppData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends OnboardingBase {

    /**
     * Without this, a token set in one test would make the next test's launch sign in through
     * Facebook.
     */
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** From the start, verifies parker 1001's phone number, which has a PIN: the login screen. */
    private Activity toLogin() throws Exception {
        // The success dialog's OK leads to the login screen because this parker already has a PIN.
        verifyPhone("2135550100");
        assertEquals(text(R.string.cvw_verify_success_title), dialogTitle());
        return answer(R.id.btnOk);
    }

    /**
     * Types the PIN and clicks Sign in, then returns the settled screen.
     */
    private Activity signIn(String pin) throws Exception {
        type(R.id.pinTextBox, pin);
        return click("Sign in");
    }

    @Test
    public void logInWithPinThenAutomaticallyAtNextLaunch() throws Exception {
        // The parker id is stored at verification, before any PIN is entered.
        assertEquals(LoginActivity.class, toLogin().getClass());
        assertEquals("1001", AppData.getString("PARKER_ID"));
        signIn("9999");
        assertEquals(text(R.string.lw_error_title), dialogTitle());
        answer(R.id.btnOk);

        ((ToggleSetting) host.current.findViewById(R.id.autoLoginToggleSetting)).getField().performClick();
        assertEquals(ZoneActivity.class, signIn("1234").getClass());
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
        assertTrue(AppData.getBoolean("LOGIN_AUTOMATICALLY"));
        assertEquals("1234", AppData.getString("PIN"));
        assertEquals(0, AppData.getInt("LOGIN_ATTEMPTS"));

        // Dropping the logged-in flag and every server session sets up a launch with no live
        // session. It must still reach the zone screen and open a new session for parker 1001.
        AppData.remove("USER_IS_LOGGED_IN");
        host.server.sessions.clear();
        assertEquals(ZoneActivity.class, host.launch().getClass());
        assertEquals("1001", host.server.sessions.get(AppData.getString("SESSION_KEY")).getString("parkerid"));
    }

    @Test
    public void threeWrongPinsLockTheAccount() throws Exception {
        toLogin();
        // A two-digit PIN is refused for its length. The lockout below comes after three
        // full-length wrong PINs.
        signIn("12");
        assertEquals(text(R.string.lw_invalid_pin_length), ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        answer(R.id.btnOk);
        signIn("1111");
        assertEquals(text(R.string.lw_error_title), dialogTitle());
        answer(R.id.btnOk);
        signIn("2222");
        assertEquals(text(R.string.lw_warning_title), dialogTitle());
        // After the second wrong PIN the warning gives 1 as the attempts left.
        assertEquals(text(R.string.lw_warning_message, 1), ((TextView) dialog().findViewById(R.id.message)).getText().toString());
        answer(R.id.btnOk);
        signIn("3333");
        assertEquals(text(R.string.lw_locked_title), dialogTitle());
        answer(R.id.btnOk);
        // The lock is kept on the server, which replaces the parker's PIN with LOCK.
        assertEquals("LOCK", parker("parkerid", "1001").getString("pin"));

        // Locked: even the right PIN is refused, also on a new login screen.
        host.start(new Intent(host.current, LoginActivity.class));
        // The right PIN on a fresh login screen is still refused, with no session opened and no
        // logged-in flag.
        signIn("1234");
        assertEquals(text(R.string.lw_locked_title), dialogTitle());
        assertTrue(host.server.sessions.isEmpty());
        assertFalse(AppData.getBoolean("USER_IS_LOGGED_IN"));
    }

    @Test
    public void resetPinWithBypassId() throws Exception {
        // With no card on file, Forgot PIN offers the bypass dialog rather than card confirmation.
        parker("parkerid", "1001").getJSONObject("paymentmethods").put("cards", new JSONArray());
        toLogin();
        click("Forgot PIN?");
        assertEquals(text(R.string.pin_reset_bypass_title), dialogTitle());
        Activity screen = answer(R.id.btnOk);
        assertEquals(CreatePinActivity.class, screen.getClass());
        assertEquals(text(R.string.rpna_title), textOf(R.id.viewHeader));

        type(R.id.pinTextBox, "4321");
        type(R.id.confirmPinTextBox, "4321");
        // The button is found by its label from the string resource.
        click(text(R.string.cpw_reset_pin));
        assertEquals(text(R.string.cpw_success_title), dialogTitle());
        assertEquals(ZoneActivity.class, answer(R.id.btnOk).getClass());
        JSONObject parker = parker("parkerid", "1001");
        assertEquals("4321", parker.getString("pin"));
        // The bypass id is removed once the new PIN is set.
        assertFalse(parker.has("pinresetbypassid"));
        assertTrue(AppData.getBoolean("USER_IS_LOGGED_IN"));
    }

    @Test
    public void resetPinByConfirmingTheCardOnFile() throws Exception {
        toLogin();
        click("Forgot PIN?");
        assertEquals(text(R.string.lw_reset_pin_title), dialogTitle());
        Activity screen = answer(R.id.btnOk);
        assertEquals(CardUpdateActivity.class, screen.getClass());
        // The reset text names the last four digits of the card on file, and the server records
        // the same tail for the reset.
        assertEquals(text(R.string.cau_pinreset_text, "1111"), textOf(R.id.pinResetText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pinResetText).getVisibility());
        // No bypass was issued: the PIN cannot be reset without the card.
        assertFalse(parker("parkerid", "1001").has("pinresetbypassid"));
        assertEquals("1111", parker("parkerid", "1001").getJSONObject("pinreset").getString("tail"));

        // The number's last four digits match the card on file, so OK on the result leads to the
        // PIN form.
        saveCard(screen, "4111 1111 1111 1111");
        assertEquals(CreatePinActivity.class, answer(R.id.btnOk).getClass());
        type(R.id.pinTextBox, "5678");
        type(R.id.confirmPinTextBox, "5678");
        click(text(R.string.cpw_reset_pin));
        assertEquals(ZoneActivity.class, answer(R.id.btnOk).getClass());
        assertEquals("5678", parker("parkerid", "1001").getString("pin"));
        // The confirmed card is the one on file, not a second one.
        assertEquals(1, parker("parkerid", "1001").getJSONObject("paymentmethods").getJSONArray("cards").length());
    }

    @Test
    public void resetPinRefusesACardOtherThanTheOneOnFile() throws Exception {
        toLogin();
        click("Forgot PIN?");
        Activity screen = answer(R.id.btnOk);
        // A card ending in other digits is not accepted as confirmation.
        saveCard(screen, "5555 5555 5555 4444");
        assertEquals("Card not confirmed", dialogTitle());
        assertEquals(CardUpdateActivity.class, answer(R.id.btnOk).getClass());
        // The refused card adds no second card and leaves the reset unconfirmed.
        assertEquals(1, parker("parkerid", "1001").getJSONObject("paymentmethods").getJSONArray("cards").length());
        assertFalse(parker("parkerid", "1001").getJSONObject("pinreset").has("confirmed"));
    }

    /** Fills the card form with the number and a valid expiry, CVV, zip and name, then saves. */
    private void saveCard(Activity form, String number) throws Exception {
        type(R.id.cardNumberTextBox, number);
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(2);
        type(R.id.cvvTextBox, "123");
        type(R.id.zipCodeTextBox, "90012");
        type(R.id.cardHolderNameTextBox, "Ana Rivera");
        form.findViewById(R.id.saveCardButton).performClick();
        host.settle();
    }

    @Test
    public void unauthorizedStatusLogsOutAndLogoutBroadcastNotifies() throws Exception {
        toLogin();
        assertEquals(ZoneActivity.class, signIn("1234").getClass());
        // Clearing sessions makes the stored session key unknown to the server.
        host.server.sessions.clear();
        // The payment methods screen asks for the parker status, which the server now refuses.
        Activity screen = host.start(new Intent(host.current, CardListActivity.class));
        // The refusal sends the app to login, drops the session key and logged-in flag, and keeps
        // the parker id.
        assertEquals(LoginActivity.class, screen.getClass());
        assertFalse(AppData.has("SESSION_KEY"));
        assertFalse(AppData.getBoolean("USER_IS_LOGGED_IN"));
        assertEquals("1001", AppData.getString("PARKER_ID"));

        Application app = RuntimeEnvironment.getApplication();
        // The logout receiver is addressed directly. On an unlocked device it posts notification 1
        // and leaves the login screen in front.
        app.sendBroadcast(new Intent(app, LogoutReceiver.class));
        host.settle();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(text(R.string.reminder_title), shadowOf(notification).getContentTitle().toString());
        assertEquals(text(R.string.notification_expires), shadowOf(notification).getContentText().toString());
        assertEquals(LoginActivity.class, host.current.getClass());

        // With the keyguard in restricted input mode, the same broadcast opens the lock-screen
        // alert instead, with parker entry 1 in its intent.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(app, LogoutReceiver.class));
        screen = host.settle();
        assertEquals(LockScreenAlert.class, screen.getClass());
        assertEquals(1, screen.getIntent().getIntExtra("parkerentryid", 0));
    }

    @Test
    public void automaticLoginAfterFacebookLogout() throws Exception {
        host.server.data.getJSONObject("operator_settings").put("fbloginenabled", "1");
        // The token is set before the button is clicked, so the Facebook login goes straight
        // through.
        AccessToken.setCurrentAccessToken(new AccessToken("token-77", "app", "fb-77"));
        toLoginMethod().findViewById(R.id.fbLoginButton).performClick();
        host.settle().findViewById(R.id.menuImageView).performClick();
        ListView menu = host.current.findViewById(R.id.menuList);
        for (int row = 0; row < menu.getAdapter().getCount(); row++) {
            if (Host.visibleTexts(menu.getAdapter().getView(row, null, menu)).contains("Log out")) {
                // Clicks the row showing Log out, with no view and id 0.
                menu.performItemClick(null, row, 0);
            }
        }
        host.settle();
        click("Sign up / Log in");
        // After the Facebook logout the same device verifies by phone and signs in with a PIN and
        // auto login.
        verifyPhoneFromLoginMethod("2135550100");
        answer(R.id.btnOk);
        ((ToggleSetting) host.current.findViewById(R.id.autoLoginToggleSetting)).getField().performClick();
        assertEquals(ZoneActivity.class, signIn("1234").getClass());
        // A new launch then signs in automatically on the PIN path.
        assertEquals(ZoneActivity.class, host.launch().getClass());
    }

    @Test
    public void facebookSignIn() throws Exception {
        host.server.data.getJSONObject("operator_settings").put("fbloginenabled", "1");
        Activity screen = toLoginMethod();
        assertEquals(LoginMethodActivity.class, screen.getClass());
        View facebook = screen.findViewById(R.id.fbLoginButton);
        assertEquals(View.VISIBLE, facebook.getVisibility());

        // Without a token the click leaves the login-method screen in front and stores no parker.
        facebook.performClick();
        assertEquals(LoginMethodActivity.class, host.settle().getClass());
        assertFalse(AppData.has("PARKER_ID"));

        // With a token the app finds or creates the parker whose fb_id is fb-77 and marks the
        // login as through Facebook.
        AccessToken.setCurrentAccessToken(new AccessToken("token-77", "app", "fb-77"));
        facebook.performClick();
        assertEquals(ZoneActivity.class, host.settle().getClass());
        JSONObject parker = parker("fb_id", "fb-77");
        assertEquals(parker.getString("parkerid"), AppData.getString("PARKER_ID"));
        assertTrue(AppData.getBoolean("LOGGED_IN_THROUGH_FB"));

        // Next launch signs in through Facebook again; without the token it is a new user.
        host.server.sessions.clear();
        // With every session cleared, launch opens a new session for the same parker through
        // Facebook.
        assertEquals(ZoneActivity.class, host.launch().getClass());
        assertEquals(parker.getString("parkerid"), host.server.sessions.get(AppData.getString("SESSION_KEY")).getString("parkerid"));
        // Logging out of Facebook removes the token, so launch starts again at country selection.
        LoginManager.getInstance().logOut();
        assertEquals(CountrySelectionActivity.class, host.launch().getClass());
    }
}
