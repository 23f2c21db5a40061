// Stand-in for io.card.payment.CardType (card.io): the card brand, with its display name, as told
// by the card number's leading digits.
package io.card.payment;

/**
 * Reads the brand from leading digits alone; a prefix that fits several brands, such as "3", gives
 * UNKNOWN here, where card.io answers INSUFFICIENT_DIGITS.
 */
public enum CardType {
    AMEX("AmEx"),
    DINERSCLUB("DinersClub"),
    DISCOVER("Discover"),
    JCB("JCB"),
    MASTERCARD("MasterCard"),
    VISA("Visa"),
    UNKNOWN("Unknown");

    public final String name;

    CardType(String name) {
        this.name = name;
    }

    public static CardType fromCardNumber(String number) {
        if (number == null || number.isEmpty()) {
            return UNKNOWN;
        }
        if (number.startsWith("34") || number.startsWith("37")) return AMEX;
        if (number.startsWith("300") || number.startsWith("301") || number.startsWith("302")
                || number.startsWith("303") || number.startsWith("304") || number.startsWith("305")
                || number.startsWith("309") || number.startsWith("36") || number.startsWith("38")
                || number.startsWith("39")) return DINERSCLUB;
        if (number.startsWith("6011") || number.startsWith("65") || number.startsWith("644")
                || number.startsWith("645") || number.startsWith("646") || number.startsWith("647")
                || number.startsWith("648") || number.startsWith("649") || number.startsWith("622")) return DISCOVER;
        if (number.startsWith("35")) return JCB;
        if (number.startsWith("51") || number.startsWith("52") || number.startsWith("53")
                || number.startsWith("54") || number.startsWith("55") || number.startsWith("22")
                || number.startsWith("23") || number.startsWith("24") || number.startsWith("25")
                || number.startsWith("26") || number.startsWith("27")) return MASTERCARD;
        if (number.startsWith("4")) return VISA;
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return name;
    }
}
