/*
 * Shows a password change form whose input cells come from the server. onCreateView restores the
 * cell map saved under an instance key, or fetches it from account/getPasswordChangeCells when
 * there is no saved copy or it is empty. reloadData binds the map's CELLS list to a RecyclerView
 * through a CellAdapter that is also given this fragment. changePassword collects the entered
 * values, checks that the two password fields match, adds the client id and posts to
 * account/updatePassword. On success without a server message it stores the returned hashed
 * password and closes after a confirmation.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPChangePasswordFragment extends Fragment
{
	private static final String _TAG = VPChangePasswordFragment.class.getName();

	/**
	 * Server-supplied map whose CELLS list fills the RecyclerView; changePassword also reads it as
	 * the only section for building the post body.
	 */
	private HashMap<String, Object> passwordCells;
	private View mView;

	private OnFragmentInteractionListener mListener;

	public VPChangePasswordFragment()
	{
		// Required empty public constructor
	}

	public static VPChangePasswordFragment newInstance()
	{
		VPChangePasswordFragment fragment = new VPChangePasswordFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_vp_change_password, container, false);

		Button cancelButton = (Button) mView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}
		});

		if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY"))
		{
			String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
			this.passwordCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "passwordCells");
			InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
			savedInstanceState.remove("INSTANCE_STATE_KEY");

			// A restored map that is null or empty triggers a fresh fetch instead of showing an
			// empty list.
			if (this.passwordCells == null || this.passwordCells.isEmpty())
			{
				fetchPasswordCells();
			}
			else
			{
				reloadData();
			}
		}
		else
		{
			fetchPasswordCells();
		}

		return mView;
	}

	public void onButtonPressed(Uri uri)
	{
		if (mListener != null)
		{
			mListener.onFragmentInteraction(uri);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

		// If the cells have not arrived yet, only the key is saved, and the restore path fetches
		// again when it gets nothing back.
		if (passwordCells != null)
		{
			InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "passwordCells", this.passwordCells);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		VPPublicApiClient.getInstance().clearRequestMap();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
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

	public void changePassword(final HashMap<String, Object> values)
	{
		VPLog.d(_TAG, "--- Start changePassword --");
		ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
		// The post body is built from passwordCells wrapped in a one-element section list, so the
		// cells must already be loaded.
		tmpList.add(passwordCells);

		final HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpList, null);

		String CC_PASSWORD = HashMapHelper.getString(postBack, "CC_PASSWORD");
		String CC_PASSWORD2 = HashMapHelper.getString(postBack, "CC_PASSWORD2");
		// For example, "abc1" against "abc2" flashes the mismatch message and returns before the
		// keyboard is hidden or any request is sent.
		if (!CC_PASSWORD.equals(CC_PASSWORD2))
		{
			((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Passwords do not match. Please re-enter.");
			return;
		}

		KeyboardHelper.hide(getActivity());

		// The account to update is identified by the client id held in the shared DataManager.
		String cd_Contact = DataManager.getInstance().getClientId();
		postBack.put("cd_Contact", cd_Contact);

		VPPublicApiClient.getInstance().post(getActivity(), "account/updatePassword", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback()
		{
			@Override
			public void onPostExecute(Object o)
			{
				HashMap<String, Object> response = (HashMap<String, Object>) o;
				// An unsuccessful response does nothing here, so the form stays open with its
				// values.
				boolean IS_SUCCESSFUL = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");
				if (IS_SUCCESSFUL)
				{
					HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

					String msg = HashMapHelper.getString(responseMap, "message");

					// A non-empty message in a successful response is shown and the screen stays
					// open, and the stored hashed password is left unchanged.
					if (StringHelper.isStringValid(msg))
					{
						((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), msg);
					}
					else
					{
						AccountHelper.getInstance();
						// Only the message-free path counts as a change, and it saves the
						// hashedPass returned by the server.
						AccountHelper.updateHashedPassword(getActivity(), HashMapHelper.getString(responseMap, "hashedPass"));

						((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Your password has been changed.", new VPCallback()
						{
							@Override
							public void onPostExecute(Object o)
							{
								// done runs from the confirmation's callback, so the screen closes
								// only after that message has been shown.
								done();
							}
						});
					}
				}
			}
		});
	}

	private void done()
	{
		VPLog.d(_TAG, "--- Start done --");
		getActivity().onBackPressed();
	}

	private void fetchPasswordCells()
	{
		VPLog.d(_TAG, "--- Start fetchPasswordCells --");
		// Cells are fetched on a fresh start or when none were restored; failed responses are ignored, leaving the list
		// empty.
		VPPublicApiClient.getInstance().get(getActivity(), "account/getPasswordChangeCells", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback()
		{
			@Override
			public void onPostExecute(Object o)
			{
				HashMap<String, Object> response = (HashMap<String, Object>) o;
				boolean IS_SUCCESSFUL = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");
				if (IS_SUCCESSFUL)
				{
					HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

					// The whole map is replaced with the server's PASSWORDCELLS entry, and the
					// list is then rebuilt.
					passwordCells = HashMapHelper.getHashMap(responseMap, "PASSWORDCELLS");
					reloadData();
				}
			}
		});
	}

	private void reloadData()
	{
		VPLog.d(_TAG, "--- Start reloadData --");
		RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
		// A layout manager is set on every call, but an adapter is created only on the first;
		// later calls just notify it, and it keeps the list it was built with.
		cellList.setHasFixedSize(true);
		cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
		CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
		if (mAdapter == null)
		{
			CellAdapter newAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(passwordCells, "CELLS"));
			cellList.setAdapter(newAdapter);
			mAdapter = newAdapter;
		}
		mAdapter.notifyDataSetChanged();
	}

	public interface OnFragmentInteractionListener
	{
		void onFragmentInteraction(Uri uri);
	}
}
