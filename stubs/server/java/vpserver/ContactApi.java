/*
 * The replacement for the app's API server (stubs/server): the account area's paths for the
 * logged-in user (x-app-userid / x-app-secret). contact/*: the My Account river with its counts,
 * contact details as edit cells (phones, e-mails, addresses kept on the account) and their save,
 * saved searches, favourites, price trackers, an agent's listings (connect/agentListingsCells) and
 * the search / favourite notifications; savedSearch/getCountsForSavedSearch, changesSinceDaysBack
 * (computed from the listings as of Store.asOf), deleteSearch, addPreviousReleaseSearches;
 * favorites/addFavoritesBulk, updatePriceTracker, removePriceTracker.
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static vpserver.AccountApi.c;

/**
 * Serves the logged-in user's account area from Store state: the My Account river, contact
 * details, saved searches, favorites, price trackers and notifications. Most handlers begin with
 * r.needUser and filter shared Store collections by the account's cd_Contact. rows seeds the
 * account's phones, emails and addresses on first use, detail renders them as edit cells, and
 * saveContactV2 replaces them with the posted rows that have a value, new phones and addresses
 * getting ids from st.nextId. match filters listings by a saved search's lat/long bounds and
 * SearchApi.MENU criteria; the count and changes paths reuse it, the latter measuring days back
 * from st.asOf.
 */
public class ContactApi {
    static final String[][] PHONE_TYPES = {{"MOBILE", "Mobile"}, {"HOME", "Home"}, {"WORK", "Work"}, {"FAX", "Fax"}};
    static final String[][] EMAIL_TYPES = {{"HOME", "Home"}, {"WORK", "Work"}, {"OTHER", "Other"}};
    static final String[][] ADDRESS_TYPES = {{"HOME", "Home"}, {"WORK", "Work"}, {"MAILING", "Mailing"}};

