/*
 * The replacement for the app's API server (stubs/server): account paths.
 * account/validateEncryptedAccount?email=&hashedPass= checks the credentials the app keeps
 * (the email and the hashedPass this server handed out at login, see Store.hashPass).
 */
package vpserver;

import com.google.gson.JsonObject;

public class AccountApi {

    public static void register(ApiServer s) {
        final Store st = s.store;

        s.api("account/validateEncryptedAccount", r -> {
            JsonObject a = st.accountByEmail(r.param("email"));
            if (a == null || !Store.str(a, "hashedPass").equals(r.param("hashedPass"))) {
                throw ApiServer.ApiError.message(401, "Invalid email or password.");
            }
            return login(st, a);
        });
    }

    /** What the app stores after a login: cd_Contact, email, hashedPass, cd_Agent, agentPhoto, names. */
    public static JsonObject login(Store st, JsonObject a) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"cd_Contact", "email", "hashedPass", "cd_Agent", "CC_FIRSTNAME", "CC_LASTNAME"}) {
            o.addProperty(k, Store.str(a, k));
        }
        JsonObject agent = st.agent(Store.str(a, "cd_Agent"));
        o.addProperty("agentPhoto", agent == null ? "" : st.img(Store.str(agent, "PHOTO_COLOR")));
        return o;
    }
}
