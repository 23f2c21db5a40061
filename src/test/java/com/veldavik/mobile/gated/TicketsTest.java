/*
 * Exercises citation payment in a web view and ticket payment inside the app. setUp saves the
 * default HTTPS socket factory. openCitations then starts a CitationServer and installs its
 * trusted context as the default, and tearDown restores the factory and stops the server.
 * payInPage calls the payment endpoint directly with the app's cookies, as the page would. The
 * ticket tests open Pay ticket from the parking history and check the dialogs and the server's
 * pay_tickets list.
 */
package com.veldavik.mobile.gated;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.view.*;
import android.webkit.CookieManager;
import android.webkit.WebView;
import backend.CitationServer;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.*;
import com.veldavik.mobile.utils.WebAppInterface;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Citations (https://rmcpay.example, its stand-in by the test hosts file) and tickets. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    @Rule
    public final Host host = new Host();
    /**
     * Stays null unless openCitations ran, so the ticket tests never start or stop a citation
     * server.
     */
    private CitationServer citations;
    /**
     * The JVM-wide default factory in place before the test, put back in tearDown.
     */
    private SSLSocketFactory systemFactory;

    @Before
    public void setUp() throws Exception {
        systemFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @After
    public void tearDown() {
        // The default factory is static and shared by every HTTPS connection, so it is put back
        // before the next test runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(systemFactory);
        if (citations != null) {
            citations.stop();
        }
    }

    private Activity openCitations() throws Exception {
        citations = CitationServer.start(host.server); // on 127.0.0.1:443
        // The trusted context lets HttpsURLConnection accept the local server's certificate;
        // without it, the web view's and payInPage's HTTPS calls would fail the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(CitationServer.trustedContext().getSocketFactory());
        host.launchSignedIn();
        return Screens.menu(host, "Pay a citation");
    }

    private String search() throws Exception {
        Screens.tap(host, "Search");
        return shownUrl();
    }

    /** The results page the web view shows (after a short delay). */
    private String shownUrl() {
        // Running a second of queued main looper work lets the delayed load happen before the last
        // loaded URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf((WebView) host.current.findViewById(R.id.pay_citation_webview)).getLastLoadedUrl();
    }

    /** The payment page's call when the parker pays, with the app's cookies. */
    private JSONObject payInPage(String number) throws Exception {
        URLConnection page = new URL("https://rmcpay.example/api/violation_index.php/payviolation").openConnection();
        page.setDoOutput(true);
        // Sends the cookies the web view holds for the site, so the server sees the same parker as
        // the page.
        page.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://rmcpay.example/"));
        // Writing to the output stream makes the request a POST with a form-encoded body.
        page.getOutputStream().write(("violationnumber=" + number).getBytes());
        return new JSONObject(new String(page.getInputStream().readAllBytes()));
    }

    @Test
    public void scanCitationNumberAndPayInThePage() throws Exception {
        Activity screen = openCitations();
        assertTrue(Screens.screenText(host).contains("Search by citation number"));
        CaptureActivity.setNextResult("C70011", "CODE_39");
        Screens.tap(host, "Scan citation");
        String url = shownUrl();
        // The scanned number is sent as ticketnumber, violationid and violationnumber, followed by
        // operatorid and parkerid.
        assertTrue(url, url.startsWith("https://rmcpay.example/") && url.endsWith("#results?parkingapprequest=1"
                + "&ticketnumber=C70011&violationid=C70011&violationnumber=C70011&operatorid=576&parkerid=1001"));

        assertEquals(200, payInPage("C70011").getInt("status"));
        ((WebAppInterface) shadowOf((WebView) host.current.findViewById(R.id.pay_citation_webview))
                .getJavascriptInterface("PPInApp")).doneWithTicketing();
        assertTrue(screen.isFinishing());
        // The citation is charged to the parker's card on file.
        assertEquals("9001", host.server.list("citations").getJSONObject(0).getString("cardid"));
        // Paying the same citation again is refused with status 409.
        assertEquals(409, payInPage("C70011").getInt("status"));
    }

    @Test
    public void typedNumberNotFoundThenPlateAndStateFound() throws Exception {
        openCitations();
        Screens.type(host, R.id.citation_number, "C00000");
        search();
        Screens.dialogShows("No citation matches your search.");
        Screens.answer(host, "Ok");

        // Clearing the number makes the next search go by plate and state.
        Screens.type(host, R.id.citation_number, "");
        Screens.type(host, R.id.lpn_text, "7abc123");
        String url = search();
        // The plate is sent as typed, in lowercase.
        assertTrue(url, url.endsWith("#results?parkingapprequest=1&lpn=7abc123&stateid=5&operatorid=576&parkerid=1001"));
    }

    private void openPayTicket() throws Exception {
        // The newest history entry's operator takes ticket payments.
        host.server.list("parkers").getJSONObject(0).getJSONArray("sessions").getJSONObject(1)
                .getJSONObject("zone_data").getJSONObject("operator_settings").put("payticketenabled", "1");
        host.launchSignedIn();
        Screens.menu(host, "Parking history");
        ((ViewGroup) host.current.findViewById(R.id.parker_history_list)).getChildAt(0).performClick();
        host.settle();
        Screens.tap(host, "Pay ticket");
        assertEquals(PayTicketActivity.class, host.current.getClass());
    }

    private void send(String number) throws Exception {
        Screens.type(host, R.id.citationNumberTextBox, number);
        Screens.tap(host, "Send");
    }

    @Test
    public void lookUpConfirmAmountAndPay() throws Exception {
        openPayTicket();
        // The history entry's id reaches the Pay ticket screen as a String extra.
        assertEquals("60002", host.current.getIntent().getStringExtra("parkerentryid"));
        send("PT1001");
        // The lookup dialog shows the amount due before anything is charged.
        Screens.dialogShows("Amount: $45.00");
        Screens.answer(host, "Pay now");
        Screens.dialogShows("Ticket paid");
        assertEquals("9001", host.server.list("pay_tickets").getJSONObject(0).getString("cardid"));
    }

    @Test
    public void ticketErrorCodesShowTheirMessages() throws Exception {
        openPayTicket();
        String[][] errors = {{"PT9999", "couldn't find a ticket"}, {"PT1002", "can't be paid in the app"},
                {"PT1003", "has expired"}, {"PT1004", "already been paid"}};
        // Each code is sent on the same screen in turn. dialogShows reads the latest dialog, so
        // each check sees that code's own message.
        for (String[] error : errors) {
            send(error[0]);
            Screens.dialogShows(error[1]);
        }
    }
}