    public static void register(ApiServer s) {
        final Store st = s.store;

        s.api("contact/refreshContactSimpleRiver", r -> {
            JsonObject u = r.needUser();
            String me = Store.str(u, "cd_Contact");
            JsonArray cells = new JsonArray();
            cells.add(c("C", "PAConnectionTableViewCell", "L1", "**" + Store.str(u, "CC_FIRSTNAME") + " " + Store.str(u, "CC_LASTNAME") + "**", "FS", "20"));
            river(cells, "Saved Searches", searches(st, me).size(), "searchesClicked:");
            river(cells, "Favorites", st.favorites(me).size(), "favoritesClicked:");
            river(cells, "Price Trackers", st.priceTrackers(me).size(), "priceTrackersClicked:");
            river(cells, "Search Notifications", mine(st.searchNotifications, "MSSN_CD_CONTACT", me).size(), "notificationsClicked:");
            river(cells, "Favorite Notifications", mine(st.favoriteNotifications, "MSFN_CD_CONTACT", me).size(), "favoriteNotificationsClicked:");
            river(cells, "My Details", -1, "settingsClicked:");
            return wrap("CONNECTIONCELLS", wrap("CELLS", cells));
        });

        // --- contact details ---
        s.api("contact/contactDetailWithCellDefinition", r -> detail(r.needUser()));
        s.api("contact/contactLists", r -> {
            JsonObject o = new JsonObject();
            o.add("LIST_CM_PHONE", list(PHONE_TYPES));
            o.add("LIST_CM_EMAIL", list(EMAIL_TYPES));
            o.add("LIST_CM_ADDRESS_TYPES", list(ADDRESS_TYPES));
            return o;
        });
        s.api("contact/addPhoneCell", r -> phoneCell(c("CP_TYPE", "MOBILE"), true));
        s.api("contact/addAddressCell", r -> addressCell(c("TYPE", "HOME"), true));
        s.api("contact/deleteAddress", r -> {
            JsonObject u = r.needUser();
            Iterator<JsonElement> it = rows(u, "addresses").iterator();
            while (it.hasNext()) {
                if (Store.str(it.next().getAsJsonObject(), "CADDR_CD_ADDRESS").equals(r.param("cd_Address"))) {
                    it.remove();
                    return new JsonObject();
                }
            }
            throw ApiServer.ApiError.message(404, "No such address.");
        });
        // context = JSON of the postBack: CC_FIRSTNAME, CC_LASTNAME, phones, emails, addresses, extras
        s.api("contact/saveContactV2", r -> {
            JsonObject u = r.needUser();
            JsonObject p = JsonParser.parseString(r.param("context")).getAsJsonObject();
            if (Store.str(p, "CC_FIRSTNAME").trim().isEmpty() || Store.str(p, "CC_LASTNAME").trim().isEmpty()) {
                JsonObject e = detail(u);
                e.addProperty("E", 310);
                e.addProperty("M", "Please enter your first and last name.");
                return e;
            }
            u.addProperty("CC_FIRSTNAME", Store.str(p, "CC_FIRSTNAME").trim());
            u.addProperty("CC_LASTNAME", Store.str(p, "CC_LASTNAME").trim());
            u.add("phones", keep(st, p, "phones", "CP_NUMBER", "CP_CD_PHONE"));
            u.add("emails", keep(st, p, "emails", "CE_EMAIL", null));
            u.add("addresses", keep(st, p, "addresses", "ADDRESS", "CADDR_CD_ADDRESS"));
            return detail(u);
        });

        // --- saved searches ---
        s.api("contact/savedSearchCells", r -> {
            JsonObject u = r.needUser();
            JsonArray cells = new JsonArray();
            for (JsonObject ss : searches(st, Store.str(u, "cd_Contact"))) {
                String id = Store.str(ss, "MS_CD_SEARCHID");
                cells.add(c("C", "VPSavedSearchesCell", "N", Store.str(ss, "MS_NM_SEARCH"),
                        "S", Store.str(u, "CC_FIRSTNAME") + " " + Store.str(u, "CC_LASTNAME"),
                        "D", Store.str(ss, "MS_DS_SEARCHDISPLAY"), "DT", "Delete", "cd_SearchID", id,
                        "enc_site", enc(Store.str(st.site, "SITE")), "enc_cd_SearchID", enc(id),
                        "VA", "didSelectSearchRowWithValues:", "DA", "deleteSearch:", "CC", "searchCounts:"));
            }
            boolean found = cells.size() > 0;
            if (!found) {
                cells.add(c("C", "VPMultilineLabelViewCell", "L", "You have no saved searches."));
            }
            JsonObject o = wrap("CELLS", cells);
            o.addProperty("FOUNDSEARCH", found ? "YES" : "NO");
            return wrap("SAVEDSEARCHES", o);
        });
        s.api("savedSearch/getCountsForSavedSearch", r -> {
            JsonObject ss = search(st, r, "cdSearchID");
            int active = 0, contract = 0, sold = 0, off = 0;
            for (JsonObject l : match(st, ss)) {
                String status = Store.str(l, "L_LISTINGSTATUS");
                if (status.equals("Active")) {
                    active++;
                } else if (status.equals("Pending")) {
                    contract++;
                } else if (status.equals("Sold")) {
                    sold++;
                } else {
                    off++;
                }
            }
            JsonObject o = c("criteria", Store.str(ss, "MS_DS_SEARCHDISPLAY"));
            o.addProperty("active", String.valueOf(active));
            o.addProperty("contract", String.valueOf(contract));
            o.addProperty("sold", String.valueOf(sold));
            o.addProperty("offmarket", String.valueOf(off));
            return o;
        });
        s.api("savedSearch/changesSinceDaysBack", r -> {
            JsonObject u = r.needUser();
            JsonObject ss = search(st, r, "cd_SearchID");
            int days = (int) Store.num(r.param("daysBack"));
            LocalDate since = st.asOf.minusDays(days);
            JsonArray added = new JsonArray(), sold = new JsonArray();
            for (JsonObject l : match(st, ss)) {
                LocalDate listed = Store.date(Store.str(l, "LIST_DATE"));
                LocalDate soldOn = Store.date(Store.str(l, "SOLD_DATE"));
                if (soldOn != null && soldOn.isAfter(since)) {
                    sold.add(SearchApi.row(st, l, u));
                } else if (listed != null && listed.isAfter(since)) {
                    added.add(SearchApi.row(st, l, u));
                }
            }
            JsonArray updates = new JsonArray();
            for (Object[] g : new Object[][] {{"New Listings", added}, {"Sold Listings", sold}}) {
                if (((JsonArray) g[1]).size() > 0) {
                    JsonObject o = c("title", (String) g[0]);
                    o.add("listings", (JsonArray) g[1]);
                    updates.add(o);
                }
            }
            JsonObject o = c("title", Store.str(ss, "MS_NM_SEARCH") + (days == 1 ? ": last 24 hours" : ": last " + days + " days"));
            o.add("listingUpdates", updates);
            return o;
        });
        s.api("savedSearch/deleteSearch", r -> {
            st.savedSearches.remove((int) Store.num(Store.str(search(st, r, "cd_SearchID"), "MS_CD_SEARCHID")));
            return new JsonObject();
        });
        // cd_Contact, searches = JSON array of the old release's searches (criteria fields, MARKET_NAME)
        s.api("savedSearch/addPreviousReleaseSearches", r -> {
            JsonObject u = r.needUser();
            for (JsonElement e : JsonParser.parseString(r.param("searches")).getAsJsonArray()) {
                JsonObject old = e.getAsJsonObject();
                JsonObject pairs = new JsonObject();
                for (Map.Entry<String, JsonElement> kv : old.entrySet()) {
                    if (!kv.getKey().equals("MARKET_NAME") && kv.getValue().isJsonPrimitive()) {
                        pairs.addProperty(kv.getKey(), kv.getValue().getAsString());
                    }
                }
                JsonObject ss = c("MS_NM_SEARCH", Store.str(old, "MARKET_NAME"), "MS_DS_SEARCHNAME", Store.str(old, "MARKET_NAME"),
                        "MS_CD_CONTACT", Store.str(u, "cd_Contact"), "MS_TP_SEARCH", "0", "MS_SOURCE", "previous release",
                        "MS_DT_CREATED", LocalDate.now().format(SearchApi.US_DATE));
                ss.addProperty("MS_CD_SEARCHID", st.nextId());
                ss.add("MS_DS_PARAMETERPAIRS", pairs);
                ss.addProperty("MS_DS_SEARCHDISPLAY", display(st, pairs));
                for (String[] f : SavedSearchApi.FLAGS) {
                    ss.addProperty(f[0], f[2]);
                }
                st.savedSearches.put(ss.get("MS_CD_SEARCHID").getAsInt(), ss);
            }
            return new JsonObject();
        });

        // --- favourites, price trackers, an agent's listings ---
        s.api("favorites/addFavoritesBulk", r -> {
            JsonObject u = r.needUser();
            for (String id : r.param("cd_MLS_List").split(",")) {
                if (st.listing(id.trim()) != null) {
                    st.favorites(Store.str(u, "cd_Contact")).add(id.trim());
                }
            }
            return new JsonObject();
        });
        s.api("contact/favoritesCells", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> ls = new ArrayList<>();
            for (String id : st.favorites(Store.str(u, "cd_Contact"))) {
                ls.add(st.listing(id));
            }
            return listings(st, u, ls, "didSelectFavoriteRowWithValues:", "deleteFavorite:", "You have no favorites.");
        });
        s.api("contact/priceTrackerCells", r -> {
            JsonObject u = r.needUser();
            List<JsonObject> ls = new ArrayList<>();
            for (String id : st.priceTrackers(Store.str(u, "cd_Contact")).keySet()) {
                ls.add(st.listing(id));
            }
            return listings(st, u, ls, "didSelectPriceTrackerRowWithValues:", "deletePriceTracker:", "You have no price trackers.");
        });
        s.api("connect/agentListingsCells", r -> {
            JsonObject u = r.user();
            boolean sold = r.param("SoldListings").equals("true");
            List<JsonObject> ls = new ArrayList<>();
            for (JsonObject l : st.listings) {
                if (Store.str(l, "A_CD_AGENT").equals(r.param("cd_Agent")) && Store.str(l, "L_LISTINGSTATUS").equals("Sold") == sold) {
                    ls.add(l);
                }
            }
            return listings(st, u, ls, "didSelectFavoriteRowWithValues:", "", sold ? "No sold listings." : "No active listings.");
        });
        s.api("favorites/updatePriceTracker", r -> {
            JsonObject u = r.needUser();
            double price = Store.num(r.param("LT_TARGETPRICE"));
            if (Double.isNaN(price) || price <= 0) {
                return c("message", "Enter a target price.");
            }
            for (JsonObject t : st.priceTrackers(Store.str(u, "cd_Contact")).values()) {
                if (Store.str(t, "LT_CD_KEY").equals(r.param("LT_CD_KEY"))) {
                    t.addProperty("PT", String.valueOf(Math.round(price)));
                    return new JsonObject();
                }
            }
            return c("message", "This price tracker no longer exists.");
        });
        s.api("favorites/removePriceTracker", r -> {
            st.priceTrackers(Store.str(r.needUser(), "cd_Contact")).remove(r.param("cd_MLS"));
            return new JsonObject();
        });

