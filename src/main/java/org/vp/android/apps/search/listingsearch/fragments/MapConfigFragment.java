/*
 * Lists the map search criteria in a RecyclerView, with a clear button that resets every item to
 * its default and a done button that leaves through back press. The criteria menu and map options
 * pass from newInstance to onCreate through the MapConfigFragmentDataManager singleton, which
 * onCreate empties after reading. On recreation they come back instead from InstanceStateHelper
 * storage, under a generated key kept in the bundle. Cell callbacks, value changes reported by
 * menu dialogs and clearing all ask the host's OnFragmentInteractionListener to search, and value
 * changes and clearing also reload the list. The count text is shown and then faded out after 3000
 * ms.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.VPCriteriaCell;
import org.vp.android.apps.search.listingsearch.adapters.VPCriteriaCellAdapter;
import org.vp.android.apps.search.listingsearch.datamanagers.MapConfigFragmentDataManager;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link MapConfigFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MapConfigFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MapConfigFragment extends Fragment implements VPCriteriaMenu.VPCriteriaMenuListener {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String _TAG = MapConfigFragment.class.getName();

    // the fragment initialization parameter (optional) key
    private static final String ARG_CRITERIA_MENU = "ARG_CRITERIA_MENU";
    private static final String ARG_MAP_OPTIONS = "ARG_MAP_OPTIONS";

    private static final String ARG_THE_COUNT = "ARG_THE_COUNT";
    // ===========================================================
    // Fields
    // ===========================================================
    // the fragment initialization parameters
    private String theCount;

    /**
     * Never placed in the arguments, so it reaches this fragment only through the data manager or
     * the instance-state store. It supplies the items the list shows and that clearDefaults
     * resets.
     */
    private VPCriteriaMenu criteriaMenu;
    private MapOptions mapOptions;

    // the vp criteria menu item that was previously toggled by tap...
    private VPCriteriaMenuItem previouslyToggledMenuItem;

    /**
     * Null when the host does not implement the interface and after onDetach, so every search
     * request checks it first.
     */
    private OnFragmentInteractionListener mListener;
    private View mView;
    private RecyclerView cellList;
    private TextView propCount;
    /**
     * Parsed in onAttach from the app default DEFAULT_ICON_TINT, and used for the count text.
     */
    private int tintColor;
    // ===========================================================
    // Constructors
    // ===========================================================
    public MapConfigFragment() {
        // Required empty public constructor
    }
    // ===========================================================
    // Getter & Setter
    // ===========================================================
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param criteriaMenu optional arg that holds details about menu cell items to display.
     * @param theCount initial fragment count...
     * @return A new instance of fragment MapConfigFragment.
     */
    public static MapConfigFragment newInstance(VPCriteriaMenu criteriaMenu, MapOptions mapOptions, String theCount) {
        MapConfigFragment fragment = new MapConfigFragment();
        Bundle args = new Bundle();
        // The menu and options are handed over through the data manager singleton instead of the
        // Bundle, and only the count string goes into the arguments.
        MapConfigFragmentDataManager.getInstance().setCriteriaMenu(criteriaMenu);
        MapConfigFragmentDataManager.getInstance().setMapOptions(mapOptions);
        args.putString(ARG_THE_COUNT, theCount);
        fragment.setArguments(args);

        return fragment;
    }
    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.theCount = getArguments().getString(ARG_THE_COUNT);
        }

        (criteriaMenu) = MapConfigFragmentDataManager.getInstance().getCriteriaMenu();
        (mapOptions) = MapConfigFragmentDataManager.getInstance().getMapOptions();

        // Once read, the holder is emptied, so a recreated fragment must get its menu and options
        // from the instance state restored in onCreateView.
        MapConfigFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Saved state replaces what onCreate loaded. The stored copies are then deleted and
            // the key removed, so each saved key is read only once.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                // restore/load the critera menu...
                criteriaMenu = (VPCriteriaMenu) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(),
                                    VPCriteriaMenu.class, instanceStateKey, "criteriaMenu");

                // restore/load the map config options...
                mapOptions = (MapOptions) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(),
                        MapOptions.class, instanceStateKey, "mapOptions");

                // remove the state item objects
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
        }

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_map_config, container, false);

        // load the ui elements...
        TextView clearButton = (TextView) mView.findViewById(R.id.clear_button);
        TextView doneButton = (TextView) mView.findViewById(R.id.done_button);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        propCount = (TextView) mView.findViewById(R.id.propCount);

        // hook up event handlers...
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDefaults();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // tintColor is already set here because onAttach runs before onCreateView.
        propCount.setTextColor(tintColor);

        // show the count view...
        flashCount(theCount);

        // reload the data...
        reloadData();

        // perform a search...
        if (mListener != null) {
            // A search is requested every time the view is built, including after recreation.
            mListener.search();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A fresh key is generated on every save. The bundle carries only that key, and the
        // objects themselves go to InstanceStateHelper storage under it. A null menu or null
        // options is simply not stored, and restore then yields whatever
        // restoreSerializableInstanceStateItem returns for a missing item.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // save the criteria menu...
        if (criteriaMenu != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "criteriaMenu", criteriaMenu);
        }

        // save the map options...
        if (mapOptions != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "mapOptions", mapOptions);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is only logged, so a host without the interface still shows the list
            // and never receives search requests.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }

        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void menuValueChanged() {
        VPLog.d(_TAG, "--- Start menuValueChanged ---");

        reloadData();

        if (mListener != null) {
            mListener.search();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    public void onKeywordSelected(String keyword) {
        VPLog.d(_TAG, "--- Start onKeywordSelected ---");
        // Handled the same way as a menu value change: reload the list, then ask for a search.
        menuValueChanged();
    }

    /**
     * Stores the count so the field matches what is shown. propCount must already exist, so this
     * can only run once onCreateView has inflated the layout.
     */
    public void flashCount(String theCount) {
        VPLog.d(_TAG, "--- Start flashCount ---");

        // set the current count...
        this.theCount = theCount;

        // set the count view text...
        propCount.setText(theCount);

        // show the count view...
        propCount.setVisibility(View.VISIBLE);
        // Each call posts its own fade for 3000 ms later, and earlier posts are not removed, so
        // their fades still run on their own schedule.
        propCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                // hide the count view again...
                AnimationHelper.fadeViewOutToInvisible(propCount.getContext(), propCount);
            }
        }, 3000);
    }

    public void didSelectMenuItem(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start didSelectMenuItem ---");

        // Skipped while the fragment is not added, because the entry needs its context and
        // fragment manager. The cell's position selects which menu item is entered.
        if (isAdded()) {
            criteriaMenu.doMenuItemEntryForItem(getContext(), MapConfigFragment.this, getFragmentManager(), cell.getPosition());
        }
    }

    public void pickerChanged(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start pickerChanged ---");

        // Only a search is requested here, and the list is not reloaded.
        if (mListener != null) {
            mListener.search();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    public void clearPicker(VPCriteriaCell cell) {
        VPLog.d(_TAG, "--- Start clearPicker ---");

        // Like pickerChanged, this only asks the host to search.
        if (mListener != null) {
            mListener.search();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }
    // ===========================================================
    // Methods
    // ===========================================================
    private void clearDefaults() {
        VPLog.d(_TAG, "--- Start clearDefaults ---");

        // google analytics...
        UniversalActivity theActivity = (UniversalActivity) getActivity();
        // The cast requires the host activity to be a UniversalActivity.
        theActivity.gaTrackEvent("Clear Button Tap", "Clear Button");

        // Each item's current value becomes its default value. The list is then reloaded once and
        // one search is requested for the whole reset.
        for (int i = 0; i < criteriaMenu.getMenuItems().size(); i++) {
            VPCriteriaMenuItem theMenuItem = criteriaMenu.getMenuItems().get(i);
            theMenuItem.setCurrentValue(theMenuItem.getDefaultValue());
        }

        reloadData();

        if (mListener != null) {
            mListener.search();

        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");

        // google analytics...
        UniversalActivity theActivity = (UniversalActivity) getActivity();
        // Same UniversalActivity cast as in clearDefaults, followed by the analytics event and
        // then leaving through back press.
        theActivity.gaTrackEvent("Done Button Tap", "Done Button");

        // go back...
        getActivity().onBackPressed();
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        // A new layout manager is set on every reload, but the adapter is created only on the
        // first call, over criteriaMenu's item list. Later calls reuse it and notifyDataSetChanged
        // redraws all cells.
        cellList.setHasFixedSize(true);

        // set up the RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        cellList.setLayoutManager(layoutManager);

        VPCriteriaCellAdapter mAdapter = (VPCriteriaCellAdapter) cellList.getAdapter();

        if (mAdapter == null) {
            mAdapter = new VPCriteriaCellAdapter(getActivity(), this, criteriaMenu.getMenuItems());
            cellList.setAdapter(mAdapter);
        }

        mAdapter.notifyDataSetChanged();
    }
    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void refreshStats();
        /**
         * Requested after the view is built, after a menu value change, after a picker change or
         * clear, and after clearing all items.
         */
        void search();
    }
}
