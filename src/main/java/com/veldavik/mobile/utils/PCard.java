package com.veldavik.mobile.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldavik.mobile.R;
import com.veldavik.mobile.server.PRestService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved payment card: one entry of parkerstatus2 {@code data.paymentmethods.cards[]} or the
 * {@code card} of a zone cash wallet. Passed between screens as the "card" extra.
 */
public class PCard implements Parcelable {

    private final String id;
    private final String cardType;
    private final String cardTail;
    private final String cardName;
    private final String expMonth;
    private final String expYear;
    private final String cardRank;

    /**
     * @throws JSONException when the entry has no "cardid".
     */
    public PCard(JSONObject json) throws JSONException {
        // The only required key; getString throws when it is missing, while the other fields use
        // opt lookups.
        id = json.getString(PRestService.JSONKeys.CARD_ID);
        cardType = json.optString(PRestService.JSONKeys.CARD_TYPE);
        cardTail = json.optString(PRestService.JSONKeys.CARD_TAIL);
        // The friendly name may be missing or JSON null; both give null.
        cardName = json.isNull("cardname") ? null : json.getString("cardname");
        expMonth = json.optString(PRestService.JSONKeys.CARD_EXP_MONTH);
        expYear = json.optString(PRestService.JSONKeys.CARD_EXP_YEAR);
        cardRank = json.optString(PRestService.JSONKeys.CARD_RANK);
    }

    /**
     * Used only by CREATOR.
     */
    private PCard(Parcel in) {
        id = in.readString();
        cardType = in.readString();
        cardTail = in.readString();
        cardName = in.readString();
        expMonth = in.readString();
        expYear = in.readString();
        cardRank = in.readString();
    }

    /**
     * Icon of the card's brand, matched case-insensitively against the PRestService.CardTypes
     * names. A null card or an unknown brand gives 0, which leaves an ImageView empty.
     */
    public static int getResourceForCardType(PCard card) {
        if (card == null || card.getCardType() == null) {
            return 0;
        }
        String type = card.getCardType();
        // Case-insensitive, so a lower-cased name from an accepted-types list matches as well as
        // the display name.
        if (type.equalsIgnoreCase(PRestService.CardTypes.VISA)) {
            return R.drawable.card_visa;
        } else if (type.equalsIgnoreCase(PRestService.CardTypes.MASTERCARD)) {
            return R.drawable.card_mastercard;
        } else if (type.equalsIgnoreCase(PRestService.CardTypes.AMEX)) {
            return R.drawable.card_amex;
        } else if (type.equalsIgnoreCase(PRestService.CardTypes.DISCOVER)) {
            return R.drawable.card_discover;
        }
        return 0;
    }

    public String getId() {
        return id;
    }

    /**
     * Brand name as the server sends it, e.g. "Visa"; lists of accepted types hold it lower-cased.
     */
    public String getCardType() {
        return cardType;
    }

    /** Last four digits. */
    public String getCardTail() {
        return cardTail;
    }

    /** Friendly name given when the card was saved; null when none. */
    public String getCardName() {
        return cardName;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    /** "1" marks the parker's default card. */
    public String getCardRank() {
        return cardRank;
    }

    public boolean isDefault() {
        // Constant first, so a null rank gives false instead of throwing. Only the exact string
        // "1" counts.
        return "1".equals(cardRank);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor reads back; change both together or neither.
        dest.writeString(id);
        dest.writeString(cardType);
        dest.writeString(cardTail);
        dest.writeString(cardName);
        dest.writeString(expMonth);
        dest.writeString(expYear);
        dest.writeString(cardRank);
    }

    /**
     * Must be public, static and named CREATOR; Android looks it up by that name when
     * unparcelling.
     */
    public static final Creator<PCard> CREATOR = new Creator<PCard>() {
        @Override
        public PCard createFromParcel(Parcel in) {
            return new PCard(in);
        }

        @Override
        public PCard[] newArray(int size) {
            return new PCard[size];
        }
    };
}
