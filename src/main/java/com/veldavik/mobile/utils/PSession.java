/*
 * Turns one parking-session JSON object into typed fields in its constructor. It also builds
 * optional nested objects (validation, zone data, operator settings) and two item lists. Most
 * absent scalar keys become null, but entry/exit type and QR token default to an empty string. The
 * only computed query checks the additional-info items against the entry-info answers. Everything
 * else is a getter, and toString returns the JSON text captured at construction.
 */
package com.veldavik.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PSession {

  /**
   * Filled once by the constructor. The getters hand out these same lists, so a caller's edits
   * change this session.
   */
  private final List<PConfirmationItem> confirmationItems = new ArrayList<PConfirmationItem>();
  private final List<AdditionalInfoItem> additionalInfoItems = new ArrayList<AdditionalInfoItem>();

  private String city, currentFeeInCents, enablereminders, entryExitType, entryTime, entryTimeUTC, exitTime, exitTimeUTC, licenseNumber,
      sessionData, state, zoneMaxParkingTimeInSecs, zoneName, zoneNumber, zoneparentname, zoneparentnumber, spacenumber, qrToken;
  /**
   * Boxed Integers let an absent key stay null, distinct from a real 0.
   */
  private Integer entryId, parkingDurationInSeconds, timeToLogOffInSeconds, zoneId, zoneGraceTimeInSecs;

  /**
   * Holds the answers given so far, keyed by additional-info label. It is null when the key is
   * missing or JSON null.
   */
  private final JSONObject entryInfo;
  private POperatorSettings operatorSettings;
  private PValidation validation;
  private PZone zoneInfo;

  public PSession(final JSONObject sessionObject) throws JSONException {
    city = sessionObject.has("city") ? sessionObject.getString("city") : null;
    currentFeeInCents = sessionObject.has("currentfeeincents") ? sessionObject.getString("currentfeeincents") : null;
    enablereminders = sessionObject.has("enablereminders") ? sessionObject.getString("enablereminders") : null;
    // Unlike most fields, an absent type gives "" rather than null.
    entryExitType = sessionObject.has("entryexittype") ? sessionObject.getString("entryexittype") : "";
    // A present key whose value can't be read as an int makes getInt throw JSONException out of
    // the constructor.
    entryId = sessionObject.has("entryid") ? sessionObject.getInt("entryid") : null;
    entryInfo = !sessionObject.isNull("entryinfo") ? sessionObject.optJSONObject("entryinfo") : null;
    entryTime = sessionObject.has("entrytime") ? sessionObject.getString("entrytime") : null;
    entryTimeUTC = sessionObject.has("entrytime_utc") ? sessionObject.getString("entrytime_utc") : null;
    exitTime = sessionObject.has("exittime") ? sessionObject.getString("exittime") : null;
    exitTimeUTC = sessionObject.has("exittime_utc") ? sessionObject.getString("exittime_utc") : null;
    licenseNumber = sessionObject.has("licenseplatenumber") ? sessionObject.getString("licenseplatenumber") : null;
    parkingDurationInSeconds = sessionObject.has("parkingdurationinsecs") ? sessionObject.getInt("parkingdurationinsecs") : null;
    // A snapshot taken now; later changes to sessionObject are not reflected in toString.
    sessionData = sessionObject.toString();
    state = sessionObject.has("stateabbreviation") ? sessionObject.getString("stateabbreviation") : null;
    // This is the only int read whose failure is caught: an unreadable value becomes null instead
    // of aborting construction.
    try {
      timeToLogOffInSeconds = sessionObject.has("timetologoffinsecs") ? sessionObject.getInt("timetologoffinsecs") : null;
    } catch (final JSONException e) {
      timeToLogOffInSeconds = null;
    }
    validation = sessionObject.has("validation") ? new PValidation(sessionObject.getJSONObject("validation")) : null;
    qrToken = sessionObject.has("qrtoken") ? sessionObject.getString("qrtoken") : "";

    zoneGraceTimeInSecs = sessionObject.has("zonegracetimeinsecs") ? sessionObject.getInt("zonegracetimeinsecs") : null;

    zoneId = sessionObject.has("zoneid") ? sessionObject.getInt("zoneid") : null;
    zoneMaxParkingTimeInSecs = sessionObject.has("maxparkingtimeinsecs") ? sessionObject.getString("maxparkingtimeinsecs") : null;
    zoneName = sessionObject.has("zonename") ? sessionObject.getString("zonename") : null;
    zoneNumber = sessionObject.has("zonenumber") ? sessionObject.getString("zonenumber") : null;
    // The literal text "null" in any letter case is treated as absent, so "NULL" gives null just
    // like a missing key.
    zoneparentname = sessionObject.has("zoneparentname") && !(sessionObject.getString("zoneparentname")).equalsIgnoreCase("null") ? sessionObject.getString("zoneparentname") : null;
    zoneparentnumber = sessionObject.has("zoneparentnumber") && !(sessionObject.getString("zoneparentnumber")).equalsIgnoreCase("null") ? sessionObject.getString("zoneparentnumber") : null;
    spacenumber = sessionObject.has("spacenumber") && !(sessionObject.getString("spacenumber")).equalsIgnoreCase("null") ? sessionObject.getString("spacenumber") : null;

    // Operator settings need both zone_data and its operator_settings. zoneInfo below needs only
    // zone_data, so zoneInfo can exist while operatorSettings is null.
    if (sessionObject.optJSONObject("zone_data") != null && sessionObject.optJSONObject("zone_data").optJSONObject("operator_settings") != null)
      operatorSettings = new POperatorSettings(sessionObject.optJSONObject("zone_data").optJSONObject("operator_settings"));
    else
      operatorSettings = null;

    if (sessionObject.optJSONObject("zone_data") != null)
      zoneInfo = new PZone(sessionObject.optJSONObject("zone_data"));
    else
      zoneInfo = null;

    // Entries that are not objects are skipped rather than failing.
    JSONArray confirmationItemsArray = sessionObject.optJSONArray("confirmationitems");
    if (confirmationItemsArray != null && confirmationItemsArray.length() > 0) {
      for (int index = 0; index < confirmationItemsArray.length(); index++) {
        JSONObject confirmationItem = confirmationItemsArray.optJSONObject(index);
        if (null != confirmationItem)
          confirmationItems.add(new PConfirmationItem(confirmationItem));
      }
    }

    // Unlike the confirmation items, a non-object entry here makes getJSONObject throw and aborts
    // construction.
    final JSONArray additionalInfoItemsArray = sessionObject.optJSONArray("additionalinfoitems");
    if (additionalInfoItemsArray != null) {
      for (int i = 0; i < additionalInfoItemsArray.length(); i++) {
        additionalInfoItems.add(new AdditionalInfoItem(additionalInfoItemsArray.getJSONObject(i)));
      }
    }
  }

  /**
   * The constructor already maps "null" text to null, so this check only repeats that rule for the
   * exact lowercase form.
   */
  public String getZoneparentname() {
    if (zoneparentname == null || zoneparentname.equals("null"))
      return null;
    else
      return zoneparentname;
  }

  public String getZoneparentnumber() {
    if (zoneparentnumber == null || zoneparentnumber.equals("null"))
      return null;
    else
      return zoneparentnumber;
  }

  /**
   * Example: with items "Plate" (must answer before session end) and "Note" (optional), entryInfo
   * {"Note":"x"} gives true. Entry info {"Plate":"AB1"} gives false. A present label counts as
   * answered whatever its value.
   */
  public boolean shouldPromptForAdditionalInfoCompletion() {
    // if we don't have any entry info then we prob don't have any that we need to fill out
    if (entryInfo == null) return false;
    // if we are missing any items and any current info are required info then the info isn't complete

    for (final AdditionalInfoItem additionalInfoItem : additionalInfoItems)
      if (!entryInfo.has(additionalInfoItem.getLabel()) && additionalInfoItem.shouldPromptResponseBeforeSessionEnd()) return true;

    // if all info are non-required or we have valid values then the session is complete
    return false;
  }

  public Integer getEntryId() {
    return entryId;
  }

  public Integer getParkingDurationInSeconds() {
    return parkingDurationInSeconds;
  }

  public Integer getTimeToLogOffInSeconds() {
    return timeToLogOffInSeconds;
  }

  public Integer getZoneId() {
    return zoneId;
  }

  /**
   * zoneInfo is null when the session JSON had no zone_data, so this needs a session that carried
   * it.
   */
  public String getOperatorId() {
    return zoneInfo.getOperatorId();
  }

  public Integer getZoneGraceTimeInSecs() {
    return zoneGraceTimeInSecs;
  }

  public List<PConfirmationItem> getConfirmationItems() {
    return confirmationItems;
  }

  public List<AdditionalInfoItem> getAdditionalInfoItems() {
    return additionalInfoItems;
  }

  public POperatorSettings getOperatorSettings() {
    return operatorSettings;
  }

  public PValidation getValidation() {
    return validation;
  }

  public PZone getZoneInfo() {
    return zoneInfo;
  }

  public String getCity() {
    return city;
  }

  public String getCurrentFeeInCents() {
    return currentFeeInCents;
  }

  public String getEnableReminders() {
    return enablereminders;
  }

  public String getEntryExitType() {
    return entryExitType;
  }

  public String getEntryTime() {
    return entryTime;
  }

  public String getEntrytimeInUTC() {
    return entryTimeUTC;
  }

  public String getExitTime() {
    return exitTime;
  }

  public String getExittimeInUTC() {
    return exitTimeUTC;
  }

  public String getLicenseNumber() {
    return licenseNumber;
  }

  public String getQrToken() {
    return qrToken;
  }

  public String getState() {
    return state;
  }

  public String getZoneMaxParkingTimeInSecs() {
    return zoneMaxParkingTimeInSecs;
  }

  public String getZoneName() {
    return zoneName;
  }

  public String getZoneNumber() {
    return zoneNumber;
  }

  public String getSpacenumber() {
    return spacenumber;
  }

  @Override
  public String toString() {
    return sessionData;
  }
}
