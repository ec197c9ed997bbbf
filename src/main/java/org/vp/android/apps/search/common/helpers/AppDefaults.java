package org.vp.android.apps.search.common.helpers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.HashMap;

import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

/**
 * Singleton holder for the site, bootstrap version and the per-site app-default map. Getters fall
 * back to values saved in the instance state, so they can still answer after the in-memory fields
 * have been lost.
 */
@SuppressWarnings("CanBeFinal")
public class AppDefaults {
    /**
     * Keys into the app-default map. Their values are the literal key names the map is looked up
     * with, so changing a string here changes which entry is read.
     */
    public static final String _AD_MAX_RESULTS = "MAX_RESULTS";
    public static final String _AD_WEB_REGISTRATION_SUCCESS_URL = "WEB_REGISTRATION_SUCCESS_URL";
    public static final String _AD_WEB_REGISTRATION_URL = "WEB_REGISTRATION_URL";
    public static final String _AD_VOW_TEXT = "VOW_TEXT";
    public static final String _AD_TOOLBARHEIGHT = "TOOLBARHEIGHT";
    public static final String _AD_MINY = "MINY";
    public static final String _AD_MINX = "MINX";
    public static final String _AD_MAXY = "MAXY";
    public static final String _AD_MAXX = "MAXX";
    public static final String _AD_DEFAULT_LISTING_EMAIL_URL = "DEFAULT_LISTING_EMAIL_URL";
    public static final String _AD_DEFAULT_PHONE = "DEFAULT_PHONE";
    public static final String _AD_DEFAULT_EMAIL = "DEFAULT_EMAIL";
    public static final String _AD_DEFAULT_ICON_TINT_ON = "DEFAULT_ICON_TINT_ON";
    public static final String _AD_DEFAULT_ICON_TINT = "DEFAULT_ICON_TINT";
    public static final String _AD_DEFAULT_COLOR = "DEFAULT_COLOR";
    public static final String _AD_APP_REFERER_HEADER = "APP_REFERER_HEADER";
    public static final String _AD_GA_DISPATCH_PERIOD = "GA_DISPATCH_PERIOD";
    public static final String _AD_GA_ACCOUNT = "GA_ACCOUNT";
    public static final String _AD_HIDE_SOLD_STATS = "HIDE_SOLD_STATS";
    public static final String _AD_HIDES_AGENTS = "HIDES_AGENTS";
    public static final String _AD_PASS_PRES_AGENT = "PASS_PRES_AGENT";
    public static final String _AD_MAP_PROPCOUNT_TEXTCOLOR = "MAP_PROPCOUNT_TEXTCOLOR";
    public static final String _AD_MAP_PROPCOUNT_BGCOLOR = "MAP_PROPCOUNT_BGCOLOR";
    public static final String _AD_NAVBAR_COLOR = "NAVBAR_COLOR";
    public static final String _AD_TOOLBAR_COLOR = "TOOLBAR_COLOR";
    public static final String _AD_REQUEST_INFO_CC = "REQUEST_INFO_CC";
    public static final String _AD_REQUEST_INFO_BCC = "REQUEST_INFO_BCC";
    public static final String _AD_SHOWING_REQUEST_BCC = "SHOWING_REQUEST_BCC";
    public static final String _AD_SHOWING_REQUEST_CC = "SHOWING_REQUEST_CC";
    public static final String _AD_PREFERRED_AGENT_INSTRUCTIONS = "PREFERRED_AGENT_INSTRUCTIONS";
    public static final String _AD_STREET_VIEW_URL = "STREET_VIEW_URL";
    public static final String _AD_POI_URL = "POI_URL";
    public static final String _AD_SEARCH_URL = "SEARCH_URL";
    public static final String _AD_LOG_URL = "LOG_URL";
    public static final String _AD_NEW_ACCOUNT_TEXT = "NEW_ACCOUNT_TEXT";
    public static final String _AD_EXISTING_ACCOUNT_TEXT = "EXISTING_ACCOUNT_TEXT";
    public static final String _AD_SITE = "SITE";
    public static final String _AD_SHARE_ROOT_DOMAIN = "AD_SHARE_ROOT_DOMAIN";
    public static final String _AD_SMS_INFO_REQUEST = "SMS_INFO_REQUEST";
    public static final String _AD_SMS_SHOWING_REQUEST = "SMS_SHOWING_REQUEST";
    public static final String _AD_FACEBOOK_BODY = "FACEBOOK_BODY";
    public static final String _AD_TWITTER_BODY = "TWITTER_BODY";
    public static final String _AD_SMS_BODY = "SMS_BODY";
    public static final String _AD_MAIN_MENU = "MAIN_MENU";
    public static final String _AD_MAP_SEARCH_ACTION_MENU = "MAP_SEARCH_ACTION_MENU";
    public static final String _AD_RECENTLY_VIEWED_ACTION_MENU = "RECENTLY_VIEWED_ACTION_MENU";
    public static final String _AD_FAVORITES_ACTION_MENU = "FAVORITES_ACTION_MENU";
    public static final String _AD_FAVORITES_CHARTS_ACTION_MENU = "FAVORITES_CHARTS_ACTION_MENU";
    public static final String _AD_OFFICE_ACTION_MENU = "OFFICE_ACTION_MENU";
    public static final String _AD_LISTING_SUMMARY_ACTION_MENU = "LISTING_SUMMARY_ACTION_MENU";
    public static final String _AD_MAP_VIEW_ACTION_MENU = "MAP_VIEW_ACTION_MENU";
    public static final String _AD_LISTING_DETAIL_ACTION_MENU = "LISTING_DETAIL_ACTION_MENU";
    public static final String _AD_MORTGAGE_CALCULATOR_ACTION_MENU = "MORTGAGE_CALCULATOR_ACTION_MENU";
    public static final String _AD_SHARE_OPTIONS_MENU = "SHARE_OPTIONS_MENU";
    public static final String _AD_MAIN_MENU_TARGETS = "MAIN_MENU_TARGETS";
    public static final String _AD_MAP_SEARCH_ACTION_MENU_TARGETS = "MAP_SEARCH_ACTION_MENU_TARGETS";
    public static final String _AD_RECENTLY_VIEWED_ACTION_MENU_TARGETS = "RECENTLY_VIEWED_ACTION_MENU_TARGETS";
    public static final String _AD_FAVORITES_ACTION_MENU_TARGETS = "FAVORITES_ACTION_MENU_TARGETS";
    public static final String _AD_FAVORITES_CHARTS_ACTION_MENU_TARGETS = "FAVORITES_CHARTS_ACTION_MENU_TARGETS";
    public static final String _AD_OFFICE_ACTION_MENU_TARGETS = "OFFICE_ACTION_MENU_TARGETS";
    public static final String _AD_LISTING_SUMMARY_ACTION_MENU_TARGETS = "LISTING_SUMMARY_ACTION_MENU_TARGETS";
    public static final String _AD_MAP_VIEW_ACTION_MENU_TARGETS = "MAP_VIEW_ACTION_MENU_TARGETS";
    public static final String _AD_LISTING_DETAIL_ACTION_MENU_TARGETS = "LISTING_DETAIL_ACTION_MENU_TARGETS";
    public static final String _AD_MORTGAGE_CALCULATOR_ACTION_MENU_TARGETS = "MORTGAGE_CALCULATOR_ACTION_MENU_TARGETS";
    public static final String _AD_SHARE_OPTIONS_MENU_TARGETS = "SHARE_OPTIONS_MENU_TARGETS";
    public static final String _AGENT_BRANDING_HEADER = "AGENT_BRANDING_HEADER";
    /**
     * Display labels rather than map keys. They sit among the keys but are never used for lookup
     * here.
     */
    public static final String _RECOMMEND_AGENT_LABEL = "Recommend This Agent";
    public static final String _AGENT_BRANDING_HEADER_TITLE = "AGENT_BRANDING_HEADER_TITLE";
    public static final String _BRANDING_ADD_TO_AB_LABEL = "Add Agent To Contacts";
    public static final String _TARGET_SHARE = "SHARE";
    public static final String _TARGET_FAVORITES_SORT_SUMMARY = "FAVORITES_SORT_SUMMARY";
    public static final String _TARGET_FAVORITES_COMPARE = "FAVORITES_COMPARE";
    public static final String _TARGET_LISTING_SUMMARY_SORT_SUMMARY = "LISTING_SUMMARY_SORT_SUMMARY";
    public static final String _TARGET_LISTING_SUMMARY_SAVE_SEARCH = "LISTING_SUMMARY_SAVE_SEARCH";
    public static final String _TARGET_MAP_SEARCH_CRITERIA = "MAP_SEARCH_CRITERIA";
    public static final String _TARGET_MAP_SEARCH_SAVE = "MAP_SEARCH_SAVE";
    public static final String _TARGET_MAP_SEARCH = "MAP_SEARCH";
    public static final String _TARGET_DIRECTIONS = "DIRECTIONS";
    public static final String _TARGET_OFFICES = "OFFICES";
    public static final String _TARGET_VIEW_MORTGAGE_CALCULATOR = "MORTGAGE_APP";
    public static final String _TARGET_VIEW_STATISTICS = "VIEW_STATISTICS";
    public static final String _TARGET_VIEW_DETAILS = "VIEW_DETAILS";
    public static final String _TARGET_VIEW_SUMMARY = "VIEW_SUMMARY";
    public static final String _TARGET_SHARE_EMAIL = "SHARE_EMAIL";
    public static final String _TARGET_SHARE_FACEBOOK = "SHARE_FACEBOOK";
    public static final String _TARGET_SHARE_SMS = "SHARE_SMS";
    public static final String _TARGET_SHARE_TWITTER = "SHARE_TWITTER";
    public static final String _MC_APP_CHART_URL = "MC_APP_CHART_URL";
    public static final String _MC_APP_URL = "MC_APP_URL";
    public static final String _MC_BRANDING_TOGGLE = "MC_BRANDING_TOGGLE";
    public static final String _TARGET_SMS_AGENT = "SMS_AGENT";
    public static final String _TARGET_CALL_AGENT = "CALL_AGENT";
    public static final String _TARGET_STREETVIEW = "STREETVIEW";
    public static final String _HIDE_DOM_STATS = "HIDE_DOM_STATS";
    public static final String _TARGET_INFO_REQUEST_URL = "INFO_REQUEST_URL";
    public static final String _TARGET_INFO_REQUEST = "INFO_REQUEST";
    public static final String _TARGET_SHOWING_REQUEST_URL = "SHOWING_REQUEST_URL";
    public static final String _TARGET_SHOWING_REQUEST = "SHOWING_REQUEST";
    public static final String _TARGET_CONTACT = "CONTACT";
    public static final String _TARGET_MAP_STYLE = "MAP_STYLE";
    public static final String _TARGET_RECOMMEND_THIS_AGENT = "RECOMMEND_THIS_AGENT";
    public static final String _TARGET_BRANDING_SMS = "BRANDING_SMS";
    public static final String _TARGET_BRANDING_ADD_TO_AB = "BRANDING_ADD_TO_AB";
    public static final String _TARGET_BRANDING_ADDCONTACT = "BRANDING_ADDCONTACT";
    public static final String _TARGET_BRANDING_EMAIL = "BRANDING_EMAIL";
    public static final String _TARGET_BRANDING_PHONE = "BRANDING_PHONE";
    public static final String _TARGET_BRANDING_WEB = "BRANDING_WEB";
    public static final String _TARGET_BRANDING_VIDEO = "BRANDING_VIDEO";
    public static final String _TARGET_AGENTS = "AGENTS";
    public static final String _TARGET_RESET_MAP_VIEW = "RESET_MAP_VIEW";
    public static final String _TARGET_CRITERIA_SEARCH = "CRITERIA_SEARCH";
    public static final String _TARGET_SEARCH_FOR_LOCATION = "SEARCH_FOR_LOCATION";
    public static final String _TARGET_SAVED_SEARCHES = "SAVED_SEARCHES";
    public static final String _TARGET_RECENTLY_VIEWED = "RECENTLY_VIEWED";
    public static final String _TARGET_FAVORITES = "FAVORITES";
    public static final String _TARGET_LIFESTYLE = "LIFESTYLE";
    public static final String _TARGET_VOW = "VOW";
    public static final String _TARGET_CHOOSE_CHART = "CHOOSE_CHART";
    public static final String _TARGET_VIEW_VIDEO = "VIEW_VIDEO";
    public static final String _TARGET_OPEN_HOUSE_MAP_SEARCH = "OPEN_HOUSE_MAP_SEARCH";
    public static final String _TARGET_CALL = "CALL";
    public static final String _TARGET_SHOW_ON_MAP = "SHOW_ON_MAP";
    private static final String INSTANCE_ITEM_KEY = "AppDefaults";
    private static final String _TAG = AppDefaults.class.getName();
    /**
     * Compared against Signature.hashCode() in setDebugRelease. Only an exact match marks the
     * build as a debug release.
     */
    private static final int DEBUG_SIGNATURE_HASH = 230912096;
    /**
     * Eagerly created once per class load. Every caller shares this one instance and its mutable
     * state.
     */
    private static AppDefaults ourInstance = new AppDefaults();
    private String site;
    private String bootstrapVersion;
    private String testVSProductionDisplay;
    private String vpAgentAPIBaseURLString;
    private HashMap<String, Object> appDefaults;
    private boolean hideDOMStats;
    private boolean isDebugRelease;
    private boolean usesAppsFlyerTracking;

