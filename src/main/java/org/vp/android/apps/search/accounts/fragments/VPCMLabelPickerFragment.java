/*
 * Shows a list of labels so the user can pick one value into a caller-supplied map. newInstance
 * parks the list and map in a shared data manager and puts the key and title strings in the
 * arguments. onCreate pulls the list and map out, clears the manager, and on recreation replaces
 * them with copies that onSaveInstanceState stored under a generated key. If the map's current
 * value matches no row's LIST_NAME, that value is added as its own first row. A tap writes the
 * row's LIST_NAME and LIST_VALUE into the map, tells the host activity, and closes the picker with
 * a back press.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.datamanagers.VPCMLabelPickerFragmentDataManager;
import org.vp.android.apps.search.common.adapters.VPNameValueAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPCMLabelPickerFragment extends Fragment
{
	private static final String _TAG = VPCMLabelPickerFragment.class.getName();

	private static final String ARG_DATA = "data";
	private static final String ARG_STANDARD_LIST = "standardList";
	private static final String ARG_KEY_FOR_VALUE = "keyForValue";
	private static final String ARG_KEY_FOR_DISPLAY = "keyForDisplay";
	private static final String ARG_TITLE_FOR_TABLE = "titleForTable";

	/**
	 * Map the selection is written into, under keyForValue and keyForDisplay; its keyForValue
	 * entry is also the current value checked against the list in onCreate.
	 */
	private HashMap<String, Object> data;
	/**
	 * Rows shown in the list, each a map whose LIST_NAME and LIST_VALUE string entries are read on
	 * a tap.
	 */
	private ArrayList<HashMap<String, Object>> standardList;
	private String keyForValue;
	private String keyForDisplay;
	private String titleForTable;

	private View mView;
	private OnFragmentInteractionListener mListener;

	public VPCMLabelPickerFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Only the three strings go into the Bundle; the list and map live in the data manager until
	 * onCreate reads them, and a recreated picker takes them from its saved instance state.
	 */
	public static VPCMLabelPickerFragment newInstance(
		ArrayList<HashMap<String, Object>> standardList,
		String keyForValue,
		String keyForDisplay,
		String titleForTable,
		HashMap<String, Object> data)
	{
		VPCMLabelPickerFragment fragment = new VPCMLabelPickerFragment();
		Bundle args = new Bundle();
		// the list and data map are handed over through the data manager instead of the bundle
		VPCMLabelPickerFragmentDataManager.getInstance().setStandardList(standardList);
		args.putString(ARG_KEY_FOR_VALUE, keyForValue);
		args.putString(ARG_KEY_FOR_DISPLAY, keyForDisplay);
		args.putString(ARG_TITLE_FOR_TABLE, titleForTable);
		VPCMLabelPickerFragmentDataManager.getInstance().setData(data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			this.keyForValue = getArguments().getString(ARG_KEY_FOR_VALUE);
			this.keyForDisplay = getArguments().getString(ARG_KEY_FOR_DISPLAY);
			this.titleForTable = getArguments().getString(ARG_TITLE_FOR_TABLE);
		}

		// The manager is read before the saved-state check so a fresh start gets the handed-over
		// objects, while a recreated picker overwrites them with its restored copies.
		this.standardList = VPCMLabelPickerFragmentDataManager.getInstance().getStandardList();
		this.data = VPCMLabelPickerFragmentDataManager.getInstance().getData();
		if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY"))
		{
			String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
			this.standardList = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "standardList");
			this.data = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "data");
			// Deleting the stored copies and removing the key right after reading them means each
			// saved key is restored at most once.
			InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
			savedInstanceState.remove("INSTANCE_STATE_KEY");
		}
		// Clearing the manager here keeps a later picker from seeing this picker's list or map;
		// anything not handed over again ends up as the empty defaults set below.
		VPCMLabelPickerFragmentDataManager.getInstance().clear();

		if (this.standardList == null)
		{
			VPLog.w(_TAG, "standardList is null");
			this.standardList = new ArrayList<>();
		}
		// The three strings go through strSafe before they are used as map keys and as the header
		// title.
		this.keyForValue = StringHelper.strSafe(this.keyForValue);
		this.keyForDisplay = StringHelper.strSafe(this.keyForDisplay);
		this.titleForTable = StringHelper.strSafe(this.titleForTable);
		if (this.data == null)
		{
			VPLog.w(_TAG, "data is null");
			this.data = new HashMap<>();
		}
		// figure out of currently selected item is in the list - Part 1
		boolean found = false;
		// found becomes true if any row's LIST_NAME equals the map's current value, and the loop
		// checks every row.
		for (HashMap<String, Object> map : standardList)
		{
			String listName = HashMapHelper.getString(map, "LIST_NAME");
			String keyForValueText = HashMapHelper.getString(data, keyForValue);
			if (listName.equals(keyForValueText))
			{
				found = true;
			}
		}
		// figure out of currently selected item is in the list - Part 2
		if (!found)
		{
			// For example, if the current value is "Work" and the rows are "Home" and "Office",
			// the row {LIST_NAME: "Work", LIST_VALUE: "Work"} is built; both entries come from
			// keyForValue, not keyForDisplay.
			HashMap<String, Object> selectedMap = new HashMap<>();
			selectedMap.put("LIST_NAME", HashMapHelper.getString(data, keyForValue));
			selectedMap.put("LIST_VALUE", HashMapHelper.getString(data, keyForValue));
			// Inserting at index 0 puts the current value first; on recreation the restored list
			// already holds this row, so it is matched above and not added twice.
			standardList.add(0, selectedMap);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Only the key goes into the Bundle; the list and map are stored under it.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
		InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "standardList", standardList);
		InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "data", data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_vp_cm_label_picker, container, false);

		Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				VPLog.d(_TAG, "cancelButton clicked");
				cancel();
			}
		});

		// header color
		View headerContainer = mView.findViewById(R.id.header_container);
		// The header background follows the app-wide NAVBAR_COLOR setting.
		int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
		headerContainer.setBackgroundColor(headerBgColor);

		TextView header = (TextView) mView.findViewById(R.id.header);
		// The title was passed through strSafe, so the "Choose Label" fallback covers both a
		// missing and an invalid title.
		if (StringHelper.isStringValid(this.titleForTable))
		{
			header.setText(this.titleForTable);
		}
		else
		{
			header.setText("Choose Label");
		}

		ListView list = (ListView) mView.findViewById(R.id.list);
		// The ListView was just inflated, so the first branch builds the adapter from the rows,
		// the map and keyForValue.
		VPNameValueAdapter mAdapter = (VPNameValueAdapter) list.getAdapter();
		if (mAdapter == null)
		{
			VPNameValueAdapter newAdapter = new VPNameValueAdapter(getContext(), 0, standardList, data, keyForValue);
			list.setAdapter(newAdapter);
		}
		else
		{
			mAdapter.notifyDataSetChanged();
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				VPLog.d(_TAG, "--- Start onItemClick ---");

				// The list and adapter are looked up again through mView when the tap happens, not
				// taken from the parent argument.
				ListView list = (ListView) mView.findViewById(R.id.list);
				VPNameValueAdapter mAdapter = (VPNameValueAdapter) list.getAdapter();

				if (mAdapter != null)
				{
					HashMap<String, Object> selectedItem = mAdapter.getItem(position);
					String listName = HashMapHelper.getString(selectedItem, "LIST_NAME");
					String listValue = HashMapHelper.getString(selectedItem, "LIST_VALUE");

					// For example, tapping {LIST_NAME: "Work", LIST_VALUE: "Work Phone"} sets
					// data[keyForValue] = "Work" and data[keyForDisplay] = "Work Phone".
					data.put(keyForValue, listName);
					data.put(keyForDisplay, listValue);

					// The listener gets no arguments, so the host has to read the choice from the
					// map it handed in.
					onLabelSelected();
				}
				else
				{
					VPLog.w(_TAG, "mAdapter is null");
				}
			}
		});

		return mView;
	}

	/**
	 * Notifies the listener if one is attached, then closes the picker either way.
	 */
	public void onLabelSelected()
	{
		VPLog.d(_TAG, "--- Start onLabelSelected ---");
		if (mListener != null)
		{
			mListener.onLabelSelected();
		}
		else
		{
			VPLog.w(_TAG, "mListener is null");
		}
		cancel();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// A host that does not implement the interface is only logged; taps still write into
			// the map and close the picker.
			mListener = (OnFragmentInteractionListener) context;
		}
		catch (ClassCastException e)
		{
			VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mListener = null;
	}

	private void cancel()
	{
		VPLog.d(_TAG, "--- Start cancel ---");
		// Closes the picker by running the activity's back handling, so it needs an attached
		// activity.
		getActivity().onBackPressed();
	}

	public interface OnFragmentInteractionListener
	{
		void onLabelSelected();
	}
}
