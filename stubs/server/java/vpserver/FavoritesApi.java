/*
 * The replacement for the app's API server (stubs/server): favourites of the logged-in user
 * (identified by x-app-userid / x-app-secret). favorites/addFavorite?cd_MLS= and
 * favorites/removeFavorite?cd_MLS=; kept in Store.favorites for the run.
 */
package vpserver;

import com.google.gson.JsonObject;

public class FavoritesApi {

    public static void register(ApiServer s) {
        final Store st = s.store;
        s.api("favorites/addFavorite", r -> toggle(st, r, true));
        s.api("favorites/removeFavorite", r -> toggle(st, r, false));
    }

    static JsonObject toggle(Store st, Req r, boolean add) throws ApiServer.ApiError {
        JsonObject user = r.needUser();
        String id = r.param("cd_MLS");
        if (st.listing(id) == null) {
            throw ApiServer.ApiError.message(404, "No listing " + id);
        }
        if (add) {
            st.favorites(Store.str(user, "cd_Contact")).add(id);
        } else {
            st.favorites(Store.str(user, "cd_Contact")).remove(id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("cd_MLS", id);
        o.addProperty("ISFAVORITE", add ? "YES" : "");
        return o;
    }
}