    private AppDefaults() {

    }

    public static AppDefaults getInstance() {
        return ourInstance;
    }


    /**
     * Retrieves the site in the property if it exists, otherwise restores it from the saved
     * instance state.
     *
     * @return site
     */
    public String getSite() {
        // A null or empty field counts as unset. The value is then read back from the instance
        // state under the "site" item key.
        return this.site != null && this.site.length() > 0
                ? this.site
                : InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "site");
    }


    /**
     * Retrieves the VP-Agent API Base URL String from the property if it exists, otherwise
     * restores it from the saved instance state.
     *
     * @return vpAgentAPIBaseURLString
     */
    public String getVpAgentAPIBaseURLString() {
        // Same fallback rule as getSite. Null or empty means the value is restored from the
        // "vpAgentAPIBaseURLString" entry.
        return this.vpAgentAPIBaseURLString != null && this.vpAgentAPIBaseURLString.length() > 0
                ? this.vpAgentAPIBaseURLString
                : InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "vpAgentAPIBaseURLString");
    }


    /**
     * Retrieves the Test VS Production Display String from the property if it exists, otherwise
     * restores it from the saved instance state.
     *
     * @return testVSProductionDisplayString
     */
    public String getTestVSProductionDisplay() {
        // Same fallback rule as getSite. Null or empty means the value is restored from the
        // "testVSProductionDisplay" entry.
        return this.testVSProductionDisplay != null && this.testVSProductionDisplay.length() > 0
                ? this.testVSProductionDisplay
                : InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "testVSProductionDisplay");
    }


    /**
     * Initializes the AppDefaults property and saves its central values.
     *
     * @param site             The site entered on the Bootstrap
     * @param bootstrapVersion The bootstrap version of the entered site
     */
    public void init(String site, String bootstrapVersion) {
        // Site and bootstrap version are held in memory and saved to the instance state under
        // those names, which their getters read when the fields are later null or empty.
        this.site = site;
        this.bootstrapVersion = bootstrapVersion;
        InstanceStateHelper.saveUniqueString(ContextManager.getContext(), INSTANCE_ITEM_KEY,
                "site", this.site, new Date(Long.MAX_VALUE));
        InstanceStateHelper.saveUniqueString(ContextManager.getContext(), INSTANCE_ITEM_KEY,
                "bootstrapVersion", this.bootstrapVersion, new Date(Long.MAX_VALUE));

        // Re-initialising resets both flags to false. Any earlier setHideDOMStats or
        // setUsesAppsFlyerTracking call must be repeated after init.
        this.hideDOMStats = false;
        this.usesAppsFlyerTracking = false;
    }


    /**
     * Sets the VP-Agent API base URL string and saves it to the instance state.
     *
     * @param vpAgentAPIBaseURLString the VP-Agent API base URL
     */
    public void setVpAgentAPIBaseURLString(String vpAgentAPIBaseURLString) {
        this.vpAgentAPIBaseURLString = vpAgentAPIBaseURLString;
        // Persisted with the latest representable Date, and in the same call as the field update,
        // so the stored copy tracks the field.
        InstanceStateHelper.saveString(ContextManager.getContext(), INSTANCE_ITEM_KEY,
                "vpAgentAPIBaseURLString", this.vpAgentAPIBaseURLString, new Date(Long.MAX_VALUE));
    }

    /**
     * Sets the Test VS Production String and saves it to the instance state.
     *
     * @param testVSProductionDisplay the Test VS Production display text
     */
    public void setTestVSProductionDisplay(String testVSProductionDisplay) {
        this.testVSProductionDisplay = testVSProductionDisplay;
        // Persisted the same way as the API base URL, with the maximum Date, right after the field
        // is set.
        InstanceStateHelper.saveString(ContextManager.getContext(), INSTANCE_ITEM_KEY,
                "testVSProductionDisplay", this.testVSProductionDisplay, new Date(Long.MAX_VALUE));
    }


    /**
     * Retrieves the bootstrap version in the property if it exists, otherwise restores it from
     * the saved instance state.
     *
     * @return Bootstrap version
     */
    public String getBootstrapVersion() {
        // Same fallback rule as getSite. Null or empty means the value is restored from the
        // "bootstrapVersion" entry.
        return this.bootstrapVersion != null && this.bootstrapVersion.length() > 0
                ? this.bootstrapVersion
                : InstanceStateHelper.restoreString(ContextManager.getContext(), INSTANCE_ITEM_KEY, "bootstrapVersion");
    }


    /**
     * Gets the app-specific app defaults.
     *
     * @return HashMap with String key and object value.
     */
    public HashMap<String, Object> getAppDefaults() {
        // Returns the live field, which may be null before setAppDefaults or the first getAppValue
        // restore. Callers share this map with this class.
        return this.appDefaults;
    }


    /**
     * returns true if app defaults is populated
     *
     * @return true if app defaults exists
     */
    public boolean hasAppDefaults() {
        // An empty map counts as absent, matching the condition getAppValue uses before it
        // restores from instance state.
        return this.appDefaults != null && this.appDefaults.size() > 0;
    }


    /**
     * Use the helper class to save the HashMap of strings to the state of the instance.
     *
     * @param appDefaults The app default parameters
     */
    public void setAppDefaults(HashMap<String, Object> appDefaults) {
        // The in-memory map and its saved copy are written together, so a later restore returns
        // this map's entries.
        this.appDefaults = appDefaults;

        InstanceStateHelper.saveHashMap(ContextManager.getContext(),
                INSTANCE_ITEM_KEY, "appDefaults", appDefaults, new Date(Long.MAX_VALUE));
    }


    /**
     * Equivalent function to the app default AD_HIDE_DOM_STATS. Hide all DOM stats throughout the
     * application.
     *
     * @param hideDOMStats Whether or not to hide the DOM stats
     */
    public void setHideDOMStats(boolean hideDOMStats) {
        this.hideDOMStats = hideDOMStats;
    }


    /**
     * Equivalent function to the app default AD_HIDE_DOM_STATS. Hide all DOM stats throughout the
     * application.
     *
     * @return Whether or not to hide the DOM stats
     */
    public boolean hideDomStats() {
        return this.hideDOMStats;
    }


    /**
     * Saves whether or not the site uses AppsFlyer tracking.
     *
     * @param appsFlyers Whether or not to use AppsFlyer tracking
     */
    public void setUsesAppsFlyerTracking(boolean appsFlyers) {
        this.usesAppsFlyerTracking = appsFlyers;
    }


    /**
     * Returns whether or not to use AppsFlyer tracking
     *
     * @return Whether or not to use AppsFlyer tracking
     */
    public boolean usesAppsFlyerTracking() {
        return this.usesAppsFlyerTracking;
    }


    /**
     * Returns the value of the AppDefault HashMap, restoring the map from the saved instance
     * state if it is empty.
     *
     * @param key the key of the app default in the HashMap
     * @return The value of the AppDefault, or an empty string if there is none
     */
    public Object getAppValue(String key) {

        // The saved map is only consulted while the in-memory map is null or empty. Once it has
        // entries, a missing key returns "" without restoring.
        if (this.appDefaults != null && this.appDefaults.size() > 0) {
            if (this.appDefaults.get(key) != null) {
                return this.appDefaults.get(key);
            }
        } else {
            // The restored map replaces the field, so later calls read it directly instead of
            // restoring again.
            this.appDefaults = InstanceStateHelper.restoreHashMap(
                    ContextManager.getContext(),
                    INSTANCE_ITEM_KEY,
                    "appDefaults");

            if (this.appDefaults.get(key) != null) {
                return this.appDefaults.get(key);
            }
        }

        // Absent keys and null values both come back as an empty string, never null. Callers get
        // the same result for "missing" and "explicitly empty".
        return "";

    }

    /**
     * Helper function to return the value of the AppDefaults HashMap key as a string.
     *
     * @param key The Hashmap AppDefaults key
     * @return If we can convert the object to a string, the string value. Otherwise an empty string.
     */
    public String getAppValueAsString(String key) {
        // Missing keys arrive here as "" from getAppValue, so they convert to an empty string.
        Object appValue = this.getAppValue(key);
        String appString = "";

        try {
            appString = StringHelper.strSafe(appValue);
        } catch (ClassCastException cce) {
            VPLog.w(_TAG, "Could not cast app value with type " + appValue.getClass().getName() + " to string: " + cce.toString());
        }

        return appString;
    }


    /**
     * Get the default bounds based on the app defaults min/max coordinates.
     *
     * @return Literally the bounds.
     */
    public LatLngBounds getDefaultBounds() {
        // Y is latitude and X is longitude. MAXY is north, MINY south, MAXX east, MINX west.
        float northBounds = StringHelper.floatValue(
                AppDefaults.getInstance().getAppValue(AppDefaults._AD_MAXY)
        );
        float southBounds = StringHelper.floatValue(
                AppDefaults.getInstance().getAppValue(AppDefaults._AD_MINY)
        );
        float eastBounds = StringHelper.floatValue(
                AppDefaults.getInstance().getAppValue(AppDefaults._AD_MAXX)
        );
        float westBounds = StringHelper.floatValue(
                AppDefaults.getInstance().getAppValue(AppDefaults._AD_MINX)
        );
        // LatLngBounds takes the southwest corner first and the northeast second. For example,
        // MINY 25.1, MINX -80.9, MAXY 26.0, MAXX -80.0 give a southwest corner of (25.1, -80.9)
        // and a northeast corner of (26.0, -80.0).
        return new LatLngBounds(
                new LatLng(southBounds, westBounds),
                new LatLng(northBounds, eastBounds));
    }


    /**
     * Sets whether the apk is a debug-signed release so that we can toggle some debug elements.
     */
    public void setDebugRelease(Application application) {
        VPLog.d(_TAG, "--- Start setDebugRelease ---");
        // Only a signature whose hashCode equals DEBUG_SIGNATURE_HASH sets the flag. An unknown
        // package name or no match both leave it false.
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            for (int i = 0; i < signatures.length; i++) {
                VPLog.d(_TAG, "Signiture:" + signatures[i].hashCode());
                if (signatures[i].hashCode() == DEBUG_SIGNATURE_HASH) {
                    this.isDebugRelease = true;
                    // Return on the first match so that the false assignment below is skipped.
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException nnfe) {
            VPLog.e(_TAG, "Package name not found: " + nnfe.toString());
        }

        // Reached when nothing matched or the package lookup failed. It also clears a flag set by
        // an earlier call.
        this.isDebugRelease = false;

    }


    /**
     * Returns if the APK is a debug-signed release.
     *
     * @return If the build APK is a debug release or not
     */
    public boolean getIsDebugRelease() {
        return this.isDebugRelease;
    }

}
