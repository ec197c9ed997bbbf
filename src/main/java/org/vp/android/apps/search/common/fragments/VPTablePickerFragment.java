/*
 * Shows a searchable list of option maps and reports the chosen one to the hosting context.
 * newInstance passes the option list through a singleton data manager, which onCreate reads and
 * clears, and passes as the filter argument the map key whose text is searched. Typing into the
 * SearchView narrows filteredOptions to maps whose value under that key contains the text,
 * ignoring case, and hands that list to the adapter. A row tap reports the adapter's item at that
 * position, Done reports null, and both then pop the back stack.
 */
package org.vp.android.apps.search.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.VPTablePickerAdapter;
import org.vp.android.apps.search.common.datamanagers.VPTablePickerFragmentDataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VPTablePickerFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VPTablePickerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VPTablePickerFragment extends Fragment {
    private static final String _TAG = VPTablePickerFragment.class.getName();

    private static final String ARG_VALUES = "values";
    private static final String ARG_FILTER = "filter";

    private ArrayList<HashMap<String, Object>> values;
    private String filter;

    private ArrayList<HashMap<String, Object>> filteredOptions;

    private View mView;

    private OnFragmentInteractionListener mListener;

    public VPTablePickerFragment() {
        // Required empty public constructor
    }

    public static VPTablePickerFragment newInstance(ArrayList<HashMap<String, Object>> values, String filter) {
        VPTablePickerFragment fragment = new VPTablePickerFragment();
        Bundle args = new Bundle();
        // The list goes through the singleton rather than the Bundle and is cleared in onCreate,
        // so a second newInstance before this fragment's onCreate replaces its values.
        VPTablePickerFragmentDataManager.getInstance().setValues(values);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            filter = getArguments().getString(ARG_FILTER);
        }
        values = VPTablePickerFragmentDataManager.getInstance().getValues();
        VPTablePickerFragmentDataManager.getInstance().clear();
        // A missing list or filter key falls back to empty so the filtering code below can iterate
        // and look up without null checks.
        if (values == null) {
            VPLog.w(_TAG, "values is null, init with empty ArrayList");
            values = new ArrayList<>();
        }
        if (filter == null) {
            VPLog.w(_TAG, "filter is null, init with empty String");
            filter = "";
        }

        // The filtered list starts as a copy of all values, matching an empty search.
        filteredOptions = new ArrayList<>();
        filteredOptions.addAll(values);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_vptable_picker, container, false);

        Button doneButton = (Button) mView.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done reports null, so the listener must treat null as "closed without a choice".
                pickedValue(null);
            }
        });

        final SearchView search = (SearchView) mView.findViewById(R.id.search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterOptionsOnString(query);
                KeyboardHelper.hide(getActivity());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterOptionsOnString(newText);
                return true;
            }
        });

        View searchContainer = mView.findViewById(R.id.search_container);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the search container expands a collapsed SearchView.
                if (search.isIconified()) {
                    search.setIconified(false);
                }
            }
        });

        final ListView list = (ListView) mView.findViewById(R.id.list);
        VPTablePickerAdapter mAdapter = new VPTablePickerAdapter(getActivity(), 0, values, filter);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VPLog.d(_TAG, "--- Start list.onItemClick ---");
                // The position indexes the adapter's current list, which after a search is the
                // filtered one, so the tapped row maps to the right option.
                VPTablePickerAdapter mAdapter = (VPTablePickerAdapter) list.getAdapter();
                if (mAdapter != null) {
                    pickedValue(mAdapter.getItem(position));
                } else {
                    VPLog.w(_TAG, "mAdpater is null");
                }
            }
        });

        return mView;
    }

    private void pickedValue(HashMap<String, Object> selectedOption) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        if (mListener != null) {
            mListener.pickedValue(selectedOption);
        } else {
            VPLog.w(_TAG, "mListener is null");
        }
        // The back stack is popped whether or not a listener received the value, so this fragment
        // is expected to have been added to the back stack.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAttach(Context context){
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(context);
        try {
            // The listener must be the hosting context itself; if it does not implement the
            // interface the cast fails, mListener stays null and picks are only logged.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        VPLog.d(_TAG, "--- Start onDetach ---");
        super.onDetach();
        // Cleared so a pick after detaching does not call into the old host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void pickedValue(HashMap<String, Object> selectedOption);
    }

    private void filterOptionsOnString(String searchString) {
        VPLog.d(_TAG, "--- Start filterOptionsOnString ---");
        // Matching is a case-insensitive substring test: query "Oak" becomes "oak" and matches a
        // map whose filter key holds "Red Oak Lane". Text that fails isStringValid restores the
        // full list.
        if (StringHelper.isStringValid(searchString)) {
            String s = searchString.toLowerCase();
            // filteredOptions is cleared and refilled in place rather than replaced, and the same
            // list is passed to the adapter below.
            filteredOptions.clear();
            for (HashMap<String, Object> map : values) {
                String value = HashMapHelper.getString(map, filter).toLowerCase();
                if (value.contains(s)) {
                    filteredOptions.add(map);
                }
            }
        } else {
            filteredOptions.clear();
            filteredOptions.addAll(values);
        }

        ListView list = (ListView) mView.findViewById(R.id.list);
        VPTablePickerAdapter mAdapter = (VPTablePickerAdapter) list.getAdapter();
        if (mAdapter != null) {
            mAdapter.setValues(filteredOptions);
            mAdapter.notifyDataSetChanged();
        } else {
            VPLog.w(_TAG, "mAdapter is null");
        }
    }
}
