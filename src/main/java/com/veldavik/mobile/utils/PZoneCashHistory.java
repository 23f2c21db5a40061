package com.veldavik.mobile.utils;

import org.json.JSONObject;

/**
 * One entry of a wallet's debit/credit history ({@code getzonecashdebitcredithistory}
 * {@code data[]}): a purchase that funded the wallet or a parking usage paid from it. Display
 * texts come from the entry's {@code formatted} object.
 */
public class PZoneCashHistory {

    /** Whether the row shows its details; toggled by the history screen. */
    public boolean isExpanded = false;

    /**
     * All fields are fixed at construction; only isExpanded changes afterwards.
     */
    private final String type;
    private final String transactionDate;
    private final String transactionDateFriendly;
    private final String formattedNewBalance;
    private final String formattedChargeAmount;
    private final String formattedCreditAmount;
    private final String cardType;
    private final String tail;
    private final String usedBy;
    private final String lpn;

    public PZoneCashHistory(JSONObject json) {
        // Without a formatted object an empty one stands in, so the friendly date falls back to
        // the raw date and the formatted amounts read "".
        JSONObject formatted = json.optJSONObject("formatted");
        if (formatted == null) {
            formatted = new JSONObject();
        }
        // A missing key reads as "".
        type = json.optString("type");
        transactionDate = json.optString("transactiondate");
        // Falls back to the raw transactiondate when formatted has no transactiondate.
        transactionDateFriendly = formatted.optString("transactiondate", transactionDate);
        // Amounts are kept as display texts; nothing here parses them.
        formattedNewBalance = formatted.optString("newbalance");
        formattedChargeAmount = formatted.optString("chargeamount");
        formattedCreditAmount = formatted.optString("creditamount");
        // Null when absent; JSON null arrives as the text "null".
        cardType = json.optString("cardtype", null);
        tail = json.optString("tail", null);
        // Absent and JSON null both give the text "null", which the list treats as "no value".
        usedBy = json.optString("used_by", "null");
        lpn = json.optString("lpn", "null");
    }

    /** "purchase" or "usage". */
    public String getType() {
        return type;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionDateFriendly() {
        return transactionDateFriendly;
    }

    public String getFormattedNewBalance() {
        return formattedNewBalance;
    }

    public String getFormattedChargeAmount() {
        return formattedChargeAmount;
    }

    public String getFormattedCreditAmount() {
        return formattedCreditAmount;
    }

    public String getCardType() {
        return cardType;
    }

    public String getTail() {
        return tail;
    }

    public String getUsedBy() {
        return usedBy;
    }

    public String getLPN() {
        return lpn;
    }
}
