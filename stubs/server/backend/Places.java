/*
 * Loads a fixed list of cities from the places.json resource once, when constructed, and answers
 * the place service's three queries from that list. Suggest matches a case-insensitive prefix of
 * the city name, lookup matches an exact id, and reverse picks the city with the smallest
 * great-circle distance (haversine, Earth radius 6371 km) to the given lat,lng.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The place service stand-in: a small list of cities from places.json, searched by prefix, id or distance. */
final class Places {

    static final class Place {
        String id;
        String city;
        String county;
        String country;
        double lat;
        double lng;
    }

    private final List<Place> places = new ArrayList<>();

    Places() {
        try {
            JSONArray arr = new JSONArray(Store.resource("places.json"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Place p = new Place();
                p.id = o.getString("id");
                p.city = o.getString("city");
                p.county = o.getString("county");
                p.country = o.getString("country");
                p.lat = o.getDouble("latitude");
                p.lng = o.getDouble("longitude");
                places.add(p);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad places.json", e);
        }
    }

    /** GET /places/suggest?query= : cities whose name starts with the query. */
    JSONObject suggest(String query) throws JSONException {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        JSONArray items = new JSONArray();
        if (!q.isEmpty()) {
            for (Place p : places) {
                if (p.city.toLowerCase(Locale.ROOT).startsWith(q)) {
                    JSONObject address = new JSONObject()
                            .put("city", p.city).put("county", p.county).put("country", p.country);
                    items.put(new JSONObject().put("locationId", p.id).put("address", address));
                }
            }
        }
        return new JSONObject().put("suggestions", items);
    }

    /** GET /places/lookup?locationid= : the coordinates of one place (an empty result when unknown). */
    JSONObject lookup(String id) throws JSONException {
        JSONArray result = new JSONArray();
        for (Place p : places) {
            if (p.id.equals(id)) {
                JSONObject position = new JSONObject().put("latitude", p.lat).put("longitude", p.lng);
                result.put(new JSONObject().put("location", new JSONObject().put("displayPosition", position)));
            }
        }
        JSONArray view = new JSONArray().put(new JSONObject().put("result", result));
        return new JSONObject().put("response", new JSONObject().put("view", view));
    }

    /** GET /places/reverse?at=lat,lng : the nearest place. */
    JSONObject reverse(String at) throws JSONException {
        JSONArray items = new JSONArray();
        String[] parts = at == null ? new String[0] : at.split(",");
        if (parts.length == 2) {
            Place p = nearest(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            JSONObject address = new JSONObject()
                    .put("city", p.city).put("county", p.county).put("countryName", p.country);
            items.put(new JSONObject().put("address", address));
        }
        return new JSONObject().put("items", items);
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : places) {
            if (best == null || distanceKm(lat, lng, p.lat, p.lng) < distanceKm(lat, lng, best.lat, best.lng)) {
                best = p;
            }
        }
        return best;
    }

    /** The place named by a free-text location such as "Berlin, Germany", or null. */
    Place byLocationText(String location) {
        String city = location.split(",")[0].trim();
        for (Place p : places) {
            if (p.city.equalsIgnoreCase(city)) {
                return p;
            }
        }
        return null;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
