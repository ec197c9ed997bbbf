/*
 * Shows the signed-in contact's saved searches in a list and offers actions on each row. On first
 * display it fetches them from the server. After recreation it restores them from
 * InstanceStateHelper storage instead. The fetched map's "CELLS" list feeds a CellAdapter, which
 * is given this fragment, while the public methods take one row's map and launch SearchActivity,
 * share a link, delete, or fetch change lists shown in VPUpdatesFragment. Per-row counts are
 * downloaded lazily and cached in the row map under "counts". boundSearches remembers which row
 * each cell currently shows, so a late response does not paint a recycled cell.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.VPSavedSearchesCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.VPUpdatesFragment;

/**
 * Fragment holding the saved-search list; its view must be inflated before any network callback
 * runs, because every callback looks up views through mView.
 */
public class PASavedSearchFragment extends Fragment  {

    private static final String _TAG = PASavedSearchFragment.class.getName();
    /**
     * The "SAVEDSEARCHES" map from the server, null until fetched or restored. Row maps inside its
     * "CELLS" list are mutated in place with "counts" and "D", so cached counts are saved along
     * with it in onSaveInstanceState.
     */
    private HashMap<String, Object> savedSearchCells;
    /**
     * Weak keys let entries vanish once a cell object is collected. The value is the exact row map
     * last bound to that cell, and updateCountsForSearch compares it by identity (==), not equals.
     */
    private final WeakHashMap<VPTableViewCell, HashMap<String, Object>> boundSearches = new WeakHashMap<VPTableViewCell, HashMap<String, Object>>();
    /**
     * Set in onAttach only when the host implements the interface; it stays null otherwise and
     * after onDetach, so every use checks for null.
     */
    private OnFragmentInteractionListener mListener;
    private View mView;

