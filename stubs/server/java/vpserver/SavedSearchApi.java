/*
 * The replacement for the app's API server (stubs/server): saved searches of the logged-in user.
 * savedSearch/saveSearchCellDefinitions (the save form as cells), savedSearch/save (stores the
 * search arguments as MS_DS_PARAMETERPAIRS), savedSearch/loadSearch (one saved search by id).
 * Saved searches live in Store.savedSearches for the run.
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;

public class SavedSearchApi {
    /** Option flags of the save form: post name, label, default. */
    static final String[][] FLAGS = {
            {"MS_FG_EMAIL", "Email me new listings", "YES"},
            {"MS_FG_RECEIVESTATS", "Send me market stats", "NO"},
            {"MS_FG_AGENTNOTIFICATION", "Share this search with my agent", "YES"},
    };

    public static void register(ApiServer s) {
        final Store st = s.store;

        // ?cd_SearchID=<0 new>&suggestedName=&results=&maxResults= → {"sections": [{"CELLS": [...]}, ...]}
        s.api("savedSearch/saveSearchCellDefinitions", r -> {
            JsonObject user = r.user();
            JsonObject old = owned(st, user, r.param("cd_SearchID"));
            int results = (int) Store.num(r.param("results"));
            int max = (int) Store.num(r.param("maxResults"));
            JsonArray sections = new JsonArray();
            JsonArray cells = new JsonArray();
            cells.add(cell("VPMultilineLabelViewCell", "L", "Name this search"));
            JsonObject name = cell("VPCMSingleValueEditCell", "L", "Search name");
            name.addProperty("CN", "MS_NM_SEARCH");
            name.addProperty("V", old != null ? Store.str(old, "MS_NM_SEARCH") : r.param("suggestedName"));
            cells.add(name);
            sections.add(section(cells));
            cells = new JsonArray();
            cells.add(cell("VPMultilineLabelViewCell", "L", results + (results == 1 ? " listing matches" : " listings match")
                    + " this search" + (max > 0 && results > max ? "; updates follow the first " + max + "." : ".")));
            for (String[] f : FLAGS) {
                JsonObject t = cell("VPToggleCell", "L", f[1]);
                t.addProperty("CN", f[0]);
                t.addProperty("V", old != null && !Store.str(old, f[0]).isEmpty() ? Store.str(old, f[0]) : f[2]);
                cells.add(t);
            }
            sections.add(section(cells));
            cells = new JsonArray();
            JsonObject button = cell("VPSingleButtonTableViewCell", "BT", old != null ? "Update Search" : "Save Search");
            button.addProperty("BA", "doneSaving");
            button.addProperty("TC", "YES");
            button.addProperty("FC", "#FFFFFF");
            cells.add(button);
            sections.add(section(cells));
            JsonObject o = new JsonObject();
            o.add("sections", sections);
            return o;
        });

        // POST search arguments + MS_NM_SEARCH, flags, MS_DS_SEARCHDISPLAY, optional cd_SearchID → {"cd_SearchID": id}
        s.api("savedSearch/save", r -> {
            JsonObject user = r.needUser();
            JsonObject ss = owned(st, user, r.param("cd_SearchID"));
            String today = LocalDate.now().format(SearchApi.US_DATE);
            if (ss == null) {
                ss = new JsonObject();
                ss.addProperty("MS_CD_SEARCHID", st.nextId());
                ss.addProperty("MS_DT_CREATED", today);
                ss.addProperty("MS_CD_CONTACT", Store.str(user, "cd_Contact"));
                ss.addProperty("MS_TP_SEARCH", "0");
                ss.addProperty("MS_SOURCE", "app");
            }
            JsonObject pairs = new JsonObject();
            for (JsonElement e : st.menu(SearchApi.MENU)) {
                String field = e.getAsJsonArray().get(1).getAsString();
                if (r.params.containsKey(field)) {
                    pairs.addProperty(field, r.param(field));
                }
            }
            for (String k : new String[] {"LL_RES_LAT_LOW", "LL_RES_LAT_HIGH", "LL_RES_LONG_LOW", "LL_RES_LONG_HIGH", "POLYGON"}) {
                if (!r.param(k).isEmpty()) {
                    pairs.addProperty(k, r.param(k));
                }
            }
            String name = r.param("MS_NM_SEARCH").trim();
            if (name.isEmpty()) {
                name = "Search on " + today;
            }
            ss.addProperty("MS_NM_SEARCH", name);
            ss.addProperty("MS_DS_SEARCHNAME", name);
            ss.addProperty("MS_DS_SEARCHDISPLAY", r.param("MS_DS_SEARCHDISPLAY").isEmpty()
                    ? SearchApi.criteria(st, r) : r.param("MS_DS_SEARCHDISPLAY"));
            ss.add("MS_DS_PARAMETERPAIRS", pairs);
            ss.addProperty("MS_DT_LASTUPDATED", today);
            for (String[] f : FLAGS) {
                ss.addProperty(f[0], r.param(f[0]).isEmpty() ? f[2] : r.param(f[0]));
            }
            st.savedSearches.put((int) Store.num(ss, "MS_CD_SEARCHID"), ss);
            JsonObject o = new JsonObject();
            o.addProperty("cd_SearchID", (int) Store.num(ss, "MS_CD_SEARCHID"));
            return o;
        });

        // ?cd_SearchID= → the saved search map (MS_* keys, MS_DS_PARAMETERPAIRS)
        s.api("savedSearch/loadSearch", r -> {
            JsonObject ss = owned(st, r.needUser(), r.param("cd_SearchID"));
            if (ss == null) {
                throw ApiServer.ApiError.message(404, "Saved search not found.");
            }
            return ss.deepCopy();
        });
    }

    /** The saved search with that id if the user owns it, else null. */
    public static JsonObject owned(Store st, JsonObject user, String id) {
        JsonObject ss = st.savedSearches.get((int) Store.num(id));
        return ss != null && user != null && Store.str(ss, "MS_CD_CONTACT").equals(Store.str(user, "cd_Contact")) ? ss : null;
    }

    static JsonObject cell(String n, String key, String value) {
        JsonObject c = new JsonObject();
        c.addProperty("N", n);
        c.addProperty(key, value);
        return c;
    }

    static JsonObject section(JsonArray cells) {
        JsonObject s = new JsonObject();
        s.add("CELLS", cells);
        return s;
    }
}
