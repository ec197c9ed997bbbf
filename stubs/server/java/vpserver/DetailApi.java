/*
 * The replacement for the app's API server (stubs/server): the listing detail page and what it
 * calls. search/getDetail builds the page (sections of cells, shapes as shared/map/cells-*.md)
 * from a listing, its agent and the user's favourite and price tracker; search/listingHistory is
 * its on-demand section; search/setPriceTracker, search/removePriceTracker;
 * search/getPOICellsFromMapItems (rows for the places a Places nearby search found);
 * connect/loadActiveAgents; connect/loggedInWebLead and connect/notLoggedInWebLead (a request for
 * information or a showing, which finds or creates the contact and is kept in Store.webLeads).
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every route in register is a lambda over one shared Store, so price trackers, new accounts and
 * web leads written by one request are seen by later ones. A missing cd_MLS gives a 404 ApiError.
 * detail turns a listing into an ordered TABLE of sections: each section holds a CELLS array of
 * cell objects built by the cell, columns, title and section helpers. The last section is only a
 * placeholder whose URL names search/listingHistory, which fills it in later. tracker and webLead
 * change the Store and return cells that the app merges in. webLead also reuses AccountApi.login
 * to return the contact's agent branding.
 */
public class DetailApi {
    /** Captions of the photos, by position. */
    static final String[] ROOMS = {"Front", "Living room", "Kitchen", "Bedroom", "Bathroom", "Back yard"};
    /** Categories of the points-of-interest pager: title, Google place type, icon colour. */
    static final String[][] POI_TYPES = {{"Schools", "school", "#5c6bc0"}, {"Restaurants", "restaurant", "#ef6c00"},
        {"Cafes", "cafe", "#8d6e63"}, {"Groceries", "grocery_or_supermarket", "#43a047"}, {"Parks", "park", "#2e7d32"},
        {"Pharmacies", "pharmacy", "#e53935"}, {"Banks", "bank", "#546e7a"}, {"Gyms", "gym", "#8e24aa"}};

