/*
 * Hosts the account screens: on first creation it puts a connections fragment into the single
 * fragment container, and afterwards it serves as the callback target for the fragments it hosts.
 * Most callbacks only log and then pass the same event on to every fragment currently held by the
 * support fragment manager that implements the matching listener interface. This lets one
 * fragment's change (a removed notification, a deleted search or favorite, a closed listing
 * detail) reach sibling fragments without them knowing each other. The login callbacks and the
 * picker callback instead target one fragment, found by the tag it was added under.
 */
package org.vp.android.apps.search.accounts.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.PAFavoriteNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.accounts.fragments.PASavedSearchFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PASimpleConnectionsFragment;
import org.vp.android.apps.search.accounts.fragments.VPCMLabelPickerFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class AccountActivity extends UniversalActivity implements VPCMLabelPickerFragment.OnFragmentInteractionListener,
		PAFavoriteNotificationsFragment.OnFragmentInteractionListener, PASearchNotificationsFragment
		.OnFragmentInteractionListener, PASavedSearchFragment.OnFragmentInteractionListener, PAListingsFragment.OnFragmentInteractionListener,
		PAAccountLoginFragment.OnFragmentInteractionListener, ListingDetailFragment.OnFragmentInteractionListener, VPTablePickerFragment.OnFragmentInteractionListener {

	/**
	 * Tag used for the debug log lines written at the start of each lifecycle method and callback.
	 */
	private static final String _TAG = AccountActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VPLog.d(_TAG, "--- Start onCreate ---");

		setContentView(R.layout.activity_account);

		// The fragment manager restores its own fragments after recreation, so the initial
		// fragment is added only on a fresh start; adding it again would put a second copy in the
		// container.
		if (savedInstanceState == null) {
			// Added under its class name as tag so that loginSuccess can find this same instance
			// later with findFragmentByTag.
			PASimpleConnectionsFragment f = PASimpleConnectionsFragment.newInstance();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, f, PASimpleConnectionsFragment.class.getName())
					.commit();
		}
	}

	@Override
	public void onPause() {
		VPLog.d(_TAG, "--- Start onPause ---");
		super.onPause();
	}


	@Override
	public void onBackPressed() {
		VPLog.d(_TAG, "--- Start onBackPressed ---");
		// The default back handling runs first, for example popping a fragment back stack entry.
		// Only then is every fragment still in the manager that implements OnBackPressedListener
		// told, so it sees the state after the pop.
		super.onBackPressed();
		// Both the manager and its fragment list are checked for null before iterating. The same
		// guard is repeated in each forwarding callback below.
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				// A null slot in the list is skipped here. In the later callbacks the instanceof
				// test alone skips nulls, because instanceof is false for null.
				if (f != null && f instanceof OnBackPressedListener) {
					OnBackPressedListener listener = (OnBackPressedListener) f;
					((OnBackPressedListener) f).onBackPressed();
				}
			}
		}
	}

	/**
	 * Fans the label selection out to every hosted fragment that implements the label picker's
	 * listener. The activity itself is not in that list, so this cannot call back into itself.
	 */
	@Override
	public void onLabelSelected() {
		VPLog.d(_TAG, "--- Start onLabelSelected ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f != null && f instanceof VPCMLabelPickerFragment.OnFragmentInteractionListener) {
					VPCMLabelPickerFragment.OnFragmentInteractionListener listener = (VPCMLabelPickerFragment.OnFragmentInteractionListener) f;
					((VPCMLabelPickerFragment.OnFragmentInteractionListener) f).onLabelSelected();
				}
			}
		}
	}

	/**
	 * The activity receives this from the favorite notifications fragment after a successful
	 * removal. It relays it to all fragments implementing the same interface, so any other
	 * fragment showing that data can refresh.
	 */
	@Override
	public void onFavoriteNotificationRemoved() {
		VPLog.d(_TAG, "--- Start onFavoriteNotificationRemoved ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof PAFavoriteNotificationsFragment.OnFragmentInteractionListener) {
					PAFavoriteNotificationsFragment.OnFragmentInteractionListener listener = (PAFavoriteNotificationsFragment.OnFragmentInteractionListener) f;
					listener.onFavoriteNotificationRemoved();
				}
			}
		}
	}

	@Override
	public void onSearchNotificationRemoved() {
		VPLog.d(_TAG, "--- Start onSearchNotificationRemoved ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof PASearchNotificationsFragment.OnFragmentInteractionListener) {
					PASearchNotificationsFragment.OnFragmentInteractionListener listener = (PASearchNotificationsFragment.OnFragmentInteractionListener) f;
					listener.onSearchNotificationRemoved();
				}
			}
		}
	}

	@Override
	public void onSearchDeleted() {
		VPLog.d(_TAG, "--- Start onSearchDeleted ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof PASavedSearchFragment.OnFragmentInteractionListener) {
					PASavedSearchFragment.OnFragmentInteractionListener listener = (PASavedSearchFragment.OnFragmentInteractionListener) f;
					listener.onSearchDeleted();
				}
			}
		}
	}

	/**
	 * Both this and onPriceTrackerDeleted are relayed to the fragments that implement
	 * PAListingsFragment's listener. The two differ only in which listener method is called.
	 */
	@Override
	public void onFavoriteDeleted() {
		VPLog.d(_TAG, "--- Start onFavoriteDeleted ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof PAListingsFragment.OnFragmentInteractionListener) {
					PAListingsFragment.OnFragmentInteractionListener listener = (PAListingsFragment.OnFragmentInteractionListener) f;
					listener.onFavoriteDeleted();
				}
			}
		}
	}

	@Override
	public void onPriceTrackerDeleted() {
		VPLog.d(_TAG, "--- Start onPriceTrackerDeleted ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof PAListingsFragment.OnFragmentInteractionListener) {
					PAListingsFragment.OnFragmentInteractionListener listener = (PAListingsFragment.OnFragmentInteractionListener) f;
					listener.onPriceTrackerDeleted();
				}
			}
		}
	}

	/**
	 * PAFavoriteNotificationsFragment implements this listener, so it receives the event and
	 * answers it by triggering the activity's back handling.
	 */
	@Override
	public void didCloseListingDetail() {
		VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof ListingDetailFragment.OnFragmentInteractionListener) {
					ListingDetailFragment.OnFragmentInteractionListener listener = (ListingDetailFragment.OnFragmentInteractionListener) f;
					listener.didCloseListingDetail();
				}
			}
		}
	}

	@Override
	public void didToggleAFavorite() {
		VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
		if (getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f instanceof ListingDetailFragment.OnFragmentInteractionListener) {
					ListingDetailFragment.OnFragmentInteractionListener listener = (ListingDetailFragment.OnFragmentInteractionListener) f;
					listener.didToggleAFavorite();
				}
			}
		}
	}

	/**
	 * After a successful login, the connections fragment added in onCreate is found by its
	 * class-name tag and told to reload its cells. If it is not in the manager, nothing happens.
	 */
	@Override
	public void loginSuccess() {
		PASimpleConnectionsFragment f = (PASimpleConnectionsFragment) getSupportFragmentManager().findFragmentByTag(PASimpleConnectionsFragment.class.getName());
		if (f != null) {
			f.fetchConnectionCells();
		}
	}

	/**
	 * Cancelling login closes the whole activity, not just the login fragment.
	 */
	@Override
	public void loginCancel() {
		finish();
	}

	@Override
	public void pickedValue(HashMap<String, Object> selectedOption) {
		PAAccountLoginFragment f = (PAAccountLoginFragment) getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
		if (f != null) {
			f.pickedValue(selectedOption);
		}
	}
}