    public static PASavedSearchFragment newInstance() {
        PASavedSearchFragment fragment = new PASavedSearchFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_pasaved_search, container, false);
        View headerContainer = mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton)mView.findViewById(R.id.close_button);
        // The header colour comes from the app value "NAVBAR_COLOR", parsed by ColorHelper.
        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR")) ;
        headerContainer.setBackgroundColor(headerBgColor);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // The bundle carries only a key, and the map itself lives in InstanceStateHelper storage
        // under it. The stored entry is deleted and the key removed right after reading, so each
        // saved state is consumed once.
        if(savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            savedSearchCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "savedSearchCells");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // A non-empty map skips the network. This also covers returning from the back stack after
        // VPUpdatesFragment replaced this one, because the fragment instance and its fields
        // survive while only the view is rebuilt.
        if (savedSearchCells != null && savedSearchCells.size() > 0) {
            final int count = HashMapHelper.getArrayList(savedSearchCells, "CELLS").size();
            final TextView header = (TextView)mView.findViewById(R.id.header);

            // With FOUNDSEARCH true, 1 cell gives "1 Search" and 3 cells give "3 Searches". With
            // it false, the header reads "0 Searches" whatever CELLS holds.
            if (HashMapHelper.getBoolean(savedSearchCells,"FOUNDSEARCH"))
                header.setText(count + ((count == 1) ? " Search" : " Searches"));
            else
                header.setText("0 Searches");

            // The list is filled 400 ms later rather than right away, and only if the screen has
            // not been left by then.
            final Handler handler= new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        reloadData();
                    }
                }
            }, 400);
        } else {
            fetchSavedSearches();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fresh key is made on every save, so a later save never overwrites the entry another
        // bundle points to. The map is written only when it is non-null.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if(savedSearchCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "savedSearchCells", savedSearchCells);
    }

    @Override
    public void onPause() {
        super.onPause();
        VPPublicApiClient.getInstance().clearRequestMap();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is only logged, and the fragment keeps
        // working without delete notifications.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps a delete response that arrives after detach from calling
        // into the old activity.
        mListener = null;
    }

    public void didSelectSearchRowWithValues(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectSearchRowWithValues ---");

        // The switch below maps the dialog's `which` index to these positions, so reordering or
        // inserting items requires changing the matching cases.
        final CharSequence[] items = {
                "Run Search","Share Search","Open Houses","Edit","24 Hour Changes","7 Day Changes","30 Day Changes"
        };

        DialogHelper.showAlert(getActivity(), items, null, null, null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read once and placed into the query string for the three change requests. A
                // missing or non-numeric value goes in as whatever HashMapHelper.getInt returns.
                final int cd_SearchID = HashMapHelper.getInt(values, "cd_SearchID");

                switch (which) {
                    case 0:
                        //Run Search
                        ((UniversalActivity)getActivity()).gaTrackEvent("Menu Run Search Tap", "Menu Run Search");
                        runSearch(values);
                        break;
                    case 1:
                        //Share Search
                        ((UniversalActivity)getActivity()).gaTrackEvent("Menu Share Search Button Tap", "Menu Share Search Button");
                        shareSearch(values);
                        break;
                    case 2:
                        //Open Houses
                        runOpenHouseSearch(values);
                        break;
                    case 3:
                        //Edit
                        ((UniversalActivity)getActivity()).gaTrackEvent("Menu Edit Search Tap", "Menu Edit Search");
                        runSearch(values);
                        break;
                    case 4:
                        //24 Hour Changes
                    {
                        ((UniversalActivity) getActivity()).gaTrackEvent("Menu 24 Hour Changes Button Tap", "Menu 24 Hour Changes Button");

                        // daysBack=1 selects the last 24 hours, and the shared progress bar is
                        // handed to the client. A response whose IS_SUCCESSFUL flag is false shows
                        // nothing.
                        VPPublicApiClient.getInstance().get(getActivity()
                                , "savedSearch/changesSinceDaysBack?cd_SearchID=" + cd_SearchID + "&daysBack=1"
                                , mView.findViewById(R.id.fragment_progress_bar)
                                , null
                                , new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object object) {

                                        HashMap<String, Object> response = (HashMap<String, Object>) object;
                                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                            showChanges(responseMap, "No changes in the last 24 hours.");
                                        }
                                    }
                                }
                        );
                    }
                    break;
                    case 5:
                        //7 Day Changes
                    {
                        ((UniversalActivity) getActivity()).gaTrackEvent("Menu 7 Day Changes Button Tap", "Menu 7 Day Changes Button");

                        // Same request as the 24-hour case with daysBack=7; only the empty-result
                        // message differs.
                        VPPublicApiClient.getInstance().get(getActivity()
                                , "savedSearch/changesSinceDaysBack?cd_SearchID=" + cd_SearchID + "&daysBack=7"
                                , mView.findViewById(R.id.fragment_progress_bar)
                                , null
                                , new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object object) {
                                        HashMap<String, Object> response = (HashMap<String, Object>) object;
                                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                            showChanges(responseMap, "No changes in the last 7 days.");
                                        }
                                    }
                                }
                        );
                    }
                    break;
                    case 6:
                        //30 Day Changes
                    {
                        ((UniversalActivity) getActivity()).gaTrackEvent("Menu 30 Day Changes Button Tap", "Menu 30 Day Changes Button");
                        // Same request with daysBack=30; a non-successful response is ignored just
                        // as in the other two.
                        VPPublicApiClient.getInstance().get(getActivity()
                                , "savedSearch/changesSinceDaysBack?cd_SearchID=" + cd_SearchID + "&daysBack=30"
                                , mView.findViewById(R.id.fragment_progress_bar)
                                , null
                                , new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object object) {
                                        HashMap<String, Object> response = (HashMap<String, Object>) object;
                                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                            showChanges(responseMap, "No changes in the last 30 days.");
                                        }
                                    }
                                }
                        );
                    }
                    break;
                }
            }}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((UniversalActivity)getActivity()).gaTrackEvent("Menu Cancel Button Tap", "Menu Cancel Button");
                }
            }
        );
    }

    /**
     * Each update is marked COLLAPSED "NO" before being handed over, so every entry starts
     * expanded. The replace transaction is added to the back stack, so Back returns to this list.
     * An empty "listingUpdates" list instead shows the passed message, for example "No changes in
     * the last 7 days." for daysBack=7.
     */
    private void showChanges(HashMap<String, Object> changeResults, String message) {

        VPLog.d(_TAG, "--- Start showChanges ---");

        ArrayList<HashMap<String, Object>> listingUpdates = HashMapHelper.getArrayList(changeResults, "listingUpdates");
        if (listingUpdates.size() > 0) {
            for(HashMap<String, Object> map : listingUpdates) {
                map.put("COLLAPSED","NO");
            }

            VPUpdatesFragment f = VPUpdatesFragment.newInstance(
                    listingUpdates,
                    HashMapHelper.getString(changeResults, "title")
            );

            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, f, VPUpdatesFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
        else {
            DialogHelper.showAlert(getActivity(),message, null);
        }
    }

    /**
     * Public entry taking a row map; it extracts cd_SearchID and delegates to the int overload.
     */
    public void runSearch(final HashMap<String, Object> values) {
        runSearch(HashMapHelper.getInt(values, "cd_SearchID"));
    }

    /**
     * Opens SearchActivity for the given id with back-press allowed, and leaves this activity in
     * place underneath.
     */
    private void runSearch(final int cdSearchID) {

        VPLog.d(_TAG, "--- Start runSearch ---");

        Intent i = new Intent(getContext(), SearchActivity.class);
        i.putExtra("EXTRA_CD_SEARCH_ID", cdSearchID);
        i.putExtra("EXTRA_ALLOW_BACK_PRESS", true);
        startActivity(i);
    }

    /**
     * Unlike runSearch, this one uses FLAG_ACTIVITY_CLEAR_TOP and finishes the host activity. If
     * SearchActivity is already in the task, the activities above it are cleared, and Back does
     * not return here.
     */
    private void runOpenHouseSearch(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start runOpenHouseSearch ---");

        Intent i = new Intent(getContext(), SearchActivity.class);
        i.putExtra("EXTRA_CD_SEARCH_ID", HashMapHelper.getInt(values, "cd_SearchID"));
        i.putExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH", "yes");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Builds a link from the row's enc_site and enc_cd_SearchID, the app's url_scheme resource and
     * the client agent, and sends it as plain text through a chooser. The values are concatenated
     * as they stand.
     */
    public void shareSearch(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start shareSearch ---");

        String myWebsite = "";
        // The t parameter becomes "Y" whenever getTestVSProductionDisplay returns a valid string;
        // otherwise it is left empty, giving "&t=&u=...".
        final boolean debugMode= StringHelper.isStringValid(AppDefaults.getInstance().getTestVSProductionDisplay());
        // The share root comes from the app value "AD_SHARE_ROOT_DOMAIN" when that is valid,
        // otherwise the built-in default domain.
        myWebsite += StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN")) ? AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN") : "https://apps.share-service.example";
        myWebsite += "/p";
        myWebsite += "a6/?s=";
        myWebsite += HashMapHelper.getString(values, "enc_site");
        myWebsite +="&sid=";
        myWebsite += HashMapHelper.getString(values, "enc_cd_SearchID");
        myWebsite +="&t=";
        myWebsite +=debugMode?"Y":"";
        String scheme = getResources().getString(R.string.url_scheme);
        myWebsite +="&u=";
        myWebsite +=scheme;
        myWebsite +="&pa=";
        myWebsite += DataManager.getInstance().getClientAgent();


        // The subject embeds the app_name resource, for example "Shared property search via the
        // <app name> App".
        String prodName = getResources().getString(R.string.app_name);
        String subject = "Shared property search via the " + prodName + " App";

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, myWebsite);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via..."));
    }

    /**
     * Asks for confirmation first; only "Yes" (BUTTON_POSITIVE) proceeds, and "No" does nothing.
     */
    public void deleteSearch(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteSearch ---");

        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this search?", "Yes", null, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onDeleteSearchConfirmed(values);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        });
    }

    /**
     * Posts the id as a form string built with getString, unlike the int used elsewhere. On
     * success the listener is told first, then the whole list is refetched, which replaces
     * savedSearchCells and reloads the adapter after 400 ms. A failed delete leaves the list
     * untouched.
     */
    private void onDeleteSearchConfirmed(final HashMap<String, Object> values) {

        ((UniversalActivity) getActivity()).gaTrackEvent("Delete Search Button Tap", "Delete Search Button");
        VPPublicApiClient.getInstance().post(getActivity()
                , "savedSearch/deleteSearch"
                , "cd_SearchID=" + HashMapHelper.getString(values, "cd_SearchID")
                , mView.findViewById(R.id.fragment_progress_bar)
                , null
                , new VPCallback() {
                    @Override
                    public void onPostExecute(Object object) {
                        if (HashMapHelper.getBoolean((HashMap<String, Object>) object, "IS_SUCCESSFUL")) {

                            if (mListener != null)
                                mListener.onSearchDeleted();

                            fetchSavedSearches();
                        }
                    }
                }
        );
    }

    /**
     * The binding is recorded before anything else so later responses can tell whether this cell
     * still shows this row. Cached counts paint at once. Otherwise the cell is blanked, and after
     * a 100 ms SleepTask the counts are fetched, unless the cell's view has been detached by then.
     */
    public void searchCounts(final VPTableViewCell cell, final HashMap<String, Object> values) {
        boundSearches.put(cell, values);

        if (values.containsKey("counts")) {
            updateCountsForSearch(cell, values);
        }
        else {
            VPSavedSearchesCell.blankStatsCell(cell);

            new SleepTask(new VPCallback() {
                @Override
                public void onPostExecute(Object object) {
                    if (cell.getView() == null || cell.getView().getParent() == null) {
                        VPLog.w(_TAG, "cell view is not visible, skipping updateCountsForSearch");
                        return;
                    }
                    updateCountsForSearch(cell, values);
                }
            }).execute();
        }
    }

    /**
     * Returns to the cache check itself, because another binding of the same row may have filled
     * "counts" during the 100 ms delay.
     */
    private void updateCountsForSearch(final VPTableViewCell cell, final HashMap<String, Object> search) {

        // The callback updates the captured cell only while the fragment is added and the recycler
        // has not rebound the cell to another row by the time the response arrives.
        if (!search.containsKey("counts")) {

            // No progress view is passed, so per-row counts load without the shared progress bar.
            VPPublicApiClient.getInstance().get(getActivity()
                    , "savedSearch/getCountsForSavedSearch?cdSearchID=" + HashMapHelper.getString(search, "cd_SearchID")
                    , null
                    , null
                    , new VPCallback() {
                        @Override
                        public void onPostExecute(Object object) {

                            HashMap<String, Object> response = (HashMap<String, Object>) object;
                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                // Caching the counts in the row map lets a later rebind paint them
                                // without a request, even when this response could not paint its
                                // cell. Any "criteria" value is also copied into the row's "D"
                                // entry.
                                search.put("counts", responseMap);

                                if (responseMap.containsKey("criteria")) {
                                    search.put("D", HashMapHelper.getString(responseMap, "criteria"));
                                }

                                // Example: a cell bound to row A is scrolled and rebound to row B
                                // before A's response arrives. boundSearches.get(cell) then
                                // returns B's map, which is not == A's, so nothing is painted,
                                // while A's map still keeps its counts.
                                if (isAdded() && boundSearches.get(cell) == search)
                                    VPSavedSearchesCell.updateStatsCell(getActivity(), cell, responseMap);
                            }
                        }
                    }
            );
        }
        else {
            VPLog.d(_TAG, "Used previosuly downloaded stats");
            // The cached branch paints immediately and does not check isAdded; callers reach it
            // from binding or from the delayed task.
            VPSavedSearchesCell.updateStatsCell(getActivity(), cell, HashMapHelper.getHashMap(search, "counts"));
        }
    }

    /**
     * Closing delegates to the activity's back handling, so this pops the fragment or finishes the
     * activity, as the host decides.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Done Button Tap", "Done Button");
        getActivity().onBackPressed();
    }

    /**
     * Requests the cells for DataManager's client id as cd_Contact. On failure savedSearchCells,
     * the header and the list keep their previous state.
     */
    private void fetchSavedSearches()  {
        VPLog.d(_TAG, "--- Start fetchSavedSearches ---");

        HashMap<String, Object> postData = new HashMap<String, Object>();
        postData.put("cd_Contact",  DataManager.getInstance().getClientId());

        VPPublicApiClient.getInstance().post(getActivity()
                , "contact/savedSearchCells"
                , postData
                , mView.findViewById(R.id.fragment_progress_bar)
                , null
                , new VPCallback() {
            @Override
            public void onPostExecute(Object object) {

                HashMap<String, Object> response = (HashMap<String, Object>) object;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    // Replaces the whole map, dropping any "counts" cached in the old row maps, so
                    // counts are downloaded again after a refetch.
                    savedSearchCells = HashMapHelper.getHashMap(responseMap, "SAVEDSEARCHES");

                    //show the saved search count in the header, e.g. "3 Searches"
                    final int count = HashMapHelper.getArrayList(savedSearchCells, "CELLS").size();
                    final TextView header = (TextView)mView.findViewById(R.id.header);

                    if (HashMapHelper.getBoolean(savedSearchCells,"FOUNDSEARCH"))
                        header.setText(count + ((count == 1) ? " Search" : " Searches"));
                    else
                        header.setText("0 Searches");

                    // The same delayed, isAdded-guarded reload used in onCreateView applies to
                    // freshly fetched data.
                    final Handler handler= new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                reloadData();
                            }
                        }
                    }, 400);
                }
            }
        });
    }

    /**
     * Needs mView and savedSearchCells to be set. An existing adapter is reused and given the new
     * CELLS list; otherwise one is created with this fragment and the "C" argument. The layout
     * manager and a divider decoration are set on each call.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        RecyclerView cellList = (RecyclerView)mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if(mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(savedSearchCells, "CELLS"), "C");
            cellList.setAdapter(mAdapter);
        } else {
            mAdapter.setObjects(HashMapHelper.getArrayList(savedSearchCells, "CELLS"));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Waits 100 ms on a background thread, then runs the callback with null on the main thread. An
     * interrupted sleep is only logged, and the callback still runs.
     */
    private static class SleepTask extends AsyncTask<Void, Void, Void> {

        private static final String _TAG = SleepTask.class.getName();
        private VPCallback callback;

        public SleepTask(VPCallback c) {
            callback = c;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                VPLog.w(_TAG, "Thread interrupted: " + ie.toString());
            }
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            if (callback != null)
                callback.onPostExecute(null);
        }
    }

    /**
     * Implemented by the host activity to learn that a search was deleted; it is called only after
     * the server reports success.
     */
    public interface OnFragmentInteractionListener {
        void onSearchDeleted();
    }
}
