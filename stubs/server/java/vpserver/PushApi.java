/*
 * The replacement for the app's API server (stubs/server): push-notification paths.
 * account/addNotificationToken and account/removeNotificationToken keep the device's token (header
 * x-app-notificationtoken) per contact (the user as Req names it, "" when logged out);
 * account/setSearchNotificationViewed / setFavoriteNotificationViewed mark a notification viewed;
 * contact/fetchNotification answers one search notification's listings by kind of change and marks it viewed.
 * The notifications a push names (data/notifications.json) are loaded into the Store here.
 */
package vpserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public class PushApi {
    static final String[] KINDS = {"NEW_LISTINGS", "OPEN_LISTINGS", "PRICE_LISTINGS", "STATUS_LISTINGS", "SOLD_LISTINGS"};

    public static void register(ApiServer s) throws IOException {
        final Store st = s.store;
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/notifications.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("savedSearches")) {
            st.savedSearches.put(e.getAsJsonObject().get("MS_CD_SEARCHID").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("searchNotifications")) {
            st.searchNotifications.add(e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("favoriteNotifications")) {
            st.favoriteNotifications.add(e.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("favorites").entrySet()) {
            for (JsonElement id : e.getValue().getAsJsonArray()) {
                st.favorites(e.getKey()).add(id.getAsString());
            }
        }

        s.api("account/addNotificationToken", r -> {
            String token = r.header("x-app-notificationtoken");
            if (token.isEmpty()) {
                throw ApiServer.ApiError.message(400, "No notification token.");
            }
            st.notificationTokens.put(contact(r), token);
            return new JsonObject();
        });
        s.api("account/removeNotificationToken", r -> {
            st.notificationTokens.remove(contact(r), r.header("x-app-notificationtoken"));
            return new JsonObject();
        });
        s.api("account/setSearchNotificationViewed", r -> viewed(st.searchNotifications,
                "MSSN_CD_SEARCHNOTIFICATIONID", r.param("cd_SearchNotificationID"), "MSSN_DT_LASTVIEWED"));
        s.api("account/setFavoriteNotificationViewed", r -> viewed(st.favoriteNotifications,
                "MSFN_CD_FAVORITENOTIFICATIONID", r.param("cd_FavoriteNotificationID"), "MSFN_DT_LASTVIEWED"));

        // POST cd_Contact, cd_SearchNotificationID → SEARCH_NAME and the five lists of listing rows
        s.api("contact/fetchNotification", r -> {
            JsonObject user = r.needUser();
            JsonObject n = Store.find(st.searchNotifications, "MSSN_CD_SEARCHNOTIFICATIONID", r.param("cd_SearchNotificationID"));
            if (n == null || !Store.str(n, "MSSN_CD_CONTACT").equals(Store.str(user, "cd_Contact"))) {
                throw ApiServer.ApiError.message(404, "Search notification not found.");
            }
            // the app marks a notification viewed itself only when it opens its single match
            n.addProperty("MSSN_DT_LASTVIEWED", LocalDate.now().format(SearchApi.US_DATE));
            JsonObject o = new JsonObject();
            o.addProperty("SEARCH_NAME", Store.str(n, "MSS_NM_SEARCH"));
            for (String kind : KINDS) {
                JsonArray rows = new JsonArray();
                for (JsonElement id : n.getAsJsonArray(kind)) {
                    JsonObject row = SearchApi.row(st, st.listing(id.getAsString()), user);
                    row.addProperty("C", kind.equals("SOLD_LISTINGS") ? "VPCMListingTableViewCell" : "ListingTableViewCell");
                    row.addProperty("ISSOLD", kind.equals("SOLD_LISTINGS"));
                    row.addProperty("VA", "didSelectNotificationRowWithValues");
                    rows.add(row);
                }
                o.add(kind, rows);
            }
            return o;
        });
    }

    /** The contact a token belongs to: the user the request names, "" when logged out. */
    static String contact(Req r) throws ApiServer.ApiError {
        JsonObject user = r.user();
        return user == null ? "" : Store.str(user, "cd_Contact");
    }

    static JsonObject viewed(List<JsonObject> list, String key, String id, String field) throws ApiServer.ApiError {
        JsonObject n = Store.find(list, key, id);
        if (n == null) {
            throw ApiServer.ApiError.message(404, "Notification not found.");
        }
        n.addProperty(field, LocalDate.now().format(SearchApi.US_DATE));
        return new JsonObject();
    }
}
