/*
 * Robolectric tests of payment cards: adding one with number and type checks, making one the
 * default, deleting it, and filling the form from a card scan. Each test signs in through the Host
 * rule, reaches the card list with the shared Ui helpers and then reads the first parker's card
 * array in the server JSON. A reference to that array taken before a save still shows the card
 * added later, because the assertions read the same array the server changes.
 */
package com.veldavik.mobile.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import com.veldavik.mobile.Host;
import com.veldavik.mobile.R;
import com.veldavik.mobile.activity.CardDetailActivity;
import com.veldavik.mobile.activity.CardListActivity;
import com.veldavik.mobile.activity.CardUpdateActivity;
import com.veldavik.mobile.i18n.ToggleSetting;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    @Rule
    public final Host host = new Host();

    /**
     * Reaches the card list from the signed-in home screen through the side menu and the cards
     * button.
     */
    private Activity openCardList() throws Exception {
        host.launchSignedIn();
        Ui.menu(host, "Payment methods");
        return Ui.click(host, R.id.paymentCardsButton);
    }

    /**
     * Fills every field but the month, always choosing year position 2, so only number and CVV
     * differ between attempts.
     */
    private void fill(String number, String cvv) {
        Activity form = host.current;
        ((EditText) form.findViewById(R.id.cardNumberTextBox)).setText(number);
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(2);
        ((EditText) form.findViewById(R.id.cvvTextBox)).setText(cvv);
        ((EditText) form.findViewById(R.id.zipCodeTextBox)).setText("90012");
        ((EditText) form.findViewById(R.id.cardHolderNameTextBox)).setText("Ana Rivera");
    }

    @Test
    public void addCardRefusesBadNumbersAndListsTheSavedCard() throws Exception {
        // Restricts the accepted brands before launch, which the refusal message has to quote.
        host.server.data.getJSONObject("operator_settings").put("acceptedcardtypes", "visa,mastercard");
        Activity list = openCardList();
        assertEquals(CardListActivity.class, list.getClass());
        Activity form = Ui.click(host, "Add card");
        assertEquals(CardUpdateActivity.class, form.getClass());

        // The last digit breaks the Luhn checksum of a well-known Visa test number, so the number
        // itself is refused.
        fill("4111 1111 1111 1112", "123");
        Ui.click(host, R.id.saveCardButton);
        assertEquals("Please enter a valid card number.", Ui.dialog());
        Ui.answer(host, true);

        // A valid American Express number with a four-digit CVV passes the checksum but is refused
        // for its brand.
        fill("378282246310005", "1234");
        Ui.click(host, R.id.saveCardButton);
        assertTrue(Ui.dialog(), Ui.dialog().contains("visa, mastercard"));
        Ui.answer(host, true);
        JSONArray cards = Ui.parker(host).getJSONObject("paymentmethods").getJSONArray("cards");
        // Only the seeded card exists, so neither refused attempt reached the server.
        assertEquals(1, cards.length());

        fill("5555555555554444", "123");
        // The card name is filled in from the number as brand plus last four digits.
        assertEquals("Mastercard ending in 4444", ((EditText) form.findViewById(R.id.cardNameTextBox)).getText().toString());
        Ui.click(host, R.id.saveCardButton);
        assertTrue(form.isFinishing());

        assertEquals(2, cards.length());
        assertEquals("4444", cards.getJSONObject(1).getString("tail"));
        assertEquals("Mastercard", cards.getJSONObject(1).getString("cardtype"));
        // A newly added card is stored with rank 0, so it does not become the default.
        assertEquals("0", cards.getJSONObject(1).getString("rank"));

        assertEquals(list, host.current);
        assertTrue(Host.visibleTexts(list.getWindow().getDecorView()).toString(),
                Host.visibleTexts(list.getWindow().getDecorView()).contains("Mastercard ending in 4444"));
    }

    @Test
    public void cardDetailMakesDefaultAndDeletes() throws Exception {
        JSONArray cards = Ui.parker(host).getJSONObject("paymentmethods").getJSONArray("cards");
        // Adds a second card with rank 0 next to the seeded card 9001.
        cards.put(new JSONObject("{cardid:'9002',cardtype:'Mastercard',tail:'4444',cardname:'Work card',expmonth:'5',expyear:'2031',rank:'0'}"));
        openCardList();
        Activity detail = Ui.tapRow(host, R.id.cardList, "Work card");
        assertEquals(CardDetailActivity.class, detail.getClass());
        assertTrue(Host.visibleTexts(detail.getWindow().getDecorView()).contains("Work card (4444) - 5/2031"));

        ((ToggleSetting) detail.findViewById(R.id.cdaMakeDefaultToggleSetting)).getField().performClick();
        host.settle();
        // Making it the default swaps the ranks: the seeded card drops to 0 and the new one rises
        // to 1.
        assertEquals("0", cards.getJSONObject(0).getString("rank"));
        assertEquals("1", cards.getJSONObject(1).getString("rank"));

        Ui.click(host, "Delete card");
        assertEquals("back to the list", CardListActivity.class, Ui.answer(host, true).getClass());
        assertEquals(1, cards.length());
        assertEquals("9001", cards.getJSONObject(0).getString("cardid"));
        // Deleting the default card hands rank 1 to the card that is left.
        assertEquals("the deleted default passes on", "1", cards.getJSONObject(0).getString("rank"));
    }

    @Test
    public void scannedCardFillsTheForm() throws Exception {
        // An expiry two years ahead keeps the scanned year inside the spinner's range.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
        // Queues the card the scan screen returns when the scan button is tapped.
        CardIOActivity.setNextResult(new CreditCard("5555555555554444", 8, year, "123", "90012"));
        openCardList();
        Activity form = Ui.click(host, "Add card");
        // The scan result comes back to the same form instance.
        assertEquals(form, Ui.click(host, R.id.scanButtonLayout));

        assertEquals("5555 5555 5555 4444", ((EditText) form.findViewById(R.id.cardNumberTextBox)).getText().toString());
        assertEquals(8, ((Spinner) form.findViewById(R.id.monthSpinner)).getSelectedItem());
        assertEquals(year, ((Spinner) form.findViewById(R.id.yearSpinner)).getSelectedItem());
        assertEquals("90012", ((EditText) form.findViewById(R.id.zipCodeTextBox)).getText().toString());
        // The scanned card's name spells the brand MasterCard, unlike the Mastercard name produced
        // when the number is typed.
        assertEquals("MasterCard ending in 4444", ((EditText) form.findViewById(R.id.cardNameTextBox)).getText().toString());
    }
}
