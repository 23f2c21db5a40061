/*
 * Part of the stand-in for the app's server (see LocalServer): finding parking. Zones live in
 * data.json's "zones" (a zone with "parentzoneid" is a child of a parent zone with "haschildren";
 * "spaces" lists a zone's space numbers, "currentlockouts" / "currentnotifications" its lockouts
 * and notices), places for the search in "places", the map filters in
 * "map_filters". Answers are worked out from the request: zones near a point by distance, places
 * matching the typed text, spaces looked up in their zone.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class ZoneRoutes {
    private static final double FEET_PER_METRE = 3.28084;
    /** How far a parker may stand from a zone for a location-based pick (or the fix's accuracy). */
    private static final double PICK_RADIUS_METRES = 400;
    /** Fields of a zone record that the server keeps to itself. */
    private static final String[] PRIVATE_FIELDS = {"spaces", "infohtml"};

    static void register(LocalServer server) {
        // Zones within the radius of the point, nearest first, child zones left out; a filter
        // option sent as "0" drops the zones whose field named by its section holds that option.
        server.route("getnearzoneswithoccupancy", request -> {
            double lat = Double.parseDouble(request.get("latitude"));
            double lng = Double.parseDouble(request.get("longitude"));
            double radiusFeet = Double.parseDouble(request.get("searchradiusinfeet", "5280"));
            JSONArray filters = server.list("map_filters");
            JSONArray items = new JSONArray();
            for (JSONObject zone : byDistance(server, lat, lng)) {
                double feet = metres(lat, lng, zone) * FEET_PER_METRE;
                if (feet > radiusFeet || zone.has("parentzoneid") || filteredOut(zone, filters, request)) {
                    continue;
                }
                JSONObject item = publicZone(zone).put("distanceinfeet", Math.round(feet));
                if (zone.has("rate_cents_per_hour")) {
                    item.put("rate", String.format(Locale.US, "$%.2f/hr", zone.getInt("rate_cents_per_hour") / 100.0));
                }
                items.put(item);
            }
            return LocalServer.reply(200, items);
        });

        server.route("mapfilters", request -> LocalServer.reply(200, server.list("map_filters")));

        // By zone number (letters in any case), else by zone id, else the first of zoneid[i].
        server.route("zoneexists", request -> {
            JSONObject zone = null;
            if (request.get("zonenumber") != null) {
                zone = find(server, "number", request.get("zonenumber").trim());
            } else if (request.get("zoneid") != null) {
                zone = find(server, "zoneid", request.get("zoneid"));
            } else {
                for (int i = 0; zone == null && request.get("zoneid[" + i + "]") != null; i++) {
                    zone = find(server, "zoneid", request.get("zoneid[" + i + "]"));
                }
            }
            if (zone == null) {
                return LocalServer.reply(404).put("reasonclienttitle", "Zone not found")
                        .put("reasonclient", "There is no zone " + request.get("zonenumber", request.get("zoneid", "")) + ".");
            }
            return LocalServer.reply(200, notices(publicZone(zone), zone));
        });

        // The child zone of the parent that holds the space.
        server.route("getzonefromparentandspace", request -> {
            String space = request.get("spacenumber", "");
            JSONArray zones = server.list("zones");
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                if (zone.optString("parentzoneid").equals(request.get("parentid")) && hasSpace(zone, space)) {
                    return LocalServer.reply(200, notices(publicZone(zone), zone)
                            .put("duplicatesession", duplicate(request.parker, zone, space)));
                }
            }
            return LocalServer.reply(404).put("reasonclienttitle", "Space not found")
                    .put("reasonclient", "Space " + space + " is not in this zone.");
        });

        // A zone without a list of spaces takes any space number.
        server.route("spaceexists", request -> {
            JSONObject zone = find(server, "number", request.get("zonenumber", ""));
            String space = request.get("spacenumber", "");
            if (zone == null || (zone.has("spaces") && !hasSpace(zone, space))) {
                return LocalServer.reply(404).put("reasonclienttitle", "Space not found")
                        .put("reasonclient", "Space " + space + " is not in zone " + request.get("zonenumber") + ".");
            }
            return LocalServer.reply(200, notices(new JSONObject(), zone)
                    .put("duplicatesession", duplicate(request.parker, zone, space)));
        });

        // Zones the parker stands in: within the pick radius or the fix's accuracy, nearest first.
        server.route("getnearestzonesforselection", request -> {
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(request.get("latitude"));
                lng = Double.parseDouble(request.get("longitude"));
            } catch (RuntimeException e) {
                return LocalServer.reply(400).put("reasonclient", "No position.");
            }
            double radius = Math.max(PICK_RADIUS_METRES, parse(request.get("accuracy"), 0));
            JSONArray found = new JSONArray();
            for (JSONObject zone : byDistance(server, lat, lng)) {
                double metres = metres(lat, lng, zone);
                if (metres <= radius && !zone.has("parentzoneid")) {
                    found.put(new JSONObject().put("zone_id", zone.getString("zoneid"))
                            .put("zone_number", zone.getString("number"))
                            .put("zone_name", zone.optString("zonename"))
                            .put("distanceinfeet", Math.round(metres * FEET_PER_METRE)));
                }
            }
            return LocalServer.reply(200, new JSONObject().put("zones", found));
        });

        // Places whose description holds every typed word, nearest to the given point first.
        server.route("googleplacesautocomplete", request -> {
            String[] words = request.get("input", "").toLowerCase(Locale.US).trim().split("\\s+");
            double lat = parse(request.get("latitude"), 0);
            double lng = parse(request.get("longitude"), 0);
            List<JSONObject> matches = new ArrayList<>();
            JSONArray places = server.list("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                String description = place.getString("description").toLowerCase(Locale.US);
                boolean all = true;
                for (String word : words) {
                    all &= description.contains(word);
                }
                if (all) {
                    matches.add(place);
                }
            }
            matches.sort(Comparator.comparingDouble(p -> metres(lat, lng, p.optDouble("lat"), p.optDouble("lng"))));
            JSONArray data = new JSONArray();
            for (JSONObject place : matches) {
                data.put(new JSONObject().put("place_id", place.getString("place_id"))
                        .put("description", place.getString("description")));
            }
            return LocalServer.reply(200, data);
        });

        server.route("googleplacesdetail", request -> {
            JSONArray places = server.list("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (place.getString("place_id").equals(request.get("placeId"))) {
                    return LocalServer.reply(200, new JSONObject()
                            .put("place_id", place.getString("place_id"))
                            .put("formatted_address", place.getString("description"))
                            .put("geometry", new JSONObject().put("location", new JSONObject()
                                    .put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))));
                }
            }
            return LocalServer.reply(404).put("reasonclient", "Unknown place.");
        });

        // The zone's info page for the zone info screen; empty for a zone without one.
        server.route("getzoneinfowebviewcontent", request -> {
            JSONObject zone = find(server, "zoneid", request.get("zoneid", ""));
            if (zone == null || !zone.has("infohtml")) {
                return LocalServer.htmlReply("");
            }
            String rate = zone.has("rate_cents_per_hour")
                    ? String.format(Locale.US, "<p>Rate: $%.2f per hour</p>", zone.getInt("rate_cents_per_hour") / 100.0) : "";
            return LocalServer.htmlReply("<html><body><h3>" + zone.optString("zonename") + "</h3>"
                    + zone.getString("infohtml") + rate + "</body></html>");
        });

        // Favourite zones (ParkRight) by Parkopedia id: as JSON with return_json, else a page.
        server.route("getparkopediaspaceinfo", request -> {
            String ids = "," + request.get("parkopedia_id", "") + ",";
            JSONArray zones = server.list("zones");
            JSONArray found = new JSONArray();
            for (int i = 0; i < zones.length(); i++) {
                JSONObject zone = zones.getJSONObject(i);
                if (zone.has("parkopedia_id") && ids.contains("," + zone.getString("parkopedia_id") + ",")) {
                    found.put(publicZone(zone).put("favorited", "1"));
                }
            }
            if ("true".equals(request.get("return_json"))) {
                return LocalServer.reply(200, found);
            }
            return LocalServer.htmlReply(found.length() == 0 ? ""
                    : "<html><body><h3>" + found.getJSONObject(0).optString("zonename") + "</h3></body></html>");
        });
    }

    private static JSONObject find(LocalServer server, String key, String value) throws org.json.JSONException {
        JSONArray zones = server.list("zones");
        for (int i = 0; i < zones.length(); i++) {
            if (zones.getJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return zones.getJSONObject(i);
            }
        }
        return null;
    }

    /** The zone as the app gets it: a copy without the server's own fields. */
    private static JSONObject publicZone(JSONObject zone) throws org.json.JSONException {
        JSONObject copy = new JSONObject(zone.toString());
        for (String field : PRIVATE_FIELDS) {
            copy.remove(field);
        }
        return copy;
    }

    private static List<JSONObject> byDistance(LocalServer server, double lat, double lng) throws org.json.JSONException {
        List<JSONObject> zones = new ArrayList<>();
        JSONArray all = server.list("zones");
        for (int i = 0; i < all.length(); i++) {
            zones.add(all.getJSONObject(i));
        }
        zones.sort(Comparator.comparingDouble(zone -> metres(lat, lng, zone)));
        return zones;
    }

    private static boolean filteredOut(JSONObject zone, JSONArray filters, LocalServer.Request request) throws org.json.JSONException {
        for (int i = 0; i < filters.length(); i++) {
            String field = filters.getJSONObject(i).getString("name");
            if ("0".equals(request.get(zone.optString(field))) && zone.has(field)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the zone record's own lockouts and notifications into the answer, empty lists when it has none. */
    private static JSONObject notices(JSONObject answer, JSONObject zone) throws org.json.JSONException {
        for (String key : new String[]{"currentlockouts", "currentnotifications"}) {
            JSONArray list = zone.optJSONArray(key);
            answer.put(key, list != null ? list : new JSONArray());
        }
        return answer;
    }

    private static boolean hasSpace(JSONObject zone, String space) {
        JSONArray spaces = zone.optJSONArray("spaces");
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            if (spaces.optString(i).equalsIgnoreCase(space)) {
                return true;
            }
        }
        return false;
    }

    /** "1" when the parker already parks in this space of the zone (a running session). */
    private static String duplicate(JSONObject parker, JSONObject zone, String space) {
        JSONArray sessions = parker != null ? parker.optJSONArray("sessions") : null;
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session != null && !"1".equals(session.optString("stopped"))
                    && zone.optString("number").equals(session.optString("zonenumber"))
                    && space.equalsIgnoreCase(session.optString("spacenumber"))) {
                return "1";
            }
        }
        return "0";
    }

    private static double parse(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double metres(double lat, double lng, JSONObject zone) {
        return metres(lat, lng, zone.optDouble("latitude"), zone.optDouble("longitude"));
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
