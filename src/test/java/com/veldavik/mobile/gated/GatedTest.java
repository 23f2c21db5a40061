/*
 * Drives the garage, fast pass and support chat screens end to end under Robolectric. Each test
 * signs in through the Host rule, moves through screens with the Screens helpers, and checks both
 * the screen text and what the local server recorded in its lists. Gate events and chat messages
 * travel through Pubnub, so a test calls Pubnub.awaitDeliveries and then host.settle before it
 * asserts, letting the app react first. The QR tests read the code back from the shown bitmap and
 * compare it with the server's stored token. The chat tests share connect, which brings a
 * SupportDesk to the accepted state, and say, which sends one message and waits for delivery.
 */
package com.veldavik.mobile.gated;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import backend.GatedRoutes;
import backend.LocalServer;
import backend.SupportDesk;
import com.pubnub.api.Pubnub;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.*;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.Utils;
import com.veldavik.mobile.utils.gated.GatedUtils;
import java.lang.reflect.Field;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Garages (QR code and gate events, tickets), fast pass, support chat. */
@RunWith(RobolectricTestRunner.class)
public class GatedTest {
    /**
     * Supplies the local server, the current activity and settle. JUnit builds a new test object
     * per method, so each test gets its own Host.
     */
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh install, whose gate channel is subscribed once.
        Field setup = GatedUtils.class.getDeclaredField("isSetup");
        // getDeclaredField can reach a field that is not public, and setAccessible lets the write
        // go through. Passing null as the target works only because the field is static.
        setup.setAccessible(true);
        // A static flag outlives a single test in the same JVM. Clearing it keeps one test's gate
        // setup from carrying into the next.
        setup.set(null, false);
    }

    @Test
    public void qrEntryCodeOpensSessionOnEntryAndHistoryOnExit() throws Exception {
        host.launchSignedIn();
        // Opening Garage entry stores one identifier on the server, which is why index 0 is the
        // one encoded.
        Activity entry = Screens.menu(host, "Garage entry");
        assertTrue(Screens.screenText(host).contains("Paying with Visa-1111"));
        String code = Screens.qrText(entry.findViewById(R.id.gatedQrCode));
        JSONObject identifier = host.server.list("gated_identifiers").getJSONObject(0);
        // The QR text is the stored token behind a fixed "VKG1-" prefix.
        assertEquals("VKG1-" + identifier.getString("token"), code);
        assertEquals(Utils.getInstallationId(), identifier.getString("deviceid"));

        // The gate entry route returns the new entry id, which the session screen must then carry
        // as its parkerentryid extra.
        int entryId = GatedRoutes.gateEntry(host.server, code, "506");
        // The entry event reaches the app only through the channel, so it must be delivered and
        // the looper settled before the new activity is read.
        Pubnub.awaitDeliveries();
        Activity session = host.settle();
        assertEquals(entryId, session.getIntent().getIntExtra("parkerentryid", 0));
        assertTrue(Screens.screenText(host).contains("3001 Civic Center Garage"));

        // Exiting with the last session's qrtoken returns 300, in the same unit as the 600 the
        // ticket test pairs with currentfeeincents.
        assertEquals(300, GatedRoutes.gateExit(host.server, Screens.lastSession(host).getString("qrtoken")));
        Pubnub.awaitDeliveries();
        Activity history = host.settle();
        assertEquals(ParkerHistoryActivity.class, history.getClass());
        assertTrue(Screens.screenText(host).contains(Strings.get(R.string.gated_zone_type_history_label)));
        // itemToExpand is a String extra, so the int entry id is compared as text.
        assertEquals("" + entryId, history.getIntent().getStringExtra("itemToExpand"));
        // After the exit, the server marks the session stopped with "1".
        assertEquals("1", Screens.lastSession(host).getString("stopped"));
    }

    @Test
    public void cardPickedWithEditPaymentIsShownAndEncoded() throws Exception {
        // Adds a second card with rank 1 beside the parker's existing card, so the card list has
        // two rows.
        host.server.list("parkers").getJSONObject(0).getJSONObject("paymentmethods").getJSONArray("cards").put(new JSONObject(
                "{cardid:'9002',cardtype:'Mastercard',tail:'4444',cardname:'Work card',expmonth:'5',expyear:'2031',rank:'1'}"));
        host.launchSignedIn();
        Activity entry = Screens.menu(host, "Garage entry");
        Screens.tap(host, "Edit payment");
        ((ListView) host.current.findViewById(R.id.cardList)).performItemClick(null, 1, 0);
        // assertSame shows that picking a card returns to the entry screen already open instead of
        // starting a new one.
        assertSame(entry, host.settle());
        assertTrue(Screens.screenText(host).contains("Paying with Mastercard-4444"));
        // One token when the screen opened, one for the card picked.
        JSONArray identifiers = host.server.list("gated_identifiers");
        // Picking a card makes a new identifier rather than editing the first, so the card's token
        // is at index 1.
        assertEquals(2, identifiers.length());
        JSONObject identifier = identifiers.getJSONObject(1);
        assertEquals("9002", identifier.getString("cardid"));
        assertEquals("VKG1-" + identifier.getString("token"), Screens.qrText(entry.findViewById(R.id.gatedQrCode)));
    }

    @Test
    public void withoutACardTheCardAddedIsShownAndEncoded() throws Exception {
        JSONArray cards = new JSONArray();
        // With no cards on file, Garage entry opens the card form before any entry screen.
        host.server.list("parkers").getJSONObject(0).getJSONObject("paymentmethods").put("cards", cards);
        host.launchSignedIn();
        Activity form = Screens.menu(host, "Garage entry");
        assertEquals(CardUpdateActivity.class, form.getClass());
        Screens.type(host, R.id.cardNumberTextBox, "4111 1111 1111 1111");
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(2);
        Screens.type(host, R.id.cvvTextBox, "123");
        Screens.type(host, R.id.zipCodeTextBox, "90012");
        Screens.type(host, R.id.cardHolderNameTextBox, "Ana Rivera");
        form.findViewById(R.id.saveCardButton).performClick();
        Activity entry = host.settle();

        assertEquals(GatedParkingEntryActivity.class, entry.getClass());
        assertTrue(Screens.screenText(host).contains("Paying with Visa-1111"));
        JSONArray identifiers = host.server.list("gated_identifiers");
        assertEquals(1, identifiers.length());
        // cards is the same object the server holds, so after saving, its first element is the new
        // card, and the identifier must name that cardid.
        assertEquals(cards.getJSONObject(0).getString("cardid"), identifiers.getJSONObject(0).getString("cardid"));
        assertEquals("VKG1-" + identifiers.getJSONObject(0).getString("token"), Screens.qrText(entry.findViewById(R.id.gatedQrCode)));
    }

    @Test
    public void tokenAnswerWithoutTokenShowsErrorAndNoCode() throws Exception {
        // The route answers 200 with no body, so the app gets a success status but no token.
        host.server.route("generategatedidentifier", request -> LocalServer.reply(200));
        host.launchSignedIn();
        Activity entry = Screens.menu(host, "Garage entry");
        Screens.dialogShows("could not complete your request");
        // No drawable means no QR code was drawn for the missing token.
        assertNull(((ImageView) entry.findViewById(R.id.gatedQrCode)).getDrawable());
    }

    @Test
    public void ticketGarageScanQuotePayAndExit() throws Exception {
        host.launchSignedIn();
        Screens.scanTicketAtGarage(host, "440012345");
        // 95 minutes at $3.00 an hour, charged by started hour.
        Screens.dialogShows("Ticket 440012345\nTime parked 1 h 35 min\nParking $6.00\nTotal $6.00");
        Screens.answer(host, "Confirm");
        assertEquals(SessionActivity.class, host.current.getClass());
        assertTrue(Screens.screenText(host).contains(Strings.get(R.string.sa_parking_location, "Los Angeles", "CA")));
        JSONObject session = Screens.lastSession(host);
        assertEquals("440012345", session.getString("ticketid"));
        // The quote traced: 95 minutes round up to 2 started hours, and 2 × 300 cents gives 600.
        assertEquals("600", session.getString("currentfeeincents"));
        // With no card chosen, the session is paid with the parker's card on file, 9001.
        assertEquals("9001", session.getJSONObject("payment").getString("cardid"));

        Activity exit = Screens.tap(host, "Exit garage");
        assertEquals(GatedParkingExitActivity.class, exit.getClass());
        assertTrue(Screens.screenText(host).contains("Total $6.00"));
        String code = Screens.qrText(exit.findViewById(R.id.gatedExitQrCode));
        // Unlike the entry code, the exit code is the raw qrtoken with no prefix.
        assertEquals(session.getString("qrtoken"), code);
        assertEquals(600, GatedRoutes.gateExit(host.server, code));
        // A second exit with the same code returns -1, so a token lets the car out once.
        assertEquals(-1, GatedRoutes.gateExit(host.server, code));
    }

    @Test
    public void fastPassShowsWalletVehicleAndCardEachFixable() throws Exception {
        JSONObject parker = host.server.list("parkers").getJSONObject(0);
        JSONObject methods = parker.getJSONObject("paymentmethods");
        // Adds a wallet account of 2500 cents funded by the first card. The empty formatted
        // objects give the screen the keys it reads, with no text in them.
        methods.getJSONArray("zonecash").put(new JSONObject().put("id", "801").put("balanceincents", "2500")
                .put("card", methods.getJSONArray("cards").getJSONObject(0))
                .put("offer", new JSONObject().put("formatted", new JSONObject())).put("formatted", new JSONObject()));
        // Only vehicles flagged fastpass_enabled are listed under the registered vehicles.
        parker.getJSONArray("vehicles").getJSONObject(0).put("fastpass_enabled", "1");
        host.launchSignedIn();

        Activity fastPass = Screens.menu(host, "Fast Pass");
        String screen = Screens.screenText(host);
        // Passing the screen as the message shows the full text when one of the four parts is
        // missing. The 2500 cents appear as $25.00.
        assertTrue(screen, screen.contains("Fast Pass is ready to use") && screen.contains("Vehicles registered for Fast Pass:")
                && screen.contains("Funded by Visa ending in 1111. Balance: $25.00") && screen.contains("7ABC123"));
        Activity wallet = Screens.tap(host, "Manage wallet");
        assertEquals(ZoneCashDetailActivity.class, wallet.getClass());
        assertEquals("801", wallet.getIntent().getStringExtra("zoneCashAccountId"));
        // host.current now points at the wallet screen, so the button is found in the fast pass
        // window kept from before.
        Host.find(fastPass.getWindow().getDecorView(), "Manage vehicles").performClick();
        assertEquals(VehicleListActivity.class, host.settle().getClass());
    }

    /**
     * Waits for pending channel messages, then lets the app handle them on the main looper.
     */
    private void delivered() throws Exception {
        Pubnub.awaitDeliveries();
        host.settle();
    }

    /** Asks for an agent, who takes the chat. */
    private SupportDesk connect() throws Exception {
        host.launchSignedIn();
        Screens.menu(host, "Chat with support");
        assertEquals(ChatActivity.class, host.current.getClass());
        Screens.answer(host, "Yes");
        delivered();
        // The desk is read from a static set when the request arrives, which is why it comes after
        // delivered.
        SupportDesk desk = SupportDesk.current;
        // The agent request carries the parker's first name.
        assertEquals("Ana", desk.requests.get(0).getString("first_name"));
        Screens.dialogShows("Connecting");
        // The dialog moves from Connecting to Connected only after the desk accepts and that
        // message is delivered.
        desk.accept();
        delivered();
        Screens.dialogShows("Connected");
        Screens.answer(host, "Ok");
        return desk;
    }

    /**
     * Sends one chat line and waits until it reaches the desk.
     */
    private void say(String text) throws Exception {
        Screens.type(host, R.id.messageTextField, text);
        Screens.tap(host, "Send");
        delivered();
    }

    @Test
    public void requestAgentExchangeMessagesAndEnd() throws Exception {
        SupportDesk desk = connect();
        say("The meter is broken");
        assertEquals("The meter is broken", desk.received.get(0));
        desk.say("Park for free today.");
        delivered();
        assertTrue(Screens.screenText(host).contains("Park for free today."));

        // Leaving the chat asks for confirmation, and answering Yes sends chat_end to the desk.
        host.current.onBackPressed();
        host.settle();
        Screens.answer(host, "Yes");
        // Only the desk's list is checked, so delivery is enough and no settle is needed.
        Pubnub.awaitDeliveries();
        assertTrue(desk.received.contains("chat_end"));
    }

    @Test
    public void turnedChatScreenKeepsItsConversation() throws Exception {
        connect();
        say("Is the garage open?");
        host.current.recreate(); // the phone is turned
        host.settle();
        // recreate replaces the activity, and Host still holds the old one, so the new one is read
        // back from the app.
        host.current = MobileApp.getActivityContext();
        // The same 61 seconds that ends an unanswered chat in the last test. After the turn, the
        // sent line must still be shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        delivered();
        assertTrue(Screens.screenText(host).contains("Is the garage open?"));
    }

    @Test
    public void unansweredChatIsEmailedToSupport() throws Exception {
        SupportDesk desk = connect();
        say("Can I get a refund?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        delivered();
        Screens.dialogShows("Your conversation was sent to our support team");
        // The first stored email holds the parker's full name on its first line and the transcript
        // last, one "user: " line per message.
        String mail = host.server.list("support_emails").getJSONObject(0).getString("msg");
        assertTrue(mail, mail.startsWith("Ana Rivera\n"));
        assertTrue(mail.endsWith("\n\nuser: Can I get a refund?"));
        // Ending by email also closes the chat on the desk side.
        assertTrue(desk.received.contains("chat_end"));
    }
}
