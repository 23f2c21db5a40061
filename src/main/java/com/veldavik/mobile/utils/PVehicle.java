package com.veldavik.mobile.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One saved vehicle of the parker, as listed under "vehicles" in the parker status and in the
 * vehicle save/update replies. The source JSON is kept so the vehicle can be handed between
 * screens as text (getJsonData) and parsed again.
 */
public class PVehicle {

    private final String jsonData;
    private final String id, lpn, name, fullName, stateAbbreviation;
    private final int type;
    private final boolean enrolledInFastPass;

    /**
     * Needs "id" and "lpn". "state" is an object whose "abbreviation" is the plate state; a
     * missing or empty one leaves the state null. "vehicle_type_id" defaults to 0 (no type).
     */
    public PVehicle(JSONObject vehicle) throws JSONException {
        // Captured before any field is read, so the text is the server's JSON as received, without
        // the defaults applied below. Reparsing it gives the same vehicle.
        jsonData = vehicle.toString();
        id = vehicle.getString("id");
        lpn = vehicle.getString("lpn");
        name = vehicle.isNull("name") ? "" : vehicle.getString("name");

        JSONObject state = vehicle.optJSONObject("state");
        // An empty abbreviation counts as absent, so the stored state is either null or non-empty.
        String abbreviation = state != null && !state.isNull("abbreviation") ? state.getString("abbreviation") : "";
        stateAbbreviation = abbreviation.isEmpty() ? null : abbreviation;

        // A value that is not a number also reads as 0.
        type = vehicle.optInt("vehicle_type_id", 0);

        String fastPass = vehicle.optString("fastpass_enabled");
        // Only an exact "1" or lower-case "true" means enrolled.
        enrolledInFastPass = "1".equals(fastPass) || "true".equals(fastPass);

        // The display label comes from the server; without it the plate is shown.
        fullName = vehicle.isNull("fulldisplaydetails") ? lpn : vehicle.getString("fulldisplaydetails");
    }

    public String getJsonData() {
        return jsonData;
    }

    public String getId() {
        return id;
    }

    public String getLpn() {
        return lpn;
    }

    /**
     * The friendly name the parker gave the vehicle ("" when none).
     */
    public String getName() {
        return name;
    }

    /**
     * The label shown in lists and on the detail screens.
     */
    public String getFullName() {
        return fullName;
    }

    public String getStateAbbreviation() {
        return stateAbbreviation;
    }

    /**
     * The vehicle type id, 0 when the vehicle has no type.
     */
    public int getType() {
        return type;
    }

    public boolean isEnrolledInFastPass() {
        return enrolledInFastPass;
    }
}
