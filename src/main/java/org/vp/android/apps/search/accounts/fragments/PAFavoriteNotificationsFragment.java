/*
 * Shows the signed-in contact's favorite notifications in a RecyclerView, loading them from the
 * public API endpoint "contact/fetchFavoriteNotifications" when no list is held. The list field is
 * the shared state. It is filled by that fetch or restored after recreation through
 * InstanceStateHelper, where only a lookup key travels in the Bundle. reloadData tags each row
 * with a cell type and two action names, then hands the rows and this fragment to a CellAdapter.
 * The action names match the public methods removeNotification and showListingDetail. A removal
 * posts to the API, notifies the host activity, and then fetches again; opening a row shows
 * listing detail as a fragment on tablets or as a separate activity on phones.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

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
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class PAFavoriteNotificationsFragment extends Fragment implements ListingDetailFragment.OnFragmentInteractionListener {

	private static final String _TAG = PAFavoriteNotificationsFragment.class.getName();
	/**
	 * Root view inflated in onCreateView. The API calls use its progress bar and reloadData uses
	 * its list, so both need onCreateView to have run first.
	 */
	private View mView;
	/**
	 * Host activity cast in onAttach. It stays null if the host does not implement the interface,
	 * and it is cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;
	private ArrayList<HashMap<String, Object>> favoriteNotfications;
	private TextView header;

	public PAFavoriteNotificationsFragment() {
		// Required empty public constructor
	}

	/**
	 * @return A new instance of fragment PAFavoriteNotificationsFragment.
	 */
	public static PAFavoriteNotificationsFragment newInstance() {
		PAFavoriteNotificationsFragment fragment = new PAFavoriteNotificationsFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {

		// The Bundle carries only a key; the list itself is read from InstanceStateHelper's
		// storage. The stored copy is deleted and the key removed right after reading, so each
		// saved state is restored at most once.
		if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
			String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
			favoriteNotfications = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "favoriteNotfications");
			InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
			savedInstanceState.remove("INSTANCE_STATE_KEY");
		}

		mView = inflater.inflate(R.layout.fragment_pa_favorite_notifications, container, false);

		View headerContainer = mView.findViewById(R.id.header_container);
		header = (TextView) mView.findViewById(R.id.header);
		ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);

		// The header uses the app-wide NAVBAR_COLOR value, parsed from its string form.
		int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
		headerContainer.setBackgroundColor(headerBgColor);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});

		// Both a missing list and an empty list trigger a network fetch. Only a restored list that
		// is not empty is drawn straight away.
		if (favoriteNotfications == null || favoriteNotfications.size() == 0) {
			fetchFavoriteNotifications();
		} else {
			reloadData();
		}


		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// A new key is generated and put in the Bundle on every save. The list is stored only if
		// it exists, so a restore can find the key without data, and then the list stays null and
		// is fetched again.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

		if (favoriteNotfications != null) {
			InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "favoriteNotfications", favoriteNotfications);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that does not implement the interface only produces a warning. Callers check
			// mListener for null before using it.
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void didCloseListingDetail() {
		// Closing the detail goes through the activity's back handling, which pops the
		// ListingDetailFragment entry that showListingDetail added to the back stack.
		getActivity().onBackPressed();
	}

	@Override
	public void didToggleAFavorite() {

	}

	/*
	*
	*
	*
	*
	* TABLE VIEW DELEGATE
	* */

	public void removeNotification(final VPTableViewCell cell, HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start removeNotification ---");

		// The notification id is read as an int and sent as a form parameter together with the
		// client id, which strSafe passes through before concatenation.
		int cd_FavoriteNotificationID = HashMapHelper.getInt(values, "MSFN_CD_FAVORITENOTIFICATIONID");

		VPPublicApiClient.getInstance().post(getActivity(),
				"contact/removeFavoriteNotification",
				"cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) + "&cd_FavoriteNotificationID=" + cd_FavoriteNotificationID,
				mView.findViewById(R.id.fragment_progress_bar),
				null,
				new VPCallback() {
					@Override
					public void onPostExecute(Object o) {
						// The response may arrive after the fragment has been removed. Returning
						// early avoids using getActivity() or the views once they are gone.
						if (!isAdded()) {
							return;
						}

						HashMap<String, Object> response = (HashMap<String, Object>) o;
						if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
							HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

							if (mListener != null) {
								// Through AccountActivity, this event is relayed to every hosted
								// fragment that implements this interface.
								mListener.onFavoriteNotificationRemoved();
							}

							String msg = HashMapHelper.getString(responseMap, "msg");
							if (StringHelper.isStringValid(msg)) {
								DialogHelper.showAlert(getActivity(), msg, null);
							}

							// The list is fetched again rather than the row being removed locally,
							// so header count and rows follow the server. A failed removal changes
							// nothing.
							fetchFavoriteNotifications();
						}
					}
				});
	}

	public void showListingDetail(HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start showListingDetail ---");

		// Linear search for the row whose L_CD_MLS matches the tapped values. With MLS values A,
		// B, C and a tap on B, listingIndexToUse becomes 1; when nothing matches it stays 0 and
		// the first row is used.
		int i = 0;
		int listingIndexToUse = 0;
		for (HashMap<String, Object> map : favoriteNotfications) {
			if (HashMapHelper.getString(map, "L_CD_MLS").equals(HashMapHelper.getString(values, "L_CD_MLS"))) {
				listingIndexToUse = i;
				break;
			}
			i++;
		}

		HashMap<String, Object> favoriteNotification = favoriteNotfications.get(listingIndexToUse);
		// The chosen notification is marked as viewed before the detail is shown.
		VPNotificationHelper.setFavoriteNotificationViewed(getActivity(), HashMapHelper.getString(favoriteNotification, "MSFN_CD_FAVORITENOTIFICATIONID"));

		if (getResources().getBoolean(R.bool.is_tablet)) {
			ListingDetailFragment f = ListingDetailFragment.newInstance(favoriteNotfications, listingIndexToUse);
			// Any detail already on the back stack is popped, including its own entry, so at most
			// one detail entry exists at a time.
			getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getFragmentManager()
					.beginTransaction()
					.setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
					.replace(R.id.pa_favorit_notifications_fragment_main_container, f, ListingDetailFragment.class.getName())
					.addToBackStack(ListingDetailFragment.class.getName())
					.commit();

			// Runs the commit at once so the new fragment is attached before doPreGetListing is
			// called on it.
			getFragmentManager().executePendingTransactions();

			f.doPreGetListing();
		} else {
			Intent intent = new Intent(getContext(), ListingDetailActivity.class);
			// On phones, the whole list goes to the detail activity through a singleton data
			// manager, and only the start index goes in the intent extras.
			ListingDetailActivityDataManager.getInstance().setListingsArray(favoriteNotfications);
			intent.putExtra("ARG_LISTING_INDEX", listingIndexToUse);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
		}
	}

	public interface OnFragmentInteractionListener {
		void onFavoriteNotificationRemoved();
	}

	/*
	*
	*
	* HELPER METHODS
	* */

	private void done() {
		// The close button shares the activity's back handling, so AccountActivity also relays it
		// to OnBackPressedListener fragments.
		VPLog.d(_TAG, "--- Start done ---");

		getActivity().onBackPressed();
	}

	private void fetchFavoriteNotifications() {
		VPLog.d(_TAG, "--- Start fetchFavoriteNotification ---");

		VPPublicApiClient.getInstance().post(getActivity(),
				"contact/fetchFavoriteNotifications",
				"cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()),
				mView.findViewById(R.id.fragment_progress_bar),
				null,
				new VPCallback() {
					@Override
					public void onPostExecute(Object o) {
						HashMap<String, Object> response = (HashMap<String, Object>) o;
						if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
							HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

							// The response is parsed before this check, but views, the toolbar and
							// the list are touched only while the fragment is still added.
							if (isAdded()) {
								((UniversalActivity) getActivity()).setToolBarItems(((UniversalActivity) getActivity()).getToolbarItems());
								// Replaces the whole list with the server's favoriteNotifications
								// array, then redraws.
								favoriteNotfications = HashMapHelper.getArrayList(responseMap, "favoriteNotifications");
								reloadData();
							}
						}
					}
				});
	}

	private void reloadData() {
		VPLog.d(_TAG, "--- Start reloadData ---");
		// The header is made plural for any count other than one. For example, 1 gives "1 Favorite
		// Notification" and 0 gives "0 Favorite Notifications".
		int count = favoriteNotfications.size();
		header.setText(count + " Favorite Notification" + (count != 1 ? "s" : ""));

		for (HashMap<String, Object> cell : favoriteNotfications) {

			// The keys are added only when missing, so values that came from the server or an
			// earlier pass are kept. "C" names the cell type; "DA" and "VA" hold the names of this
			// fragment's two public row actions.
			if (!cell.containsKey("C")) {
				cell.put("C", "FavoriteNotificationTableViewCell");
			}

			if (!cell.containsKey("DA")) {
				cell.put("DA", "removeNotification");
			}

			if (!cell.containsKey("VA")) {
				cell.put("VA", "showListingDetail");
			}

		}

		RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
		cellList.setHasFixedSize(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
		cellList.setLayoutManager(mLayoutManager);

		// An existing adapter is reused and given the new list, so later reloads replace its data
		// instead of creating a new adapter. notifyDataSetChanged then redraws every row.
		CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
		if (mAdapter == null) {
			mAdapter = new CellAdapter(getActivity(), this, favoriteNotfications);
			cellList.setAdapter(mAdapter);
		} else {
			mAdapter.setObjects(favoriteNotfications);
		}

		mAdapter.notifyDataSetChanged();

	}
}
