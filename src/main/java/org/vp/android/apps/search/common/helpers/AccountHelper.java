/*
 * Holds the signed-in account state of the app as one shared instance, and moves locally stored
 * user data to the server. validateAccount reads the stored email and hashed password, sends them
 * to the public API, and on acceptance sets the logged-in flag, the DataManager client id, the
 * optional AppsFlyer customer id and agent branding. Rejection or missing credentials clears those
 * same pieces and deletes the stored credentials, as logOut also does after asking the server to
 * drop the notification token. The static methods work only through the passed Context and shared
 * helpers and never touch loggedIn. Network results arrive through VPCallback, so state set there
 * reflects a call only after its callback has run.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.model.MyMarket;

public class AccountHelper {

    /**
     * Log tag shared by every method here, including the anonymous callbacks.
     */
    private static final String _TAG = AccountHelper.class.getName();

    /**
     * Name of the private SharedPreferences file that readPreviousBranding and
     * checkForPreviousBranding both read the agent code from.
     */
    private static final String BRANDING_PREFS_NAME = "AB_PREFERENCES";

    private final Gson gson = new Gson();

    /**
     * Written by validateAccount (inside its callback or on missing credentials) and by logOut;
     * starts false until a validation succeeds.
     */
    private boolean loggedIn = false;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this one object.
     */
    private static AccountHelper ourInstance = new AccountHelper();

    public static AccountHelper getInstance() {
        return ourInstance;
    }

    /**
     * Private so that getInstance is the only way to reach the shared state.
     */
    private AccountHelper() {
        // Constructor
    }

    /**
     * Checks the credentials kept by KeystoreUserPass against the server and updates login state
     * from the answer. With no stored credentials it clears state at once without a network call.
     */
    public void validateAccount (final Context ctx) {
        VPLog.d(_TAG, "--- Start validateAccount ---");

        HashMap<String, Object> data = KeystoreUserPass.getInstance().load(ctx);

        // A null map and an empty map are both treated as "never logged in".
        if (data != null && data.size() > 0) {

            // Both values are URL-encoded and sent as query parameters; no body or progress view
            // is passed.
            VPPublicApiClient.getInstance().get( ctx,
                    "account/validateEncryptedAccount" +
                            "?email=" + URLHelper.encode(HashMapHelper.getString(data, "email")) +
                            "&hashedPass=" + URLHelper.encode(HashMapHelper.getString(data, "hashedPass")),
                    null, null,
                    new VPCallback() {
                        @Override
                        public void onPostExecute(Object response) {
                            VPLog.d(_TAG, "Done validateEncryptedAccount");

                            HashMap<String, Object> response_map = (HashMap) response;

                            JSONObject o = (JSONObject) response_map.get("RESPONSE_JSON");
                            // Both conditions must hold: for example IS_SUCCESSFUL true with
                            // cd_Contact 0 still falls to the else branch and wipes the stored
                            // credentials.
                            if (HashMapHelper.getBoolean(response_map, "IS_SUCCESSFUL") && JsonHelper.getInt(o, "cd_Contact") > 0) {
                                loggedIn = true;
                                // The client id is stored as the string form of the same
                                // cd_Contact field that was just checked to be positive.
                                DataManager.getInstance().setClientId(JsonHelper.getString(o, "cd_Contact"));

                                // The customer id is taken back from DataManager, so it only
                                // matches because setClientId ran on the line above.
                                if (AppDefaults.getInstance().usesAppsFlyerTracking()) {
                                    AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                                }

                                // Branding is applied only when the contact has an agent code
                                // above zero; otherwise existing branding is left as it is.
                                if (JsonHelper.getInt(o, "cd_Agent") > 0) {
                                    AgentBranding.getInstance().applyBranding(
                                            JsonHelper.getString(o, "cd_Agent"),
                                            JsonHelper.getString(o, "agentPhoto")
                                    );
                                }
                            } else {
                                // Deleting the rejected credentials means the next validateAccount
                                // call takes the no-data branch below instead of calling the
                                // server again.
                                loggedIn = false;
                                DataManager.getInstance().setClientId(null);
                                KeystoreUserPass.getInstance().delete(ctx);
                                AgentBranding.getInstance().removeBranding();
                            }

                            VPLog.d(_TAG, "loggedIn: " + loggedIn);
                        }
                    });
        } else {
            loggedIn = false;
            DataManager.getInstance().setClientId(null);
            KeystoreUserPass.getInstance().delete(ctx);
            AgentBranding.getInstance().removeBranding();
        }
    }

    /**
     * Replaces only the stored hashed password, keeping the other entries (such as email) because
     * it edits and resaves the loaded map. When the new value equals the stored one, nothing is
     * written.
     */
    public static void updateHashedPassword(Context ctx, String hashedPass) {
        VPLog.d(_TAG, "--- Start updateHashedPassword ---");

        HashMap<String, Object> data = KeystoreUserPass.getInstance().load(ctx);

        if (HashMapHelper.getString(data, "hashedPass").equals(hashedPass)) {
            VPLog.i(_TAG, "Password has not changed");
        } else {
            VPLog.i(_TAG, "Updating hashedPass");
            data.put("hashedPass", hashedPass);

            KeystoreUserPass.getInstance().save(ctx, data);
        }
    }

    /**
     * Ends the session: asks the server to remove the notification token, drops the cached agent
     * photo, then clears the same state that a failed validation clears.
     */
    public void logOut(Context ctx) {
        VPLog.d(_TAG, "--- Start logOut ---");

        removeNotificationToken(ctx);

        // The photo URL is read before branding is removed, while DataManager still holds it.
        String agentPhoto = DataManager.getInstance().getClientAgentImage();
        if (StringHelper.isStringValid(agentPhoto)) {
            //This will invalidate the picasso cache.
            Picasso.with(ctx).invalidate(agentPhoto);
        }

        loggedIn = false;
        DataManager.getInstance().setClientId(null);
        KeystoreUserPass.getInstance().delete(ctx);
        AgentBranding.getInstance().removeBranding();
    }

    /**
     * Returns the agent code saved in the branding preferences, or "" when none is saved; unlike
     * checkForPreviousBranding it leaves the file untouched.
     */
    public static String readPreviousBranding(Context ctx) {
        VPLog.d(_TAG, "--- Start readPreviousBranding ---");

        SharedPreferences settings = ctx.getSharedPreferences(BRANDING_PREFS_NAME, Context.MODE_PRIVATE);
        String cdAgent = settings.getString("A_CD_AGENT", "");

        return cdAgent;
    }

    public static String checkForPreviousBranding(Context ctx) {
        VPLog.d(_TAG, "--- Start checkForPreviousBranding ---");

        // The value is read before the clear, so this returns it once; a second call returns ""
        // because commit() writes the cleared file synchronously.
        SharedPreferences settings = ctx.getSharedPreferences(BRANDING_PREFS_NAME, Context.MODE_PRIVATE);
        String cdAgent = settings.getString("A_CD_AGENT", "");
        settings.edit().clear().commit();

        VPLog.d(_TAG, "previous cdAgent: " + cdAgent);

        return cdAgent;
    }

    /**
     * Uploads three kinds of locally stored data independently: favorites, map searches (type 0)
     * and criteria searches (type 1). Each local table is deleted only when the server reports
     * success and returns no message; if a message comes back it is shown to the user and the
     * local rows are kept.
     */
    public static void upgradeFavoritesAndSearches(final Context ctx, final View pb) {
        VPLog.d(_TAG, "--- Start upgradeFavoritesAndSearches ---");

        final DataHelper db = new DataHelper(ctx);

        List<String> fetchedList = db.selectAllFavorites();
        // With no favorites the request is skipped entirely and the method goes straight to the
        // searches.
        if (fetchedList.size() > 0) {

            // Builds a comma-separated list, adding the comma only before items after the first:
            // ["A","B","C"] becomes "A,B,C", which is then URL-encoded as one form value.
            StringBuffer joinedList = new StringBuffer();
            for (String cdMls : db.selectAllFavorites()) {
                if (joinedList.length() > 0) {
                    joinedList.append(",");
                }
                joinedList.append(cdMls);
            }

            VPPublicApiClient.getInstance().post(ctx, "favorites/addFavoritesBulk", "cd_MLS_List=" + URLHelper.encode(joinedList.toString()), pb, null, new VPCallback() {
                @Override
                public void onPostExecute(Object response) {
                    HashMap<String, Object> hash = (HashMap) response;
                    VPLog.d(_TAG, "response: " + hash);
                    if (HashMapHelper.getBoolean(hash, "IS_SUCCESSFUL")) {
                        JSONObject o = (JSONObject) hash.get("RESPONSE_JSON");
                        String message = HashMapHelper.getString(JsonHelper.jsonObjectToHashMap(o), "message");
                        if (StringHelper.isStringValid(message)) {
                            DialogHelper.showAlert(ctx, message, null);
                        } else {
                            VPLog.d(_TAG, "deleting all favorites");
                            db.deleteAllFavorites();
                        }
                    }
                }
            });
        }

        // 0 selects the map searches
        List<MyMarket> mapSearchList = db.selectMyMarkets(0);
        // A null list only logs a warning; an empty list yields an empty array and is caught by
        // the length check further down.
        if (mapSearchList != null) {
            JSONArray searches = new JSONArray();
            for (MyMarket myMarket : mapSearchList) {
                String dsQuery = myMarket.getDsQuery();
                VPLog.d(_TAG, "Found previous release search ");
                VPLog.d(_TAG, "nmQuery: " + myMarket.getNmQuery());
                VPLog.d(_TAG, "dsQuery: " + dsQuery);
                VPLog.d(_TAG, "drawing: " + myMarket.getDrawing());

                // REBUILD JSON
                JSONObject mapSearch = URLHelper.jsonWithContentsOfURL(dsQuery + "&MARKET_NAME=" + URLHelper.encode(myMarket.getNmQuery()));
                if (mapSearch.length() > 0) {
                    searches.put(mapSearch);
                } else {
                    VPLog.w(_TAG, "mapSearch is empty");
                }
            }

            // The post happens only when at least one search produced a non-empty object, so a
            // table with only unparseable rows is never sent or deleted.
            if (searches.length() > 0) {
                String url = "savedSearch/addPreviousReleaseSearches";
                HashMap<String, Object> postData = new HashMap<String, Object>();
                // The client id comes from DataManager, which validateAccount sets, so these
                // searches are attached to whatever contact is current at call time.
                postData.put("cd_Contact", DataManager.getInstance().getClientId());
                postData.put("searches", searches.toString());
                VPPublicApiClient.getInstance().post(ctx, url, postData, pb, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        HashMap<String, Object> hash = (HashMap) response;
                        VPLog.d(_TAG, "response: " + hash);
                        if (HashMapHelper.getBoolean(hash, "IS_SUCCESSFUL")) {
                            JSONObject o = (JSONObject) hash.get("RESPONSE_JSON");
                            String message = HashMapHelper.getString(JsonHelper.jsonObjectToHashMap(o), "message");
                            if (StringHelper.isStringValid(message)) {
                                DialogHelper.showAlert(ctx, message, null);
                            } else {
                                VPLog.d(_TAG, "deleting MyMarket.MY_MARKET_MAP");
                                db.deleteMyMarkets(0);
                            }
                        }
                    }
                });

            } else {
                VPLog.w(_TAG, "mapSearches is empty");
            }
        } else {
            VPLog.w(_TAG, "mapSearchList is null");
        }

        // 1 selects the criteria searches
        List<MyMarket> criteriaSearchList = db.selectMyMarkets(1);
        // Same steps as the map searches above, but for type 1 rows and deleting only type 1 on
        // success.
        if (criteriaSearchList != null) {
            JSONArray searches = new JSONArray();
            for (MyMarket myMarket : criteriaSearchList) {
                String dsQuery = myMarket.getDsQuery();
                VPLog.d(_TAG, "Found previous release search ");
                VPLog.d(_TAG, "nmQuery: " + myMarket.getNmQuery());
                VPLog.d(_TAG, "dsQuery: " + dsQuery);
                VPLog.d(_TAG, "drawing: " + myMarket.getDrawing());

                // REBUILD JSON
                JSONObject criteriaSearch = URLHelper.jsonWithContentsOfURL(dsQuery + "&MARKET_NAME=" + URLHelper.encode(myMarket.getNmQuery()));
                if (criteriaSearch.length() > 0) {
                    searches.put(criteriaSearch);
                } else {
                    VPLog.w(_TAG, "criteriaSearch is empty");
                }
            }

            if (searches.length() > 0) {
                String url = "savedSearch/addPreviousReleaseSearches";
                HashMap<String, Object> postData = new HashMap<String, Object>();
                postData.put("cd_Contact", DataManager.getInstance().getClientId());
                postData.put("searches", searches.toString());
                VPPublicApiClient.getInstance().post(ctx, url, postData, pb, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object response) {
                        HashMap<String, Object> hash = (HashMap) response;
                        VPLog.d(_TAG, "response: " + hash);
                        if (HashMapHelper.getBoolean(hash, "IS_SUCCESSFUL")) {
                            JSONObject o = (JSONObject) hash.get("RESPONSE_JSON");
                            String message = HashMapHelper.getString(JsonHelper.jsonObjectToHashMap(o), "message");
                            if (StringHelper.isStringValid(message)) {
                                DialogHelper.showAlert(ctx, message, null);
                                // DO NOT DELETE IF THERE IS A MESSAGE
                            } else {
                                VPLog.d(_TAG, "deleting MyMarket.MY_MARKET_CRITERIA");
                                db.deleteMyMarkets(1);
                            }
                        }
                    }
                });

            } else {
                VPLog.w(_TAG, "criteriaSearches is empty");
            }
        } else {
            VPLog.w(_TAG, "criteriaSearchList is null");
        }
    
    }

    /**
     * Stores the notification token under the NOTIFICATION_CREDS entry, writing only when it
     * differs from what is stored or when nothing is stored yet. Nothing is sent to the server
     * here.
     */
    public void updateNotificationToken(Context ctx, String notificationToken) {
        VPLog.d(_TAG, "--- Start updateNotificationToken ---");

        HashMap<String, Object> data = TokenHelper.load(ctx, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");

        if (data != null) {
            if (HashMapHelper.getString(data, "NOTIFICATIONTOKEN").equals(notificationToken)) {
                VPLog.d(_TAG, "Notification token has not changd");
            } else {
                VPLog.d(_TAG, "Updating Notification token");
                data.put("NOTIFICATIONTOKEN", notificationToken);
                TokenHelper.save(ctx, data, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");
            }
        } else {
            VPLog.d(_TAG, "data is null, saving new notification token");
            // A fresh map is created because there is no loaded one to update.
            HashMap<String, Object> store = new HashMap<String, Object>();
            store.put("NOTIFICATIONTOKEN", notificationToken);
            TokenHelper.save(ctx, store, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");
        }
    }

    /**
     * Sends the current client id to the server; the outcome is only logged and no local state
     * changes.
     */
    public void postNotificationToken(Context ctx) {
        VPLog.d(_TAG, "--- Start postNotificationToken ---");

        VPPublicApiClient.getInstance().get(ctx, "account/addNotificationToken?cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()), new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String, Object> hash = (HashMap) response;
                VPLog.d(_TAG, "response: " + hash);
                if (HashMapHelper.getBoolean(hash, "IS_SUCCESSFUL")) {
                    VPLog.d(_TAG, "addNotificationToken: Success");
                } else {
                    VPLog.d(_TAG, "addNotificationToken: Failure");
                }
            }
        });
    }

    /**
     * Returns the stored notification token, or "" when no entry exists, the key is absent or the
     * value is not a valid string.
     */
    public String fetchNotificationToken (Context ctx) {
        VPLog.d(_TAG, "--- Start fetchNotificationToken ---");

        HashMap<String, Object> data = TokenHelper.load(ctx, "NOTIFICATION_CREDS", "NOTIFICATION_CREDS");
        if (data != null) {
            String notificationToken = HashMapHelper.getString(data, "NOTIFICATIONTOKEN");

            if (data.containsKey("NOTIFICATIONTOKEN") && StringHelper.isStringValid(notificationToken)) {
                return notificationToken;
            } else {
                return "";
            }

        } else {
            VPLog.d(_TAG, "data is null");
            return "";
        }
    }

    /**
     * Asks the server to drop the notification token and logs the outcome; the locally stored
     * token is not removed.
     */
    public void removeNotificationToken(final Context ctx) {
        VPLog.d(_TAG, "--- Start removeNotificationToken ---");

        VPPublicApiClient.getInstance().get(ctx, "account/removeNotificationToken", new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String, Object> hash = (HashMap) response;
                if (HashMapHelper.getBoolean(hash, "IS_SUCCESSFUL")) {
                    VPLog.d(_TAG, "removeNotificationToken: Success");
                } else {
                    VPLog.d(_TAG, "removeNotificationToken: Failure");
                }
            }
        });
    }
}
