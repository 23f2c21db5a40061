/*
 * Wraps one family account JSON object and reads its id, name, owner id and wallet id once at
 * construction with optString, which gives an empty string for a missing key. The original object
 * is kept and returned as is by getAccountDetails.
 */
package com.veldavik.mobile.utils;

import org.json.JSONObject;

public class PParkerFamilyAccount {

    private final String name;
    private final String id, walletId, ownerId;
    private final JSONObject familyAccountData;

    public PParkerFamilyAccount(JSONObject familyAccountData) {
        this.familyAccountData = familyAccountData;
        this.id = this.familyAccountData.optString("id");
        this.name = this.familyAccountData.optString("name");
        this.ownerId = this.familyAccountData.optString("owner_id");
        this.walletId = this.familyAccountData.optString("wallet_id");
    }

    public String getName() {
        return this.name;
    }

    public String getId() {

        return this.id;
    }

    public String getWalletId() {
        return this.walletId;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    /**
     * Returns the same object passed to the constructor, so later changes to it are not reflected
     * in the cached id, name, owner or wallet fields.
     */
    public JSONObject getAccountDetails() {
        return this.familyAccountData;
    }

}
