/*
 * Displays groups of listing updates as one scrolling list in which each group is a title row
 * followed by its listings, lets a title tap collapse or expand that group, and opens a detail
 * screen for a tapped listing. The update groups reach the fragment through the
 * VPUpdatesFragmentDataManager singleton rather than the argument bundle, so newInstance must run
 * before this fragment's onCreate, which takes the list and clears the manager. reloadData
 * flattens the groups into flattenedCells, which CellAdapter renders, and rebuilds it after every
 * toggle. Large lists survive recreation through InstanceStateHelper under a generated key, with
 * only that key kept in the Bundle.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPUpdatesFragmentDataManager;

public class VPUpdatesFragment extends Fragment {

    private static final String _TAG = VPUpdatesFragment.class.getName();

    private static final String ARG_CD_SEARCHID = "ARG_CD_SEARCHID";
    private static final String ARG_DAYS_BACK = "ARG_DAYS_BACK";
    private static final String ARG_HEADER_TEXT = "ARG_HEADER_TEXT";
    private static final String ARG_UPDATES = "ARG_UPDATES";

    private View mView;

    private TextView header;
    private RecyclerView cellList;

    private String headerText;
    /**
     * Each entry is one group map read through the keys "listings", "title" and "COLLAPSED";
     * titleTapped changes COLLAPSED in place, and reloadData adds default keys to the listing maps
     * inside it.
     */
    private ArrayList<HashMap<String,Object>> updates;
    /**
     * One row per group title, plus one row per listing for each group that is not collapsed; the
     * same list object is handed to the adapter and is refilled on every reload.
     */
    private ArrayList<HashMap<String,Object>> flattenedCells;

    /**
     * Computed in onAttach from the app's NAVBAR_COLOR value, then replaced by the saved value
     * when the fragment is recreated.
     */
    private int headerBgColor;

    public VPUpdatesFragment() {
        // Required empty public constructor
    }

    public static VPUpdatesFragment newInstance(ArrayList<HashMap<String,Object>> updates, String headerText) {
        VPUpdatesFragment fragment = new VPUpdatesFragment();
        Bundle args = new Bundle();

        // The list goes through the singleton, not the Bundle; onCreate reads it and then clears
        // the manager.
        VPUpdatesFragmentDataManager.getInstance().setUpdates(updates);
        args.putString(ARG_HEADER_TEXT, headerText);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            headerText = getArguments().getString(ARG_HEADER_TEXT);
        }

        // On recreation the manager has already been cleared, so updates is filled again from
        // saved state in onCreateView.
        updates = VPUpdatesFragmentDataManager.getInstance().getUpdates();
        VPUpdatesFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the views are built so that the restored header text, color and lists are
        // the ones shown and used by reloadData.
        restoreSavedInstanceState(savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_vp_updates, container, false);

        ImageView closeButton = (ImageView) mView.findViewById(R.id.close_button);
        View headerContainer = mView.findViewById(R.id.header_container);
        header = (TextView) mView.findViewById(R.id.header);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        headerContainer.setBackgroundColor(headerBgColor);
        header.setText(headerText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // reloadData iterates updates, so by this point it must be set, either from the data
        // manager or from saved state.
        reloadData();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Only this key goes into the Bundle; the lists themselves are written by
        // InstanceStateHelper under it and read back in restoreSavedInstanceState.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (updates != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "updates", updates);
        }

        if (flattenedCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "flattenedCells", flattenedCells);
        }

        bundle.putString("headerText", headerText);
        bundle.putInt("headerBgColor",headerBgColor);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");


        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                // Restored lists replace whatever onCreate took from the data manager.
                updates = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "updates");
                flattenedCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "flattenedCells");

                // The stored data and the key are removed once read, so the same saved lists are
                // not restored a second time.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            headerText = savedInstanceState.getString("headerText");
            // This replaces the color set in onAttach, which runs earlier in the lifecycle.
            headerBgColor = savedInstanceState.getInt("headerBgColor");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the color is ready when the header container is
        // painted.
        headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");

        getActivity().onBackPressed();
    }

    private void reloadData() { reloadData(0); }

    private void reloadData(int scrollTo) {
        VPLog.d(_TAG, "--- Start reloadData ---");

        // The existing list is cleared rather than replaced so the adapter, which holds this same
        // object, sees the new rows.
        if (flattenedCells == null) { flattenedCells = new ArrayList<>(); }
        else { flattenedCells.clear(); }

        // For example, group 0 expanded with 3 listings and group 1 collapsed with 2 give 5 rows:
        // title 0, its 3 listings, then title 1.
        for (int i = 0; i < updates.size(); i++) {
            HashMap<String,Object> update = updates.get(i);

            HashMap<String,Object> titleCell = new HashMap<>();
            titleCell.put("N", "VPUpdatesTitleTableViewCell");
            // VA values match the names of this fragment's public handlers, titleTapped and
            // listingDetail, and the adapter is given this fragment.
            titleCell.put("VA", "titleTapped");
            // Records the group's position in updates so titleTapped can find the group behind the
            // tapped title row.
            titleCell.put("INDEX", i);

            flattenedCells.add(titleCell);

            ArrayList<HashMap<String,Object>> listings = HashMapHelper.getArrayList(update, "listings");
            // The label is the listing count, a space and the group title, such as "3 " followed
            // by the title.
            titleCell.put("L", listings.size() + " " + HashMapHelper.getString(update, "title"));

            if (!HashMapHelper.getBoolean(update, "COLLAPSED")) {
                for (HashMap<String,Object> listing : listings) {
                    // Defaults are written into the listing maps themselves and only when a key is
                    // missing, so later reloads leave them as they are.
                    if (!listing.containsKey("SA")) { listing.put("SA",""); }
                    if (!listing.containsKey("FI")) { listing.put("FI","NO"); }
                    if (!listing.containsKey("VA")) { listing.put("VA", "listingDetail"); }
                    if (!listing.containsKey("CELL_PADDING")) {
                        // The padding is 5 dp on the left and right and zero at the top and
                        // bottom, converted to pixels for the current screen.
                        int dp5 = VPUtil.dpToPx(5, getResources());
                        HashMap<String, Object> paddingMap = new HashMap<>();
                        paddingMap.put("L", dp5);
                        paddingMap.put("T", 0);
                        paddingMap.put("R", dp5);
                        paddingMap.put("B", 0);

                        listing.put("CELL_PADDING", paddingMap);
                    }
                    flattenedCells.add(listing);
                }
            }
        }

        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created on the first reload only; later reloads hand it the refilled list
        // and ask it to redraw.
        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, flattenedCells);
            mAdapter.setDefaultTableViewCell("ListingTableViewCell");
            cellList.setAdapter(mAdapter);

        }
        else {
            mAdapter.setObjects(flattenedCells);
            mAdapter.notifyDataSetChanged();
        }

        // A value of 0 means no scrolling, which also covers a tap on the first group's title.
        if (scrollTo > 0) { cellList.scrollToPosition(scrollTo); }
    }

    public void titleTapped(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start titleTapped ---");

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter != null) {
            int i = HashMapHelper.getInt(values, "INDEX");
            HashMap<String,Object> update = updates.get(i);
            // Anything other than "YES" becomes "YES", and "YES" becomes "NO".
            if (HashMapHelper.getString(update, "COLLAPSED").equals("YES")) { update.put("COLLAPSED", "NO"); }
            else { update.put("COLLAPSED", "YES"); }

            // Counts the rows before the tapped title, giving its adapter position: with group 0
            // expanded with 3 listings and a tap on group 1, scrollTo is 3 + 1 = 4.
            int scrollTo = 0;
            for (int x = 0; x < i; x++) {
                if (!HashMapHelper.getBoolean(updates.get(x), "COLLAPSED")) {
                    ArrayList<HashMap<String,Object>> listings = HashMapHelper.getArrayList(updates.get(x), "listings");
                    scrollTo += listings.size();
                }
                scrollTo++;
            }

            reloadData(scrollTo);
        }
        else { VPLog.w(_TAG, "mAdapter is null"); }
    }

    public void listingDetail(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start listingDetail ---");

        // The detail fragment takes a list and a start index, so the tapped listing is wrapped as
        // a one-item list at index 0.
        ArrayList<HashMap<String,Object>> listingsArray = new ArrayList<>();
        listingsArray.add(values);

        ListingDetailFragment detailFragment = ListingDetailFragment.newInstance(listingsArray, 0);
        // Removes any detail entry already on the back stack, inclusive, so at most one detail
        // screen is stacked.
        getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                .replace(R.id.activity_main_container, detailFragment, ListingDetailFragment.class.getName())
                .addToBackStack(ListingDetailFragment.class.getName())
                .commit();
        // Runs the commit at once so the detail fragment is added before doPreGetListing is called
        // on it.
        getFragmentManager().executePendingTransactions();
        detailFragment.doPreGetListing();
    }

}
