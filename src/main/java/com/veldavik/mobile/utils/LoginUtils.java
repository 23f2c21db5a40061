/*
 * Drives the login flows and what follows them: PIN login with a possible terms-and-conditions
 * prompt, Facebook login that saves the server's parker record, and logout. Successful logins end
 * in loginComplete, which sets the logged-in flag, registers for push once, and routes to either a
 * saved post-login Intent or the landing screen. Server calls are asynchronous, so each step
 * continues inside the callback of the previous one. The keys persisted in AppData are what the
 * account checks and logout read back.
 */
package com.veldavik.mobile.utils;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.LoginActivity;
import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.server.PRestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginUtils {

    /**
     * The flag is set first so it is already true when the next screen opens, whether that happens
     * immediately or after registration.
     */
    public static void loginComplete() {
        AppData.setBoolean("USER_IS_LOGGED_IN", true);

        // If not registered, register, then advance
        if (!AppData.getBoolean("REGISTERED_FOR_PUSH")) {
            // Navigation is passed as the completion callback, so the next screen opens only once
            // registerDevice calls back.
            ServiceUtils.registerDevice(LoginUtils::navigateForwardAfterLoginComplete);
        } else {
            navigateForwardAfterLoginComplete();
        }
    }

    private static void navigateForwardAfterLoginComplete() {
        Intent intentAfterLogin = ViewUtils.getLandingScreenIntent(MobileApp.getActivityContext());
        // A saved Intent is copied and then cleared so that only one login uses it; later logins
        // fall back to the landing screen.
        if (Session.getAfterLoginIntent() != null) {
            intentAfterLogin = (Intent) Session.getAfterLoginIntent().clone();
            Session.setAfterLoginIntent(null);
        }
        Router.goFromRoot(intentAfterLogin);
    }

    /**
     * Example success path: the response data holds ppsessiondata and an empty term array, so the
     * session key is stored and parker status is fetched before callbackSuccess runs.
     */
    public static void logInWithPin(final String pin, final Runnable callbackSuccess, final Runnable callbackFailure, final Runnable onTermRejection) {
        PRestService.verifyPin(new HashMap<String, String>() {{
            put("pinCode", pin);
        }},
                response -> {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // The session key is saved before the terms check, so it stays stored even
                        // when the user then rejects the terms.
                        AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));

                        // Only the first term entry is shown, and its term_url and condition_url
                        // become the dialog's two links.
                        if (data.getJSONArray("term").length() > 0) { // if we need to update t&c
                            JSONObject termConditions = data.getJSONArray("term").getJSONObject(0);

                            promptNewTerms(Strings.get(R.string.term_update_acceptance_title), Strings.get(R.string.term_update_acceptance_message), termConditions.getString("term_url"), termConditions.getString("condition_url"),
                                    callbackSuccess,
                                    onTermRejection);
                        } else { // if we do not need to update t&c
                            PRestService.getParkerStatus(callbackSuccess);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        // A missing data, ppsessiondata, term or URL field lands here and reports
                        // failure, as does any request error below.
                        callbackFailure.run();
                    }
                },
                error -> callbackFailure.run());
    }

    public static void promptNewTerms(String title, String content, String termsLink, String privacyLink, final Runnable onAccept, final Runnable onReject) {
        // The dialog is built on the current activity's UI thread, since this may be called from a
        // server response callback.
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                    title, content,
                    () -> PRestService.acceptTermsAndConditions(
                            response -> PRestService.getParkerStatus(onAccept),
                            error -> onAccept.run()),
                    () -> {
                        PLog.i("user chose to reject new terms and conditions");
                        onReject.run();
                    });

            dialog.setPositiveButtonText(Strings.get(R.string.term_update_accept));
            dialog.setNegativeButtonText(Strings.get(R.string.term_update_decline));
            dialog.addLink(Strings.get(R.string.term_update_ts_and_cs_link), termsLink);
            dialog.addLink(Strings.get(R.string.term_update_privacy_link), privacyLink);
            dialog.show();
        });
    }

    /**
     * Shows a one-button notice first. Once it is acknowledged, the accept/decline dialog follows
     * with its own fixed title and message instead of the passed ones.
     */
    public static void promptForcedNewTerms(String title, String content, String termsLink, String privacyLink, final Runnable onComplete) {
        MobileApp.getActivityContext().runOnUiThread(() -> {
            PDialog dialog = new PDialog(MobileApp.getActivityContext(),
                    title, content,
                    () -> {
                        PLog.i("user read the consequence of rejecting new terms and conditions");
                        // Decline is an empty runnable here, so onComplete runs only after the
                        // user accepts.
                        promptNewTerms(Strings.get(R.string.ws_terms), Strings.get(R.string.ta_decline_alert), termsLink, privacyLink, onComplete, () -> {
                        });
                    });

            dialog.setPositiveButtonText(Strings.get(R.string.term_update_understand));
            dialog.show();
        });
    }

    /**
     * Both keys must be stored. syncParkerWithFacebookProfile writes both, and the PIN branch of
     * logout removes neither, so isNonFacebookAccountValid can still hold after that logout.
     */
    private static boolean isAccountValid() {
        return AppData.has("PARKER_ID") &&
                AppData.has("VERIFICATION_KEY");
    }

    public static boolean isNonFacebookAccountValid() {
        return isAccountValid() &&
                !AppData.getBoolean("LOGGED_IN_THROUGH_FB");
    }

    public static boolean isFacebookAccountValid() {
        return isAccountValid() && AccessToken.getCurrentAccessToken() != null;
    }

    public static void logInWithFacebook() {
        PFacebookUserData.getInstance().loadFbUser(response -> {
            // A null response ends the flow silently, with no error message and no login.
            if (response != null) {
                syncParkerWithFacebookProfile(() ->
                        PRestService.getParkerStatus(LoginUtils::loginComplete));
            }
        });
    }

    private static void syncParkerWithFacebookProfile(final Runnable callback) {
        final PFacebookUserData pFacebookUserData = PFacebookUserData.getInstance();
        PRestService.saveFacebookParker(new HashMap<String, String>() {{
                    put("emailAddress", pFacebookUserData.getEmail());
                    put("facebookId", pFacebookUserData.getFacebookId());
                    put("firstName", pFacebookUserData.getFirstName());
                    put("gender", pFacebookUserData.getGender());
                    put("lastName", pFacebookUserData.getLastName());
                    put("timezone", pFacebookUserData.getTimeZone());
                }},
                response -> {
                    try {
                        JSONObject data = response.getJSONObject("data");
                        // Keys are written one after another. If ppverifiedparker is absent, the
                        // email, parker ID and other earlier keys are already saved when the error
                        // message shows, and the callback does not run.
                        AppData.setString("EMAIL_ADDRESS", pFacebookUserData.getEmail());
                        AppData.setString("PARKER_ID", data.getString("parkerid"));
                        AppData.setString("FACEBOOK_ID", pFacebookUserData.getFacebookId());
                        // First and last name are joined with a newline, not a space.
                        AppData.setString("FACEBOOK_NAME", pFacebookUserData.getFirstName() + '\n' + pFacebookUserData.getLastName());
                        AppData.setString("SESSION_KEY", data.getString("ppsessiondata"));
                        AppData.setString("VERIFICATION_KEY", data.getString("ppverifiedparker"));
                        AppData.setBoolean("LOGGED_IN_THROUGH_FB", true);
                        if (callback != null) callback.run();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        ViewUtils.showApiErrorMessage();
                    }
                },
                ViewUtils::showApiErrorMessage);
    }

    public static void logout() {
        // These four keys are removed on both branches below.
        AppData.remove(
                "LOGIN_AUTOMATICALLY",
                "PIN",
                "SESSION_KEY",
                "USER_IS_LOGGED_IN");

        // The SDK check comes first, so the access token is read only once the SDK is initialized.
        // Otherwise PARKER_ID, VERIFICATION_KEY and the Session are kept and the login screen
        // opens.
        if (FacebookSdk.isInitialized()
                && AccessToken.getCurrentAccessToken() != null) {

            // Facebook
            AppData.remove("FACEBOOK_ID", "PARKER_ID", "LOGGED_IN_THROUGH_FB");
            LoginManager.getInstance().logOut();
            Session.clear();
            Router.goFromRoot(Whitelabel.hasHomeActivity()
                    ? Whitelabel.getHomeActivityClass()
                    : WelcomeActivity.class);
        } else {

            // PIN
            Router.goFromRoot(LoginActivity.class);
        }
    }
}
