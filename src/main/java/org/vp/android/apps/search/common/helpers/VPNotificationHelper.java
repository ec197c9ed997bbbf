/*
 * Turns push-notification extras into navigation. handlePush reads the type key, sends "ls" pushes
 * to the saved-search handler and "ld" pushes to the listing-detail handler, and ignores any other
 * type. When the bundle says the app is active, the handler asks first through a dialog. A
 * DataManager prompt-visible flag lets only one such dialog open at a time; when the app is not
 * active, it navigates at once. Every branch finishes the given activity, and opening a favorite's
 * listing also tells the server that the notification was viewed.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.connect.activities.PASearchNotificationActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;

/**
 * current usage is for the property search push and the favorite push.
 * <p/>
 * check if application is active, if so prompt the user if they want to go there, otherwise push them right there
 */
public class VPNotificationHelper {

    /**
     * Payload keys and values: "t" holds the push type, "i" the lookup ID (a saved-search ID or a
     * listing code) and "fid" the favorite-notification ID.
     */
    public static final String kVPPushTypeKey = "t";
    public static final String kVPPushTypeListingSearchResult = "ls";
    public static final String kVPPushTypeListingDetail = "ld";
    public static final String kVPPushLookupIDKey = "i";
    public static final String kVPFavoriteIDKey = "fid";
    /**
     * Boolean extra that selects the dialog path when true.
     */
    public static final String IS_APPLICATION_ACTIVE = "isApplicationActive";
    public static final String NOTIFICATION_SHADE_TAP = "notificationShadeTap";
    private static final String _TAG = VPNotificationHelper.class.getName();

    /**
     * Fires a GET to the public API with the ID appended to the query as given. The callback is
     * empty, so the result and any failure are ignored.
     */
    public static void setSearchNotificationViewed(Context ctx, String fid) {
        VPLog.d(_TAG, "--- Start setSearchNotificationViewed ---");
        VPPublicApiClient.getInstance().get(
                ctx,
                "account/setSearchNotificationViewed?cd_SearchNotificationID=" + fid,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object cb) {

                    }
                }
        );
    }

    /**
     * Same request for favorite notifications, sent from both listing-detail paths before the
     * listing opens.
     */
    public static void setFavoriteNotificationViewed(Context ctx, String fid) {
        VPLog.d(_TAG, "--- Start setFavoriteNotificationViewed ---");
        VPPublicApiClient.getInstance().get(
                ctx,
                "account/setFavoriteNotificationViewed?cd_FavoriteNotificationID=" + fid,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object cb) {

                    }
                }
        );
    }

    public static void handlePush(final UniversalActivity activity, final Bundle bundle) {
        VPLog.d(_TAG, "--- Start handlePush ---");
        // Missing keys fall back to "" and false, so a push without a type does nothing and one
        // without the active flag navigates directly.
        if (bundle != null) {
            String pushType = bundle.getString(kVPPushTypeKey, "");
            VPLog.d(_TAG, "pushType: " + pushType);
            if (pushType.equals(kVPPushTypeListingSearchResult)) {
                handleSearchPush(activity, bundle.getString(kVPPushLookupIDKey, ""), bundle.getBoolean(IS_APPLICATION_ACTIVE, false));
            } else if (pushType.equals(kVPPushTypeListingDetail)) {
                handleListingDetailPush(activity, bundle.getString(kVPPushLookupIDKey, ""), bundle.getString(kVPFavoriteIDKey, ""), bundle.getBoolean(IS_APPLICATION_ACTIVE, false));
            }
        } else {
            VPLog.d(_TAG, "Warn: bundle is null");
        }
    }

    private static void handleSearchPush(final UniversalActivity activity, final String search, final boolean isApplicationActive) {
        VPLog.d(_TAG, "--- Start handleSearchPush ---");
        VPLog.d(_TAG, "cdSearchID: " + search);

        final String cd_Key = search;
        // A push that arrives while a prompt is open is only logged; it is neither shown nor
        // queued.
        if (isApplicationActive == true) {
            if (DataManager.getInstance().isNotificationPromptVisible() == false) {
                VPLog.d(_TAG, "application is active, prompting user for action");
                DialogHelper.showAlert(activity, null, "New Saved Search Matches", "View Search Now", null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one still finishes the activity, so
                        // the push screen closes either way.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                VPLog.d(_TAG, "user wants to see search");
                                // The search ID reaches PASearchNotificationActivity through
                                // DataManager rather than an Intent extra, so it is stored before
                                // the activity starts.
                                DataManager.getInstance().setSearchNotificationID(cd_Key);
                                Intent intent = new Intent(activity, PASearchNotificationActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                                break;
                            }
                            default: {
                                activity.finish();
                                break;
                            }
                        }
                        // Cleared after either choice so later pushes can prompt again.
                        DataManager.getInstance().setNotificationPromptVisible(false);
                    }
                });
                // Set once the alert has been requested; until a button clears it, further pushes
                // skip the dialog.
                DataManager.getInstance().setNotificationPromptVisible(true);
            } else {
                VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
            }
        } else {
            // With the app inactive there is no prompt. The flag is reset anyway, and the activity
            // finishes after the next screen is started.
            VPLog.d(_TAG, "application is not active, pushing listing detail");
            DataManager.getInstance().setSearchNotificationID(cd_Key);
            Intent intent = new Intent(activity, PASearchNotificationActivity.class);
            activity.startActivity(intent);
            DataManager.getInstance().setNotificationPromptVisible(false);
            activity.finish();
        }
    }

    /**
     * cd_MLS reaches ListingDetailActivity as the "L_CD_MLS" extra. cd_FavoriteNotificationID is
     * reported as viewed only on the paths that open the listing, not when the user cancels.
     */
    private static void handleListingDetailPush(final UniversalActivity activity, final String cd_MLS, final String cd_FavoriteNotificationID, final boolean isApplicationActive) {
        VPLog.d(_TAG, "--- Start handleListingDetailPush ---");
        VPLog.d(_TAG, "cd_MLS: " + cd_MLS);

        if (isApplicationActive == true) {
            if (DataManager.getInstance().isNotificationPromptVisible() == false) {
                VPLog.d(_TAG, "application is active, prompting user for action");
                DialogHelper.showAlert(
                        activity,
                        null,
                        "One of your favorites has received an update notification",
                        "View Favorite Now",
                        null,
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        VPLog.d(_TAG, "user wants to see favorite detail");
                                        setFavoriteNotificationViewed(activity, cd_FavoriteNotificationID);
                                        Intent intent = new Intent(activity, ListingDetailActivity.class);
                                        intent.putExtra("L_CD_MLS", cd_MLS);
                                        activity.startActivity(intent);
                                        activity.finish();
                                        break;
                                    }
                                    default: {
                                        activity.finish();
                                        break;
                                    }
                                }
                                DataManager.getInstance().setNotificationPromptVisible(false);
                            }
                        }
                );
                DataManager.getInstance().setNotificationPromptVisible(true);
            } else {
                VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
            }
        } else {
            VPLog.d(_TAG, "application is not active, pushing listing detail");
            setFavoriteNotificationViewed(activity, cd_FavoriteNotificationID);
            Intent intent = new Intent(activity, ListingDetailActivity.class);
            intent.putExtra("L_CD_MLS", cd_MLS);
            activity.startActivity(intent);
            DataManager.getInstance().setNotificationPromptVisible(false);
            activity.finish();
        }
    }
}
