// Stand-in for io.card.payment.CardIOActivity (card.io): the card-scanning screen. There is no
// camera, so it finishes at once: with RESULT_CANCELED, unless a card was handed to it with
// setNextResult, which it returns as card.io does (result RESULT_CARD_INFO, extra
// EXTRA_SCAN_RESULT holding the Parcelable CreditCard). The request extras are not read.
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CardIOActivity extends Activity {

    public static final String EXTRA_SCAN_RESULT = "io.card.payment.scanResult";
    public static final int RESULT_CARD_INFO = 13274384;

    private static CreditCard nextResult;

    /** The card the next started scan returns; used once. Null makes scans cancel. */
    public static synchronized void setNextResult(CreditCard card) {
        nextResult = card;
    }

    private static synchronized CreditCard takeNextResult() {
        CreditCard card = nextResult;
        nextResult = null;
        return card;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CreditCard card = takeNextResult();
        if (card != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_SCAN_RESULT, card);
            setResult(RESULT_CARD_INFO, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
