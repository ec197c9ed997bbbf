/*
 * The replacement for the app's API server (stubs/server): the connect paths. The company, its
 * offices and agents (rows and agent pages as cells, About Me, Testimonials) built from
 * company.json, offices.json and agents.json, and contact/selectPreferredAgent, which keeps one
 * preferred agent per account (its cd_Agent).
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Builds the company, office and agent screens from Store data. office and agent return deep
 * copies with a PHOTO URL from st.img in place of PHOTO_COLOR; agent also drops TESTIMONIALS and
 * adds cd_Agent plus its office's name and address. Pages are cell arrays: the private form
 * appends name, email and phone cells prefilled from the user, the message cell and a Send button
 * whose action depends on whether a user is present, then returns the R map. Unknown agents give a
 * 404 on the agent page, About Me and Testimonials paths. selectPreferredAgent instead replies
 * with "msg" and sets cd_Agent only while the account's is empty.
 */
public class ConnectApi {

    public static void register(ApiServer s) {
        final Store st = s.store;

        s.api("connect/loadOffices", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject o : st.offices) {
                a.add(office(st, o));
            }
            return wrap("offices", a);
        });

        // searchString (part of the name, any case) and cd_Office ("" = all offices).
        s.api("connect/loadAgents", r -> {
            String q = r.param("searchString").trim().toLowerCase(Locale.US);
            String office = r.param("cd_Office");
            JsonArray a = new JsonArray();
            for (JsonObject ag : st.agents) {
                if (Store.str(ag, "A_FULLNAME").toLowerCase(Locale.US).contains(q)
                        && (office.isEmpty() || office.equals(Store.str(ag, "O_CD_OFFICE")))) {
                    a.add(agent(st, ag));
                }
            }
            return wrap("agents", a);
        });

        s.api("connect/fetchCompanyCells", r -> {
            JsonObject user = r.user();
            JsonObject c = st.company;
            JsonObject data = new JsonObject();
            data.addProperty("C_TELEPHONE1", Store.str(c, "C_TELEPHONE1"));
            JsonArray cells = new JsonArray();
            JsonObject logo = cell("VPSingleImageCell", "I", "logo");
            logo.addProperty("H", 48);
            cells.add(logo);
            // the company as an office row (the default cell OfficeTableViewCell)
            JsonObject row = new JsonObject();
            row.addProperty("O_NM_OFFICE", Store.str(c, "C_NAME"));
            for (String k : new String[] {"ADDRESS_01", "CITY", "CD_STATE", "ZIPCODE", "TELEPHONE1", "MISC_TEXT"}) {
                row.addProperty("O_" + k, Store.str(c, "C_" + k));
            }
            row.addProperty("PHOTO", st.img(Store.str(c, "PHOTO_COLOR")));
            cells.add(row);
            cells.add(cell("VPMultilineLabelViewCell", "L", "Contact " + Store.str(c, "C_NAME")));
            JsonObject picker = cell("VPReadOnlyTextPickerCell", "PH1", "Choose an agent (optional)");
            picker.addProperty("BA", "pickAgent");
            picker.add("KEYS", keys("cd_Agent", "V1"));
            JsonObject company = new JsonObject();
            company.add("DATA", data);
            JsonObject message = cell("VPAdjustableTextViewCell", "V", "I would like to hear from an agent.");
            message.add("KEYS", keys("WL_MESSAGE", "V"));
            company.add("R", form(user, cells, message, picker));
            company.add("CELLS", cells);
            return wrap("COMPANY", company);
        });

        s.api("connect/fetchNonPreferredAgentDetail", r -> agentPage(st, r.user(), st.agent(r.param("cd_Agent"))));

        s.api("connect/fetchPreferredAgentDetail", r -> {
            JsonObject user = r.user();
            String cd = r.param("cd_Agent").isEmpty() ? Store.str(user, "cd_Agent") : r.param("cd_Agent");
            return agentPage(st, user, st.agent(cd));
        });

        s.api("connect/fetchAgentAboutMeCells", r -> {
            JsonObject ag = needAgent(st, r.param("cd_Agent"));
            JsonArray cells = new JsonArray();
            cells.add(cell("VPSimpleItemTableViewCell", "V", Store.str(ag, "A_FULLNAME") + ", " + Store.str(st.office(Store.str(ag, "O_CD_OFFICE")), "O_NM_OFFICE")));
            cells.add(cell("VPExpandableTextViewTableViewCell", "V", Store.str(ag, "A_MISC_TEXT")));
            return table(cells);
        });

        s.api("connect/fetchAgentTestimonialsCells", r -> {
            JsonObject ag = needAgent(st, r.param("cd_Agent"));
            JsonArray cells = new JsonArray();
            JsonElement t = ag.get("TESTIMONIALS");
            if (t == null || t.getAsJsonArray().size() == 0) {
                cells.add(cell("VPExpandableTextViewTableViewCell", "V", "No testimonials yet."));
            } else {
                for (JsonElement e : t.getAsJsonArray()) {
                    cells.add(cell("VPExpandableTextViewTableViewCell", "V", e.getAsString()));
                }
            }
            return table(cells);
        });

        // The user comes from the headers; an account keeps the first agent it chooses.
        s.api("contact/selectPreferredAgent", r -> {
            JsonObject user = r.needUser();
            JsonObject ag = st.agent(r.param("cd_Agent"));
            JsonObject o = new JsonObject();
            if (ag == null) {
                o.addProperty("msg", "Unknown agent " + r.param("cd_Agent") + ".");
            } else if (!Store.str(user, "cd_Agent").isEmpty()) {
                o.addProperty("msg", "You cannot reassign a previously assigned preferred agent.");
            } else {
                user.addProperty("cd_Agent", Store.str(ag, "A_CD_AGENT"));
                o.addProperty("cd_Agent", Store.str(ag, "A_CD_AGENT"));
                o.addProperty("agentPhoto", st.img(Store.str(ag, "PHOTO_COLOR")));
                o.addProperty("A_FULLNAME", Store.str(ag, "A_FULLNAME"));
            }
            return o;
        });
    }

    /** An office row (OfficeTableViewCell keys) with its picture URL. */
    static JsonObject office(Store st, JsonObject o) {
        JsonObject row = o.deepCopy();
        row.remove("PHOTO_COLOR");
        row.addProperty("PHOTO", st.img(Store.str(o, "PHOTO_COLOR")));
        return row;
    }

    /** An agent row and page DATA: the agent's keys, its office's name and address, PHOTO, cd_Agent. */
    static JsonObject agent(Store st, JsonObject ag) {
        JsonObject row = ag.deepCopy();
        row.remove("PHOTO_COLOR");
        row.remove("TESTIMONIALS");
        row.addProperty("PHOTO", st.img(Store.str(ag, "PHOTO_COLOR")));
        row.addProperty("cd_Agent", Store.str(ag, "A_CD_AGENT"));
        JsonObject o = st.office(Store.str(ag, "O_CD_OFFICE"));
        for (String k : new String[] {"O_NM_OFFICE", "O_ADDRESS_01", "O_CITY", "O_CD_STATE", "O_ZIPCODE"}) {
            row.addProperty(k, Store.str(o, k));
        }
        return row;
    }

    private static JsonObject agentPage(Store st, JsonObject user, JsonObject ag) throws ApiServer.ApiError {
        if (ag == null) {
            throw ApiServer.ApiError.message(404, "Unknown agent.");
        }
        JsonArray cells = new JsonArray();
        cells.add(cell("AgentDetailHeaderCell", "V", ""));
        contact(cells, "contact_off2", Store.str(ag, "A_PRIMARYPHONE"), "callOrText");
        contact(cells, "contact_off2", Store.str(ag, "A_EMAIL"), "emailProc");
        if (!Store.str(ag, "A_WWWSITE").isEmpty()) {
            contact(cells, "homefinder_off", Store.str(ag, "A_WWWSITE"), "visitWebsite");
        }
        contact(cells, "homefinder_off", "Active Listings", "myListings");
        contact(cells, "homefinder_off", "Sold Listings", "mySoldListings");
        contact(cells, "contact_off2", "About Me", "myAboutMe");
        contact(cells, "contact_off2", "Testimonials", "myTestimonials");
        cells.add(cell("AgentDetailSocialCell", "V", ""));
        cells.add(cell("VPMultilineLabelViewCell", "L", "Write to " + Store.str(ag, "A_FIRSTNAME")));
        JsonObject page = new JsonObject();
        page.add("DATA", agent(st, ag));
        JsonObject message = cell("VPSingeValueTextViewEditTableViewCell", "L1", "Message");
        message.addProperty("V1", "");
        message.add("KEYS", keys("WL_MESSAGE", "V1"));
        page.add("R", form(user, cells, message, null));
        page.add("CELLS", cells);
        return wrap("AGENT", page);
    }

    /** Adds the web-lead form cells (the given message cell, an optional extra cell before the button); returns the R map. */
    private static JsonObject form(JsonObject user, JsonArray cells, JsonObject message, JsonObject extra) {
        JsonObject req = new JsonObject();
        req.addProperty("WL_NAME", "Name");
        req.addProperty("WL_EMAIL", "Email");
        String name = (Store.str(user, "CC_FIRSTNAME") + " " + Store.str(user, "CC_LASTNAME")).trim();
        String[][] fields = {{"WL_NAME", "Name", name}, {"WL_EMAIL", "Email", Store.str(user, "email")},
            {"WL_PHONE", "Phone", Store.str(user, "CC_PHONE")}};
        for (String[] f : fields) {
            JsonObject c = cell("VPSingleValueEditTableViewCell", "PH1", f[1]);
            c.addProperty("V1", f[2]);
            c.add("KEYS", keys(f[0], "V1"));
            cells.add(c);
        }
        cells.add(message);
        if (extra != null) {
            cells.add(extra);
        }
        JsonObject send = cell("VPSingleButtonTableViewCell", "BT", "Send");
        send.addProperty("TC", "1");
        send.addProperty("FC", "#FFFFFF");
        send.addProperty("BA", user == null ? "sendNotLoggedInWL" : "sendLoggedInWL");
        cells.add(send);
        return req;
    }

    private static void contact(JsonArray cells, String icon, String text, String action) {
        JsonObject c = cell("AgentDetailContactCell", "V", text);
        c.addProperty("I", icon);
        c.addProperty("VA", action);
        cells.add(c);
    }

    private static JsonObject needAgent(Store st, String cd) throws ApiServer.ApiError {
        JsonObject ag = st.agent(cd);
        if (ag == null) {
            throw ApiServer.ApiError.message(404, "Unknown agent.");
        }
        return ag;
    }

    private static JsonObject cell(String cls, String key, String value) {
        JsonObject c = new JsonObject();
        c.addProperty("C", cls);
        c.addProperty(key, value);
        return c;
    }

    private static JsonObject keys(String post, String field) {
        JsonObject k = new JsonObject();
        k.addProperty(post, field);
        return k;
    }

    private static JsonObject table(JsonArray cells) {
        JsonObject t = new JsonObject();
        t.add("CELLS", cells);
        return wrap("TABLE", t);
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }
}
