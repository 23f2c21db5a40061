package com.veldavik.mobile.onboarding;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.Strings;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The host, and the steps a new user takes on the sign-up screens. */
abstract class OnboardingBase {
    @Rule
    public final Host host = new Host();

    /** Clicks the button of the current screen that shows the text, then lets the app settle. */
    protected Activity click(String text) throws Exception {
        View view = find(host.current.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        return host.settle();
    }

    /** Clicks the view of the dialog that shows the text, without settling. */
    protected static void click(Dialog dialog, String text) {
        // Throws NullPointerException when nothing matches, unlike click(String), which fails an
        // assertion first.
        find(dialog.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Depth-first search that returns the first clickable TextView whose whole text equals the
     * given text. Labels that aren't clickable are skipped even when their text matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void type(int id, String text) {
        ((EditText) host.current.findViewById(id)).setText(text);
    }

    protected String textOf(int id) {
        return ((TextView) host.current.findViewById(id)).getText().toString();
    }

    protected static String loadedUrl(Activity screen, int webViewId) {
        return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
    }

    protected static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Reads the whole body as UTF-8. A non-2xx response throws from getInputStream.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // Runs after the stream is closed, also when reading fails.
            connection.disconnect();
        }
    }

    protected static ComponentName launcher() {
        Application app = RuntimeEnvironment.getApplication();
        // The component that starts when the app is launched.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.title)).getText().toString();
    }

    /** Clicks a button (btnOk, btnCancel) of the latest dialog, then lets the app settle. */
    protected Activity answer(int button) throws Exception {
        dialog().findViewById(button).performClick();
        return host.settle();
    }

    protected static String text(int id, Object... args) {
        return args.length == 0 ? Strings.get(id) : Strings.get(id, args);
    }

    /** Launch, keep the preselected country, continue to the welcome screen. */
    protected Activity toWelcome() throws Exception {
        host.launch();
        return click("Continue");
    }

    /** From the start to the login-method screen, accepting the terms on the way. */
    protected Activity toLoginMethod() throws Exception {
        toWelcome();
        click("Sign up / Log in");
        // OK accepts the terms.
        return answer(R.id.btnOk);
    }

    /** The last message the server sent with a code (SMS, call or email). */
    protected JSONObject lastMessage() throws Exception {
        JSONArray outbox = host.server.list("outbox");
        // With an empty outbox, index -1 makes org.json throw JSONException.
        return outbox.getJSONObject(outbox.length() - 1);
    }

    /** From the start, verifies the phone number with the code the server sends by SMS. */
    protected Activity verifyPhone(String number) throws Exception {
        toLoginMethod();
        return verifyPhoneFromLoginMethod(number);
    }

    /** On the login-method screen, verifies the phone number with the code the server sends by SMS. */
    protected Activity verifyPhoneFromLoginMethod(String number) throws Exception {
        click("Phone number");
        type(R.id.phoneTextBox, number);
        click("Text me");
        // Confirms the dialog that follows "Text me" before the code is typed.
        answer(R.id.btnOk);
        type(R.id.codeTextBox, lastMessage().getString("code"));
        return click("Verify");
    }

    protected JSONObject parker(String field, String value) throws Exception {
        JSONArray parkers = host.server.list("parkers");
        for (int i = 0; i < parkers.length(); i++) {
            // optString gives "" for a missing field, so a parker without the field never matches
            // a non-empty value. The first match wins, and null means none matched.
            if (value.equals(parkers.getJSONObject(i).optString(field))) {
                return parkers.getJSONObject(i);
            }
        }
        return null;
    }
}
