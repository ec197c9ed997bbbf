/*
 * The replacement for the app's API server (stubs/server): the listing search.
 * search/search (listings or count bubbles of the matches), search/headerDrawerStats90d180d365d
 * (market stats of the matches), list/keywords (keyword library of a criteria field),
 * search/loadSearch (a saved search by id, for shared searches). The criteria are the fields of
 * the MapSearch menu (lists.json), each applied by its menu type; plus the visible bounds
 * LL_RES_LAT/LONG_LOW/HIGH and the drawn POLYGON "lat,lon,lat,lon,...".
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchApi {
    public static final String MENU = "MapSearch";
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    public static void register(ApiServer s) {
        final Store st = s.store;
        s.api("search/search", r -> search(st, r));
        s.api("search/headerDrawerStats90d180d365d", r -> stats(st, r));
        s.api("list/keywords", r -> keywords(st, r.param("field")));
        // search/loadSearch?cd_SearchID= : a shared search, whoever saved it
        s.api("search/loadSearch", r -> {
            JsonObject ss = st.savedSearches.get((int) Store.num(r.param("cd_SearchID")));
            if (ss == null) {
                throw ApiServer.ApiError.message(404, "Search not found.");
            }
            return ss.deepCopy();
        });
    }

    /** {count, criteria, listings (at most MAX_RESULTS), bubbles (when the matches exceed MAX_RESULTS)}. */
    static JsonObject search(Store st, Req r) throws ApiServer.ApiError {
        JsonObject user = r.user();
        List<JsonObject> found = match(st, r, false);
        sort(st, found, r);
        int max = (int) Store.num(r.param("MAX_RESULTS"));
        if (max <= 0) {
            max = (int) Store.num(st.site, "MAX_RESULTS");
        }
        if (max <= 0) {
            max = found.size();
        }
        JsonArray rows = new JsonArray();
        for (int i = 0; i < found.size() && i < max; i++) {
            rows.add(row(st, found.get(i), user));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", found.size());
        o.addProperty("criteria", criteria(st, r));
        o.add("listings", rows);
        o.add("bubbles", found.size() > max ? bubbles(found, r) : new JsonArray());
        return o;
    }

    /** Listings matching the request's bounds, polygon and criteria (any status if anyStatus). */
    public static List<JsonObject> match(Store st, Req r, boolean anyStatus) {
        double[] poly = polygon(r.param("POLYGON"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : st.listings) {
            double lat = Store.num(l, "LL_RES_LAT");
            double lon = Store.num(l, "LL_RES_LONG");
            if (!inRange(lat, r.param("LL_RES_LAT_LOW"), r.param("LL_RES_LAT_HIGH"))
                    || !inRange(lon, r.param("LL_RES_LONG_LOW"), r.param("LL_RES_LONG_HIGH"))
                    || (poly != null && !inside(poly, lat, lon))) {
                continue;
            }
            boolean ok = true;
            for (JsonElement e : st.menu(MENU)) {
                JsonArray row = e.getAsJsonArray();
                String field = row.get(1).getAsString();
                String type = row.get(3).getAsString();
                String v = r.param(field).trim();
                if (v.isEmpty() || type.equals("SORT") || (anyStatus && field.equals("L_LISTINGSTATUS"))) {
                    continue;
                }
                if (!test(l, field, type, v)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(l);
            }
        }
        return out;
    }

    private static boolean inRange(double x, String low, String high) {
        double lo = Store.num(low);
        double hi = Store.num(high);
        return (Double.isNaN(lo) || x >= lo) && (Double.isNaN(hi) || x <= hi);
    }

    /** "lat,lon,lat,lon,..." → {lat0, lon0, lat1, lon1, ...}; null unless 3 points or more. */
    private static double[] polygon(String s) {
        String[] p = s.trim().isEmpty() ? new String[0] : s.split(",");
        if (p.length < 6 || p.length % 2 != 0) {
            return null;
        }
        double[] d = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            d[i] = Store.num(p[i]);
            if (Double.isNaN(d[i])) {
                return null;
            }
        }
        return d;
    }

    /** Even-odd ray casting. */
    private static boolean inside(double[] poly, double lat, double lon) {
        boolean in = false;
        int n = poly.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double yi = poly[2 * i], xi = poly[2 * i + 1], yj = poly[2 * j], xj = poly[2 * j + 1];
            if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /** One criterion by its menu type; a field whose base is not a listing key filters nothing. */
    static boolean test(JsonObject l, String field, String type, String v) {
        switch (type) {
            case "KEYWORDTEXT":
                String text = (Store.str(l, "FEATURES") + " " + Store.str(l, "REMARKS") + " "
                        + Store.str(l, "L_LISTINGADDR1")).toLowerCase(Locale.US);
                for (String w : v.toLowerCase(Locale.US).split("[\\s,]+")) {
                    if (!w.isEmpty() && !text.contains(w)) {
                        return false;
                    }
                }
                return true;
            case "TEXT":
                return Store.str(l, field).toLowerCase(Locale.US).contains(v.toLowerCase(Locale.US));
            case "MULTILIST":
                return Arrays.asList(v.split("\\|")).contains(Store.str(l, field));
            default: // LIST, GROUPED, DATE
                int dir = field.endsWith("_LOW") ? 1 : field.endsWith("_HIGH") ? -1 : 0;
                String key = dir == 0 ? field : field.substring(0, field.lastIndexOf('_'));
                if (!l.has(key)) {
                    return true;
                }
                String have = Store.str(l, key);
                if (dir == 0) {
                    return have.equalsIgnoreCase(v);
                }
                if (type.equals("DATE")) {
                    LocalDate a = Store.date(have);
                    LocalDate b = Store.date(v);
                    if (b == null || a == null) {
                        return b == null;
                    }
                    return dir > 0 ? !a.isBefore(b) : !a.isAfter(b);
                }
                double a = Store.num(have);
                double b = Store.num(v);
                if (Double.isNaN(b)) {
                    return true;
                }
                return !Double.isNaN(a) && (dir > 0 ? a >= b : a <= b);
        }
    }

    /** Orders by the SORT criterion "<listing key> ASC|DESC" (numbers as numbers). */
    static void sort(Store st, List<JsonObject> list, Req r) {
        String v = "";
        for (JsonElement e : st.menu(MENU)) {
            JsonArray row = e.getAsJsonArray();
            if (row.get(3).getAsString().equals("SORT")) {
                v = r.param(row.get(1).getAsString()).trim();
            }
        }
        if (v.isEmpty()) {
            return;
        }
        String[] p = v.split("\\s+");
        final String key = p[0];
        boolean desc = p.length > 1 && p[p.length - 1].equalsIgnoreCase("DESC");
        Comparator<JsonObject> c = (a, b) -> {
            double x = Store.num(a, key);
            double y = Store.num(b, key);
            if (!Double.isNaN(x) || !Double.isNaN(y)) {
                return Double.compare(x, y);
            }
            return Store.str(a, key).compareTo(Store.str(b, key));
        };
        list.sort(desc ? c.reversed() : c);
    }

    /** Matches grouped on a grid of about 80 dp (from "resolution", degrees of longitude per dp). */
    static JsonArray bubbles(List<JsonObject> found, Req r) {
        double cell = Store.num(r.param("resolution")) * 80;
        if (!(cell > 0)) {
            double w = Store.num(r.param("LL_RES_LONG_HIGH")) - Store.num(r.param("LL_RES_LONG_LOW"));
            cell = w > 0 ? w / 5 : 0.01;
        }
        Map<String, double[]> cells = new LinkedHashMap<>();
        for (JsonObject l : found) {
            double lat = Store.num(l, "LL_RES_LAT");
            double lon = Store.num(l, "LL_RES_LONG");
            double[] c = cells.computeIfAbsent(Math.floor(lon / cell) + ":" + Math.floor(lat / cell), k -> new double[3]);
            c[0] += lat;
            c[1] += lon;
            c[2]++;
        }
        JsonArray out = new JsonArray();
        for (double[] c : cells.values()) {
            JsonObject b = new JsonObject();
            b.addProperty("latitude", c[0] / c[2]);
            b.addProperty("longitude", c[1] / c[2]);
            b.addProperty("count", (int) c[2]);
            out.add(b);
        }
        return out;
    }

    /** Human-readable criteria, "<BR>" between items, e.g. "Status: Active<BR>Beds: 3+". */
    public static String criteria(Store st, Req r) {
        List<String> parts = new ArrayList<>();
        for (JsonElement e : st.menu(MENU)) {
            JsonArray row = e.getAsJsonArray();
            String type = row.get(3).getAsString();
            String v = r.param(row.get(1).getAsString()).trim();
            if (v.isEmpty() || type.equals("SORT")) {
                continue;
            }
            String label = v;
            if (type.equals("MULTILIST")) {
                List<String> labels = new ArrayList<>();
                for (String x : v.split("\\|")) {
                    labels.add(optionLabel(row, x));
                }
                label = String.join(", ", labels);
            } else if (type.equals("DATE")) {
                LocalDate d = Store.date(v);
                label = d == null ? v : d.format(US_DATE);
            } else if (type.equals("LIST") || type.equals("GROUPED")) {
                label = optionLabel(row, v);
            }
            parts.add(row.get(0).getAsString() + ": " + label);
        }
        if (!r.param("POLYGON").trim().isEmpty()) {
            parts.add("Drawn area");
        }
        return parts.isEmpty() ? "All listings" : String.join("<BR>", parts);
    }

    private static String optionLabel(JsonArray row, String v) {
        if (row.size() > 4) {
            for (JsonElement o : row.get(4).getAsJsonArray()) {
                if (o.getAsJsonArray().get(1).getAsString().equals(v)) {
                    return o.getAsJsonArray().get(0).getAsString();
                }
            }
        }
        return v;
    }

    public static String money(double v) {
        return String.format(Locale.US, "$%,d", Math.round(v));
    }

    static String usDate(String iso) {
        LocalDate d = Store.date(iso);
        return d == null ? "" : d.format(US_DATE);
    }

    /** A listing as the search list, gallery and pins read it (favourite/tracker state of the user). */
    public static JsonObject row(Store st, JsonObject l, JsonObject user) {
        JsonObject o = new JsonObject();
        String id = Store.str(l, "L_CD_MLS");
        String mls = Store.str(l, "L_MLS_NUMBER");
        String status = Store.str(l, "L_LISTINGSTATUS");
        String type = Store.str(l, "PROPERTY_TYPE");
        String building = Store.str(l, "LS_NM_BUILDING");
        String addr = Store.str(l, "L_LISTINGADDR1");
        boolean sold = status.equals("Sold");
        double price = Store.num(l, "L_LISTING_PRICE_UNFORMATTED");
        double sale = Store.num(l, "LSALE_AMT_SALE_PRICE_UNFORMATTED");
        int beds = (int) Store.num(l, "BEDS");
        double baths = Store.num(l, "BATHS");
        int sqft = (int) Store.num(l, "SQFT");
        int built = (int) Store.num(l, "YEAR_BUILT");

        o.addProperty("L_CD_MLS", id);
        o.addProperty("cd_MLS", id);
        o.addProperty("L_MLS_NUMBER", mls);
        o.addProperty("LL_RES_LAT", Store.num(l, "LL_RES_LAT"));
        o.addProperty("LL_RES_LONG", Store.num(l, "LL_RES_LONG"));
        o.addProperty("L_LISTINGSTATUS", status);
        o.addProperty("sign", sold ? "sold" : "active");
        o.addProperty("L_LISTING_PRICE_UNFORMATTED", Math.round(price));
        o.addProperty("L_LISTING_PRICE", money(price));
        o.addProperty("UNFORMATTED_PRICE", Math.round(price));
        o.addProperty("FORMATTED_PRICE", money(price));
        if (sold) {
            o.addProperty("LSALE_AMT_SALE_PRICE_UNFORMATTED", Math.round(sale));
            o.addProperty("LSALE_AMT_SALE_PRICE", money(sale));
        }
        o.addProperty("L_LISTINGADDR1", addr);
        o.addProperty("L_LISTINGCITY", Store.str(l, "L_LISTINGCITY"));
        o.addProperty("HEADER", addr + ", " + Store.str(l, "L_LISTINGCITY") + ", " + Store.str(l, "L_CD_STATE") + " " + Store.str(l, "L_ZIP"));
        String rooms = type.equals("Land") ? "Building lot"
                : beds + (beds == 1 ? " Bed, " : " Beds, ") + (baths == Math.floor(baths) ? String.valueOf((int) baths) : String.valueOf(baths)) + (baths == 1 ? " Bath" : " Baths");
        o.addProperty("MAP_TITLE", addr);
        o.addProperty("MAP_SUBTITLE", money(sold ? sale : price) + " - " + rooms);
        o.addProperty("LINE1", rooms);
        o.addProperty("LINE2", (sqft > 0 ? String.format(Locale.US, "%,d Sq Ft", sqft) : "") + (built > 0 ? (sqft > 0 ? " | " : "") + "Built " + built : ""));
        o.addProperty("LINE3", type + (building.isEmpty() ? "" : " | " + building));
        o.addProperty("LINE4", Store.str(l, "NEIGHBORHOOD") + (sold ? " | Sold " + usDate(Store.str(l, "SOLD_DATE")) : " | Listed " + usDate(Store.str(l, "LIST_DATE"))));
        if (type.equals("Condo") && !building.isEmpty()) {
            o.addProperty("LA_TP_IMPROVEMENT", "1");
            o.addProperty("LS_NM_BUILDING", building);
        }
        String openHouse = Store.str(l, "L_IND_OPENHOUSE").equals("Y") ? Store.str(l, "OPENHOUSE") : "";
        if (!openHouse.isEmpty()) {
            o.addProperty("INFORMATION_LINE", "Open House: " + openHouse);
        }
        // badge: sold / pending / new (listed within 30 days) / open house
        LocalDate listed = Store.date(Store.str(l, "LIST_DATE"));
        String[] badge = null;
        if (sold) {
            badge = new String[] {"#757575", "Sold", usDate(Store.str(l, "SOLD_DATE"))};
        } else if (status.equals("Pending")) {
            badge = new String[] {"#F9A825", "Pending", usDate(Store.str(l, "LIST_DATE"))};
        } else if (listed != null && ChronoUnit.DAYS.between(listed, st.asOf) <= 30) {
            badge = new String[] {"#2E7D32", "New", usDate(Store.str(l, "LIST_DATE"))};
        } else if (!openHouse.isEmpty()) {
            badge = new String[] {"#1E6BB8", "Open House", openHouse};
        }
        if (badge != null) {
            o.addProperty("OVERLAY1COLOR", badge[0]);
            o.addProperty("OVERLAY1LABEL", badge[1]);
            o.addProperty("OVERLAY1VALUE", badge[2]);
            o.addProperty("GALLERYOVERLAYCOLOR", badge[0]);
            o.addProperty("GALLERYOVERLAYLABEL", badge[1]);
        }
        o.addProperty("PHOTO", st.base + "/photos/" + mls + "at.jpg");
        o.addProperty("LP_PHOTO_URL", st.photoRoot());
        o.addProperty("LSEARCH_NO_PHOTOS", l.getAsJsonArray("PHOTOS").size());
        if (user != null) {
            String who = Store.str(user, "cd_Contact");
            if (st.favorites(who).contains(id)) {
                o.addProperty("ISFAVORITE", "YES");
            }
            JsonObject tracker = st.priceTrackers(who).get(id);
            if (tracker != null) {
                o.addProperty("priceTracker", "Price tracker: " + money(Store.num(tracker, "PT")));
            }
        }
        return o;
    }

    /** Market stats of the matches (any status) over the last 90, 180 and 365 days of the data. */
    static JsonObject stats(Store st, Req r) {
        List<JsonObject> found = match(st, r, true);
        String[] labels = {"New Listings", "Homes Sold", "Pending", "Avg List Price", "Median List Price",
                "Avg Sold Price", "Median Sold Price", "Lowest Sold Price", "Highest Sold Price",
                "Avg Sold $/Sq Ft", "Sold / List Price", "Avg Days on Market"};
        int[] days = {90, 180, 365};
        String[][] cells = new String[labels.length][days.length];
        for (int c = 0; c < days.length; c++) {
            LocalDate from = st.asOf.minusDays(days[c]);
            List<Double> listPrices = new ArrayList<>();
            List<Double> soldPrices = new ArrayList<>();
            int pending = 0;
            double perSqft = 0, sqftCount = 0, soldSum = 0, askedSum = 0, domSum = 0;
            for (JsonObject l : found) {
                LocalDate listed = Store.date(Store.str(l, "LIST_DATE"));
                LocalDate soldOn = Store.date(Store.str(l, "SOLD_DATE"));
                if (listed != null && !listed.isBefore(from)) {
                    listPrices.add(Store.num(l, "L_LISTING_PRICE_UNFORMATTED"));
                    if (Store.str(l, "L_LISTINGSTATUS").equals("Pending")) {
                        pending++;
                    }
                }
                if (Store.str(l, "L_LISTINGSTATUS").equals("Sold") && soldOn != null && !soldOn.isBefore(from)) {
                    double sale = Store.num(l, "LSALE_AMT_SALE_PRICE_UNFORMATTED");
                    soldPrices.add(sale);
                    soldSum += sale;
                    askedSum += Store.num(l, "L_LISTING_PRICE_UNFORMATTED");
                    if (Store.num(l, "SQFT") > 0) {
                        perSqft += sale / Store.num(l, "SQFT");
                        sqftCount++;
                    }
                    if (listed != null) {
                        domSum += ChronoUnit.DAYS.between(listed, soldOn);
                    }
                }
            }
            int n = soldPrices.size();
            Collections.sort(listPrices);
            Collections.sort(soldPrices);
            cells[0][c] = String.valueOf(listPrices.size());
            cells[1][c] = String.valueOf(n);
            cells[2][c] = String.valueOf(pending);
            cells[3][c] = listPrices.isEmpty() ? "-" : money(sum(listPrices) / listPrices.size());
            cells[4][c] = listPrices.isEmpty() ? "-" : money(median(listPrices));
            cells[5][c] = n == 0 ? "-" : money(soldSum / n);
            cells[6][c] = n == 0 ? "-" : money(median(soldPrices));
            cells[7][c] = n == 0 ? "-" : money(soldPrices.get(0));
            cells[8][c] = n == 0 ? "-" : money(soldPrices.get(n - 1));
            cells[9][c] = sqftCount == 0 ? "-" : money(perSqft / sqftCount);
            cells[10][c] = n == 0 ? "-" : String.format(Locale.US, "%.1f%%", 100 * soldSum / askedSum);
            cells[11][c] = n == 0 ? "-" : String.valueOf(Math.round(domSum / n));
        }
        JsonObject o = new JsonObject();
        o.addProperty("Header1", "90 Days");
        o.addProperty("Header2", "180 Days");
        o.addProperty("Header3", "365 Days");
        JsonArray rows = new JsonArray();
        for (int i = 0; i < labels.length; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("label", labels[i]);
            row.addProperty("first", cells[i][0]);
            row.addProperty("second", cells[i][1]);
            row.addProperty("third", cells[i][2]);
            rows.add(row);
        }
        o.add("statistics", rows);
        return o;
    }

    private static double sum(List<Double> l) {
        double s = 0;
        for (double d : l) {
            s += d;
        }
        return s;
    }

    private static double median(List<Double> sorted) {
        int n = sorted.size();
        return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
    }

    /** {"keywords": [...]}: features for a KEYWORDTEXT field, else the field's values; most used first. */
    static JsonObject keywords(Store st, String field) {
        boolean keywordField = false;
        for (JsonElement e : st.menu(MENU)) {
            JsonArray row = e.getAsJsonArray();
            if (row.get(1).getAsString().equals(field) && row.get(3).getAsString().equals("KEYWORDTEXT")) {
                keywordField = true;
            }
        }
        final Map<String, Integer> count = new HashMap<>();
        for (JsonObject l : st.listings) {
            if (keywordField) {
                for (JsonElement f : l.getAsJsonArray("FEATURES")) {
                    count.merge(f.getAsString(), 1, Integer::sum);
                }
            } else if (!Store.str(l, field).isEmpty()) {
                count.merge(Store.str(l, field), 1, Integer::sum);
            }
        }
        List<String> words = new ArrayList<>(count.keySet());
        words.sort((a, b) -> count.get(a).equals(count.get(b)) ? a.compareTo(b) : count.get(b) - count.get(a));
        JsonArray a = new JsonArray();
        for (String w : words) {
            a.add(w);
        }
        JsonObject o = new JsonObject();
        o.add("keywords", a);
        return o;
    }
}