        // --- notifications ---
        s.api("contact/fetchActiveNotifications", r -> {
            JsonObject u = r.needUser();
            JsonArray a = new JsonArray();
            for (JsonObject n : mine(st.searchNotifications, "MSSN_CD_CONTACT", Store.str(u, "cd_Contact"))) {
                JsonObject o = new JsonObject();
                int total = 0;
                String single = "";
                String[] counts = {"NEWLISTINGS", "OPENHOUSE", "PRICECHANGE", "STATUSCHANGE", "SOLD"}; // as PushApi.KINDS
                for (int i = 0; i < counts.length; i++) {
                    JsonArray ids = n.getAsJsonArray(PushApi.KINDS[i]);
                    total += ids.size();
                    single = ids.size() > 0 ? ids.get(0).getAsString() : single;
                    o.addProperty("MSSN_JSON" + counts[i] + "LIST_COUNT", ids.size());
                }
                for (String k : new String[] {"MSSN_CD_SEARCHNOTIFICATIONID", "MSS_NM_SEARCH", "MSSN_DT_RUN", "MSSN_DT_LASTVIEWED"}) {
                    o.addProperty(k, Store.str(n, k));
                }
                o.addProperty("MSSN_TOTALCOUNT", total);
                o.addProperty("MSSN_SINGLE_CD_MLS", total == 1 ? single : "");
                a.add(o);
            }
            return wrap("searchNotifications", a);
        });
        s.api("contact/removeActiveNotification", r -> remove(st.searchNotifications, "MSSN_CD_SEARCHNOTIFICATIONID",
                r.param("cd_SearchNotificationID"), "MSSN_CD_CONTACT", r.needUser()));
        s.api("contact/fetchFavoriteNotifications", r -> {
            JsonObject u = r.needUser();
            JsonArray a = new JsonArray();
            for (JsonObject n : mine(st.favoriteNotifications, "MSFN_CD_CONTACT", Store.str(u, "cd_Contact"))) {
                JsonObject o = SearchApi.row(st, st.listing(Store.str(n, "L_CD_MLS")), u);
                for (Map.Entry<String, JsonElement> kv : n.entrySet()) {
                    o.add(kv.getKey(), kv.getValue());
                }
                a.add(o);
            }
            return wrap("favoriteNotifications", a);
        });
        s.api("contact/removeFavoriteNotification", r -> remove(st.favoriteNotifications, "MSFN_CD_FAVORITENOTIFICATIONID",
                r.param("cd_FavoriteNotificationID"), "MSFN_CD_CONTACT", r.needUser()));
    }

    static JsonObject wrap(String key, JsonElement e) {
        JsonObject o = new JsonObject();
        o.add(key, e);
        return o;
    }

    static void river(JsonArray cells, String label, int count, String action) {
        cells.add(c("C", "PAConnectionTableViewCell", "L1", "**" + label + "**" + (count >= 0 ? " (" + count + ")" : ""), "ACC", "1", "VA", action));
    }

    static String enc(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static List<JsonObject> mine(List<JsonObject> list, String key, String me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list) {
            if (Store.str(o, key).equals(me)) {
                out.add(o);
            }
        }
        return out;
    }

    static JsonObject remove(List<JsonObject> list, String key, String id, String owner, JsonObject u) throws ApiServer.ApiError {
        JsonObject n = Store.find(list, key, id);
        if (n == null || !Store.str(n, owner).equals(Store.str(u, "cd_Contact"))) {
            throw ApiServer.ApiError.message(404, "Notification not found.");
        }
        list.remove(n);
        return new JsonObject();
    }

    static List<JsonObject> searches(Store st, String me) {
        return mine(new ArrayList<>(st.savedSearches.values()), "MS_CD_CONTACT", me);
    }

    /** The user's saved search named by the parameter; 404 when there is none. */
    static JsonObject search(Store st, Req r, String param) throws ApiServer.ApiError {
        JsonObject ss = SavedSearchApi.owned(st, r.needUser(), r.param(param));
        if (ss == null) {
            throw ApiServer.ApiError.message(404, "Saved search not found.");
        }
        return ss;
    }

    /** Listings (any status) matching a saved search's MS_DS_PARAMETERPAIRS: bounds and criteria. */
    static List<JsonObject> match(Store st, JsonObject ss) {
        JsonObject p = ss.getAsJsonObject("MS_DS_PARAMETERPAIRS");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : st.listings) {
            boolean ok = within(Store.num(l, "LL_RES_LAT"), p, "LL_RES_LAT") && within(Store.num(l, "LL_RES_LONG"), p, "LL_RES_LONG");
            for (JsonElement e : st.menu(SearchApi.MENU)) {
                JsonArray row = e.getAsJsonArray();
                String field = row.get(1).getAsString();
                String v = Store.str(p, field).trim();
                if (ok && !v.isEmpty() && !row.get(3).getAsString().equals("SORT") && !field.equals("L_LISTINGSTATUS")) {
                    ok = SearchApi.test(l, field, row.get(3).getAsString(), v);
                }
            }
            if (ok) {
                out.add(l);
            }
        }
        return out;
    }

    static boolean within(double x, JsonObject p, String key) {
        double lo = Store.num(p, key + "_LOW"), hi = Store.num(p, key + "_HIGH");
        return (Double.isNaN(lo) || x >= lo) && (Double.isNaN(hi) || x <= hi);
    }

    static String display(Store st, JsonObject pairs) {
        List<String> parts = new ArrayList<>();
        for (JsonElement e : st.menu(SearchApi.MENU)) {
            String v = Store.str(pairs, e.getAsJsonArray().get(1).getAsString());
            if (!v.isEmpty() && !e.getAsJsonArray().get(3).getAsString().equals("SORT")) {
                parts.add(e.getAsJsonArray().get(0).getAsString() + ": " + v);
            }
        }
        return parts.isEmpty() ? "All listings" : String.join(", ", parts);
    }

    static JsonObject listings(Store st, JsonObject u, List<JsonObject> ls, String va, String da, String none) {
        JsonArray cells = new JsonArray();
        for (JsonObject l : ls) {
            JsonObject row = SearchApi.row(st, l, u);
            row.addProperty("enc_site", Store.str(st.site, "SITE"));
            row.addProperty("VA", va);
            row.addProperty("DA", da);
            row.addProperty("SA", "shareListing:");
            JsonObject t = u == null ? null : st.priceTrackers(Store.str(u, "cd_Contact")).get(Store.str(l, "L_CD_MLS"));
            if (t != null) {
                row.addProperty("LT_CD_KEY", Store.str(t, "LT_CD_KEY"));
            }
            cells.add(row);
        }
        if (cells.size() == 0) {
            cells.add(c("C", "VPMultilineLabelViewCell", "L", none));
        }
        JsonObject o = wrap("CELLS", cells);
        o.addProperty("FOUNDPROPERTY", ls.isEmpty() ? "No" : "Yes");
        return wrap("LISTINGS", o);
    }

    // --- contact details ---

    static JsonArray list(String[][] types) {
        JsonArray a = new JsonArray();
        for (String[] t : types) {
            a.add(c("LIST_NAME", t[0], "LIST_VALUE", t[1]));
        }
        return a;
    }

    static String label(String[][] types, String code) {
        for (String[] t : types) {
            if (t[0].equals(code)) {
                return t[1];
            }
        }
        return code;
    }

    /** The account's rows of one kind; the first time from its sign-up e-mail and phone. */
    static JsonArray rows(JsonObject u, String kind) {
        if (!u.has(kind)) {
            JsonArray a = new JsonArray();
            if (kind.equals("emails")) {
                a.add(c("CE_TYPE", "HOME", "CE_EMAIL", Store.str(u, "email")));
            } else if (kind.equals("phones") && !Store.str(u, "CC_PHONE").isEmpty()) {
                a.add(c("CP_CD_PHONE", "1", "CP_TYPE", "MOBILE", "CP_NUMBER", Store.str(u, "CC_PHONE")));
            }
            u.add(kind, a);
        }
        return u.getAsJsonArray(kind);
    }

    /** The posted rows of one kind that have a value; new rows get an id. */
    static JsonArray keep(Store st, JsonObject p, String kind, String value, String id) {
        JsonArray out = new JsonArray();
        if (p.has(kind)) {
            for (JsonElement e : p.getAsJsonArray(kind)) {
                JsonObject o = e.getAsJsonObject();
                if (!Store.str(o, value).trim().isEmpty()) {
                    if (id != null && Store.str(o, id).isEmpty()) {
                        o.addProperty(id, String.valueOf(st.nextId()));
                    }
                    out.add(o);
                }
            }
        }
        return out;
    }

    static JsonObject phoneCell(JsonObject p, boolean focus) {
        JsonObject o = c("EC", "VPCMLabelValueEditCell", "L", label(PHONE_TYPES, Store.str(p, "CP_TYPE")), "LV", Store.str(p, "CP_TYPE"),
                "V", Store.str(p, "CP_NUMBER"), "P", "Phone", "EA", "changePhoneLabel:", "EDA", "deletePhone:",
                "CP_CD_PHONE", Store.str(p, "CP_CD_PHONE"));
        o.addProperty("KTA", 3);
        o.add("KEYS", wrap("phones", c("CP_NUMBER", "V", "CP_TYPE", "LV", "CP_CD_PHONE", "CP_CD_PHONE")));
        if (focus) {
            o.addProperty("RF", "YES");
        }
        return o;
    }

    static JsonObject addressCell(JsonObject a, boolean focus) {
        JsonObject o = c("EC", "VPCMAddressEditCell", "L", label(ADDRESS_TYPES, Store.str(a, "TYPE")), "LV", Store.str(a, "TYPE"),
                "ADDRESS", Store.str(a, "ADDRESS").trim(), "CITY", Store.str(a, "CITY"), "STATE", Store.str(a, "STATE"), "ZIP", Store.str(a, "ZIP"),
                "CADDR_CD_ADDRESS", Store.str(a, "CADDR_CD_ADDRESS"), "EA", "changeAddressLabel:", "EDA", "deleteAddress:");
        o.add("KEYS", wrap("addresses", c("CADDR_CD_ADDRESS", "CADDR_CD_ADDRESS", "ADDRESS", "ADDRESS", "CITY", "CITY",
                "STATE", "STATE", "ZIP", "ZIP", "TYPE", "LV")));
        if (focus) {
            o.addProperty("RF", "YES");
        }
        return o;
    }

    /** The contact as edit cells: names, phones, e-mails, addresses, then change password and log out. */
    static JsonObject detail(JsonObject u) {
        JsonArray sections = new JsonArray();
        JsonArray cells = new JsonArray();
        for (String[] f : new String[][] {{"CC_FIRSTNAME", "First Name"}, {"CC_LASTNAME", "Last Name"}}) {
            JsonObject o = c("EC", "VPCMSingleValueEditCell", "L", f[1], "V", Store.str(u, f[0]));
            o.add("KEYS", c(f[0], "V"));
            cells.add(o);
        }
        sections.add(wrap("CELLS", cells));
        cells = new JsonArray();
        for (JsonElement e : rows(u, "phones")) {
            cells.add(phoneCell(e.getAsJsonObject(), false));
        }
        cells.add(c("EC", "VPCMAddRowCell", "L", "add phone", "EA", "addPhone:"));
        sections.add(wrap("CELLS", cells));
        cells = new JsonArray();
        for (JsonElement e : rows(u, "emails")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject o = c("EC", "VPCMLabelValueEditCell", "L", label(EMAIL_TYPES, Store.str(m, "CE_TYPE")), "LV", Store.str(m, "CE_TYPE"),
                    "V", Store.str(m, "CE_EMAIL"), "P", "Email", "EA", "changeEmailLabel:");
            o.addProperty("KTA", 33);
            o.add("KEYS", wrap("emails", c("CE_EMAIL", "V", "CE_TYPE", "LV")));
            cells.add(o);
        }
        sections.add(wrap("CELLS", cells));
        cells = new JsonArray();
        for (JsonElement e : rows(u, "addresses")) {
            cells.add(addressCell(e.getAsJsonObject(), false));
        }
        cells.add(c("EC", "VPCMAddRowCell", "L", "add address", "EA", "addAddress:"));
        sections.add(wrap("CELLS", cells));
        cells = new JsonArray();
        cells.add(c("EC", "VPSingleButtonTableViewCell", "BT", "Change Password", "BA", "changePassword:"));
        cells.add(c("EC", "VPSingleButtonTableViewCell", "BT", "Log Out", "BA", "logoutClicked:"));
        sections.add(wrap("CELLS", cells));
        JsonObject o = c("cd_Contact", Store.str(u, "cd_Contact"));
        o.add("contactInfo", sections);
        o.add("extras", c("cd_Contact", Store.str(u, "cd_Contact"), "hashedPass", Store.str(u, "hashedPass")));
        return o;
    }
}
