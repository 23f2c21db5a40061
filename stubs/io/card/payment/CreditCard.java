// Stand-in for io.card.payment.CreditCard (card.io): a scanned card, Parcelable as card.io
// returns it in the EXTRA_SCAN_RESULT extra.
package io.card.payment;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class CreditCard implements Parcelable {

    public String cardNumber;
    public int expiryMonth = 0;
    public int expiryYear = 0;
    public String cvv;
    public String postalCode;

    public CreditCard(String number, int month, int year, String code, String postalCode) {
        this.cardNumber = number;
        this.expiryMonth = month;
        this.expiryYear = year;
        this.cvv = code;
        this.postalCode = postalCode;
    }

    private CreditCard(Parcel src) {
        cardNumber = src.readString();
        expiryMonth = src.readInt();
        expiryYear = src.readInt();
        cvv = src.readString();
        postalCode = src.readString();
    }

    public CardType getCardType() {
        return CardType.fromCardNumber(cardNumber);
    }

    public String getLastFourDigitsOfCardNumber() {
        if (cardNumber == null) {
            return "";
        }
        return cardNumber.length() > 4 ? cardNumber.substring(cardNumber.length() - 4) : cardNumber;
    }

    /** The number in the brand's digit groups (AmEx 4-6-5, others groups of four). */
    public String getFormattedCardNumber() {
        return format(cardNumber);
    }

    /** The formatted number with every digit but the last four shown as a bullet. */
    public String getRedactedCardNumber() {
        if (cardNumber == null) {
            return null;
        }
        StringBuilder redacted = new StringBuilder();
        int keep = Math.min(4, cardNumber.length());
        for (int i = 0; i < cardNumber.length() - keep; i++) {
            redacted.append('\u2022');
        }
        redacted.append(getLastFourDigitsOfCardNumber());
        return format(redacted.toString());
    }

    private String format(String number) {
        if (number == null) {
            return null;
        }
        int[] groups = getCardType() == CardType.AMEX ? new int[]{4, 10} : new int[]{4, 8, 12, 16};
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            for (int g : groups) {
                if (i == g) {
                    formatted.append(' ');
                }
            }
            formatted.append(number.charAt(i));
        }
        return formatted.toString();
    }

    /** A month 1-12 whose last day is not yet past. */
    public boolean isExpiryValid() {
        if (expiryMonth < 1 || expiryMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        // Any later year passes here, while card.io also rejects a year more than
        // CreditCard.EXPIRY_MAX_FUTURE_YEARS (15) ahead.
        return expiryYear > year || (expiryYear == year && expiryMonth >= month);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
        dest.writeString(cvv);
        dest.writeString(postalCode);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    @Override
    public String toString() {
        return "CreditCard{" + getRedactedCardNumber() + " " + expiryMonth + "/" + expiryYear + "}";
    }
}
