/*
 * The replacement for the app's API server (stubs/server): the data (loaded from
 * stubs/server/data/*.json, each file {"_about": ..., "<name>": content}) and the in-memory state
 * of one run: accounts/contacts, favourites, price trackers, saved searches, notifications and
 * notification tokens. Helpers for reading gson objects and for picture URLs.
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Store {
    public final String base;
    public final JsonObject site;
    public final JsonObject mortgage;
    public final JsonObject lists;
    public final JsonObject company;
    public final List<JsonObject> listings = new ArrayList<>();
    public final List<JsonObject> agents = new ArrayList<>();
    public final List<JsonObject> offices = new ArrayList<>();
    /** Places for the Google Places stand-ins (GoogleApi). */
    public final List<JsonObject> places = new ArrayList<>();
    /** The newest date in the listings: "today" for the data (stats windows, "new" badges). */
    public final LocalDate asOf;

    // --- state of the run ---
    /** cd_Contact → account (email, hashedPass, CC_FIRSTNAME, ..., cd_Agent). */
    public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** cd_Contact → favourite L_CD_MLS. */
    public final Map<String, Set<String>> favorites = new HashMap<>();
    /** cd_Contact → L_CD_MLS → tracker {PT, LT_CD_KEY, ...}. */
    public final Map<String, Map<String, JsonObject>> priceTrackers = new HashMap<>();
    /** MS_CD_SEARCHID → saved search (MS_* keys, MS_CD_CONTACT = owner). */
    public final Map<Integer, JsonObject> savedSearches = new LinkedHashMap<>();
    public final List<JsonObject> searchNotifications = new ArrayList<>();
    public final List<JsonObject> favoriteNotifications = new ArrayList<>();
    /** Requests for information or a showing (DetailApi web leads). */
    public final List<JsonObject> webLeads = new ArrayList<>();
    /** cd_Contact (or "" when logged out) → notification token. */
    public final Map<String, String> notificationTokens = new HashMap<>();
    private int lastId = 5000;

    public Store(File dir, String base) throws IOException {
        this.base = base;
        site = load(dir, "site", "config").getAsJsonObject();
        mortgage = load(dir, "mortgage", "mortgage").getAsJsonObject();
        lists = load(dir, "lists", "lists").getAsJsonObject();
        company = load(dir, "company", "company").getAsJsonObject();
        addAll(listings, load(dir, "listings", "listings"));
        addAll(agents, load(dir, "agents", "agents"));
        addAll(offices, load(dir, "offices", "offices"));
        addAll(places, load(dir, "places", "places"));
        LocalDate d = LocalDate.MIN;
        for (JsonObject l : listings) {
            for (String k : new String[] {"LIST_DATE", "SOLD_DATE"}) {
                LocalDate x = date(str(l, k));
                if (x != null && x.isAfter(d)) {
                    d = x;
                }
            }
        }
        asOf = d;
        List<JsonObject> seeded = new ArrayList<>();
        addAll(seeded, load(dir, "accounts", "accounts"));
        for (JsonObject a : seeded) {
            a.addProperty("hashedPass", hashPass(str(a, "email"), str(a, "password")));
            a.remove("password");
            accounts.put(str(a, "cd_Contact"), a);
        }
    }

    private static JsonElement load(File dir, String file, String key) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, file + ".json").toPath()), StandardCharsets.UTF_8);
        return JsonParser.parseString(text).getAsJsonObject().get(key);
    }

    private static void addAll(List<JsonObject> to, JsonElement array) {
        for (JsonElement e : array.getAsJsonArray()) {
            to.add(e.getAsJsonObject());
        }
    }

    public synchronized int nextId() {
        return ++lastId;
    }

    // --- accounts ---

    /** The password hash the server hands out as hashedPass: hex SHA-256 of "lower(email):password". */
    public static String hashPass(String email, String password) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest((email.trim().toLowerCase(Locale.US) + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : h) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public JsonObject account(String cdContact) {
        return accounts.get(cdContact);
    }

    public JsonObject accountByEmail(String email) {
        for (JsonObject a : accounts.values()) {
            if (str(a, "email").equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    /** Adds an account (needs email and password); sets cd_Contact and hashedPass. */
    public JsonObject addAccount(JsonObject a, String password) {
        a.addProperty("cd_Contact", String.valueOf(nextId()));
        a.addProperty("hashedPass", hashPass(str(a, "email"), password));
        accounts.put(str(a, "cd_Contact"), a);
        return a;
    }

    public Set<String> favorites(String cdContact) {
        return favorites.computeIfAbsent(cdContact, k -> new LinkedHashSet<>());
    }

    public Map<String, JsonObject> priceTrackers(String cdContact) {
        return priceTrackers.computeIfAbsent(cdContact, k -> new LinkedHashMap<>());
    }

    // --- data look-ups ---

    public JsonObject listing(String cdMls) {
        return find(listings, "L_CD_MLS", cdMls);
    }

    public JsonObject agent(String cdAgent) {
        return find(agents, "A_CD_AGENT", cdAgent);
    }

    public JsonObject office(String cdOffice) {
        return find(offices, "O_CD_OFFICE", cdOffice);
    }

    public static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (str(o, key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** Rows [display, field, default, type, options] of a criteria menu, or null. */
    public JsonArray menu(String name) {
        JsonElement e = lists.get(name);
        return e == null ? null : e.getAsJsonArray();
    }

    /** URL of a plain placeholder picture of one colour ("#RRGGBB" or "RRGGBB"). */
    public String img(String colour) {
        return base + "/img/" + colour.replace("#", "").toLowerCase(Locale.US) + ".png";
    }

    /** Host and path of a listing's photos without the scheme (the app's LP_PHOTO_URL). */
    public String photoRoot() {
        return base.substring("http://".length()) + "/photos/";
    }

    // --- gson helpers ---

    public static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** Number of a key (numbers or numeric strings), NaN when absent or not a number. */
    public static double num(JsonObject o, String k) {
        return num(str(o, k));
    }

    public static double num(String s) {
        try {
            return s.trim().isEmpty() ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A date as yyyy-MM-dd, MM/dd/yyyy or epoch milliseconds; null when none of these. */
    public static LocalDate date(String s) {
        s = s.trim();
        try {
            if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return LocalDate.parse(s.substring(0, 10));
            }
            if (s.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
                String[] p = s.split("/");
                return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            }
            if (s.matches("-?\\d{6,}")) {
                return java.time.Instant.ofEpochMilli(Long.parseLong(s)).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
