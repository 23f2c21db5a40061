/*
 * Drives the account screens through Host and the Screens helpers: vehicles, profile, parking
 * history with receipts and disputes, family accounts and a Facebook link. Each test usually
 * launches signed in as parker 1001, taps through the app, then checks both the screen and the
 * JSON records in host.server, which the local server changes as requests arrive. A second user's
 * actions, or setup done outside the app, go through direct HTTP posts that first get a session
 * from verifypin with that user's phone and PIN. host.server.route swaps in failing replies for
 * one endpoint.
 */
package com.veldavik.mobile.account;

import static com.veldavik.mobile.account.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.*;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.LocalServer;

/** The account jobs: vehicles, profile, parking history, family accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // Makes the operator require a vehicle type. Then adds Ben as parker 1002 at index 1 of
        // "parkers" and gives Ana wallet 8801 and Ben wallet 8802.
        host.server.data.getJSONObject("operator_settings").put("save_vehicle_type_required", "1");
        // Ana (1001) and Ben (1002) have a wallet each.
        parker(0).getJSONObject("paymentmethods").getJSONArray("zonecash").put(wallet("8801", "Metro Wallet"));
        host.server.list("parkers").put(new JSONObject("{parkerid:'1002',phonenumber:'2135550111',emailaddress:"
                + "'ben@example.com',pin:'5678',firstname:Ben,lastname:Okafor,paymentmethods:{cards:[],zonecash:[]}}"));
        parker(1).getJSONObject("paymentmethods").getJSONArray("zonecash").put(wallet("8802", "Ben's Wallet"));
    }

    /**
     * Index 0 is the seeded parker 1001 (Ana). Index 1 is Ben, added in setUp.
     */
    private JSONObject parker(int index) throws Exception {
        return host.server.list("parkers").getJSONObject(index);
    }

    private void on(Class<?> screen) {
        // Compares exact classes, so a subclass of the expected screen fails the check.
        assertEquals(screen, host.current.getClass());
    }

    private void shows(String... texts) {
        for (String text : texts) {
            // Each text is checked separately, and the failure message names the missing text.
            assertTrue(text, screenText(host).contains(text));
        }
    }

    private static void dialog(String text) {
        // The failure message is the whole dialog text, to show what appeared instead.
        assertTrue(dialogText(), dialogText().contains(text));
    }

    private JSONArray vehicles() throws Exception {
        return parker(0).getJSONArray("vehicles");
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared by String.valueOf. When nothing matches, an AssertionError names
            // the missing item rather than leaving the old selection in place.
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** Opens the history and taps the row at the position. */
    private void openEntry(int position) throws Exception {
        // Position 0 is the newest entry in the history list.
        host.launchSignedIn();
        menu(host, "Parking history");
        ((ViewGroup) host.current.findViewById(R.id.parker_history_list)).getChildAt(position).performClick();
        follow(host);
    }

    private void dispute(String citation, String comment) throws Exception {
        tap(host, "Dispute ticket");
        type(host, R.id.citationIdentifier, citation);
        type(host, R.id.commentsTextBox, comment);
        tap(host, "Send");
    }

    private static JSONObject wallet(String id, String name) throws Exception {
        // The balance is 2500 cents ($25.00). id and zonecash_id are set to the same value.
        JSONObject wallet = new JSONObject("{balanceincents:'2500',formatted:{balance:'$25.00'},offer:{formatted:{}}}");
        wallet.getJSONObject("offer").put("id", "31").put("name", name);
        return wallet.put("id", id).put("zonecash_id", id);
    }

    private JSONObject asBen(String path, String... fields) throws Exception {
        return as("2135550111", "5678", path, fields);
    }

    private JSONObject asAna(String path, String... fields) throws Exception {
        return as("2135550100", "1234", path, fields);
    }

    /** A request from another phone (a second user). */
    private JSONObject as(String phone, String pin, String path, String... fields) throws Exception {
        // The session token is read from data.ppsessiondata in the verifypin reply and sent first
        // in the form.
        StringBuilder form = new StringBuilder("ppsessiondata=").append(post("verifypin", "contactInfo=" + phone
                + "&pincode=" + pin).getJSONObject("data").getString("ppsessiondata"));
        // fields are name/value pairs. Only values are URL-encoded, so ("invite_code", "AB 1")
        // appends "&invite_code=AB+1". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return post(path, form.toString());
    }

    private JSONObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host.server.address() + "/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST. On an error status, getInputStream
        // throws, so a failed request fails the test.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The code of the last invite sent to the contact. */
    private String codeSentTo(String contact) throws Exception {
        JSONArray outbox = host.server.list("outbox");
        // Scans backwards, so a later invite to the same contact wins over earlier ones.
        for (int i = outbox.length() - 1; i >= 0; i--) {
            if (contact.equals(outbox.getJSONObject(i).optString("to"))) {
                return outbox.getJSONObject(i).getString("code");
            }
        }
        throw new AssertionError("nothing sent to " + contact);
    }

    private void invite(String name, String contact) throws Exception {
        type(host, R.id.inviteMemberNameBox, name);
        type(host, R.id.emailBox, contact);
        tap(host, "Send invite");
    }

    @Test
    public void addListUpdateDeleteAndPickForParking() throws Exception {
        host.launchSignedIn();
        menu(host, "Vehicles");
        on(VehicleListActivity.class);
        shows("Civic (7ABC123 CA)");

        tap(host, "New vehicle");
        type(host, R.id.lpnBox, "8xyz999");
        type(host, R.id.vehicleFriendlyName, "Van");
        select(host.current.findViewById(R.id.stateSpinner), "NV");
        select(host.current.findViewById(R.id.typeSpinner), "Truck");
        tap(host, "Save");

        // The seeded vehicle is at index 0, so the new one is at 1. The typed lowercase plate is
        // expected stored upper-cased, and "Truck" as type id 3.
        JSONObject added = vehicles().getJSONObject(1);
        assertEquals("8XYZ999", added.getString("lpn"));
        assertEquals("NV", added.getJSONObject("state").getString("abbreviation"));
        assertEquals(3, added.getInt("vehicle_type_id"));
        shows("Van (8XYZ999 NV)");

        row(host, R.id.vehicleList, "Van (8XYZ999 NV)");
        tap(host, "Edit vehicle");
        type(host, R.id.vehicleFriendlyNameBox, "Work van");
        tap(host, "Update");
        // Confirms the update prompt. The detail screen must stay open and show the new name.
        answer(host, true);
        on(VehicleDetailActivity.class);
        shows("Work van (8XYZ999 NV)");
        // Updating only the name must keep the vehicle type already chosen.
        assertEquals(3, vehicles().getJSONObject(1).getInt("vehicle_type_id"));

        tap(host, "Delete vehicle");
        answer(host, true);
        on(VehicleListActivity.class);
        assertEquals(1, vehicles().length());
        // The deleted vehicle must be gone from both the server list and the screen.
        assertTrue(!screenText(host).contains("Work van (8XYZ999 NV)"));

        // Parking in a vehicle zone: the tap picks the car.
        menu(host, "Park");
        type(host, R.id.zoneTextBox, "1001");
        tap(host, "Next");
        shows("Choose the vehicle to park in zone 1001, Grand Ave & 1st St");
        row(host, R.id.vehicleList, "Civic (7ABC123 CA)");
        // Tapping a vehicle row goes straight to the duration choice and stores its plate and
        // state in Session.
        on(DurationShortcutActivity.class);
        assertEquals("7ABC123", Session.getLicensePlateNumber());
        assertEquals("CA", Session.getLicensePlateState());
    }

    @Test
    public void plateChecks() throws Exception {
        host.launchSignedIn();
        menu(host, "Vehicles");
        tap(host, "New vehicle");
        EditText plate = host.current.findViewById(R.id.lpnBox);

        // An empty plate is refused before any request.
        tap(host, "Save");
        dialog("Please enter a valid license plate.");
        // Dismisses the dialog so the same form can be tried again.
        answer(host, true);

        // A type must be chosen when the operator requires one.
        plate.setText("7abc123");
        tap(host, "Save");
        dialog("Please select a vehicle type.");
        answer(host, true);

        // The server refuses a plate saved before.
        select(host.current.findViewById(R.id.typeSpinner), "Car");
        // 7ABC123 matches the seeded Civic, so the server refuses it and the vehicle count stays
        // at 1.
        tap(host, "Save");
        dialog("The plate 7ABC123 is already one of your vehicles.");
        assertEquals(1, vehicles().length());
    }

    @Test
    public void plateSavedWithoutStatesWhenTheyFailToLoad() throws Exception {
        // Makes the type optional and has getstates fail with 404. The answer after opening the
        // form dismisses the resulting dialog, and saving must still work with no states loaded.
        host.server.data.getJSONObject("operator_settings").put("save_vehicle_type_required", "0");
        host.server.route("getstates", request -> LocalServer.reply(404));
        host.launchSignedIn();
        menu(host, "Vehicles");
        tap(host, "New vehicle");
        answer(host, true);
        type(host, R.id.lpnBox, "8xyz999");
        tap(host, "Save");
        on(VehicleListActivity.class);
        assertEquals("8XYZ999", vehicles().getJSONObject(1).getString("lpn"));
        // With no states loaded, the vehicle is stored with a null state.
        assertTrue(vehicles().getJSONObject(1).isNull("state"));
    }

    /** The profile preview, as the side menu's header opens it. */
    private void openPreview() throws Exception {
        host.launchSignedIn();
        // Opens the side menu first, since its header is what leads to the preview.
        host.current.findViewById(R.id.menuImageView).performClick();
        host.current.findViewById(R.id.menuHeader).performClick();
        follow(host);
        on(ProfilePreviewActivity.class);
    }

    @Test
    public void previewEditCheckAndSave() throws Exception {
        openPreview();
        tap(host, "Update profile");
        on(ProfileActivity.class);
        String screen = screenText(host);
        assertTrue(screen, screen.indexOf("First name") < screen.indexOf("Last name")
                && screen.indexOf("Last name") < screen.indexOf("Email address"));
        // The inputs are taken in view order: 0 first name, 1 last name, 2 email.
        List<EditText> fields = inputs(host.current.findViewById(R.id.profileInputContainer));
        assertEquals("rider@example.com", fields.get(2).getText().toString());
        // Only the class and variation bits are compared, so extra flags on the field do not
        // matter.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                fields.get(2).getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));

        // Every field is required and the email must be valid.
        fields.get(1).setText("  ");
        tap(host, "Save");
        dialog("Please enter your first and last name.");
        answer(host, true);
        fields.get(1).setText("Rivera Lopez");
        fields.get(2).setText("ana.example.com");
        tap(host, "Save");
        dialog("Please enter a valid email address.");
        answer(host, true);
        // The same JSONObject is read again after the later save, so those checks rely on the
        // server changing the stored parker in place.
        JSONObject parker = parker(0);
        assertEquals("rider@example.com", parker.getString("emailaddress"));

        fields.get(2).setText("ana@example.com");
        tap(host, "Save");
        on(ProfilePreviewActivity.class);
        shows("Ana Rivera Lopez", "ana@example.com", "1001");
        assertEquals("Rivera Lopez", parker.getString("lastname"));
        assertEquals("ana@example.com", parker.getString("emailaddress"));
        assertEquals("ana@example.com", AppData.getString("EMAIL_ADDRESS"));
    }

    @Test
    public void listExpandReceiptAndDispute() throws Exception {
        // Newest first; a tap expands the entry. An entry without a formatted time gets one.
        parker(0).getJSONArray("sessions").getJSONObject(1).remove("formatted_entrytime");
        openEntry(0);
        String screen = screenText(host);
        // Both dates must appear, with Nov 20 above Nov 2, since the list is newest first.
        assertTrue(screen, screen.contains("Nov 20, 2026 1:15 PM") && screen.indexOf("Nov 20, 2026 1:15 PM") < screen.indexOf("Nov 2, 2026 9:00 AM"));
        shows("$6.00", "Space", "Charges", "Parking");
        // The expanded entry is expected to have no service-fee line.
        assertTrue(!screen.contains("Service fee"));

        tap(host, "Email receipt");
        dialog("Your LA Metro parking receipt was sent to rider@example.com.");
        answer(host, true);
        JSONObject mail = host.server.list("outbox").getJSONObject(0);
        assertEquals("rider@example.com", mail.getString("to"));
        // The receipt mail names entry 60002, the newest session opened at position 0.
        assertEquals(60002, mail.getInt("entryid"));

        dispute("LA-55012", "The meter was broken.");
        dialog("Your dispute was sent.");
        answer(host, true);
        JSONArray disputes = parker(0).getJSONArray("disputes");
        // Compared as exact JSON text, so the fields and their order in the stored dispute matter.
        assertEquals("[{\"entryid\":\"60002\",\"citation\":\"LA-55012\",\"comment\":\"The meter was broken.\","
                + "\"emailaddress\":\"rider@example.com\"}]", disputes.toString());
    }

    @Test
    public void receiptWithoutEmailAndDisputeRules() throws Exception {
        // Twelve finished sessions: the list shows the newest ten.
        JSONArray seeded = parker(0).getJSONArray("sessions");
        JSONArray sessions = new JSONArray();
        // For i 1 to 10, copies session 0 as entries 50001-50010 dated Oct 1-10. i 11 and 12 keep
        // the two seeded sessions. Newest first, the ten shown are the two seeded ones, which the
        // earlier test expects in November, then Oct 10 down to Oct 3, so Oct 2 and Oct 1 drop
        // off.
        for (int i = 1; i <= 12; i++) {
            sessions.put(i > 10 ? seeded.get(i - 11) : new JSONObject(seeded.getJSONObject(0).toString())
                    .put("entryid", 50000 + i).put("formatted_entrytime", "Oct " + i + ", 2026 8:00 AM"));
        }
        // An empty email address sends the receipt request to the profile screen.
        parker(0).put("sessions", sessions).put("emailaddress", "");
        openEntry(1);
        String screen = screenText(host);
        assertEquals(10, ((ViewGroup) host.current.findViewById(R.id.parker_history_list)).getChildCount());
        assertTrue(screen, screen.contains("Oct 10, 2026 8:00 AM") && !screen.contains("Oct 2, 2026 8:00 AM"));

        // No email: the profile screen asks for one first.
        tap(host, "Email receipt");
        dialog("Add an email address to your profile to receive receipts.");
        answer(host, true);
        on(ProfileActivity.class);
        // Setting the email and saving must also send the pending receipt to the new address.
        inputs(host.current.findViewById(R.id.profileInputContainer)).get(2).setText("ana@example.com");
        tap(host, "Save");
        dialog("receipt was sent to ana@example.com");
        answer(host, true);

        // A citation is required; one dispute per entry.
        dispute("", "No ticket number");
        dialog("Please enter your ticket number.");
        answer(host, true);
        // The dispute form is still open after the refusal, so the citation is typed in and sent
        // again.
        type(host, R.id.citationIdentifier, "LA-1");
        tap(host, "Send");
        answer(host, true);
        // A second dispute on the same entry is refused, and only the LA-1 record remains.
        dispute("LA-2", "Again");
        dialog("A dispute for this ticket has already been submitted.");
        answer(host, true);
        JSONArray disputes = parker(0).getJSONArray("disputes");
        assertEquals(1, disputes.length());
        assertEquals("LA-1", disputes.getJSONObject(0).getString("citation"));
    }

    @Test
    public void disputeShowsAFailedAccountLoad() throws Exception {
        openEntry(0);
        // The route is replaced only after the history is open, so just the dispute screen's
        // account load gets the HTML page.
        host.server.route("getaccountinfo", request -> LocalServer.htmlReply("<html>Bad gateway</html>"));
        tap(host, "Dispute ticket");
        on(ParkerDisputeActivity.class);
        dialog("could not complete your request");
    }

    /** Ana creates the Rivera Family on her wallet. */
    private JSONObject createFamily() throws Exception {
        host.launchSignedIn();
        menu(host, "Family accounts");
        tap(host, "Create a family");
        type(host, R.id.createFamilyNameTextBox, "Rivera Family");
        tap(host, "Select a wallet");
        row(host, R.id.parker_zonecash_list, "Metro Wallet");
        tap(host, "Create family");
        dialog("Your family has been created.");
        answer(host, true);
        // The new family is the first record in the server's "families" list.
        return host.server.list("families").getJSONObject(0);
    }

    @Test
    public void createInviteAndManageMembers() throws Exception {
        JSONObject family = createFamily();
        assertEquals("8801", family.getString("wallet_id"));
        assertEquals("rider@example.com", family.getString("contact_email"));

        // Invites by email and phone; one is withdrawn.
        row(host, R.id.parker_family_account_owned_list, "Rivera Family");
        tap(host, "Add member");
        invite("Ben", "ben@example.com");
        answer(host, true);
        invite("Cleo", "2135550199");
        answer(host, true);
        // Outbox entry 1 is Cleo's phone invite, which carries the +1 prefix.
        assertEquals("+1", host.server.list("outbox").getJSONObject(1).getString("prefix"));
        shows("ben@example.com", "2135550199");
        row(host, R.id.pendingFamilyInviteList, "Cleo");
        answer(host, true);
        assertTrue(!screenText(host).contains("2135550199"));
        // After Cleo's invite is withdrawn, only Ben's remains.
        assertEquals(1, family.getJSONArray("invites").length());

        // Ben joins with the code he was sent; Ana removes him.
        assertEquals(200, asBen("joinfamilyaccount", "invite_code", codeSentTo("ben@example.com")).getInt("status"));
        press(host, R.id.backButton);
        row(host, R.id.parker_family_account_owned_list, "Rivera Family");
        shows("Pending invites: 0");
        row(host, R.id.manageFamilyMemberList, "Ben Okafor");
        tap(host, "Remove member");
        answer(host, true);
        on(FamilyAccountManageActivity.class);
        shows("No members yet");
        // Removing a member keeps the record and sets its status to "removed".
        assertEquals("removed", family.getJSONArray("members").getJSONObject(0).getString("status"));
    }

    @Test
    public void inviteAfterWalletDetails() throws Exception {
        JSONObject family = createFamily();
        row(host, R.id.parker_family_account_owned_list, "Rivera Family");
        tap(host, "Wallet details");
        on(ZoneCashHistoryActivity.class);
        press(host, R.id.backButton);
        on(FamilyAccountManageActivity.class);
        tap(host, "Add member");
        invite("Ben", "ben@example.com");
        answer(host, true);
        assertEquals("ben@example.com", family.getJSONArray("invites").getJSONObject(0).getString("contact_info"));
    }

    @Test
    public void failedRemovalAndDeleteKeepTheFamily() throws Exception {
        // Builds the family outside the app. 7001 is the family id these tests expect for the
        // first family created.
        asAna("createfamilyaccount", "familyaccount_name", "Rivera Family", "wallet_id", "8801", "contactEmail", "rider@example.com");
        asAna("sendfamilyaccountinvite", "invite_name", "Ben", "invite_contact_info", "ben@example.com", "familyaccount_id", "7001");
        asBen("joinfamilyaccount", "invite_code", codeSentTo("ben@example.com"));
        // The family's wallet is no longer one of Ana's.
        parker(0).getJSONObject("paymentmethods").put("zonecash", new JSONArray());
        JSONObject family = host.server.list("families").getJSONObject(0);

        host.launchSignedIn();
        menu(host, "Family accounts");
        row(host, R.id.parker_family_account_owned_list, "Rivera Family");
        tap(host, "Wallet details");
        on(FamilyAccountManageActivity.class);

        // Removal fails with 500, so the member screen stays open, shows the error and Ben stays
        // active.
        host.server.route("deletefamilyaccountmember", request -> LocalServer.reply(500));
        row(host, R.id.manageFamilyMemberList, "Ben Okafor");
        tap(host, "Remove member");
        answer(host, true);
        on(FamilyAccountManageMemberActivity.class);
        dialog("could not complete your request");
        answer(host, true);
        assertEquals("active", family.getJSONArray("members").getJSONObject(0).getString("status"));

        press(host, R.id.backButton);
        tap(host, "Edit family");
        // An HTML body in place of JSON must lead to the delete-failed dialog.
        host.server.route("deletefamilyaccount", request -> LocalServer.htmlReply("<html>Bad gateway</html>"));
        tap(host, "Delete family");
        answer(host, true);
        dialog("We couldn't delete this family. Please try again.");
    }

    @Test
    public void linkFacebookFromThePreviewThenSignInWithIt() throws Exception {
        // Facebook login must be enabled for the preview's Facebook button to link the account.
        host.server.data.getJSONObject("operator_settings").put("fbloginenabled", "1");
        openPreview();
        int parkers = host.server.list("parkers").length();
        AccessToken token = new AccessToken("token-5", "app", "fb-5",
                new JSONObject("{first_name:Ana,last_name:Rivera,email:'ana.fb@example.com'}"));
        AccessToken.setCurrentAccessToken(token);
        try {
            press(host, R.id.fbloginButton);
            assertEquals("fb-5", parker(0).getString("fb_id"));
            assertEquals("Ana\nRivera", AppData.getString("FACEBOOK_NAME"));
            assertEquals("ana.fb@example.com", AppData.getString("EMAIL_ADDRESS"));

            // Signed out, the linked Facebook account signs in to the same parker.
            menu(host, "Log out");
            tap(host, "Sign up / Log in");
            answer(host, true);
            // Re-sets the token after logout so the login screen's Facebook button can sign in
            // again.
            AccessToken.setCurrentAccessToken(token); // logging out logged out of Facebook too
            press(host, R.id.fbLoginButton);
        } finally {
            // Clears the static current token so it cannot leak into other tests.
            AccessToken.setCurrentAccessToken(null);
        }
        assertEquals("1001", AppData.getString("PARKER_ID"));
        // The parker count is unchanged, so the Facebook sign-in reused parker 1001 rather than
        // creating one.
        assertEquals(parkers, host.server.list("parkers").length());
    }

    @Test
    public void joinPayWithAndLeave() throws Exception {
        // Ben owns a family on wallet 8802 and invites Ana by her email; she joins in the app with
        // the mailed code.
        asBen("createfamilyaccount", "familyaccount_name", "Okafor Family", "wallet_id", "8802", "contactEmail", "ben@example.com");
        asBen("sendfamilyaccountinvite", "invite_name", "Ana", "invite_contact_info", "rider@example.com", "familyaccount_id", "7001");

        host.launchSignedIn();
        menu(host, "Family accounts");
        tap(host, "Join a family");
        type(host, R.id.joinFamilyInviteCodeBox, codeSentTo("rider@example.com"));
        tap(host, "Join family");
        dialog("You are now a member of the family.");
        answer(host, true);
        row(host, R.id.parker_family_account_list, "Okafor Family");
        shows("Ben Okafor", "ben@example.com");

        // Paying for parking with the family's wallet.
        press(host, R.id.backButton);
        menu(host, "Park");
        type(host, R.id.zoneTextBox, "1001");
        tap(host, "Next");
        row(host, R.id.vehicleList, "Civic (7ABC123 CA)");
        tap(host, "1 hour");
        // Answers by the button text "Change payment method" rather than yes or no.
        answer(host, "Change payment method");
        tap(host, "Family account");
        row(host, R.id.parker_family_account_list, "Okafor Family");
        dialog("Payment Ben's Wallet");
        answer(host, "Yes");
        JSONArray sessions = parker(0).getJSONArray("sessions");
        // The newest session must be paid from Ben's wallet 8802.
        assertEquals("8802", sessions.getJSONObject(sessions.length() - 1).getJSONObject("payment").getString("zonecashid"));

        menu(host, "Family accounts");
        row(host, R.id.parker_family_account_list, "Okafor Family");
        tap(host, "Leave family");
        answer(host, true);
        on(FamilyAccountSelectActivity.class);
        assertTrue(!screenText(host).contains("Okafor Family"));
        // Leaving sets Ana's member record, the family's first, to "left".
        assertEquals("left", host.server.list("families").getJSONObject(0).getJSONArray("members").getJSONObject(0).getString("status"));
    }

    @Test
    public void inviteErrorsAndBadCode() throws Exception {
        // Ana owns a family with Ben in it and Cleo invited.
        asAna("createfamilyaccount", "familyaccount_name", "Rivera Family", "wallet_id", "8801", "contactEmail", "rider@example.com");
        asAna("sendfamilyaccountinvite", "invite_name", "Ben", "invite_contact_info", "ben@example.com", "familyaccount_id", "7001");
        asBen("joinfamilyaccount", "invite_code", codeSentTo("ben@example.com"));
        asAna("sendfamilyaccountinvite", "invite_name", "Cleo", "invite_contact_info", "cleo@example.com", "familyaccount_id", "7001");

        host.launchSignedIn();
        menu(host, "Family accounts");
        row(host, R.id.parker_family_account_owned_list, "Rivera Family");
        tap(host, "Add member");
        // Each pair is a contact and the refusal it must get: the owner, an existing member, a
        // pending invite, a malformed phone and too few digits.
        String[][] refused = {
                {"rider@example.com", "You can't invite the owner of this family account."},
                {"ben@example.com", "This person is already a member of this family account."},
                {"cleo@example.com", "An invite has already been sent to this person."},
                {"213555019x", "The email address or phone number is not valid."},
                {"12345", "Please enter a valid email address or 10-digit phone number."}};
        for (String[] contact : refused) {
            invite("Someone", contact[0]);
            assertTrue(contact[0] + ": " + dialogText(), dialogText().contains(contact[1]));
            answer(host, true);
        }
        // No refused invite was stored, so only Cleo's remains.
        assertEquals(1, host.server.list("families").getJSONObject(0).getJSONArray("invites").length());

        press(host, R.id.backButton);
        tap(host, "Join a family");
        // An unknown code must be refused with its own message.
        type(host, R.id.joinFamilyInviteCodeBox, "NOPE99");
        tap(host, "Join family");
        dialog("The invite code is not valid.");
    }
}
