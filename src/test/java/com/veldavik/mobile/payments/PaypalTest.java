/*
 * Robolectric tests of linking PayPal through the login web view, and of removing it again. The
 * linkPaypal helper fetches the page the app loaded from the in-test server and reads the location
 * it names. It then reports that location as a finished page load, just as a browser would after a
 * redirect. PaymentRoutes.approvePaypal decides whether that link succeeds. The last test seeds a
 * running session into the parker's JSON to check that removal is blocked until the session is
 * marked stopped.
 */
package com.veldavik.mobile.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardPreviewActivity;
import com.veldavik.mobile.activity.PaypalLoginActivity;
import com.veldavik.mobile.utils.AppData;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import backend.PaymentRoutes;

@RunWith(RobolectricTestRunner.class)
public class PaypalTest {
    @Rule
    public final Host host = new Host();

    /**
     * Taps the PayPal button and plays the browser on the login page the app opens: loads the page
     * and reports where it sent the browser; the login screen's result goes back to the preview.
     */
    private void linkPaypal(Activity preview) throws Exception {
        Activity login = Ui.click(host, "PayPal");
        assertEquals(PaypalLoginActivity.class, login.getClass());
        WebView web = login.findViewById(R.id.webView1);
        String page;
        // Fetches the login URL over HTTP from the in-test server, as the web view would.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page is JSON whose location field is where the browser would end up; passing it to
        // the client's onPageFinished plays that navigation.
        shadowOf(web).getWebViewClient().onPageFinished(web, new JSONObject(page).getString("location"));
        assertTrue(login.isFinishing());
        // Once the login finishes, the preview screen must be showing again.
        assertEquals(preview, host.settle());
    }

    @Test
    public void anImageThatFailsToLoadLeavesTheLoginOpen() throws Exception {
        host.launchSignedIn();
        Ui.menu(host, "Payment methods");
        Activity login = Ui.click(host, "PayPal");
        WebView web = login.findViewById(R.id.webView1);
        // A sub-resource request (isForMainFrame is false) under the login page, standing for a
        // page image.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl() + "/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return -14; }
            public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        };
        // An error on a request that is not the main frame must leave the login screen open.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, notFound);
        assertEquals(login, host.settle());
        assertFalse(login.isFinishing());
    }

    @Test
    public void paypalLinksOnlyWhenApprovedAndIsRemoved() throws Exception {
        host.launchSignedIn();
        Activity preview = Ui.menu(host, "Payment methods");
        assertEquals(CardPreviewActivity.class, preview.getClass());
        JSONObject parker = Ui.parker(host);

        linkPaypal(preview);
        // Without server approval, finishing the login stores nothing either locally or on the
        // server.
        assertFalse("not approved", AppData.getBoolean("PAYPAL_APPROVED"));
        assertFalse(parker.has("paypalapproved"));

        PaymentRoutes.approvePaypal(true);
        linkPaypal(preview);
        assertEquals("Your PayPal account was added.", Ui.dialog());
        Ui.answer(host, true);
        assertTrue(AppData.getBoolean("PAYPAL_APPROVED"));
        assertEquals("1", parker.getString("paypalapproved"));

        // Not while a parking paid with PayPal runs.
        parker.getJSONArray("sessions").put(new JSONObject("{entryid:60100,billingtypeid:'5',zonenumber:'1001'}"));
        // With PayPal linked, the PayPal button offers removal, and confirming checks for running
        // sessions.
        Ui.click(host, "PayPal");
        Ui.answer(host, true);
        assertEquals("You can't remove PayPal while you have an active parking session.", Ui.dialog());
        Ui.answer(host, true);
        assertTrue(AppData.getBoolean("PAYPAL_APPROVED"));

        // Marking the latest session stopped lifts the block, so the next removal is asked and
        // carried out.
        parker.getJSONArray("sessions").getJSONObject(parker.getJSONArray("sessions").length() - 1).put("stopped", "1");
        Ui.click(host, "PayPal");
        assertEquals("Do you want to remove PayPal as a payment method?", Ui.dialog());
        Ui.answer(host, true);
        assertFalse(AppData.getBoolean("PAYPAL_APPROVED"));
        assertEquals("0", parker.getString("paypalapproved"));
    }
}
