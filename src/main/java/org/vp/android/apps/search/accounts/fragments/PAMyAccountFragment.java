/*
 * Displays and edits a contact record fetched from the contact API as a list of cells, and saves
 * it back when the save button is pressed. onCreateView either rebuilds from state restored by
 * recoverSavedInstanceState or calls fetchContact. Either way the data reaches
 * refreshContactAndInit, which flattens the sections under contactInfo's "contactInfo" key into
 * edit and view cell lists; reloadData then hands one of those lists to the RecyclerView adapter.
 * The add, delete and label methods change the section lists inside contactInfo in place and then
 * call refreshCellArrays, so contactInfo stays the one source the derived lists are rebuilt from.
 * The label picker and change-password screens replace the activity's main container and return
 * through the back stack.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

/**
 * Implements the label picker's listener so a picked label redraws the list, and the dialog click
 * listener used for the logout confirmation.
 */
public class PAMyAccountFragment extends Fragment
        implements VPCMLabelPickerFragment.OnFragmentInteractionListener, DialogInterface.OnClickListener {

    private static final String _TAG = PAMyAccountFragment.class.getName();
    /**
     * Root view inflated in onCreateView; most methods and request callbacks look up the list and
     * progress bar through it, so they depend on onCreateView having run.
     */
    private View mView;
    /**
     * Divider decoration shared by every updateLineSeperators call so the same instance can be
     * added and removed.
     */
    private SimpleDividerItemDecoration itemDecorator;

    /**
     * One map per section of contactInfo, each with a "CELLS" list holding only that section's
     * cells that have a non-empty "EC" value; rebuilt by refreshCellArrays.
     */
    private ArrayList<HashMap<String,Object>> editCells;
    /**
     * Every cell with a non-empty "EC" value across all sections, in section then row order; this
     * is the list the adapter shows in edit mode.
     */
    private ArrayList<HashMap<String,Object>> flattenedEditCells;
    /**
     * Same as flattenedEditCells but for cells with a non-empty "C" value, shown when editMode is
     * false.
     */
    private ArrayList<HashMap<String,Object>> flattenedViewCells;

    /**
     * Per-section counterpart of flattenedViewCells, built the same way as editCells.
     */
    private ArrayList viewCells;
    /**
     * Server response map whose "contactInfo" key holds the section list, each section with a
     * "CELLS" list, and whose "extras" map is sent back on save; the cell maps in the derived
     * lists are these same objects.
     */
    private HashMap<String,Object> contactInfo;
    /**
     * Label lists from contact/contactLists, keyed by names such as "LIST_CM_PHONE"; changeLabel
     * reads them, and the field stays null until that request succeeds or state is restored.
     */
    private HashMap<String,Object> detailLists;

    /**
     * Chooses which flattened list the adapter shows and whether dividers are drawn; onCreate sets
     * it true and a value saved in the bundle overrides it.
     */
    private boolean editMode;

    /**
     * Icon tint colors re-parsed from app defaults each time refreshContactAndInit runs.
     */
    private int primaryColor;
    private int secondaryColor;



    public static PAMyAccountFragment newInstance() {
        VPLog.d(_TAG, "--- Start newInstance ---");
        PAMyAccountFragment fragment = new PAMyAccountFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so recoverSavedInstanceState can still replace this
        // default with the saved value.
        this.editMode = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // Restoring first lets the contactInfo check below skip the network fetch when saved data
        // exists.
        this.recoverSavedInstanceState(savedInstanceState);

        this.mView = inflater.inflate(R.layout.fragment_pamy_account, container, false);

        View headerContainer = this.mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton) this.mView.findViewById(R.id.close_button);
        Button saveButton = (Button) this.mView.findViewById(R.id.save_button);

        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));

        headerContainer.setBackgroundColor(headerBgColor);

        // The close button leaves without saving, while the save button goes through close(),
        // which saves first and leaves only when the save succeeds.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPLog.d(_TAG, "saveButton clicked");
                KeyboardHelper.hide(getActivity());
                close();
            }
        });

        // Created only once per fragment instance, so add and remove in updateLineSeperators
        // always work on the same object even when the view is recreated.
        if (this.itemDecorator == null) {
            this.itemDecorator = new SimpleDividerItemDecoration(getActivity());
        }

        // A non-empty contactInfo, restored or kept from an earlier view, is redrawn without a
        // request; otherwise the contact is fetched.
        if (this.contactInfo != null && this.contactInfo.size() > 0) {
            this.refreshContactAndInit();
        } else {
            this.fetchContact();
        }

        return this.mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The large maps and lists go through InstanceStateHelper under a generated key rather
        // than into the bundle; only that key and editMode are put in the bundle, and null
        // structures are skipped.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        bundle.putBoolean("editMode", this.editMode);

        if (this.contactInfo != null) {
            InstanceStateHelper.saveHashMap(this.getContext(), instanceStateKey, "contactInfo", this.contactInfo);
        }

        if (this.detailLists != null) {
            InstanceStateHelper.saveHashMap(this.getContext(), instanceStateKey, "detailLists", this.detailLists);
        }

        if (this.editCells != null) {
            InstanceStateHelper.saveArrayList(this.getContext(), instanceStateKey, "editCells", this.editCells);
        }

        if (this.flattenedEditCells != null) {
            InstanceStateHelper.saveArrayList(this.getContext(), instanceStateKey, "flattenedEditCells", this.flattenedEditCells);
        }

        if (this.viewCells != null) {
            InstanceStateHelper.saveArrayList(this.getContext(), instanceStateKey, "viewCells", this.viewCells);
        }

        if (this.flattenedViewCells != null) {
            InstanceStateHelper.saveArrayList(this.getContext(), instanceStateKey, "flattenedViewCells", this.flattenedViewCells);
        }
    }

    @Override
    public void onPause() {
        VPLog.d(_TAG, "--- Start onPause ---");
        super.onPause();
        VPPublicApiClient.getInstance().clearRequestMap();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the OK button acts; Cancel or any other button just closes the dialog.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                // After logging out, a branded message is flashed over the progress bar, and its
                // completion callback opens the activity's search screen through searchClicked.
                AccountHelper.getInstance().logOut(getActivity());
                ((UniversalActivity)getActivity()).flashBrandedMessage(
                        this.mView.findViewById(R.id.fragment_progress_bar),
                        "You have been logged out.",
                        new VPCallback() {
                            @Override
                            public void onPostExecute(Object retVal) {
                                ((UniversalActivity)getActivity()).searchClicked();
                            }
                        }
                );
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onLabelSelected() {
        VPLog.d(_TAG, "--- Start onLabelSelected ---");
        this.reloadData();
    }

    /**
     * Only asks for confirmation; the logout itself happens in onClick when OK is pressed, because
     * this fragment is passed as the dialog's listener.
     */
    public void logoutClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start logoutClicked ---");
        KeyboardHelper.hide(this.getActivity());
        ((UniversalActivity)this.getActivity()).gaTrackEvent("Log Out Button Tap", "Log Out Button");
        DialogHelper.showAlert(getActivity(), null, "You will now be logged out.", "OK", null, "Cancel", this);
    }

    public void changePassword(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start changePassword ---");
        KeyboardHelper.hide(this.getActivity());
        ((UniversalActivity)this.getActivity()).gaTrackEvent("Change Password Button Tap", "Change Password Button");
        // Pushes the change-password screen over the main container with slide animations; adding
        // it to the back stack lets Back return here.
        Fragment f = VPChangePasswordFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down_to_bottom)
                .replace(R.id.activity_main_container, f, VPChangePasswordFragment.class.getName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * The three label methods differ only in which detailLists entry and title they pass to
     * changeLabel.
     */
    public void changeAddressLabel(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start changeAddressLabel ---");
        changeLabel("LIST_CM_ADDRESS_TYPES", "Pick an Address Label", values);
    }

    public void changePhoneLabel(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start changePhoneLabel ---");
        changeLabel("LIST_CM_PHONE", "Pick a Phone Label", values);
    }

    public void changeEmailLabel(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start changeEmailLabel ---");
        changeLabel("LIST_CM_EMAIL", "Pick an Email Label", values);
    }

    private void recoverSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start recoverSavedInstanceState ---");

        // Does nothing on a first creation, when there is no bundle.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                this.contactInfo = InstanceStateHelper.restoreHashMap(
                        this.getContext(),
                        instanceStateKey,
                        "contactInfo"
                );

                this.detailLists = InstanceStateHelper.restoreHashMap(
                        this.getContext(),
                        instanceStateKey,
                        "detailLists"
                );

                this.editCells = InstanceStateHelper.restoreArrayList(
                        this.getContext(),
                        instanceStateKey,
                        "editCells"
                );

                this.flattenedEditCells = InstanceStateHelper.restoreArrayList(
                        this.getContext(),
                        instanceStateKey,
                        "flattenedEditCells"
                );

                this.viewCells = InstanceStateHelper.restoreArrayList(
                        this.getContext(),
                        instanceStateKey,
                        "viewCells"
                );

                this.flattenedViewCells = InstanceStateHelper.restoreArrayList(
                        this.getContext(),
                        instanceStateKey,
                        "flattenedViewCells"
                );

                // Stored copies are deleted and the key is removed from the bundle after reading,
                // so the same saved data is not restored a second time from this bundle.
                InstanceStateHelper.deleteWithInstanceStateKey(this.getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            // editMode is stored directly in the bundle, so it is read whether or not the stored
            // structures were present.
            if (savedInstanceState.containsKey("editMode")) {
                VPLog.d(_TAG, "editMode restored from savedInstanceState");
                this.editMode = savedInstanceState.getBoolean("editMode");
            }
        }
    }

    /**
     * The picker receives the options list for listKey from detailLists, the fixed strings "LV"
     * and "L", a title, and the tapped cell's values map; it replaces the main container and is
     * popped off the back stack to return.
     */
    private void changeLabel(String listKey, String titleForTable, HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start changeLabel ---");
        KeyboardHelper.hide(getActivity());
        Fragment f = VPCMLabelPickerFragment.newInstance(
                HashMapHelper.getArrayList(this.detailLists, listKey),
                "LV",
                "L",
                titleForTable,
                values
        );

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing, R.anim.do_nothing, R.anim.slide_down_to_bottom)
                .replace(R.id.activity_main_container, f, VPCMLabelPickerFragment.class.getName())
                .addToBackStack(null)
                .commit();

    }

    /**
     * Asks for confirmation first. A cell with a non-empty "CADDR_CD_ADDRESS" is deleted on the
     * server and removed locally only if the response reports success; a cell without one is
     * removed locally only.
     */
    public void deleteAddress(final HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start deleteAddress ---");

        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this address?", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The cd_Contact sent with the delete comes from the post-back
                            // arguments assembled from the current sections and extras.
                            HashMap<String,Object> parameters = VPUtil.grabPostBackArgumentsFromSections(HashMapHelper.getArrayList(contactInfo, "contactInfo"), HashMapHelper.getHashMap(contactInfo, "extras"));

                            if (StringHelper.isStringValid(HashMapHelper.getString(values, "CADDR_CD_ADDRESS"))) {
                                HashMap<String,Object> postData = new HashMap<>();
                                postData.put("cd_Contact", HashMapHelper.getString(parameters, "cd_Contact"));
                                postData.put("cd_Address", HashMapHelper.getString(values, "CADDR_CD_ADDRESS"));

                                VPPublicApiClient.getInstance().post(getActivity(), "contact/deleteAddress", postData, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object response) {
                                        if (HashMapHelper.getBoolean((HashMap<String,Object>)response, "IS_SUCCESSFUL")) {
                                            deleteCellWithValues(values);
                                        }
                                    }
                                });
                            } else {
                                deleteCellWithValues(values);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Both add methods post to the server and insert the returned cell beside the cell whose
     * values triggered the add.
     */
    public void addAddress(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start addAddress ---");
        addCellWithCall("contact/addAddressCell", values);
    }

    public void addPhone(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start addPhone ---");
        addCellWithCall("contact/addPhoneCell", values);
    }

    /**
     * Unlike deleteAddress, a confirmed phone is removed only from the local sections, with no
     * request.
     */
    public void deletePhone(final HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start deletePhone ---");
        DialogHelper.showAlert(getActivity(), "Delete", "Are you sure you want to delete this phone?", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteCellWithValues(values);
                        break;
                    default:
                        break;
                }
            }
        });
    }
    
    /**
     * Searches the live sections inside contactInfo, so the removal changes contactInfo itself
     * before the derived lists are rebuilt.
     */
    private void deleteCellWithValues(HashMap<String,Object> values) {
        this.deleteCellWithValues(values, HashMapHelper.getArrayList(this.contactInfo, "contactInfo"));
    }

    /**
     * Locates the cell as {row, section} via indexPathOfCellValues; if no cell equals values, an
     * error alert is shown and nothing changes.
     */
    private void deleteCellWithValues(HashMap<String,Object> values, ArrayList<HashMap<String, Object>> sections) {
        VPLog.d(_TAG, "--- Start deleteCellWithValues ---");
        KeyboardHelper.hide(getActivity());
        int[] indexPath = this.indexPathOfCellValues(values, sections);
        if (indexPath != null) {
            ArrayList<HashMap<String,Object>> cells = HashMapHelper.getArrayList(HashMapHelper.getHashMap(sections, indexPath[1]), "CELLS");
            cells.remove(indexPath[0]);
            // Rebuilding is needed because the flattened lists the adapter shows still hold the
            // removed cell.
            this.refreshCellArrays();
        } else {
            DialogHelper.showAlert(getActivity(), null, "Error trying to delete", null, null, "OK", null);
        }
    }

    /**
     * The request body is the string "cd_Contact=" plus contactInfo's cd_Contact. The returned
     * cell is inserted at the triggering cell's row, pushing that cell down: a trigger at row 3 of
     * section 1 leaves the new cell at row 3 and the trigger at row 4.
     */
    private void addCellWithCall(String remoteCall, final HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start addCellWithCall ---");
        VPPublicApiClient.getInstance().post(getActivity(), remoteCall, "cd_Contact=" + HashMapHelper.getString(this.contactInfo, "cd_Contact"), this.mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String,Object> map = (HashMap<String,Object>)response;

                if (HashMapHelper.getBoolean(map, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) map.get("RESPONSE_JSON"));
                    ArrayList<HashMap<String,Object>> sections = HashMapHelper.getArrayList(contactInfo, "contactInfo");
                    // The triggering cell is looked up when the response arrives, against the
                    // sections as they are at that moment.
                    int[] indexPath = indexPathOfCellValues(values, sections);

                    if (indexPath != null) {
                        ArrayList<HashMap<String,Object>> cells = HashMapHelper.getArrayList(HashMapHelper.getHashMap(sections, indexPath[1]), "CELLS");
                        cells.add(indexPath[0], responseMap);
                        refreshCellArrays();
                    } else {
                        DialogHelper.showAlert(getActivity(), null, "Error trying to add", null, null, "OK", null);
                    }

                } else {
                    DialogHelper.showAlert(getActivity(), null, "Error trying to add", null, null, "OK", null);
                }
            }
        });
    }

    /**
     * Returns {row, section} of the first cell equal to cellValues, or null. HashMap.equals
     * compares content, so two cells with identical entries cannot be told apart. With sections of
     * 0, 2 and 3 cells and a match at the second cell of the third section, the result is {1, 2};
     * the empty section still counts toward the section number.
     */
    private int[] indexPathOfCellValues(HashMap<String,Object> cellValues, ArrayList<HashMap<String,Object>> sections) {
        VPLog.d(_TAG, "--- Start indexPathOfCellValues ---");
        int[] ret = new int[2];

        int sectionNum = 0;

        for (HashMap<String,Object> map : sections) {
            ArrayList<HashMap<String,Object>> cells = HashMapHelper.getArrayList(map, "CELLS");
            if (cells.size() > 0) {
                int rowNum = 0;

                for (int i = 0; i < cells.size(); i++) {
                    HashMap<String,Object> cell = cells.get(i);
                    if (cellValues.equals(cell)) {
                        ret[0] = rowNum;
                        ret[1] = sectionNum;
                        return ret;
                    }
                    rowNum++;
                }
            }

            sectionNum++;
        }

        return null;
    }

    /**
     * Leaves through the activity's back handling without sending anything to the server.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Cancel Button Tap", "Cancel Button");
        getActivity().onBackPressed();
    }

    /**
     * Builds the post-back arguments from the current sections and extras and saves them; the
     * screen closes only from the save's completion callback, so a failed save or an E 310 reply
     * leaves the user here.
     */
    private void close() {
        VPLog.d(_TAG, "--- Start close ---");
        KeyboardHelper.hide(getActivity());
        ((UniversalActivity)getActivity()).gaTrackEvent("Done Button Tap", "Done Button");
        HashMap<String, Object> postBackValues = VPUtil.grabPostBackArgumentsFromSections(HashMapHelper.getArrayList(this.contactInfo, "contactInfo"), HashMapHelper.getHashMap(this.contactInfo, "extras"));
        this.saveWithCompletion(postBackValues, new VPCallback() {
            @Override
            public void onPostExecute(Object retVal) {
                getActivity().onBackPressed();
            }
        });
    }

    /**
     * The post-back map is serialized with Gson and sent as the "context" field. A reply with "E"
     * equal to 310 shows message "M" and keeps the current contact; any other successful reply
     * replaces contactInfo, passes extras' "hashedPass" to AccountHelper, rebuilds the cells and
     * then runs callback. A failed request only shows an alert, and callback runs in neither error
     * case.
     */
    private void saveWithCompletion(HashMap<String, Object> postBack, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start saveWithCompletion ---");
        Gson gson = new Gson();

        String postbackJson = gson.toJson(postBack);
        HashMap<String,Object> postData = new HashMap<>();
        postData.put("context", postbackJson);

        VPPublicApiClient.getInstance().post(getActivity(), "contact/saveContactV2", postData, this.mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String,Object> map = (HashMap<String,Object>)response;

                if (HashMapHelper.getBoolean(map, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) map.get("RESPONSE_JSON"));

                    if (HashMapHelper.getInt(responseMap, "E") == 310) {
                        DialogHelper.showAlert(getActivity(),
                                "Error Saving Contact",
                                    HashMapHelper.getString(responseMap, "M"), "OK", null, null, null);
                    } else {
                        contactInfo = responseMap;
                        HashMap<String,Object> extras = HashMapHelper.getHashMap(contactInfo, "extras");
                        AccountHelper.getInstance();
                        AccountHelper.updateHashedPassword(getActivity(), HashMapHelper.getString(extras, "hashedPass"));
                        refreshCellArrays();

                        if (callback != null) {
                            callback.onPostExecute(null);
                        }
                    }
                } else {
                    DialogHelper.showAlert(getActivity(), null, "Error saving contact.", null, null, "OK", null);
                }
            }
        });
    }

    /**
     * Uses the client id from DataManager as cd_Contact. An E 310 reply shows message "M" and
     * leaves contactInfo unchanged; an unsuccessful request does nothing further.
     */
    private void fetchContact() {
        VPLog.d(_TAG, "--- Start fetchContact ---");
        VPPublicApiClient.getInstance().get(getActivity(), "contact/contactDetailWithCellDefinition?cd_Contact=" + DataManager.getInstance().getClientId(), this.mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String,Object> map = (HashMap<String,Object>)response;

                if (HashMapHelper.getBoolean(map, "IS_SUCCESSFUL")) {
                    HashMap<String,Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject)map.get("RESPONSE_JSON"));

                    if (HashMapHelper.getInt(responseMap, "E") == 310) {
                        DialogHelper.showAlert(getActivity(),
                                "Contact Lookup Error",
                                HashMapHelper.getString(responseMap, "M"),
                                "OK",
                                null,
                                null);
                    } else {
                        contactInfo = responseMap;
                        refreshForContactGrab();
                    }
                }
            }
        });
    }

    private void refreshForContactGrab() {
        VPLog.d(_TAG, "--- Start refreshForContactGrab ---");
        this.refreshContactAndInit();
    }

    /**
     * Reached from the fetch path and from onCreateView when contactInfo already exists; label
     * lists are requested only when missing, so restored lists are not fetched again.
     */
    private void refreshContactAndInit() {
        VPLog.d(_TAG, "--- Start refreshContactAndInit ---");
        this.primaryColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        this.secondaryColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT_ON"));

        this.refreshCellArrays();
        this.updateLineSeperators();

        if (this.detailLists == null || this.detailLists.size() == 0) {
            this.populateLists();
        }
    }

    /**
     * Builds fresh per-section lists on each call but clears the flattened lists in place, keeping
     * the same list objects the adapter was handed earlier. A cell with both "EC" and "C" appears
     * in both modes; a cell with neither appears in none.
     */
    private void refreshCellArrays() {
        VPLog.d(_TAG, "--- Start refreshCellArrays ---");
        this.editCells = new ArrayList<>();
        this.viewCells = new ArrayList<>();

        ArrayList<HashMap<String,Object>> arrays = HashMapHelper.getArrayList(this.contactInfo, "contactInfo");

        if (this.flattenedEditCells == null) {
            this.flattenedEditCells = new ArrayList<>();
        } else {
            this.flattenedEditCells.clear();
        }

        if (this.flattenedViewCells == null) {
            this.flattenedViewCells = new ArrayList<>();
        } else {
            this.flattenedViewCells.clear();
        }

        for (HashMap<String,Object> section : arrays) {
            HashMap<String, Object> editCellSection = new HashMap<>();
            ArrayList<HashMap<String, Object>> editCellsArray = new ArrayList<>();
            editCellSection.put("CELLS", editCellsArray);
            this.editCells.add(editCellSection);

            HashMap<String, Object> viewCellSection = new HashMap<>();
            ArrayList<HashMap<String, Object>> viewCellsArray = new ArrayList<>();
            viewCellSection.put("CELLS", viewCellsArray);
            this.viewCells.add(viewCellSection);

            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(section, "CELLS");

            for (HashMap<String, Object> cell : cells) {
                if (StringHelper.isStringValid(HashMapHelper.getString(cell, "EC"))) {
                    editCellsArray.add(cell);
                    this.flattenedEditCells.add(cell);
                }

                if (StringHelper.isStringValid(HashMapHelper.getString(cell, "C"))) {
                    viewCellsArray.add(cell);
                    this.flattenedViewCells.add(cell);
                }
            }

        }

        this.reloadData();
    }

    /**
     * In edit mode dividers are drawn between rows; otherwise the shared decoration is taken off.
     */
    private void updateLineSeperators() {
        VPLog.d(_TAG, "--- Start updateLineSeperators ---");
        RecyclerView cellList = (RecyclerView)this.mView.findViewById(R.id.cell_list);

        if (this.editMode) {
            cellList.addItemDecoration(this.itemDecorator);
        } else {
            cellList.removeItemDecoration(this.itemDecorator);
        }
    }

    /**
     * A new layout manager is set on every call. The adapter is created on the first call with the
     * list matching editMode, and later calls only hand it that list again, so one adapter serves
     * every reload of this view; setEditMode and notifyDataSetChanged run every time.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        RecyclerView cellList = (RecyclerView)this.mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();

        if (mAdapter == null) {
            if (this.editMode) {
                mAdapter = new CellAdapter(this.getActivity(), this, this.flattenedEditCells);
            } else {
                mAdapter = new CellAdapter(this.getActivity(), this, this.flattenedViewCells);
            }

            cellList.setAdapter(mAdapter);
        } else {
            if (this.editMode) {
                mAdapter.setObjects(this.flattenedEditCells);
            } else {
                mAdapter.setObjects(this.flattenedViewCells);
            }
        }

        mAdapter.setEditMode(this.editMode);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills detailLists for changeLabel; an E 310 reply shows message "M" and leaves detailLists
     * as it was.
     */
    private void populateLists() {
        VPLog.d(_TAG, "--- Start populateLists ---");
        VPPublicApiClient.getInstance().get(getActivity(), "contact/contactLists", this.mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                HashMap<String,Object> map = (HashMap<String,Object>)response;

                if (HashMapHelper.getBoolean(map, "IS_SUCCESSFUL")) {
                    HashMap<String,Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject)map.get("RESPONSE_JSON"));

                    if (HashMapHelper.getInt(responseMap, "E") == 310) {
                        DialogHelper.showAlert(getActivity(),
                                "Error Getting Lists",
                                HashMapHelper.getString(responseMap, "M"),
                                "OK",
                                null,
                                null);
                    } else {
                        detailLists = responseMap;
                    }
                }
            }
        });
    }
}
