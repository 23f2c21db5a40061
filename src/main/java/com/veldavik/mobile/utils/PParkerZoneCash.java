/*
 * Parses one wallet JSON object, with its nested "offer" and "formatted" blocks, into typed fields
 * in the constructor. Missing keys become empty strings, zero or false. Getters return those
 * parsed values. The two setters change autorefill and refill amount both in the fields and in the
 * offer JSON object. When the wallet carried an "offer" object, that object is the same nested
 * instance, so toString then shows the updated values. toString returns the wallet JSON itself,
 * not a rebuild from the fields.
 */
package com.veldavik.mobile.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PParkerZoneCash {

  /**
   * The amount and id strings keep the server text as is; a missing key yields an empty string,
   * not null.
   */
  private String zoneCashId, description, paypalId, balanceInCents, offerId, name, minAmtInCents, maxAmtInCents, incrementAmtInCents;
  private String[] offerAcceptedCardTypes;
  private String balanceFormatted, refillAmountFormatted, rechargeThresholdFormatted, buyAmountFormatted;
  private final String id;
  /**
   * These ints come from optInt, so a missing or non-numeric key leaves 0.
   */
  private int rechargeThreshold, refillAmtInCents, offertTypeId, maxBuyable, buyAmountInCents;
  private boolean autoRefill, forcedAutoRecharge, upgrade, offerZipEnabled, offerCvvEnabled, offerSaveCardEnabled, offerCardNameEnabled,
      offerCardHolderNameEnabled, offerCardHolderEmailEnabled, offerCardScaneEnabled, offerWalletFundingCCEnabled, offerWalletFundingPaypalEnabled, manuageRechargeEnabled;

  private JSONObject zoneCashFormatted, offerFormatted;
  private JSONArray offerOptions;

  /**
   * Kept as received so toString can return the full wallet JSON, including edits the setters make
   * to its offer object.
   */
  private final JSONObject zoneCashData;
  /**
   * Never null once the constructor finishes, because an absent offer is replaced by an empty
   * object.
   */
  private JSONObject offerData;

  private PCard offerCard;

  public PParkerZoneCash(final JSONObject zoneCashData) throws JSONException {
    this.zoneCashData = zoneCashData;

    id = this.zoneCashData.optString("id");
    // isNull is true both for a missing key and for JSON null, so offerCard is null in either
    // case.
    offerCard = !this.zoneCashData.isNull("card") ? new PCard(this.zoneCashData.optJSONObject("card")) : null;
    paypalId = this.zoneCashData.optString("parkerpaypal_id");
    balanceInCents = this.zoneCashData.optString("balanceincents");
    autoRefill = this.zoneCashData.optBoolean("autorefill");
    refillAmtInCents = this.zoneCashData.optInt("refillamountincents");
    description = this.zoneCashData.optString("offer_description");
    offerData = this.zoneCashData.optJSONObject("offer");// for preauth refillamtincents will updated in this json. thats why defined at instance level
    // With an empty object in place, every offer lookup below runs without null checks and yields
    // "", 0 or false.
    if (offerData == null) offerData = new JSONObject();

    // offerdata JSON
    offerId = offerData.optString("id");
    name = offerData.optString("name");
    rechargeThreshold = offerData.optInt("rechargethresholdincents", 0);
    maxBuyable = offerData.optInt("max_buyable");
    minAmtInCents = offerData.optString("minamountincents");
    maxAmtInCents = offerData.optString("maxamountincents");
    incrementAmtInCents = offerData.optString("incrementamountincents");
    offertTypeId = offerData.optInt("offertype_id");
    forcedAutoRecharge = offerData.optBoolean("forcedautorecharge");
    upgrade = offerData.optBoolean("upgrade");
    // Splitting "VISA,MC" gives ["VISA","MC"]; a missing key gives a one-element array holding an
    // empty string, never an empty array.
    offerAcceptedCardTypes = offerData.optString("acceptedcardtypes").split(",");
    // A flag counts as enabled only when its value is exactly 1; 0, 2 or a missing key all give
    // false.
    offerZipEnabled = offerData.optInt("mobilepay_zipenabled") == 1;
    offerCvvEnabled = offerData.optInt("mobilepay_cvvenabled") == 1;
    offerSaveCardEnabled = offerData.optInt("mobilepay_savecard") == 1;

    // This one is inverted: the friendly-name field is enabled unless the disable flag equals 1,
    // so a missing key leaves it enabled.
    offerCardNameEnabled = offerData.optInt("whitelabel_disable_card_friendly_name") != 1;
    offerCardHolderNameEnabled = offerData.optInt("whitelabel_cardholder_name_enabled") == 1;
    offerCardHolderEmailEnabled = offerData.optInt("whitelabel_cardholder_email_enabled") == 1;

    offerCardScaneEnabled = offerData.optInt("card_scan_enabled") == 1;
    offerWalletFundingCCEnabled = offerData.optInt("walletfundingccenabled") == 1;
    offerWalletFundingPaypalEnabled = offerData.optInt("walletfundingpaypalenabled") == 1;
    buyAmountInCents = offerData.optInt("buyamountincents");

    zoneCashFormatted = this.zoneCashData.optJSONObject("formatted");
    balanceFormatted = zoneCashFormatted.optString("balance");
    refillAmountFormatted = zoneCashFormatted.optString("refillamount");
    zoneCashId = this.zoneCashData.optString("zonecash_id");
    offerFormatted = offerData.optJSONObject("formatted");
    // An empty object stands in for a missing offer "formatted" block, so the formatted strings
    // fall back to "". offerOptions stays null when absent.
    if (offerFormatted == null) offerFormatted = new JSONObject();
    rechargeThresholdFormatted = offerFormatted.optString("rechargethreshold");
    buyAmountFormatted = offerFormatted.optString("buyamount");
    offerOptions = offerFormatted.optJSONArray("offeroptions");
    manuageRechargeEnabled = this.zoneCashData.optBoolean("manualrechargeenabled");

  }

  @Override
  public String toString() {
    return zoneCashData.toString();
  }

  /**
   * Stores the flag and writes it into the offer JSON as 1 or 0. A null argument fails on unboxing
   * inside the try, so it is only printed and nothing changes.
   */
  public void setAutoRefill(Boolean isAutoRefill) {
    try {
      autoRefill = isAutoRefill;
      if (isAutoRefill)
        offerData.put("autorefill", 1);
      else {
        offerData.put("autorefill", 0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Updates the field and the offer JSON together. The amount is not checked against the min, max
   * or increment strings.
   */
  public void setRefillAmtInCents(int amt) {
    try {
      refillAmtInCents = amt;
      offerData.put("refillamountincents", amt);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the id only when it is all digits and not "0". For example, "123" gives "123", while
   * "0", "abc" or "" give null.
   */
  public String getPaypalId() {
    return (!paypalId.isEmpty()) && paypalId.matches("[0-9]+") && !paypalId.equals("0") ? paypalId : null;
  }

  public String getMinAmtInCents() {
    return minAmtInCents;
  }

  public String getMaxAmtInCents() {
    return maxAmtInCents;
  }

  public String getIncrementAmtInCents() {
    return incrementAmtInCents;
  }

  public String getOfferId() {
    return offerId;
  }

  public String getZoneCashId() {
    return zoneCashId;
  }

  public int getOffertTypeId() {
    return offertTypeId;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getBalanceInCents() {
    return balanceInCents;
  }

  /**
   * Reflects the latest setAutoRefill call, not only the parsed value.
   */
  public Boolean getAutoRefill() {
    return autoRefill;
  }

  public int getRechargeThreshold() {
    return rechargeThreshold;
  }

  public String getDescription() {
    return description;
  }

  public boolean isForcedAutoRecharge() {
    return forcedAutoRecharge;
  }

  public boolean isUpgrade() {
    return upgrade;
  }

  public int getRefillAmtInCents() {
    return refillAmtInCents;
  }

  public int getBuyAmountInCents() {
    return buyAmountInCents;
  }

  public boolean isManualRecharge() {
    return manuageRechargeEnabled;
  }

  public PCard getOfferCard() {
    return offerCard;
  }

  public int getMaxBuyable() {
    return maxBuyable;
  }

  public String[] getOfferAcceptedCardTypes() {
    return offerAcceptedCardTypes;
  }

  public boolean isOfferZipEnabled() {
    return offerZipEnabled;
  }

  public boolean isOfferCvvEnabled() {
    return offerCvvEnabled;
  }

  public boolean isOfferSaveCardEnabled() {
    return offerSaveCardEnabled;
  }

  public boolean isOfferCardNameEnabled() {
    return offerCardNameEnabled;
  }

  public boolean isOfferCardHolderNameEnabled() {
    return offerCardHolderNameEnabled;
  }

  public boolean isOfferCardHolderEmailEnabled() {
    return offerCardHolderEmailEnabled;
  }

  public boolean isOfferCardScaneEnabled() {
    return offerCardScaneEnabled;
  }

  public boolean isOfferWalletFundingCCEnabled() {
    return offerWalletFundingCCEnabled;
  }

  public boolean isOfferWalletFundingPaypalEnabled() {
    return offerWalletFundingPaypalEnabled;
  }

  public String getFormattedBalance() {
    return balanceFormatted;
  }

  public String getFormattedRefillAmount() {
    return refillAmountFormatted;
  }

  public String getFormattedRechargeThreshold() {
    return rechargeThresholdFormatted;
  }

  public String getFormattedBuyAmount() {
    return buyAmountFormatted;
  }

  /**
   * Null when the offer's formatted block has no "offeroptions" array.
   */
  public JSONArray getOfferOptions() {
    return offerOptions;
  }

}
