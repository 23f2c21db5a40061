/*
 * Robolectric tests of the prepaid wallet: buying an offer with a card, a failed offer load, the
 * wallet detail settings, history rows and what a deleted card leaves behind. Most fixtures are
 * built before launch by calling PaymentRoutes straight on the in-test server for the first
 * parker. The UI then changes that same parker JSON, which the tests read afterwards. Amounts are
 * kept in cents on the server and shown as dollars, for example 2000 as $20.00.
 */
package com.veldavik.mobile.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.FastPassActivity;
import com.veldavik.mobile.activity.ZoneCashDetailActivity;
import com.veldavik.mobile.activity.ZoneCashHistoryActivity;
import com.veldavik.mobile.activity.ZoneCashPurchaseActivity;
import com.veldavik.mobile.i18n.ToggleSetting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.PaymentRoutes;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    @Rule
    public final Host host = new Host();
    /**
     * The first seeded parker, which every helper and assertion here reads and which the app
     * changes.
     */
    private JSONObject parker;

    @Before
    public void setUp() throws Exception {
        parker = Ui.parker(host);
    }

    private JSONArray cards() throws Exception {
        return parker.getJSONObject("paymentmethods").getJSONArray("cards");
    }

    /**
     * Buys an offer for this parker before launch, always paying with the first card; price and
     * refill are in cents, and a refill of 0 turns auto-refill off.
     */
    private JSONObject buy(String offerId, int price, int refill) throws Exception {
        return PaymentRoutes.buy(host.server, parker, PaymentRoutes.offer(host.server, offerId), cards().getJSONObject(0), price, refill);
    }

    private List<String> texts() {
        return Host.visibleTexts(host.current.getWindow().getDecorView());
    }

    @Test
    public void buyOfferWithCardRaisesTheBalance() throws Exception {
        host.launchSignedIn();
        assertEquals(FastPassActivity.class, Ui.menu(host, "Fast Pass").getClass());
        Activity purchase = Ui.click(host, R.id.fastPassWalletButton);
        assertEquals(ZoneCashPurchaseActivity.class, purchase.getClass());
        Spinner buy = purchase.findViewById(R.id.purchaseAmountSpinner);
        Spinner recharge = purchase.findViewById(R.id.rechargeAmountSpinner);
        // The purchase spinner holds the five amounts of the offer, starting at $10.00; the
        // recharge spinner starts with Off.
        assertEquals("amounts from the offer", 5, buy.getCount());
        assertEquals("$10.00", String.valueOf(buy.getItemAtPosition(0)));
        assertEquals("Off", String.valueOf(recharge.getItemAtPosition(0)));
        buy.setSelection(1);
        // Purchase position 1 is $20.00 and recharge position 2 is a 2000-cent refill, as the
        // wallet record shows afterwards.
        recharge.setSelection(2);
        host.settle();

        Ui.click(host, "Continue");
        Ui.click(host, R.id.ccButton);
        Ui.tapRow(host, R.id.cardList, "Everyday Visa");
        assertEquals("$20.00 was added to your wallet.", Ui.dialog());
        assertEquals(FastPassActivity.class, Ui.answer(host, true).getClass());

        JSONObject wallet = parker.getJSONObject("paymentmethods").getJSONArray("zonecash").getJSONObject(0);
        // The $20.00 purchase becomes a balance of 2000 cents on the new wallet.
        assertEquals("2000", wallet.getString("balanceincents"));
        assertEquals("31", wallet.getJSONObject("offer").getString("id"));
        assertTrue(wallet.getBoolean("autorefill"));
        assertEquals(2000, wallet.getInt("refillamountincents"));
        assertEquals("9001", wallet.getJSONObject("card").getString("cardid"));
    }

    @Test
    public void offersThatFailToLoadAndAWalletWithoutItsOffer() throws Exception {
        // With an empty offer list, opening the purchase screen shows an error dialog.
        host.server.data.put("zonecash_offers", new JSONArray());
        host.launchSignedIn();
        Ui.menu(host, "Fast Pass");
        Activity purchase = Ui.click(host, R.id.fastPassWalletButton);
        assertEquals(ZoneCashPurchaseActivity.class, purchase.getClass());
        Ui.answer(host, true);
        Ui.click(host, "Continue");
        // Continue without offers keeps the purchase screen and raises another dialog.
        assertEquals(purchase, host.current);
        Ui.answer(host, true);

        parker.getJSONObject("paymentmethods").getJSONArray("zonecash")
                .put(new JSONObject("{id:'8805',zonecash_id:'8805',balanceincents:'500',formatted:{balance:'$5.00'}}"));
        // A wallet whose offer is missing still makes Fast Pass offer to manage it.
        Ui.menu(host, "Fast Pass");
        assertTrue(texts().toString(), texts().contains("Manage wallet"));
    }

    @Test
    public void walletDetailSettingsRechargeAndFunding() throws Exception {
        buy("31", 2000, 0);
        // Two wallets are bought: offer 31 for $20.00 without refill, then offer 32 for $45.00
        // with a $45.00 refill.
        buy("32", 4500, 4500);
        cards().put(new JSONObject("{cardid:'9002',cardtype:'Mastercard',tail:'4444',cardname:'Work card',expmonth:'5',expyear:'2031',rank:'0'}"));
        host.launchSignedIn();
        Ui.menu(host, "Wallet");
        assertTrue(texts().toString(), texts().contains("Commuter Bonus"));
        Activity detail = Ui.tapRow(host, R.id.parker_zonecash_list, "Metro Wallet");
        assertEquals(ZoneCashDetailActivity.class, detail.getClass());
        // The wallet bought first shows its $20.00 balance and the Visa it was bought with.
        assertTrue(texts().toString(), texts().contains("Current balance: $20.00"));
        assertTrue(texts().contains("Visa ending in 1111"));
        JSONObject wallet = parker.getJSONObject("paymentmethods").getJSONArray("zonecash").getJSONObject(0);

        ((ToggleSetting) detail.findViewById(R.id.zcdAutoRefillToggleSetting)).getField().performClick();
        host.settle();
        assertTrue(wallet.getBoolean("autorefill"));
        ((Spinner) detail.findViewById(R.id.zcdRefillAmountSpinner)).setSelection(2);
        host.settle();
        // Refill position 2 stores 3000 cents.
        assertEquals(3000, wallet.getInt("refillamountincents"));

        ((Spinner) detail.findViewById(R.id.zcdRechargeAmountSpinner)).setSelection(0);
        Ui.click(host, "Add funds");
        assertEquals("$10.00 was added to your wallet.", Ui.dialog());
        Ui.answer(host, true);
        // Recharge position 0 adds $10.00, so 2000 + 1000 gives 3000 cents.
        assertEquals("3000", wallet.getString("balanceincents"));
        assertTrue(texts().contains("Current balance: $30.00"));

        Ui.click(host, "Change payment method");
        Ui.click(host, R.id.ccButton);
        Activity changed = Ui.tapRow(host, R.id.cardList, "Work card");
        assertEquals(ZoneCashDetailActivity.class, changed.getClass());
        // Choosing another card from the list points the wallet at card 9002 and returns to the
        // detail screen.
        assertEquals("9002", wallet.getJSONObject("card").getString("cardid"));
        assertTrue(texts().toString(), texts().contains("Mastercard ending in 4444"));
    }

    @Test
    public void historyListsPurchasesAndUsagesThatExpand() throws Exception {
        JSONObject wallet = buy("31", 2000, 0);
        // Debits 350 cents against the wallet with a plate, leaving 2000 - 350 = 1650 cents, shown
        // as $16.50.
        PaymentRoutes.debit(host.server, wallet, parker, 2000, 350, "7ABC123");
        host.server.list("families").put(new JSONObject().put("id", "41").put("name", "Riveras").put("owner_id", "1001")
                .put("wallet_id", wallet.getString("id")).put("contact_email", "rider@example.com").put("members", new JSONArray())
                .put("invites", new JSONArray()).put("deleted", false).put("alerts_shown", new JSONArray()));
        host.launchSignedIn();
        Ui.menu(host, "Family accounts");
        // The wallet is reached through a family account it is linked to, not through the wallet
        // list.
        Ui.tapRow(host, R.id.parker_family_account_owned_list, "Riveras");
        Activity history = Ui.click(host, "Wallet details");
        assertEquals(ZoneCashHistoryActivity.class, history.getClass());
        assertTrue(texts().toString(), texts().contains("Current balance: $16.50"));

        ListView list = history.findViewById(R.id.zoneCashHistoryList);
        // Two rows, newest first: the usage at index 0 and the purchase at index 1.
        assertEquals(2, list.getAdapter().getCount());
        List<String> usage = Host.visibleTexts(list.getAdapter().getView(0, null, list));
        assertTrue(usage.toString(), usage.contains("($3.50)") && usage.contains("$16.50"));
        List<String> purchase = Host.visibleTexts(list.getAdapter().getView(1, null, list));
        assertTrue(purchase.toString(), purchase.contains("$20.00") && purchase.contains("Funded"));

        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.zone_cash_history_detail_view).getVisibility());
        // The row is fetched again after the tap, because each getView call with no view to reuse
        // builds a fresh one, and the detail view is only visible on the fresh row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        host.settle();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.zone_cash_history_detail_view).getVisibility());
        assertTrue(Host.visibleTexts(row).toString(), Host.visibleTexts(row).contains("7ABC123"));
    }

    @Test
    public void forcedOfferKeepsRefillAndDeletedCardLeavesWalletUnfunded() throws Exception {
        JSONObject wallet = buy("32", 4500, 4500);
        // Both wallets are funded by the first card, so deleting that card affects them both.
        buy("31", 2000, 0);

        host.launchSignedIn();
        Ui.menu(host, "Payment methods");
        Ui.click(host, R.id.paymentCardsButton);
        Ui.tapRow(host, R.id.cardList, "Everyday Visa");
        Ui.click(host, "Delete card");
        Ui.answer(host, true);
        // Deleting the card leaves the wallet with a null card instead of removing the wallet.
        assertTrue(wallet.isNull("card"));

        Ui.menu(host, "Wallet");
        Activity detail = Ui.tapRow(host, R.id.parker_zonecash_list, "Commuter Bonus");
        assertTrue(texts().toString(), texts().contains("No payment method"));
        // Without a card the recharge section is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.zcdRechargeView).getVisibility());
        ((ToggleSetting) detail.findViewById(R.id.zcdAutoRefillToggleSetting)).getField().performClick();
        host.settle();
        assertTrue("forced auto-refill stays on", wallet.getBoolean("autorefill"));
        // Tapping the locked toggle neither changes the wallet nor closes the screen.
        assertFalse(detail.isFinishing());
    }
}