    public static void register(ApiServer s) {
        final Store st = s.store;
        s.api("search/getDetail", r -> detail(st, r.user(), listing(st, r)));
        s.api("search/listingHistory", r -> history(listing(st, r)));
        s.api("search/setPriceTracker", r -> tracker(st, r, true));
        s.api("search/removePriceTracker", r -> tracker(st, r, false));
        s.api("search/getPOICellsFromMapItems", r -> poiCells(r.param("jsonParms")));
        s.api("connect/loadActiveAgents", r -> {
            JsonArray agents = new JsonArray();
            for (JsonObject a : st.agents) {
                JsonObject o = a.deepCopy();
                o.addProperty("cd_Agent", Store.str(a, "A_CD_AGENT"));
                agents.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("agents", agents);
            return o;
        });
        s.api("connect/loggedInWebLead", r -> webLead(st, r, r.needUser()));
        s.api("connect/notLoggedInWebLead", r -> webLead(st, r, null));
    }

    static JsonObject listing(Store st, Req r) throws ApiServer.ApiError {
        JsonObject l = st.listing(r.param("cd_MLS"));
        if (l == null) {
            throw ApiServer.ApiError.message(404, "No listing " + r.param("cd_MLS"));
        }
        return l;
    }

    static JsonObject detail(Store st, JsonObject user, JsonObject l) {
        JsonObject row = SearchApi.row(st, l, user);
        String id = Store.str(l, "L_CD_MLS");
        String mls = Store.str(l, "L_MLS_NUMBER");
        String header = Store.str(row, "HEADER");
        double price = Store.num(l, "L_LISTING_PRICE_UNFORMATTED");
        JsonObject agent = st.agent(Store.str(l, "A_CD_AGENT"));
        String who = user == null ? "" : Store.str(user, "cd_Contact");

        JsonObject o = new JsonObject();
        o.addProperty("cd_MLS", id);
        o.addProperty("enc_site", Base64.getEncoder().encodeToString(Store.str(st.site, "SITE").getBytes(StandardCharsets.UTF_8)));
        o.addProperty("HEADER", header);
        o.addProperty("PRICE", String.valueOf(Math.round(price)));
        o.addProperty("TAXES", String.valueOf(Math.round(Store.num(l, "TAXES"))));
        o.addProperty("SHARE_TXT", "Take a look at " + header + ": " + Store.str(row, "MAP_SUBTITLE"));
        JsonArray images = new JsonArray();
        JsonArray descs = new JsonArray();
        for (int i = 0; i < l.getAsJsonArray("PHOTOS").size(); i++) {
            images.add(st.base + "/photos/" + mls + (i < 26 ? String.valueOf((char) ('a' + i)) : "-" + (i + 1)) + "x.jpg");
            descs.add(ROOMS[i % ROOMS.length]);
        }
        o.add("IMAGES", images);
        o.addProperty("CONTACT", "Contact Agent");
        o.addProperty("CBFC", "#FFFFFF");
        JsonObject style = new JsonObject();
        style.addProperty("BG", Store.str(st.site, "NAVBAR_COLOR"));
        style.addProperty("ICT", "#FFFFFF");
        o.add("HEADER_CONTAINER_STYLE", style);
        if (agent != null) {
            o.addProperty("HEADER_PHOTO", st.img(Store.str(agent, "PHOTO_COLOR")));
        }
        JsonArray table = new JsonArray();
        o.add("TABLE", table);

        JsonObject gallery = cell("VPGalleryCell");
        gallery.add("L", images);
        gallery.addProperty("CUR", 0);
        gallery.add("DESCS", descs);
        JsonObject all = cell("VPRightImageLabelTableViewCell");
        all.addProperty("V1", "See all " + images.size() + " photos");
        all.addProperty("I", images.size() > 0 ? images.get(0).getAsString() : "");
        all.addProperty("CH", 40);
        all.addProperty("VA", "proceedToNextViewController");
        table.add(section("PHOTOS", false, gallery, all));

        // price (with the monthly payment the app fills in), favourite, price tracker, open house
        JsonObject priceRow = cell("VPTwoColumnTableViewCell");
        priceRow.addProperty("V1", "**" + SearchApi.money(price) + "**");
        priceRow.addProperty("V2", "Est. <MORT_REPLACEME>/mo");
        priceRow.addProperty("A2", 5);
        priceRow.addProperty("HAS_MORTGAGE", true);
        priceRow.addProperty("A", "jumpToFinanceForm");
        JsonObject fav = cell("VPFixedLeftImageLabelTableViewCell");
        boolean isFav = st.favorites(who).contains(id);
        fav.addProperty("V1", "Favorite");
        fav.addProperty("IS_FAVORITE", isFav ? "YES" : "NO");
        fav.addProperty("IF", "favorite_icon_sel");
        fav.addProperty("INF", "favorite_icon");
        fav.addProperty("I", isFav ? "favorite_icon_sel" : "favorite_icon");
        fav.addProperty("CH", 30);
        fav.addProperty("A", "didTapFavorite");
        JsonObject tracker = trackerRow(user == null ? null : st.priceTrackers(who).get(id));
        double sqft = Store.num(l, "SQFT");
        LocalDate sold = Store.date(Store.str(l, "SOLD_DATE"));
        String[][] sums = {{"Beds", Store.str(l, "BEDS")}, {"Baths", Store.str(l, "BATHS")},
            {"Sq Ft", String.format(Locale.US, "%,d", (long) sqft)}, {"Built", Store.str(l, "YEAR_BUILT")},
            {"$/Sq Ft", sqft > 0 ? SearchApi.money(price / sqft) : ""},
            {"Days Listed", String.valueOf(ChronoUnit.DAYS.between(Store.date(Store.str(l, "LIST_DATE")), sold == null ? st.asOf : sold))}};
        String[] shown = new String[sums.length];
        for (int i = 0; i < sums.length; i++) {
            shown[i] = "**" + (sums[i][1].matches("[$0,]*") ? "-" : sums[i][1]) + "**\n" + sums[i][0];
        }
        JsonObject summary = columns("VPSixColumnTableViewCell", 17, shown); // Gravity.CENTER
        JsonObject main = section("PRICE", false, priceRow, summary, fav, tracker);
        String[] open = openHouse(st, l);
        if (open != null) {
            JsonObject oh = cell("VPOneColumnTableViewCell");
            oh.addProperty("V1", "Open House: " + Store.str(l, "OPENHOUSE") + " (add to calendar)");
            oh.addProperty("A", "didRequestAddToCalendar");
            oh.addProperty("START", open[0]);
            oh.addProperty("FINISH", open[1]);
            oh.addProperty("TITLE", "Open House: " + Store.str(l, "L_LISTINGADDR1"));
            oh.addProperty("NOTES", Store.str(row, "MAP_SUBTITLE"));
            oh.addProperty("LOCATION", header);
            main.getAsJsonArray("CELLS").add(oh);
        }
        JsonObject line = cell("VPLineBreakCell");
        line.addProperty("C", "#CCCCCC");
        line.addProperty("CH", 1);
        main.getAsJsonArray("CELLS").add(line);
        table.add(main);

        List<JsonObject> facts = new ArrayList<>();
        facts.add(title("Property Facts", false));
        String[][] pairs = {{"Status", Store.str(l, "L_LISTINGSTATUS")}, {"Type", Store.str(l, "PROPERTY_TYPE")},
            {"Beds", Store.str(l, "BEDS")}, {"Baths", Store.str(l, "BATHS")}, {"Sq Ft", Store.str(l, "SQFT")},
            {"Year Built", Store.str(l, "YEAR_BUILT")}, {"Neighborhood", Store.str(l, "NEIGHBORHOOD")},
            {"Building", Store.str(l, "LS_NM_BUILDING")}, {"Listed", SearchApi.usDate(Store.str(l, "LIST_DATE"))}, {"MLS #", mls}};
        for (String[] p : pairs) {
            if (!p[1].isEmpty() && !p[1].equals("0")) {
                facts.add(twoColumns(p[0], p[1]));
            }
        }
        double taxes = Store.num(l, "TAXES");
        if (taxes > 0) {
            JsonObject t = columns("VPThreeColumnTableViewCell", 0, "Taxes", SearchApi.money(taxes) + "/yr", SearchApi.money(taxes / 12) + "/mo");
            t.addProperty("A2", 5);
            t.addProperty("A3", 5);
            facts.add(t);
        }
        table.add(section("FACTS", false, facts.toArray(new JsonObject[0])));

        JsonObject remarks = cell("VPMultilineLabelViewCell");
        remarks.addProperty("L", Store.str(l, "REMARKS"));
        JsonObject more = cell("VPOneColumnTableViewCell");
        more.addProperty("V1", "Read the full description");
        more.addProperty("A", "showTextWithViewController");
        more.addProperty("TITLE", Store.str(l, "L_LISTINGADDR1"));
        StringBuilder text = new StringBuilder(Store.str(l, "REMARKS")).append("\n\n**Features**");
        for (JsonElement f : l.getAsJsonArray("FEATURES")) {
            text.append("\n- ").append(f.getAsString());
        }
        more.addProperty("INFOTEXT", text.toString());
        JsonObject features = cell("VPHTMLViewTableViewCell");
        StringBuilder html = new StringBuilder("<b>Features</b><ul>");
        for (JsonElement f : l.getAsJsonArray("FEATURES")) {
            html.append("<li>").append(f.getAsString()).append("</li>");
        }
        features.addProperty("L", html.append("</ul>").toString());
        table.add(section("REMARKS", false, title("Description", false), remarks, features, more));

        JsonObject map = row.deepCopy();
        map.addProperty("N", "VPMapTableViewCell");
        map.addProperty("SELECTED", 0);
        map.addProperty("price", String.valueOf(Math.round(price)));
        table.add(section("MAP", false, map));

        JsonObject walk = cell("VPWalkDirectionsTableViewCell");
        JsonObject drive = cell("VPDriveDirectionsTableViewCell");
        walk.addProperty("A", "walkDirectionsTap");
        drive.addProperty("A", "driveDirectionsTap");
        for (JsonObject d : new JsonObject[] {walk, drive}) {
            d.add("LL_RES_LAT", l.get("LL_RES_LAT"));
            d.add("LL_RES_LONG", l.get("LL_RES_LONG"));
            d.addProperty("BB", Store.str(st.site, "DEFAULT_ICON_TINT"));
        }
        table.add(section("DIRECTIONS", false, walk, drive));

        JsonObject poi = cell("VPPOIMapTableViewCell");
        poi.add("LL_RES_LAT", l.get("LL_RES_LAT"));
        poi.add("LL_RES_LONG", l.get("LL_RES_LONG"));
        JsonArray pois = new JsonArray();
        for (String[] t : POI_TYPES) {
            JsonObject p = new JsonObject();
            p.addProperty("T", t[0]);
            p.addProperty("TC", t[1]);
            p.addProperty("I", st.img(t[2]));
            pois.add(p);
        }
        poi.add("POIS", pois);
        table.add(section("POI", false, title("Nearby", false), poi));

        JsonObject calc = cell("VPInlineMortgageCell");
        calc.addProperty("PRICE", Store.str(o, "PRICE"));
        calc.addProperty("TAXES", Store.str(o, "TAXES"));
        // the loan at the calculator's defaults; the app puts the payment in place of <MORT_REPLACEME>
        double down = Store.num(st.mortgage, "DOWN_PAYMENT_STANDARD");
        JsonObject loan = columns("VPFourColumnTableViewCell", 17, "Down (" + Math.round(down * 100) + "%)\n**" + SearchApi.money(price * down) + "**",
                "Loan\n**" + SearchApi.money(price * (1 - down)) + "**",
                "Rate (" + Store.str(st.mortgage, "MORTGAGE_TERM_DEFAULT") + " yr)\n**" + Store.str(st.mortgage, "MORTGAGE_RATE_DEFAULT") + "%**",
                "Payment\n**<MORT_REPLACEME>**");
        loan.addProperty("HAS_MORTGAGE", true);
        table.add(section("MORTGAGE", true, title("Mortgage Calculator", true), calc, loan));

        if (agent != null) {
            JsonObject a = cell("VPHostAgentContactInfoTableViewCell");
            JsonObject office = st.office(Store.str(agent, "O_CD_OFFICE"));
            a.addProperty("I", st.img(Store.str(agent, "PHOTO_COLOR")));
            a.addProperty("L1", "**" + Store.str(agent, "A_FULLNAME") + "**");
            a.addProperty("L2", Store.str(agent, "A_PRIMARYPHONE"));
            a.addProperty("L3", Store.str(agent, "A_EMAIL"));
            a.addProperty("L4", office == null ? "" : Store.str(office, "O_NM_OFFICE"));
            a.addProperty("VA", "rowMenu");
            a.addProperty("AMT", Store.str(agent, "A_FULLNAME"));
            JsonArray menu = new JsonArray();
            for (String[] m : new String[][] {{"Call", "callAgent"}, {"Email", "emailAgent"}, {"View Profile", "pushAgentDetail"}}) {
                JsonObject item = new JsonObject();
                item.addProperty("AL", m[0]);
                item.addProperty("A", m[1]);
                menu.add(item);
            }
            a.add("AM", menu);
            a.addProperty("cd_Agent", Store.str(agent, "A_CD_AGENT"));
            a.addProperty("phone", Store.str(agent, "A_PRIMARYPHONE"));
            a.addProperty("email", Store.str(agent, "A_EMAIL"));
            JsonObject by = cell("VPFixedRightImageLabelTableViewCell");
            by.addProperty("V1", "Listing courtesy of **" + Store.str(office, "O_NM_OFFICE") + "**");
            by.addProperty("I", st.img(Store.str(office, "PHOTO_COLOR")));
            by.addProperty("CH", 40);
            table.add(section("AGENT", false, title("Listing Agent", false), a, by));
        }

        table.add(contactForm(st, user, l, agent));

        // loaded on demand (search/listingHistory)
        JsonObject history = new JsonObject();
        history.addProperty("ID", "HISTORY");
        history.addProperty("ASYNC", "YES");
        history.addProperty("URL", "search/listingHistory?cd_MLS=" + id);
        history.addProperty("N", "VPOneColumnTableViewCell");
        history.addProperty("BG", "#FFFFFF");
        history.addProperty("V1", "Loading the listing history...");
        table.add(history);
        return o;
    }

    static JsonObject contactForm(Store st, JsonObject user, JsonObject l, JsonObject agent) {
        JsonObject name = edit("Name", "WL_NAME", user == null ? "" : (Store.str(user, "CC_FIRSTNAME") + " " + Store.str(user, "CC_LASTNAME")).trim());
        JsonObject email = edit("Email", "WL_EMAIL", Store.str(user, "email"));
        JsonObject phone = edit("Phone", "WL_PHONE", Store.str(user, "CC_PHONE"));
        phone.addProperty("KTA", 3); // InputType.TYPE_CLASS_PHONE
        JsonObject message = cell("VPSingeValueTextViewEditTableViewCell");
        message.addProperty("L1", "Message");
        message.addProperty("V1", "I would like more information about " + Store.str(l, "L_LISTINGADDR1") + ".");
        message.add("KEYS", keys("WL_MESSAGE", "V1"));
        JsonObject showing = cell("VPCheckBoxTableViewCell");
        showing.addProperty("V1", "I would like to see this home");
        showing.addProperty("A", "toggleShowing");
        showing.addProperty("CHECKED", "NO");
        showing.add("KEYS", keys("IS_SHOWING", "CHECKED"));
        JsonObject pick = cell("VPReadOnlyTextPickerCell");
        pick.addProperty("PH1", "Choose an agent");
        JsonObject chosen = user != null && st.agent(Store.str(user, "cd_Agent")) != null ? st.agent(Store.str(user, "cd_Agent")) : agent;
        if (chosen != null) {
            pick.addProperty("V", Store.str(chosen, "A_FULLNAME"));
            pick.addProperty("V1", Store.str(chosen, "A_CD_AGENT"));
        }
        pick.addProperty("BA", "pickAgent");
        pick.add("KEYS", keys("cd_Agent", "V1"));
        JsonObject send = cell("VPSingleButtonTableViewCell");
        send.addProperty("BT", "Send Request");
        send.addProperty("TC", "YES");
        send.addProperty("FC", "#FFFFFF");
        send.addProperty("BA", "submitWebleadForm");
        send.addProperty("cd_MLS", Store.str(l, "L_CD_MLS"));
        send.add("KEYS", keys("cd_MLS", "cd_MLS"));
        JsonObject s = section("CONTACT", false, title("Request Information or a Showing", false), name, email, phone, message, showing, pick, send);
        JsonObject required = new JsonObject();
        required.addProperty("WL_NAME", "Name");
        required.addProperty("WL_EMAIL", "Email");
        s.add("R", required);
        return s;
    }

    /** The on-demand section: listing and sale events, as a price chart and a table. */
    static JsonObject history(JsonObject l) {
        JsonArray cells = new JsonArray();
        cells.add(title("Listing History", false));
        double listed = Store.num(l, "L_LISTING_PRICE_UNFORMATTED");
        double sqft = Store.num(l, "SQFT");
        JsonObject series = new JsonObject();
        series.addProperty("type", "line");
        series.addProperty("color", "#1E6BB8");
        series.addProperty("lineWidth", 2);
        JsonArray x = new JsonArray();
        JsonArray y = new JsonArray();
        series.add("x", x);
        series.add("y", y);
        JsonObject head = columns("VPFiveColumnTableViewCell", 0, "**Date**", "**Event**", "**Price**", "**Change**", "**$/Sq Ft**");
        JsonObject chart = cell("VPChartTableViewCell");
        chart.addProperty("title", "Price History");
        chart.addProperty("format", "money");
        JsonArray all = new JsonArray();
        all.add(series);
        chart.add("series", all);
        cells.add(chart);
        cells.add(head);
        String[][] events = {{"Listed", Store.str(l, "LIST_DATE"), String.valueOf(listed)},
            {"Sold", Store.str(l, "SOLD_DATE"), Store.str(l, "LSALE_AMT_SALE_PRICE_UNFORMATTED")}};
        for (String[] e : events) {
            LocalDate d = Store.date(e[1]);
            double price = Store.num(e[2]);
            if (d == null) {
                continue;
            }
            x.add(d.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
            y.add(String.valueOf(Math.round(price)));
            cells.add(columns("VPFiveColumnTableViewCell", 0, d.format(DateTimeFormatter.ofPattern("MM/dd/yy")), e[0], SearchApi.money(price),
                    e[0].equals("Listed") ? "" : String.format(Locale.US, "%+.1f%%", (price - listed) * 100 / listed),
                    sqft > 0 ? SearchApi.money(price / sqft) : ""));
        }
        JsonObject o = new JsonObject();
        o.add("CELLS", cells);
        o.addProperty("COLLAPSED", "NO");
        return o;
    }

    /** Sets (a new one, or the one named by ltCdKey) or removes the user's price tracker of a listing. */
    static JsonObject tracker(Store st, Req r, boolean set) throws ApiServer.ApiError {
        JsonObject user = r.needUser();
        String id = listing(st, r).get("L_CD_MLS").getAsString();
        java.util.Map<String, JsonObject> mine = st.priceTrackers(Store.str(user, "cd_Contact"));
        if (!set) {
            mine.remove(id);
            return trackerRow(null);
        }
        double price = Store.num(r.param("price").replace(",", "").replace("$", ""));
        if (Double.isNaN(price) || price <= 0) {
            throw ApiServer.ApiError.message(400, "Enter a target price.");
        }
        JsonObject t = mine.get(id);
        if (t == null || !r.param("ltCdKey").isEmpty() && !r.param("ltCdKey").equals(Store.str(t, "LT_CD_KEY"))) {
            t = new JsonObject();
            t.addProperty("LT_CD_KEY", String.valueOf(st.nextId()));
            t.addProperty("L_CD_MLS", id);
            mine.put(id, t);
        }
        t.addProperty("PT", String.valueOf(Math.round(price)));
        return trackerRow(t);
    }

    /** The price tracker row (also the reply merged into it): PT empty when none is set. */
    static JsonObject trackerRow(JsonObject t) {
        JsonObject o = cell("VPOneColumnTableViewCell");
        o.addProperty("A", "setPriceTracker");
        o.addProperty("PT", t == null ? "" : Store.str(t, "PT"));
        o.addProperty("LT_CD_KEY", t == null ? "" : Store.str(t, "LT_CD_KEY"));
        o.addProperty("V1", t == null ? "Watch the price" : "Price tracker: " + SearchApi.money(Store.num(t, "PT")));
        return o;
    }

    /** jsonParms = {"mapItems": [{name, place_id, address, lat, long, distance (miles)}]} → rows by distance. */
    static JsonObject poiCells(String jsonParms) throws ApiServer.ApiError {
        List<JsonObject> items = new ArrayList<>();
        try {
            for (JsonElement e : JsonParser.parseString(jsonParms).getAsJsonObject().getAsJsonArray("mapItems")) {
                items.add(e.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            throw ApiServer.ApiError.message(400, "Bad jsonParms");
        }
        items.sort((a, b) -> Double.compare(Store.num(a, "distance"), Store.num(b, "distance")));
        JsonArray cells = new JsonArray();
        for (JsonObject p : items) {
            JsonObject c = twoColumns("**" + Store.str(p, "name") + "**\n" + Store.str(p, "address"),
                    String.format(Locale.US, "%.1f mi", Store.num(p, "distance")));
            c.addProperty("A", "rowMenu");
            c.addProperty("place_id", Store.str(p, "place_id"));
            cells.add(c);
        }
        JsonObject o = new JsonObject();
        o.add("CELLS", cells);
        return o;
    }

    /** A request for information (WL_ACTION 2) or a showing (3): finds or creates the contact by email. */
    static JsonObject webLead(Store st, Req r, JsonObject user) throws ApiServer.ApiError {
        String email = r.param("WL_EMAIL").trim();
        boolean loggedOut = user == null;
        if (loggedOut) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw ApiServer.ApiError.message(200, "Enter a valid email address."); // the app shows "message" of a 2xx reply
            }
            user = st.accountByEmail(email);
        }
        if (user == null) {
            user = new JsonObject();
            String[] name = r.param("WL_NAME").trim().split("\\s+", 2);
            user.addProperty("cd_Contact", String.valueOf(st.nextId()));
            user.addProperty("email", email);
            user.addProperty("CC_FIRSTNAME", name[0]);
            user.addProperty("CC_LASTNAME", name.length > 1 ? name[1] : "");
            user.addProperty("CC_PHONE", r.param("WL_PHONE"));
            user.addProperty("cd_Agent", r.param("cd_Agent"));
            st.accounts.put(Store.str(user, "cd_Contact"), user);
        }
        JsonObject agent = st.agent(r.param("cd_Agent"));
        JsonObject lead = new JsonObject();
        for (String k : new String[] {"WL_ACTION", "WL_NAME", "WL_EMAIL", "WL_PHONE", "WL_MESSAGE", "cd_MLS", "cd_Agent"}) {
            lead.addProperty(k, r.param(k));
        }
        lead.addProperty("cd_Contact", Store.str(user, "cd_Contact"));
        st.webLeads.add(lead);
        JsonObject thanks = cell("VPOneColumnTableViewCell");
        thanks.addProperty("V1", "Thank you! " + (agent == null ? "An agent" : Store.str(agent, "A_FULLNAME"))
                + " will contact you " + (r.param("WL_ACTION").equals("3") ? "to set up a showing." : "with more information."));
        JsonObject o = new JsonObject();
        JsonArray cells = new JsonArray();
        cells.add(thanks);
        o.add("CELLS", cells);
        // an account with a password is its owner's to log in with: the lead is kept under it, its cd_Contact not handed out
        if (!loggedOut || Store.str(user, "hashedPass").isEmpty()) {
            o.addProperty("cd_Contact", Store.str(user, "cd_Contact"));
        }
        // the company and agent pages (connect) brand the app with the contact's agent
        JsonObject brand = AccountApi.login(st, user);
        o.addProperty("cd_Agent", Store.str(brand, "cd_Agent"));
        o.addProperty("agentPhoto", Store.str(brand, "agentPhoto"));
        o.addProperty("email", Store.str(brand, "email"));
        return o;
    }

    /** The next date of an open house such as "Sun 2-4pm" from the data's today: {start, finish} as MM/dd/yyyy h:mm a. */
    static String[] openHouse(Store st, JsonObject l) {
        Matcher m = Pattern.compile("(\\w{3}) (\\d+)(am|pm)?-(\\d+)(am|pm)").matcher(Store.str(l, "OPENHOUSE"));
        if (!Store.str(l, "L_IND_OPENHOUSE").equals("Y") || !m.matches()) {
            return null;
        }
        LocalDate d = st.asOf;
        while (!d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US).equals(m.group(1)) && d.isBefore(st.asOf.plusDays(7))) {
            d = d.plusDays(1);
        }
        String day = String.format(Locale.US, "%02d/%02d/%d ", d.getMonthValue(), d.getDayOfMonth(), d.getYear());
        return new String[] {day + m.group(2) + ":00 " + (m.group(3) == null ? m.group(5) : m.group(3)).toUpperCase(Locale.US),
            day + m.group(4) + ":00 " + m.group(5).toUpperCase(Locale.US)};
    }

    static JsonObject cell(String n) {
        JsonObject o = new JsonObject();
        o.addProperty("N", n);
        o.addProperty("BG", "#FFFFFF");
        return o;
    }

    static JsonObject title(String text, boolean collapsed) {
        JsonObject o = cell("VPExpandableTitleCell");
        o.addProperty("V1", "**" + text + "**");
        o.addProperty("A1", 16); // Gravity.CENTER_VERTICAL
        o.addProperty("IC", "#555555");
        o.addProperty("A", "toggleSectionCollapse");
        o.addProperty("COLLAPSED", collapsed ? "YES" : "NO");
        return o;
    }

    static JsonObject twoColumns(String v1, String v2) {
        JsonObject o = columns("VPTwoColumnTableViewCell", 0, v1, v2);
        o.addProperty("A2", 5); // Gravity.RIGHT
        return o;
    }

    /** A row of the column cell n with values in V1, V2, ...; each column gets the gravity (A1, A2, ...) unless it is 0. */
    static JsonObject columns(String n, int gravity, String... values) {
        JsonObject o = cell(n);
        for (int i = 0; i < values.length; i++) {
            o.addProperty("V" + (i + 1), values[i]);
            if (gravity != 0) {
                o.addProperty("A" + (i + 1), gravity);
            }
        }
        return o;
    }

    static JsonObject edit(String hint, String key, String value) {
        JsonObject o = cell("VPSingleValueEditTableViewCell");
        o.addProperty("PH1", hint);
        o.addProperty("V1", value);
        o.add("KEYS", keys(key, "V1"));
        return o;
    }

    static JsonObject keys(String postKey, String cellKey) {
        JsonObject o = new JsonObject();
        o.addProperty(postKey, cellKey);
        return o;
    }

    static JsonObject section(String id, boolean collapsed, JsonObject... cells) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id);
        o.addProperty("COLLAPSED", collapsed ? "YES" : "NO");
        JsonArray a = new JsonArray();
        for (JsonObject c : cells) {
            a.add(c);
        }
        o.add("CELLS", a);
        return o;
    }
}
