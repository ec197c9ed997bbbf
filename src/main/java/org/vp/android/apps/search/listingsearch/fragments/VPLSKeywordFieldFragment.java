/*
 * Shows a dialog where the user types a keyword for one criteria menu item or taps one from the
 * stored keywords for that item's field. The criteria item arrives through a singleton data
 * manager rather than the arguments: newInstance stores it, onCreate reads it and then clears the
 * manager, and onSaveInstanceState and restorSavedInstanceState keep it across recreation through
 * InstanceStateHelper. buildView loads the keywords from PublicAppManager; when none are stored it
 * first fetches them from the server and saves them. reloadData turns each keyword into a cell map
 * for CellAdapter, and each cell's action names match the public handlers didSelectRow and
 * didDeleteKeyword. Tapping a keyword or Done bumps that keyword's frequency and timestamp, sets
 * the item's value, tells the listener and dismisses.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.DataHelper;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.PublicAppManager;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.model.KeywordText;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.datamanagers.VPLSKeywordFieldFragmentDataManager;

/**
 * A dialog for entering a keyword or picking one from the keyword library.
 */
public class VPLSKeywordFieldFragment extends DialogFragment {
    private static final String ARG_VP_CRITERIA_MENU_ITEM = "ARG_VP_CRITERIA_MENU_ITEM";
    private static final String _TAG = VPLSKeywordFieldFragment.class.getName();
    private OnFragmentInteractionListener mListener;
    private EditText keywordSearchField;
    private VPCriteriaMenuItem criteriaMenuItem;
    /**
     * Rows shown in the list, one map per keyword; the handlers find a row by comparing whole maps
     * for equality against the values passed in.
     */
    private ArrayList<HashMap<String, Object>> flattenedCells;
    private RecyclerView cellList;
    /**
     * Keywords for the criteria item's field, as PublicAppManager returns them; each keyword's id
     * ends up in its cell as KEYWORD_ID.
     */
    private ArrayList<KeywordText> keywordLibrary;
    private CellAdapter mAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VPLSKeywordFieldFragment.
     */
    public static VPLSKeywordFieldFragment newInstance(VPCriteriaMenuItem criteriaMenuItem) {
        VPLSKeywordFieldFragment fragment = new VPLSKeywordFieldFragment();
        // The item is parked in the shared data manager, not in a Bundle, so newInstance must run
        // just before this instance's onCreate, which takes the item and clears the manager.
        VPLSKeywordFieldFragmentDataManager.getInstance().setCriteriaMenuItem(criteriaMenuItem);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        // Read before clear; once cleared, the manager no longer supplies the item, so after
        // recreation the value comes from restorSavedInstanceState instead.
        criteriaMenuItem = VPLSKeywordFieldFragmentDataManager.getInstance().getCriteriaMenuItem();
        VPLSKeywordFieldFragmentDataManager.getInstance().clear();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        // Restoring runs before buildView because buildView reads criteriaMenuItem, keywordLibrary
        // and flattenedCells.
        restorSavedInstanceState(savedInstanceState);
        return new AlertDialog.Builder(getContext())
                .setView(buildView())
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only a generated key goes into the Bundle; the objects themselves are stored by
        // InstanceStateHelper under that key, and null fields are simply not stored.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
        if (criteriaMenuItem != null) { InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "criteriaMenuItem", criteriaMenuItem); }
        if (keywordLibrary != null) { InstanceStateHelper.saveSerializableInstanceStateItemArrayList(getContext(), instanceStateKey, "keywordLibrary", keywordLibrary); }
        if (flattenedCells != null) { InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "flattenedCells", flattenedCells); }
    }

    /**
     * Reads each object back under the saved key, then deletes the stored entries and removes the
     * key from the Bundle so the same data is not restored twice.
     */
    private void restorSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                criteriaMenuItem = (VPCriteriaMenuItem) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(), VPCriteriaMenuItem.class, instanceStateKey, "criteriaMenuItem");
                keywordLibrary = InstanceStateHelper.restoreSerializableInstanceStateItemArrayList(getContext(), KeywordText.class, instanceStateKey, "keywordLibrary");
                flattenedCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "flattenedCells");
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional: if the host does not implement the interface, a warning is
        // logged and mListener stays null, so selections still update the stored keyword and
        // dismiss but nobody is told.
        try {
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

    private View buildView() {
        VPLog.d(_TAG, "--- Start buildView ---");
        // No parent is passed because the AlertDialog built in onCreateDialog hosts this view.
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_vp_ls_keyword_field, null);
        TextView title = (TextView) mView.findViewById(R.id.title);
        keywordSearchField = (EditText) mView.findViewById(R.id.keywordSearchField);
        cellList = (RecyclerView)mView.findViewById(R.id.cellList);
        TextView doneButton = (TextView) mView.findViewById(R.id.done_button);
        TextView cancelButton = (TextView) mView.findViewById(R.id.cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        title.setText(criteriaMenuItem.getDisplay());
        // The field is pre-filled only when StringHelper accepts the item's current value.
        if (StringHelper.isStringValid(criteriaMenuItem.currentValue())) {
            keywordSearchField.setText(criteriaMenuItem.currentValue());
        }

        // Pull keywords
        keywordLibrary = PublicAppManager.getInstance().getKeywordsWithField(getActivity(), criteriaMenuItem.getField());
        // An empty local library triggers a server fetch with the body "field=<field>"; otherwise
        // the list is built right away.
        if (keywordLibrary.size() == 0) {
            VPPublicApiClient.getInstance().post(getActivity(), "list/keywords", "field=" + criteriaMenuItem.getField(), new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    // The response can arrive after the dialog is gone, when getActivity and
                    // getContext would no longer give a usable context, so the result is dropped
                    // unless the fragment is still added.
                    if (isAdded()) {
                        DataHelper db = new DataHelper(VPLSKeywordFieldFragment.this.getContext());
                        HashMap<String, Object> response = (HashMap<String, Object>)o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            ArrayList<String> keywordDefaults = HashMapHelper.getArrayList(responseMap, "keywords");
                            Date dateAdded = new Date();
                            // Starting from the current time t, the keywords get t+10, t+20, t+30
                            // ms and so on, in response order; each is lowercased and saved with
                            // frequency 1.
                            for (String keyword : keywordDefaults) {
                                dateAdded.setTime(dateAdded.getTime() + 10); // Add 10 milliseconds so each keyword gets its own timestamp
                                KeywordText keywordForSaving = new KeywordText(keyword.toLowerCase(), criteriaMenuItem.getField(), dateAdded.getTime(), 1);
                                db.addKeywordText(keywordForSaving);
                            }
                            // The list is re-read from storage, not built from the response, so
                            // each keyword carries the id that selecting and deleting look it up
                            // by.
                            keywordLibrary = PublicAppManager.getInstance().getKeywordsWithField(getActivity(), criteriaMenuItem.getField());
                            reloadData();
                        } else {
                            DialogHelper.showAlert(getActivity(), "There was an issue retrieving the keyword library", null);
                        }
                    }
                }
            });
        } else {
            reloadData();
        }

        return mView;
    }

    /**
     * Fills flattenedCells with one cell per keyword: "N" is the cell type, "V" the text, "VA" the
     * tap action, "B1T"/"B1A" the swipe button's title and action, and "KEYWORD_ID" the stored id.
     * It then attaches a new CellAdapter over that list.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        if (flattenedCells == null) {
            flattenedCells = new ArrayList<HashMap<String, Object>>();
        } else {
            flattenedCells.clear();
        }

        if (keywordLibrary != null) {
            for (KeywordText keyword : keywordLibrary) {
                HashMap<String, Object> cell = new HashMap<String, Object>();
                cell.put("N", "VPSimpleSwipeItemTableViewCell");
                cell.put("V", keyword.getText());
                cell.put("VA", "didSelectRow");
                cell.put("B1T", "Delete");
                cell.put("B1A", "didDeleteKeyword");
                cell.put("KEYWORD_ID", keyword.getId());
                flattenedCells.add(cell);
            }
        } else {
            VPLog.w(_TAG, "keywordLibrary is null");
        }

        // cellList is set in buildView, so this must not run before buildView has inflated the
        // layout.
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mAdapter = new CellAdapter(getActivity(), this, flattenedCells);
        cellList.setAdapter(mAdapter);
    }

    /**
     * For the row whose map equals values, it loads the stored keyword by KEYWORD_ID, adds one to
     * its frequency, stamps it with the current time and saves it. It then sets that keyword's
     * text as the item's value, reports it to the listener and dismisses.
     */
    public void didSelectRow(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectRow ---");
        for (HashMap<String, Object> cell : flattenedCells) {
            if (cell.equals(values)) {
                KeywordText keywordText = PublicAppManager.getInstance().getKeywordById(getActivity(), HashMapHelper.getLong(values, "KEYWORD_ID"));
                keywordText.setLastUpdated(new Date());
                keywordText.setFrequency(keywordText.getFrequency() + 1);
                PublicAppManager.getInstance().updateKeyword(getActivity(), keywordText);
                criteriaMenuItem.setCurrentValue(keywordText.getText());
                if (mListener != null) {
                    mListener.onKeywordSelected(keywordText.getText());
                } else {
                    VPLog.w(_TAG, "mListener is null");
                }
                dismiss();
            }
        }
    }

    /**
     * Deletes from storage first; the row leaves the list only when at least one stored row was
     * deleted, and notifyItemRemoved at its position lets the adapter remove just that row.
     */
    public void didDeleteKeyword(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didDeleteKeyword ---");
        long numDeleted = PublicAppManager.getInstance().deleteKeyword(getActivity(), HashMapHelper.getLong(values, "KEYWORD_ID"));
        if (numDeleted > 0) {
            for (int i = 0; i < flattenedCells.size(); i++) {
                HashMap<String, Object> cell = flattenedCells.get(i);
                if (cell.equals(values)) {
                    flattenedCells.remove(i);
                    mAdapter.notifyItemRemoved(i);
                }
            }
        } else {
            VPLog.w(_TAG, "no rows deleted");
        }
    }

    /**
     * The typed text becomes the item's value even when empty. Only text that StringHelper accepts
     * is recorded: an existing keyword with the same text and field gets frequency plus one and a
     * new timestamp, and otherwise a new keyword is inserted with frequency 1. Typed text is
     * stored as entered, not lowercased.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        criteriaMenuItem.setCurrentValue(keywordSearchField.getText().toString());
        if (StringHelper.isStringValid(keywordSearchField.getText().toString())) {
            KeywordText keywordText = PublicAppManager.getInstance().getKeywordByName(getActivity(), keywordSearchField.getText().toString(), criteriaMenuItem.getField());
            if (keywordText != null) {
                keywordText.setFrequency(keywordText.getFrequency() + 1);
                keywordText.setLastUpdated(new Date());
                PublicAppManager.getInstance().updateKeyword(getActivity(), keywordText);
            } else {
                KeywordText keywordForSaving = new KeywordText(keywordSearchField.getText().toString(), criteriaMenuItem.getField(), new Date().getTime(), 1);
                PublicAppManager.getInstance().insertKeyword(getActivity(), keywordForSaving);
            }
        }
        criteriaMenuItem.setCurrentValue(keywordSearchField.getText().toString());
        // The listener receives the typed text as is, which may be empty.
        if (mListener != null) {
            mListener.onKeywordSelected(keywordSearchField.getText().toString());
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
        dismiss();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the chosen or typed keyword text, possibly empty when Done is tapped with
         * nothing entered.
         */
        void onKeywordSelected(String keyword);
    }
}
