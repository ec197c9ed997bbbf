/*
 * The replacement for the app's API server (stubs/server): stand-ins for the Google web services
 * the app calls, at their normal paths on this host. Places nearby search and details from
 * data/places.json, Directions (a duration from the straight-line distance at a walking or
 * driving speed) and Static Maps (a plain placeholder picture).
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class GoogleApi {
    /** Street distance taken as this much longer than the straight line. */
    static final double DETOUR = 1.25;

    public static void register(ApiServer s) {
        final Store st = s.store;

        // ?location=lat,lng&radius=<m>&types=a|b&key= → {"status", "results": [{name, place_id, vicinity, geometry.location}]}
        s.route("/maps/api/place/nearbysearch/json", r -> {
            double[] at = latLng(r.param("location"));
            // A missing radius filters nothing here, while Google rejects a nearby search that has
            // neither a radius nor rankby=distance.
            double radius = Store.num(r.param("radius"));
            String types = r.param("types").trim();
            JsonArray results = new JsonArray();
            for (JsonObject p : st.places) {
                boolean typeOk = types.isEmpty();
                for (String t : types.split("\\|")) {
                    typeOk |= p.getAsJsonArray("types").toString().contains("\"" + t + "\"");
                }
                if (at != null && typeOk && (Double.isNaN(radius)
                        || metres(at[0], at[1], Store.num(p, "lat"), Store.num(p, "lng")) <= radius)) {
                    JsonObject o = place(p);
                    o.addProperty("vicinity", Store.str(p, "vicinity"));
                    results.add(o);
                }
            }
            JsonObject o = new JsonObject();
            // All matches come back in one answer here, while Google pages them at 20 with a
            // next_page_token.
            o.addProperty("status", at == null ? "INVALID_REQUEST" : results.size() == 0 ? "ZERO_RESULTS" : "OK");
            o.add("results", results);
            return o;
        });

        // ?placeid=&key= → {"status", "result": {name, formatted_address, geometry.location, url, website, formatted_phone_number}}
        s.route("/maps/api/place/details/json", r -> {
            JsonObject p = Store.find(st.places, "place_id", r.param("placeid"));
            JsonObject o = new JsonObject();
            o.addProperty("status", p == null ? "NOT_FOUND" : "OK");
            if (p != null) {
                JsonObject res = place(p);
                for (String k : new String[] {"formatted_address", "formatted_phone_number", "website"}) {
                    res.addProperty(k, Store.str(p, k));
                }
                // Here url repeats the website, while Google's url is the place's Google Maps
                // page.
                res.addProperty("url", Store.str(p, "website"));
                o.add("result", res);
            }
            return o;
        });

        // ?mode=walking|driving&origin=lat,lng&destination=lat,lng → {"status", "routes": [{"legs": [{distance, duration}]}]}
        s.route("/maps/api/directions/json", r -> {
            // Only lat,lng pairs are read, so an address, which Google accepts, gives NOT_FOUND
            // here.
            double[] a = latLng(r.param("origin"));
            double[] b = latLng(r.param("destination"));
            JsonObject o = new JsonObject();
            JsonArray routes = new JsonArray();
            if (a != null && b != null) {
                double m = metres(a[0], a[1], b[0], b[1]) * DETOUR;
                // Bicycling or transit get the driving speed here, while Google routes each mode
                // on its own.
                double speed = r.param("mode").equals("walking") ? 1.4 : 11.0; // m/s
                long secs = Math.round(m / speed);
                JsonObject leg = new JsonObject();
                leg.add("distance", textValue(String.format(Locale.US, "%.1f mi", m / 1609.344), Math.round(m)));
                leg.add("duration", textValue(duration(secs), secs));
                JsonArray legs = new JsonArray();
                legs.add(leg);
                JsonObject route = new JsonObject();
                route.add("legs", legs);
                routes.add(route);
            }
            o.addProperty("status", routes.size() > 0 ? "OK" : "NOT_FOUND");
            o.add("routes", routes);
            return o;
        });

        // ?center=&zoom=&size=&maptype=roadmap|satellite → a plain picture
        s.route("/maps/api/staticmap", r -> SiteApi.png(r.param("maptype").equals("satellite") ? "4a6b3a" : "e8e4d8"));
    }

    private static JsonObject place(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("name", Store.str(p, "name"));
        o.addProperty("place_id", Store.str(p, "place_id"));
        o.add("types", p.get("types").deepCopy());
        JsonObject loc = new JsonObject();
        loc.addProperty("lat", Store.num(p, "lat"));
        loc.addProperty("lng", Store.num(p, "lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", loc);
        o.add("geometry", geometry);
        return o;
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    /** "5 mins", "1 hour 5 mins" */
    static String duration(long secs) {
        long mins = Math.max(1, Math.round(secs / 60.0));
        String m = (mins % 60) + ((mins % 60) == 1 ? " min" : " mins");
        if (mins < 60) {
            return m;
        }
        long h = mins / 60;
        return h + (h == 1 ? " hour" : " hours") + (mins % 60 == 0 ? "" : " " + m);
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        if (p.length != 2 || Double.isNaN(Store.num(p[0])) || Double.isNaN(Store.num(p[1]))) {
            return null;
        }
        return new double[] {Store.num(p[0]), Store.num(p[1])};
    }

    /** Great-circle distance in metres. */
    public static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
