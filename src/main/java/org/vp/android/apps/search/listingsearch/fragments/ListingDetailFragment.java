/*
 * Shows one property listing as a scrolling list of server-described cells, with a blurred photo
 * behind it, a styled header and a contact button, and carries out the actions those cells ask
 * for. The listings array arrives through ListingDetailFragmentDataManager and the position
 * through the arguments; onResume asks the server for the listing's detail, and reloadData
 * flattens the detail's TABLE of sections into flattenedCells, the list a CellAdapter shows.
 * Collapsing, async section loads, form submits and sub-section taps all edit flattenedCells in
 * place and send matching RecyclerView notifications, so that list and the section maps in
 * listingInfo must stay in step. The adapter is handed this fragment, and rowMenu can also call
 * its public one-HashMap methods by name; actions that need a login show PAAccountLoginFragment
 * and continue through successfulLogin, loginCancel or pickedValue.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.ShareHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.RecyclerSwipeTouchListener;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.VPGalleryActivity;
import org.vp.android.apps.search.listingsearch.activities.VPListingInformationPopupActivity;
import org.vp.android.apps.search.listingsearch.activities.VPPresentedMapActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailFragmentDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPGalleryActivityDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPListingInformationPopupActivityDataManager;
import org.vp.android.apps.search.listingsearch.datamanagers.VPPresentedMapActivityDataManager;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculator;
import org.vp.android.apps.search.listingsearch.interfaces.VPLastLocationProvider;

/**
 * When this page sits inside a parent fragment, the login screens are added through the parent's
 * FragmentManager; pickAgent uses this fragment's own manager. Both kinds of screen go into
 * activity_main_container.
 */
public class ListingDetailFragment extends Fragment {
    private static final String _TAG = ListingDetailFragment.class.getName();
    private static final String ARG_LISTING_INDEX = "listingIndex";
    private static final String ARG_LISTINGS = "listings";
    /**
     * Position of this listing in listings. It is set from the arguments in onCreate and set again
     * from saved state in onCreateView, and it is used to read the L_CD_MLS and PHOTO entries.
     */
    private int listingIndex;
    private OnFragmentInteractionListener mListener;
    private OnChildFragmentInteractionListener mChildListener;

    private View mView;
    private ArrayList<HashMap<String, Object>> poiSelectedCells;
    /**
     * Fill colour of the contact button. It is parsed from the DEFAULT_ICON_TINT app value in
     * onAttach and kept across recreation.
     */
    private int tintColor;
    /**
     * Pixel count of one dp. It sets the contact border width and turns listingPhotoHeightDp into
     * pixels.
     */
    private int dp1;
    /**
     * Listing photo height in dp, fixed at 200 in onAttach. onCreateView multiplies it by dp1, so
     * at a density of 3 the swipe listener gets 600 px.
     */
    private int listingPhotoHeightDp;
    private ImageView smallBrandedImage;
    private TextView contactButtonDescription;
    private TextView contactLabel;
    private View contactContainer;
    private View cellListContainer;
    private View headerContainer;
    private ImageButton closeButton;
    private ImageButton shareButton;
    private CellAdapter mAdapter;
    private RecyclerView cellList;
    /**
     * Active agents from loadActiveAgents. pickAgent shows them, and pickAgent does nothing while
     * this is null or empty.
     */
    private ArrayList<HashMap<String, Object>> agents;
    /**
     * Detail from search/getDetail, or restored from saved state. Its TABLE list of sections is
     * what flattenedCells is built from, and the collapse, async, form and picker handlers edit
     * its section and cell maps in place.
     */
    private HashMap<String, Object> listingInfo;
    /**
     * Summary entries, one per listing. Only the entry at listingIndex is read, for its id and
     * photo.
     */
    private ArrayList<HashMap<String, Object>> listings;
    /**
     * Picasso target that sets the blurred background. It is also kept as cellListContainer's tag;
     * Picasso holds targets weakly, so something else must reference it.
     */
    private Target bgTarget;
    /**
     * Held for the same reason as bgTarget, so the share image load is not dropped before it
     * finishes.
     */
    private Target shareTarget;
    private String initialImageURL;
    /**
     * Rows currently shown, in adapter order. For each section it holds an ASYNC placeholder if
     * there is one, then the first cell, then the other cells unless the section is collapsed.
     * Every insert or remove here must be paired with the same adapter notification.
     */
    private ArrayList<HashMap<String, Object>> flattenedCells;
    /**
     * Adapter row to scroll back to when the rows are rebuilt on resume.
     */
    private int firstVisiblePosition;
    private RecyclerSwipeTouchListener recyclerSwipeTouchListener;
    /**
     * True while the login screen was opened by getListing because the detail page needs a login.
     * loginCancel then closes the whole detail instead of only the login screen.
     */
    private boolean detailPageLogin;
    /**
     * Last agent chosen in the picker; pickedValue copies its id and name into
     * currentlySelectedRow.
     */
    private HashMap<String, Object> selectedAgent;
    /**
     * Row map waiting on a follow-up: the target of pickAgent's picker, or the row whose favourite
     * or price-tracker tap sent the user to log in.
     */
    private HashMap<String, Object> currentlySelectedRow;
    /**
     * Most recent device location from the host. Walk and drive direction cells receive it as
     * LAST_KNOWN_LOCATION.
     */
    private Location lastLocation;

    /**
     * Host callbacks. Implementing them is optional: onAttach logs a host that does not and leaves
     * mListener null.
     */
    public interface OnFragmentInteractionListener {
        void didToggleAFavorite();
        void didCloseListingDetail();
    }

    /**
     * Implemented by a parent fragment that needs to know which page is in view;
     * setUserVisibleHint calls it.
     */
    public interface OnChildFragmentInteractionListener {
        void onFragmentVisible(ListingDetailFragment fragment);
    }

    /**
     * When the host activity implements this, a left swipe on the list calls nextProperty and a
     * right swipe calls previousProperty.
     */
    public interface OnNextBackSwipeListener {
        void nextProperty();
        void previousProperty();
    }

    public ListingDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Hands the listings over through the data manager singleton instead of the Bundle, so the
     * arguments carry only the index. onCreate takes the list and clears the singleton, so a
     * second newInstance before that onCreate replaces the list the first one stored.
     */
    public static ListingDetailFragment newInstance(ArrayList<HashMap<String, Object>> listings, int listingIndex) {
        VPLog.d(_TAG, "--- Start init ---");
        ListingDetailFragment fragment = new ListingDetailFragment();
        Bundle args = new Bundle();
        ListingDetailFragmentDataManager.getInstance().setListings(listings);
        args.putInt(ARG_LISTING_INDEX, listingIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            listingIndex = getArguments().getInt(ARG_LISTING_INDEX);
        }
        // Taking the shared list and then nulling it ties the list to this instance. After a
        // recreate the singleton is empty, and restoreSavedInstanceState in onCreateView puts
        // listings back.
        listings = ListingDetailFragmentDataManager.getInstance().getListings();
        ListingDetailFragmentDataManager.getInstance().setListings(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        // Runs before the views are built, so restored listingInfo, flattenedCells, dp1,
        // listingIndex and scroll position are in place when doListingPull and the later onResume
        // read them.
        restoreSavedInstanceState(savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_listing_detail, container, false);
        cellListContainer = mView.findViewById(R.id.cellListContainer);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Gives the list an empty adapter until the detail arrives; reloadData later swaps in a
        // CellAdapter over flattenedCells.
        cellList.setAdapter(new CellAdapter(getActivity(), this, new ArrayList<HashMap<String, Object>>()));
        headerContainer = mView.findViewById(R.id.headerContainer);
        contactContainer = mView.findViewById(R.id.contactContainer);
        // Stays hidden until doPostGetListing has styled it from the detail.
        headerContainer.setVisibility(View.GONE);
        contactContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToContactForm();
            }
        });
        closeButton = (ImageButton) mView.findViewById(R.id.closeButton);
        shareButton = (ImageButton) mView.findViewById(R.id.shareButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        // The share icon starts out white; a header style with ICT replaces this filter later.
        shareButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        contactLabel = (TextView) mView.findViewById(R.id.contactLabel);
        contactButtonDescription = (TextView) mView.findViewById(R.id.contactButtonDescription);
        smallBrandedImage = (ImageView) mView.findViewById(R.id.smallBrandedImage);
        // The swipe listener is added only when the host implements OnNextBackSwipeListener. Its
        // third argument is the photo height in pixels, worked out from values onAttach has
        // already set.
        if (getActivity() instanceof OnNextBackSwipeListener) {
            recyclerSwipeTouchListener = new RecyclerSwipeTouchListener(getContext(), 100, 3500, listingPhotoHeightDp * dp1) {
                private ListingDetailFragment.OnNextBackSwipeListener mListener = (ListingDetailFragment.OnNextBackSwipeListener) getActivity();

                @Override
                public void onSwipeLeft() {
                    mListener.nextProperty();
                }

                @Override
                public void onSwipeRight() {
                    mListener.previousProperty();
                }
            };
            cellList.addOnItemTouchListener(recyclerSwipeTouchListener);
        }
        // Starts only the background photo; the detail itself is requested from onResume.
        doListingPull();
        return mView;
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();
        try {
            // A host that does not provide locations is only logged. lastLocation then keeps any
            // value restored from saved state, and a null value means direction cells get no
            // location.
            VPLastLocationProvider vpLocationProvider = (VPLastLocationProvider)getActivity();
            lastLocation = vpLocationProvider.getLastLocation();
        }
        catch (ClassCastException e) {
            VPLog.w(_TAG, getActivity().getClass().getName() + " does not implement VPLastLocationProvider");
        }
        // Called on every resume. The first resume fetches the detail; later ones rebuild the rows
        // from the listingInfo already held.
        doPreGetListing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the top row so the next doPreGetListing can scroll back to it.
        if (cellList != null  && cellList.getLayoutManager() != null) {
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstVisibleItemPosition();
        }
        // Cancels a blurred-background download that is still running, so the target is not called
        // while the page is paused.
        if (bgTarget != null) {
            Picasso.with(getContext()).cancelRequest(bgTarget);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cellList != null) {
            cellList.addOnItemTouchListener(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(bundle);
        // The lists and maps are written by InstanceStateHelper under a fresh key, and only that
        // key goes in the Bundle, which keeps the large listing data out of it.
        // restoreSavedInstanceState reads them back and then deletes them.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
        if (this.listings != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, ARG_LISTINGS, this.listings);
        }
        if (this.agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", this.agents);
        }
        if (this.listingInfo != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "listingInfo", this.listingInfo);
        }
        if (this.lastLocation != null) {
            bundle.putParcelable("lastLocation", this.lastLocation);
        }
        bundle.putInt(ARG_LISTING_INDEX, listingIndex);
        bundle.putInt("tintColor", this.tintColor);
        bundle.putString("initialImageURL", this.initialImageURL);
        if (cellList != null && cellList.getLayoutManager() != null) {
            // Overwrites the onPause value with the first row that is fully visible, the row
            // doPreGetListing scrolls back to.
            bundle.putInt("firstVisiblePosition", ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        }
        if (this.flattenedCells != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "flattenedCells", this.flattenedCells);
        }
        bundle.putBoolean("detailPageLogin", detailPageLogin);
        if (this.selectedAgent != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "selectedAgent", this.selectedAgent);
        }
        if (this.currentlySelectedRow != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "currentlySelectedRow", this.currentlySelectedRow);
        }
        // Saved so a recreated page keeps its value without waiting for onAttach.
        bundle.putInt("dp1", dp1);
    }

    /**
     * Each value is read only when its key is present. On a first creation, with a null Bundle,
     * the fields keep the values from onAttach and onCreate.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                this.listings = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, ARG_LISTINGS);
                this.agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");
                this.listingInfo = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "listingInfo");
                this.flattenedCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "flattenedCells");
                this.selectedAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "selectedAgent");
                this.currentlySelectedRow = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "currentlySelectedRow");
                // The stored copies are deleted and the key is dropped once read, so the same
                // Bundle cannot restore them twice and the stored data does not build up.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            if (savedInstanceState.containsKey(ARG_LISTING_INDEX)) {
                this.listingIndex = savedInstanceState.getInt(ARG_LISTING_INDEX);
            }
            if (savedInstanceState.containsKey("tintColor")) {
                this.tintColor = savedInstanceState.getInt("tintColor");
            }
            if (savedInstanceState.containsKey("initialImageURL")) {
                this.initialImageURL = savedInstanceState.getString("initialImageURL");
            }
            if (savedInstanceState.containsKey("lastLocation")) {
                this.lastLocation = savedInstanceState.getParcelable("lastLocation");
            }
            // A missing key reads as 0 here and as false on the next line.
            firstVisiblePosition = savedInstanceState.getInt("firstVisiblePosition");
            detailPageLogin = savedInstanceState.getBoolean("detailPageLogin");

            if (savedInstanceState.containsKey("dp1")) {
                this.dp1 = savedInstanceState.getInt("dp1");
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        // When the page becomes visible, the parent fragment is told, but only if it implements
        // OnChildFragmentInteractionListener.
        if (isVisible && mChildListener != null)
        {
            mChildListener.onFragmentVisible(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(context);
        // Each listener is set only if the context or parent implements its interface; otherwise
        // the cast fails, the failure is logged, and the callbacks are skipped.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException castException) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
        try {
            if (getParentFragment() != null) {
                mChildListener = (OnChildFragmentInteractionListener) getParentFragment();
            }
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnChildFragmentInteractionListener");
        }
        this.tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        // Starts the agents request as early as possible. Until it returns, pickAgent has no list
        // to show.
        loadActiveAgents();
        this.dp1 = VPUtil.dpToPx(1, getResources());
        this.listingPhotoHeightDp = 200;
    }

    @Override
    public void onDetach() {
        VPLog.d(_TAG, "--- Start onDetach ---");
        super.onDetach();
        // Cleared so that callbacks arriving after detach do not reach the old host.
        mListener = null;
        mChildListener = null;
    }

    /**
     * Builds the share link. It uses the AD_SHARE_ROOT_DOMAIN app value, or a built-in domain when
     * that is not set, and adds query parameters for the site code from the detail, the listing's
     * L_CD_MLS, a test flag, this app's URL scheme and the client agent.
     */
    private String shareURL() {
        VPLog.d(_TAG, "--- Start shareURL ---");
        // The t parameter is "Y" only when a test-versus-production label is set, and empty
        // otherwise.
        String isTest = "";
        if (StringHelper.isStringValid(AppDefaults.getInstance().getTestVSProductionDisplay())) {
            isTest = "Y";
        }
        String urlScheme = getResources().getString(R.string.url_scheme);
        // The listing id comes from the summary entry, not from listingInfo, so listings must
        // still be held when sharing or adding to the calendar.
        String cdMLS = HashMapHelper.getString(listings.get(listingIndex), "L_CD_MLS");
        String myWebsite = (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN")) ? AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN") : "https://apps.share.example") + "/pa6/?s=" + HashMapHelper.getString(listingInfo, "enc_site") + "&lid=" + cdMLS + "&t=" + isTest + "&u=" + urlScheme + "&pa=" + DataManager.getInstance().getClientAgent();
        return myWebsite;
    }

    private void share() {
        VPLog.d(_TAG, "--- Start share ---");
        // Records the scroll row first, since the chooser leaves this screen and the next resume
        // rebuilds the rows at firstVisiblePosition.
        if (cellList != null  && cellList.getLayoutManager() != null) {
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        final String textToShare = HashMapHelper.getString(listingInfo, "SHARE_TXT");
        final String myWebsite = shareURL();
        final ArrayList<HashMap<String, Object>> IMAGES = HashMapHelper.getArrayList(listingInfo, "IMAGES");
        // The first photo is attached only when IMAGES has a non-empty first entry; otherwise the
        // link and text are shared without it.
        if (IMAGES.size() > 0 && StringHelper.isStringValid(IMAGES.get(0))) {
            Picasso.with(getContext()).load(StringHelper.strSafe(IMAGES.get(0))).into(shareTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // Writes a full-quality JPEG to the app's external cache, named after the
                    // detail's cd_MLS, so sharing the same listing again replaces the earlier
                    // file.
                    File imageFile = new File(getContext().getExternalCacheDir(), "share-" + HashMapHelper.getString(listingInfo, "cd_MLS") + ".jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        VPLog.e(_TAG, "error saving photo for share - " + e.toString());
                    }
                    ShareHelper.createShareChooser(getContext(), myWebsite, textToShare, Uri.fromFile(imageFile), "image/jpg");
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    // If the download fails, the link and text are still shared, without the
                    // image.
                    VPLog.w(_TAG, "Failed to download bitmap for share");
                    ShareHelper.createShareChooser(getContext(), myWebsite, textToShare);
                }
            });
        }
        else {
            ShareHelper.createShareChooser(getContext(), myWebsite, textToShare);
        }
    }

    /**
     * The scroll happens while the list is faded out, so the user sees the contact section appear
     * rather than watching the list scroll.
     */
    private void jumpToContactForm() {
        VPLog.d(_TAG, "--- Start jumpToContactForm ---");
        AnimationHelper.fadeViewOut(getActivity(), cellList, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                moveToSectionWithID("CONTACT");
                AnimationHelper.fadeViewIn(getActivity(), cellList);
            }
        });
    }

    /**
     * Counts sections up to the one with ID MORTGAGE, so sectionNum ends as that section's index.
     * If its first cell is collapsed it is expanded through toggleSectionCollapse, and then comes
     * the same faded jump as for the contact form.
     */
    public void jumpToFinanceForm(HashMap<String,Object> values) {
        VPLog.d(_TAG, "--- Start jumpToFinanceForm ---");
        int sectionNum = 0;
        ArrayList<HashMap<String, Object>> TABLE = HashMapHelper.getArrayList(listingInfo, "TABLE");
        for (HashMap<String, Object> ary : TABLE) {
            if (ary.containsKey("ID")) {
                if (HashMapHelper.getString(ary, "ID").equals("MORTGAGE")) {
                    break;
                }
            }
            sectionNum++;
        }
        if (sectionNum > 0) {
            ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(HashMapHelper.getHashMap(TABLE, sectionNum), "CELLS");
            if (CELLS.size() > 0) {
                HashMap<String, Object> mortgageCell = CELLS.get(0);
                if (mortgageCell.containsKey("COLLAPSED")) {
                    if (HashMapHelper.getBoolean(mortgageCell, "COLLAPSED")) {
                        toggleSectionCollapse(mortgageCell);
                    }
                }
            } else {
                VPLog.d(_TAG, "CELLS.size() is zero");
            }
        }
        AnimationHelper.fadeViewOut(getActivity(), cellList, new VPCallback() {
            @Override
            public void onPostExecute(Object response) {
                moveToSectionWithID("MORTGAGE");
                AnimationHelper.fadeViewIn(getActivity(), cellList);
            }
        });
    }

    /**
     * Turns a section ID into an adapter row by adding up the rows of the sections before it: an
     * expanded section adds all its cells, and a collapsed one adds only its first. Example: a
     * 3-cell expanded section and a 4-cell collapsed section before the target give row 3 + 1 = 4.
     * If no ID matches, the sum covers every section.
     */
    private void moveToSectionWithID(String idOfSection) {
        VPLog.d(_TAG, "--- Start moveToSectionWithID ---");
        int scrollTo = 0;
        final ArrayList<HashMap<String, Object>> TABLE = HashMapHelper.getArrayList(listingInfo, "TABLE");
        for (HashMap<String, Object> ary : TABLE) {
            if (HashMapHelper.getString(ary, "ID").equals(idOfSection)) {
                break;
            }
            else {
                ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(ary, "CELLS");
                if (!HashMapHelper.getBoolean(ary, "COLLAPSED")) {
                    scrollTo += CELLS.size();
                }
                else {
                    ++scrollTo;
                }
            }
        }
        ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(scrollTo, 0);
    }

    /**
     * Does nothing once the page is detached. On tablets the host closes the detail pane through
     * didCloseListingDetail; on phones the page is left with a back press.
     */
    private void dismiss() {
        VPLog.d(_TAG, "--- Start dismiss ---");
        if (isAdded()) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                if (mListener != null) {
                    mListener.didCloseListingDetail();
                }
            }
            else {
                getActivity().onBackPressed();
            }
        }
    }

    private void loadActiveAgents() {
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");
        // No parameters and no progress view are passed, so the request runs without showing
        // progress.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", null, null, new VPCallback() {
            public void onPostExecute(Object responseData) {
                HashMap<String, Object> response = (HashMap) responseData;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    // Fills agents for pickAgent. A failed response leaves the list as it was.
                    agents = HashMapHelper.getArrayList(responseMap, "agents");
                }
            }
        });
    }

    /**
     * Sets the list's background to a blurred, centre-cropped copy of the listing's PHOTO. The
     * container's tag shows that this view already has its background target, so any call after
     * the first does nothing.
     */
    public void doListingPull() {
        VPLog.d(_TAG, "--- Start doListingPull ---");
        if (cellListContainer.getTag() == null) {
            // listingIndex must fall inside listings; otherwise no background is set.
            if (listings != null && listingIndex <= listings.size() - 1) {
                initialImageURL = HashMapHelper.getString(listings.get(listingIndex), "PHOTO");
                bgTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // The page may have been detached by the time the image arrives.
                        if (isAdded()) {
                            cellListContainer.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                cellListContainer.setTag(bgTarget);
                if (StringHelper.isStringValid(initialImageURL)) {
                    // Posted so the container has been laid out; resize needs its real size, and a
                    // container still with no width or no height gets no background.
                    cellListContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cellListContainer.getWidth() <= 0 || cellListContainer.getHeight() <= 0) {
                                VPLog.d(_TAG, "width is: " + cellListContainer.getWidth() + " height is: " + cellListContainer.getHeight());
                            }
                            else {
                                // The image is resized to the container's measured size before the
                                // crop and blur, so the background bitmap matches the view.
                                Picasso.with(getContext())
                                        .load(initialImageURL)
                                        .resize(cellListContainer.getWidth(), cellListContainer.getHeight())
                                        .centerCrop()
                                        .transform(new BlurTransformation(getContext(), 25, 1))
                                        .into(bgTarget);
                            }
                        }
                    });
                }
            }
        }
        VPLog.d(_TAG, "done setting cell list background");
        VPLog.d(_TAG, "done doListingPull");
    }

    public void doPreGetListing() {
        VPLog.d(_TAG, "--- Start doPreGetListing ---");
        // A null or empty detail means nothing has been fetched or restored yet.
        if (listingInfo == null || listingInfo.size() == 0) {
            getListing();
        }
        else {
            // With a detail already held, after a pause or a recreation, the header is styled
            // again and the rows rebuilt at the saved row, with no new request.
            doPostGetListing();
            reloadData(firstVisiblePosition, 0);
        }
    }

    /**
     * Lets a caller supply the detail, so the next doPreGetListing skips the request.
     */
    public void setListingInfo(HashMap<String, Object> listingInfo) {
        VPLog.d(_TAG, "--- Start setListingInfo ---");
        this.listingInfo = listingInfo;
    }

    private void getListing() {
        VPLog.d(_TAG, "--- Start getListing ---");
        // Needs a created view and a non-empty listings; otherwise it returns without a request.
        if (mView != null && listings != null && listings.size() > 0) {
            HashMap<String, Object> params = new HashMap<>();
            VPLog.d(_TAG, "listings size is " + listings.size());
            params.put("cd_MLS", HashMapHelper.getString(listings.get(listingIndex), "L_CD_MLS"));
            // cd_Contact and cd_Agent are sent only when the client has them.
            if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
                params.put("cd_Contact", DataManager.getInstance().getClientId());
            }
            if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
                params.put("cd_Agent", DataManager.getInstance().getClientAgent());
            }
            // When the app requires a login for details and the client id is missing or reads as
            // 0, the login screen is shown instead of the request. detailPageLogin lets
            // successfulLogin retry the fetch and lets loginCancel close the detail.
            if (((VPPublicApplication)getActivity().getApplication()).forceLoginForDetailPage() && StringHelper.intValue(DataManager.getInstance().getClientId()) == 0) {
                detailPageLogin = true;
                FragmentManager fm = getFragmentManager();
                // A nested page adds the login screen through its parent's manager.
                if (getParentFragment() != null) {
                    fm = getParentFragment().getFragmentManager();
                }
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                        .add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName())
                        .addToBackStack(null)
                        .commit();
            }
            else {
                VPPublicApiClient.getInstance().post(getActivity(), "search/getDetail", params, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                    public void onPostExecute(Object responseData) {
                        // A response that arrives after detach is dropped.
                        if (isAdded()) {
                            HashMap<String, Object> response = (HashMap) responseData;
                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                // The new detail replaces listingInfo, so doPostGetListing's
                                // identity check ignores async replies meant for an older detail.
                                // The rows are then rebuilt from the top.
                                listingInfo = responseMap;
                                doPostGetListing();
                                reloadData();
                            } else {
                                // The alert names the listing id that failed.
                                DialogHelper.showAlert(getActivity(), "Apologies, we're having some issues retrieving that listing. (ID: " + HashMapHelper.getString(listings.get(listingIndex), "L_CD_MLS") + ")", null);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Finishes a fetched or restored detail: it starts the async section loads, puts the mortgage
     * payment text into cells, and styles the header and contact button. Both callers run
     * reloadData right after it.
     */
    private void doPostGetListing() {
        VPLog.d(_TAG, "--- Start doPostGetListing ---");
        // The payment is worked out from the detail's TAXES and PRICE strings, and that one total
        // replaces every <MORT_REPLACEME> marker below.
        MortgageCalculator mortgageCalculator = new MortgageCalculator(getActivity());
        mortgageCalculator.setPropertyTaxesString(HashMapHelper.getString(listingInfo, "TAXES"));
        mortgageCalculator.setPurchasePriceString(HashMapHelper.getString(listingInfo, "PRICE"));

        int i = 0;
        ArrayList<HashMap<String, Object>> TABLE = HashMapHelper.getArrayList(listingInfo, "TABLE");
        for (HashMap<String, Object> section : TABLE) {
            // Captures the detail this request belongs to, so a reply is applied only if
            // listingInfo is still that same object.
            final HashMap<String, Object> tmpListingLinfo = listingInfo;
            // A section flagged ASYNC with a URL gets its content from a separate request. Until
            // the reply comes, reloadData shows the section map itself as a placeholder row.
            if (HashMapHelper.getBoolean(section, "ASYNC") && StringHelper.isStringValid(HashMapHelper.getString(section, "URL"))) {
                VPPublicApiClient.getInstance().get(getActivity(), HashMapHelper.getString(section, "URL"), new VPCallback() {
                    public void onPostExecute(Object responseData) {
                        HashMap<String, Object> response = (HashMap) responseData;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            if (tmpListingLinfo == listingInfo) {
                                // The reply's keys, including CELLS and COLLAPSED, are merged into
                                // the section, so later rebuilds use them.
                                section.putAll(responseMap);
                                ArrayList<HashMap<String, Object>> tmpCells = HashMapHelper.getArrayList(responseMap, "CELLS");
                                // Finds the placeholder row by section ID, removes it, and clears
                                // ASYNC so later rebuilds add no placeholder again.
                                for (int i = 0; i < flattenedCells.size(); ++i) {
                                    if (HashMapHelper.getString(flattenedCells.get(i), "ID").equals(HashMapHelper.getString(section, "ID"))) {
                                        section.remove("ASYNC");
                                        flattenedCells.remove(i);
                                        mAdapter.notifyItemRemoved(i);
                                        boolean COLLAPSED = HashMapHelper.getBoolean(responseMap, "COLLAPSED");
                                        int numAdded = 0;
                                        // Inserts the reply's cells where the placeholder was: all
                                        // of them, or only the first if the reply marks the
                                        // section collapsed. Example: 4 cells, collapsed, with the
                                        // placeholder at row 7, leave one new row at 7.
                                        for (int x = 0; x < tmpCells.size(); ++x) {
                                            if (x == 0 || !COLLAPSED) {
                                                flattenedCells.add(i + x, tmpCells.get(x));
                                                ++numAdded;
                                            }
                                        }
                                        if (mAdapter != null) {
                                            mAdapter.notifyItemRangeInserted(i, numAdded);
                                        }
                                        else {
                                            VPLog.w(_TAG, "mAdapter is null");
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });

            }
            // Only cells flagged HAS_MORTGAGE are changed, and only in whichever of V1 to V6 they
            // have.
            ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
            for (HashMap<String, Object> cell : CELLS) {
                if (HashMapHelper.getBoolean(cell, "HAS_MORTGAGE")) {
                    if (cell.containsKey("V1")) {
                        cell.put("V1", HashMapHelper.getString(cell, "V1").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                    if (cell.containsKey("V2")) {
                        cell.put("V2", HashMapHelper.getString(cell, "V2").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                    if (cell.containsKey("V3")) {
                        cell.put("V3", HashMapHelper.getString(cell, "V3").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                    if (cell.containsKey("V4")) {
                        cell.put("V4", HashMapHelper.getString(cell, "V4").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                    if (cell.containsKey("V5")) {
                        cell.put("V5", HashMapHelper.getString(cell, "V5").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                    if (cell.containsKey("V6")) {
                        cell.put("V6", HashMapHelper.getString(cell, "V6").replace("<MORT_REPLACEME>", mortgageCalculator.totalPaymentString()));
                    }
                }
            }

            ++i;
        }


        int contactColor;
        // The contact text colour comes from CBFC when that is set, and is white otherwise.
        final String CBFC = HashMapHelper.getString(listingInfo, "CBFC");
        if (StringHelper.isStringValid(CBFC)) {
            contactColor = ColorHelper.parseColor(CBFC);
        }
        else {
            contactColor = Color.WHITE;
        }
        // The header background is black by default, and a BG value that does not parse also falls
        // back to black. The same colour becomes the contact button's border.
        int headerBgColor = Color.BLACK;
        if (listingInfo.containsKey("HEADER_CONTAINER_STYLE")) {
            HashMap<String, Object> HEADER_CONTAINER_STYLE = HashMapHelper.getHashMap(listingInfo, "HEADER_CONTAINER_STYLE");
            if (HEADER_CONTAINER_STYLE.containsKey("BG")) {
                headerBgColor = ColorHelper.parseColor(HashMapHelper.getString(HEADER_CONTAINER_STYLE, "BG"), Color.BLACK);
                headerContainer.setBackgroundColor(headerBgColor);
            }
            // ICT tints the close and share icons the same colour.
            if (HEADER_CONTAINER_STYLE.containsKey("ICT")) {
                closeButton.setColorFilter(ColorHelper.parseColor(HashMapHelper.getString(HEADER_CONTAINER_STYLE, "ICT")));
                shareButton.setColorFilter(ColorHelper.parseColor(HashMapHelper.getString(HEADER_CONTAINER_STYLE, "ICT")));
            }
        }
        // Made visible here, even for a detail with no header style.
        headerContainer.setVisibility(View.VISIBLE);
        contactLabel.setTextColor(contactColor);
        contactLabel.setText(HashMapHelper.getString(listingInfo, "CONTACT"));
        // Sets the shape background that the posted runnable below recolours.
        contactContainer.setBackgroundResource(R.drawable.listing_detail_contact_border);
        final int finalHeaderBgColor = headerBgColor;
        // Posted so the container has its height. A corner radius of half the height makes the
        // button pill-shaped: 48 px tall gives a radius of 24. The cast relies on the shape
        // background set just above.
        contactContainer.post(new Runnable() {
            @Override
            public void run() {
                GradientDrawable drawable = (GradientDrawable) contactContainer.getBackground();
                drawable.setCornerRadius(contactContainer.getHeight() / 2);
                drawable.setColor(tintColor);
                drawable.setStroke(dp1, finalHeaderBgColor);
            }
        });
        // The HEADER_PHOTO is shown cropped to a circle when present, and hidden otherwise.
        if (listingInfo.containsKey("HEADER_PHOTO")) {
            Picasso.with(getContext()).load(HashMapHelper.getString(listingInfo, "HEADER_PHOTO")).transform(new CropCircleTransformation()).into(smallBrandedImage);
        }
        else {
            smallBrandedImage.setVisibility(View.GONE);
        }
        // Uses a fixed subheader when the detail gives none.
        contactButtonDescription.setText(listingInfo.containsKey("CONTACT_BUTTON_SUBHEADER") ? HashMapHelper.getString(listingInfo, "CONTACT_BUTTON_SUBHEADER") : "For Information or a Showing");
    }

    private void reloadSections(int fromPosition, int toPosition) {
        VPLog.d(_TAG, "--- Start reloadSections ---");
        // Only notifies the adapter of a row move; flattenedCells must already be in the new
        // order.
        cellList.getAdapter().notifyItemMoved(fromPosition, toPosition);
    }

    private void reloadData() {
        // Rebuilds with the list at the top.
        reloadData(0, 0);
    }

    private void reloadData(int scrollTo, float offset) {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // Rebuilds flattenedCells from TABLE, sets a new CellAdapter over it, and scrolls to row
        // scrollTo with offset pixels. Example: section A with 3 expanded cells and section B with
        // 4 collapsed cells give rows A0, A1, A2, B0. A null or empty detail changes nothing.
        if (listingInfo != null && listingInfo.size() > 0) {
            if (flattenedCells == null) {
                flattenedCells = new ArrayList<>();
            }
            else {
                flattenedCells.clear();
            }
            ArrayList<HashMap<String, Object>> TABLE = HashMapHelper.getArrayList(listingInfo, "TABLE");
            for (HashMap<String, Object> section : TABLE) {
                boolean COLLAPSED = HashMapHelper.getBoolean(section, "COLLAPSED");
                // A section still waiting on its async request appears as its own placeholder row.
                if (section.containsKey("ASYNC")) {
                    flattenedCells.add(section);
                }
                ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
                for (int i = 0; i < CELLS.size(); i++) {
                    HashMap<String, Object> cell = CELLS.get(i);
                    String cellType = HashMapHelper.getString(cell, "N");
                    // Walk and drive direction cells carry the last known location when there is
                    // one.
                    if (lastLocation != null && (cellType.equals("VPWalkDirectionsTableViewCell") || cellType.equals("VPDriveDirectionsTableViewCell"))) {
                        cell.put("LAST_KNOWN_LOCATION", lastLocation);
                    }
                    // CELL_INDEX is the row count before this cell, which is its row if it is
                    // shown; a hidden cell gets the row the next shown cell will take.
                    cell.put("CELL_INDEX", flattenedCells.size());
                    // A section's first cell is always shown; toggleSectionCollapse keeps the
                    // COLLAPSED flag on it as well.
                    if (i == 0 || !COLLAPSED) {
                        flattenedCells.add(cell);
                    }
                }
            }
            // A new adapter is made on every rebuild, and mAdapter is the one the in-place
            // handlers notify.
            mAdapter = new CellAdapter(getActivity(), this, flattenedCells);
            cellList.setAdapter(mAdapter);
            ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(scrollTo, (int) offset);
        } else {
            VPLog.d(_TAG, "listingInfo is null or empty");
        }
    }

    public void didRequestAddToCalendar(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didRequestAddToCalendar ---");
        // START and FINISH are read as month/day/year with 12-hour time and an AM/PM marker. A
        // value that fails to parse is left out of the intent.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy h:mm a");
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        if (values.containsKey("START")) {
            try {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, sdf.parse(HashMapHelper.getString(values, "START")).getTime());
            }
            catch (Exception e) {
                VPLog.w(_TAG, "Could not parse START: " + e.toString());
            }
        }
        if (values.containsKey("FINISH")) {
            try {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, sdf.parse(HashMapHelper.getString(values, "FINISH")).getTime());
            }
            catch (Exception e) {
                VPLog.w(_TAG, "Could not parse FINISH: " + e.toString());
            }
        }
        // The description is NOTES, followed by a blank line and the share link when one was
        // built.
        String shareUrl = shareURL();
        intent.setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, HashMapHelper.getString(values, "TITLE"))
                .putExtra(CalendarContract.Events.DESCRIPTION, HashMapHelper.getString(values, "NOTES") + (StringHelper.isStringValid(shareUrl) ? "\n\n" + shareUrl : ""))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, HashMapHelper.getString(values, "LOCATION"));
        // If the chooser cannot be started, the user is told by alert that no calendar app was
        // found.
        try {
            startActivity(Intent.createChooser(intent, "Add to Calendar"));
        }
        catch (Exception ex) {
            VPLog.w(_TAG, "Warn: could not create intent chooser: " + ex.toString());
            DialogHelper.showAlert(getActivity(), "There are no applications found to add to calendar.", null);
        }
    }

    public void toggleSectionCollapse(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggleSectionCollapse ---");
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        int[] path = VPUtil.indexOfCellValues(values, sections);
        // values must be the section's first cell, at row flattenedIndex; when the section is
        // expanded its other cells sit directly after that row.
        int flattenedIndex = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
        if (path != null) {
            HashMap<String, Object> section = sections.get(path[0]);
            // Expanding inserts cells 1 to n-1 from row flattenedIndex+1 on. Example: the first
            // cell at row 5 in a 4-cell section means rows 6 to 8 are inserted, and row 5 is
            // redrawn.
            if (HashMapHelper.getBoolean(section, "COLLAPSED")) {
                // Flags are stored as "YES"/"NO" strings, on the section for reloadData and on its
                // first cell too.
                section.put("COLLAPSED", "NO");
                ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
                if (CELLS.size() > 0) {
                    CELLS.get(0).put("COLLAPSED", "NO");
                    for (int i = 1; i < CELLS.size(); i++) {
                        flattenedCells.add(flattenedIndex + i, CELLS.get(i));
                    }
                    mAdapter.notifyItemRangeInserted(flattenedIndex + 1, CELLS.size() - 1);
                    mAdapter.notifyItemChanged(flattenedIndex);
                }
            }
            else {
                section.put("COLLAPSED", "YES");
                ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
                if (CELLS.size() > 0) {
                    CELLS.get(0).put("COLLAPSED", "YES");
                    // Runs n-1 times, and each pass removes the row just after the first cell as
                    // the later rows move up.
                    for (int i = flattenedIndex + 1; i < CELLS.size() + flattenedIndex; i++) {
                        flattenedCells.remove(flattenedIndex + 1);
                    }
                    mAdapter.notifyItemRangeRemoved(flattenedIndex + 1, CELLS.size() - 1);
                    mAdapter.notifyItemChanged(flattenedIndex);
                }
            }
        }
        else {
            VPLog.w(_TAG, "path is null");
        }
    }

    public void didTapCollapsableSubSectionCell(HashMap<String, Object> values, HashMap<String, Object> selectedPoi) {
        VPLog.d(_TAG, "--- Start didTapCollapsableSubSectionCell ---");
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(listingInfo, "TABLE");
        int[] path = VPUtil.indexOfCellValues(values, sections);
        if (path != null) {
            HashMap<String, Object> section = sections.get(path[0]);
            ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
            // Cells added by an earlier tap are counted in NUM_EXPANDABLE_CELLS_ADDED; they are
            // taken off the end of CELLS and from the rows where they were shown before the
            // new set goes in, so only one set is shown at a time.
            int NUM_EXPANDABLE_CELLS_ADDED = HashMapHelper.getInt(section, "NUM_EXPANDABLE_CELLS_ADDED");
            // Row just below the tapped cell, where the new set goes.
            int index = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells) + 1;
            ArrayList<HashMap<String, Object>> EXPANDABLE_CELLS = HashMapHelper.getArrayList(selectedPoi, "EXPANDABLE_CELLS");
            // Only the set added by an earlier tap is taken out; a section with no such record
            // gets the new set directly.
            if (section.containsKey("NUM_EXPANDABLE_CELLS_ADDED") && NUM_EXPANDABLE_CELLS_ADDED > 0) {
                // Row of the first cell of the earlier set, which sits at CELLS.size() minus the
                // count. Example: 6 cells, 2 of them added earlier, give CELLS.get(4).
                int oldIndex = flattenedCells.indexOf(CELLS.get(CELLS.size() - NUM_EXPANDABLE_CELLS_ADDED));
                for (int i = 0; i < NUM_EXPANDABLE_CELLS_ADDED; ++i) {
                    CELLS.remove(CELLS.size() - 1);
                    // Removing at oldIndex the counted number of times takes out that many rows in
                    // a row, as the later rows move up.
                    flattenedCells.remove(oldIndex);
                }
                mAdapter.notifyItemRangeRemoved(oldIndex, NUM_EXPANDABLE_CELLS_ADDED);
                section.remove("NUM_EXPANDABLE_CELLS_ADDED");
                // Found again because the earlier set may have been above the tapped cell and
                // moved it.
                index = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells) + 1;
            }
            CELLS.addAll(EXPANDABLE_CELLS);
            section.put("NUM_EXPANDABLE_CELLS_ADDED", EXPANDABLE_CELLS.size());
            VPLog.d(_TAG, "Adding EXPANDABLE_CELLS at " + index);
            flattenedCells.addAll(index, EXPANDABLE_CELLS);
            mAdapter.notifyItemRangeInserted(index, EXPANDABLE_CELLS.size());
            // Scrolls past the insert point so the new rows come into view.
            cellList.scrollToPosition(index + 5);
        }
        else {
            VPLog.w(_TAG, "path is null");
        }
    }

    public void rowMenu(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start rowMenu ---");
;
        // Shows a menu for a row. A place row, one with place_id, gets Directions, View Website
        // and Call items from a place-details request; any other row gets its AM action list, with
        // each item naming a method of this class.
        VPLog.d(_TAG, "values: " + values);
        String place_id = HashMapHelper.getString(values, "place_id");
        if (values.containsKey("place_id")) {
            // The request URL and key come from string resources, with the place id and key added
            // as query parameters.
            VPPublicApiClient.getInstance().get(getActivity(), getResources().getString(R.string.google_places_details_url) + "?placeid=" + place_id + "&key=" + getResources().getString(R.string.google_places_api_key), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                public void onPostExecute(Object responseData) {
                    HashMap<String, Object> response = (HashMap) responseData;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                        final HashMap<String, Object> result = HashMapHelper.getHashMap(responseMap, "result");
                        final HashMap<String, Object> location = HashMapHelper.getHashMap(HashMapHelper.getHashMap(result, "geometry"), "location");
                        String name = HashMapHelper.getString(result, "name");
                        final String formatted_address = HashMapHelper.getString(result, "formatted_address");
                        final ArrayList<String> items = new ArrayList<>();
                        // Items are added only for fields the result has, so the menu holds
                        // anywhere from zero to three entries.
                        if (location.containsKey("lat") && location.containsKey("lng")) {
                            items.add("Directions");
                        }
                        final String website = HashMapHelper.getString(result, "website");
                        if (result.containsKey("url")) {
                            items.add("View Website");
                        }
                        final String formatted_phone_number = HashMapHelper.getString(result, "formatted_phone_number");
                        if (result.containsKey("formatted_phone_number")) {
                            items.add("Call");
                        }
                        // Directions starts driving navigation to the formatted address, View
                        // Website opens a browser chooser, and Call opens the dialler.
                        DialogHelper.showAlert(getActivity(), new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, items), name, null, null, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped label picks the action, since positions of later
                                // items shift down when an earlier item is left out.
                                switch(items.get(which)) {
                                    case "Directions":
                                        Intent directionsIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("google.navigation:mode=d&q=" + Uri.encode(formatted_address)));
                                        directionsIntent.setPackage("com.google.android.apps.maps");
                                        startActivity(directionsIntent);
                                        break;
                                    case "View Website":
                                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                                        websiteIntent.setData(Uri.parse(website));
                                        startActivity(Intent.createChooser(websiteIntent, "Choose browser..."));
                                        break;
                                    case "Call":
                                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                        callIntent.setData(Uri.parse("tel:" + formatted_phone_number));
                                        startActivity(callIntent);
                                        break;
                                }
                            }
                        }, null);
                    }
                }
            });
        }
        else {
            ArrayList<HashMap<String, Object>> actionList = HashMapHelper.getArrayList(values, "AM");
            String actionListTitle = HashMapHelper.getString(values, "AMT");
            // An empty or missing action list shows no menu.
            if (actionList.size() > 0) {
                ArrayList<String> actionListMenuItems = new ArrayList<>();
                final ArrayList<String> actionListSelectors = new ArrayList<>();
                // Labels and method names are kept in two lists in the same order, so the tapped
                // position indexes both.
                for (HashMap<String, Object> item : actionList) {
                    actionListMenuItems.add(HashMapHelper.getString(item, "AL"));
                    actionListSelectors.add(HashMapHelper.getString(item, "A"));
                }
                DialogHelper.showAlert(getContext(), new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, actionListMenuItems), actionListTitle, null, null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String action = actionListSelectors.get(which);
                        try {
                            // A trailing colon is removed from the name. getMethod finds only
                            // public methods that take one HashMap, such as emailAgent or
                            // toggleShowing; any other name is logged and ignored.
                            action = action.replaceAll(":$", "");
                            // The method is called with the row's own values.
                            Method method = ListingDetailFragment.this.getClass().getMethod(action, HashMap.class);
                            method.invoke(ListingDetailFragment.this, values);
                        }
                        catch (NoSuchMethodException ex){
                            VPLog.w(_TAG, "Method " + action + " not found in class " + ListingDetailFragment.this.getClass().getName() + ": " + ex.toString());
                        }
                        catch (IllegalAccessException ex) {
                            VPLog.w(_TAG, "Method " + action + " in class " + ListingDetailFragment.this.getClass().getName()  + ": " + ex.toString());
                        }
                        catch (IllegalArgumentException ex) {
                            VPLog.w(_TAG, "Method " + action + " in class " + ListingDetailFragment.this.getClass().getName() + ": " + ex.toString());
                        }
                        catch (InvocationTargetException ex) {
                            VPLog.w(_TAG, "Method " + action + " in class " + ListingDetailFragment.this.getClass().getName() + ": " + ex.toString());
                        }
                    }
                }, null);
            }
        }
    }

    public void emailAgent(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start emailAgent ---");
        ShareHelper.createEmailChooser(getContext(), new String[]{HashMapHelper.getString(values, "email")}, null, null);
    }

    public void callAgent(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start callAgent ---");
        // Keeps only digits and the characters - + ( ), so "(555) 010-2000 ext." becomes
        // "(555)010-2000".
        String cleanPhone = HashMapHelper.getString(values, "phone").replaceAll("[^0-9-+()]", "");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cleanPhone));
        try {
            // A device with no dialler gets a branded message instead; this relies on the host
            // being a UniversalActivity.
            startActivity(intent);
        } catch (Exception e) {
            VPLog.d(_TAG, "Could not call: " + e.toString());
            ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
        }
    }

    public void didTapFavorite(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didTapFavorite ---");
        // Only a logged-in client can change a favourite; without a client id, login is shown
        // instead.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            boolean IS_FAVORITE = HashMapHelper.getBoolean(values, "IS_FAVORITE");
            if (IS_FAVORITE) {
                VPPublicApiClient.getInstance().get(getActivity(), "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString(listingInfo, "cd_MLS"), new VPCallback() {
                    public void onPostExecute(Object responseData) {
                        HashMap<String, Object> response = (HashMap) responseData;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            AnimationHelper.flipImageViewResource(getActivity(), (ImageView) cell.getView().findViewById(R.id.imgView), R.drawable.favorite_icon, new VPCallback() {
                                            public void onPostExecute(Object o) {
                                                values.put("IS_FAVORITE", "NO");
                                                values.put("I", values.get("INF"));
                                                int indexToReload = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                mAdapter.notifyItemChanged(indexToReload);
                                            }
                                        }
                            );
                        }
                    }
                });
            }
            else {
                VPPublicApiClient.getInstance().get(getActivity(), "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString(listingInfo, "cd_MLS"), new VPCallback() {
                    public void onPostExecute(Object responseData) {
                        HashMap<String, Object> response = (HashMap) responseData;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            AnimationHelper.flipImageViewResource(getActivity(), (ImageView) cell.getView().findViewById(R.id.imgView), R.drawable.favorite_icon_sel, new VPCallback() {
                                public void onPostExecute(Object o) {
                                    values.put("IS_FAVORITE", "YES");
                                    values.put("I", values.get("IF"));
                                    int indexToReload = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                    mAdapter.notifyItemChanged(indexToReload);
                                }
                            });
                        }
                    }
                });
            }
            // The host is told straight away, before either request answers.
            if (mListener != null) {
                mListener.didToggleAFavorite();
            }
        }
        else {
            // The row is remembered so it can be acted on after login.
            currentlySelectedRow = values;
            FragmentManager fm = getFragmentManager();
            if (getParentFragment() != null) {
                fm = getParentFragment().getFragmentManager();
            }
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                    .add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void successfulLogin() {
        VPLog.d(_TAG, "--- Start successfulLogin ---");
        // Clears the login-for-detail state, so a later loginCancel pops the back stack instead of
        // closing the page; the detail is then fetched again through getListing.
        detailPageLogin = false;
        if (listings != null) {
            getListing();
        }
    }

    public void loginCancel() {
        VPLog.d(_TAG, "--- Start loginCancel ---");
        // A login forced by getListing leaves the whole detail on cancel, since there is nothing
        // to show without it; any other login is simply popped off the back stack.
        if (detailPageLogin) {
            dismiss();
        }
        else {
            FragmentManager fm = getFragmentManager();
            if (getParentFragment() != null) {
                fm = getParentFragment().getFragmentManager();
            }
            fm.popBackStack();
        }
    }

    public void setPriceTracker(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start setPriceTracker ---");
        // Needs a client id; without one, the row is remembered and login is shown.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            final EditText mTrackerEditText = new EditText(getContext());
            int dp10 = VPUtil.dpToPx(10, getResources());
            // Number input, so the price field takes digits only.
            mTrackerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mTrackerEditText.setPadding(dp10, dp10, dp10, dp10);
            // An existing target price PT opens the update-or-remove dialog with the field filled
            // in; with no target, the add dialog opens. Each successful reply is merged into the
            // row's values and that row is redrawn.
            if (values.containsKey("PT") && StringHelper.isStringValid(HashMapHelper.getString(values, "PT"))) {
                mTrackerEditText.setHint("Price");
                mTrackerEditText.setText(HashMapHelper.getString(values, "PT"));
                DialogHelper.showAlert(getActivity(), mTrackerEditText, "Price Tracker", "Your current target price:", "Remove", "Cancel", "Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE://update
                                // The typed text is sent as the price, together with the tracker
                                // key LT_CD_KEY taken from the row.
                                VPPublicApiClient.getInstance().get(getActivity(), "search/setPriceTracker?cd_MLS=" + HashMapHelper.getString(listingInfo, "cd_MLS") + "&ltCdKey=" + HashMapHelper.getString(values, "LT_CD_KEY") + "&price=" + mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    public void onPostExecute(Object responseData) {
                                        if (isAdded()) {
                                            HashMap<String, Object> response = (HashMap) responseData;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                int index = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseMap);
                                                mAdapter.notifyItemChanged(index);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }
                                    }
                                });
                                break;
                            case DialogInterface.BUTTON_POSITIVE://remove
                                VPPublicApiClient.getInstance().get(getActivity(), "search/removePriceTracker?cd_MLS=" + HashMapHelper.getString(listingInfo, "cd_MLS") + "&ltCdKey=" + HashMapHelper.getString(values, "LT_CD_KEY") + "&price=" + mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    public void onPostExecute(Object responseData) {
                                        if (isAdded()) {
                                            HashMap<String, Object> response = (HashMap) responseData;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                int index = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseMap);
                                                mAdapter.notifyItemChanged(index);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }
                                    }
                                });
                                break;
                        }
                    }
                });
            }
            else {
                DialogHelper.showAlert(getActivity(), mTrackerEditText, "Price Watch", "Set your target price:", "Add", null, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // A new tracker is sent without a tracker key, and the keyboard is
                                // hidden once the reply comes.
                                VPPublicApiClient.getInstance().get(getActivity(), "search/setPriceTracker?cd_MLS=" + HashMapHelper.getString(listingInfo, "cd_MLS") + "&price=" + mTrackerEditText.getText().toString() + "&cd_Contact=" + DataManager.getInstance().getClientId(), new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object responseData) {
                                        if (isAdded()) {
                                            KeyboardHelper.hide(getActivity());
                                            HashMap<String, Object> response = (HashMap) responseData;
                                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                                int index = VPUtil.indexOfCellInFlattenedCells(values, flattenedCells);
                                                values.putAll(responseMap);
                                                mAdapter.notifyItemChanged(index);
                                            } else {
                                                DialogHelper.showAlert(getActivity(), "There was an issue setting the price tracker, please try again.", null);
                                            }
                                        }
                                    }
                                });
                                break;
                            default:
                                // Cancel also hides the keyboard the text field brought up.
                                KeyboardHelper.hide(getActivity());
                                break;
                        }
                    }
                });
            }
        }
        else {
            currentlySelectedRow = values;
            FragmentManager fm = getFragmentManager();
            if (getParentFragment() != null) {
                fm = getParentFragment().getFragmentManager();
            }
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom)
                    .add(R.id.activity_main_container, PAAccountLoginFragment.newInstance(), PAAccountLoginFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void walkDirectionsTap(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start walkDirectionsTap ---");
        // Starts walking navigation to the listing's LL_RES_LAT,LL_RES_LONG, encoded as a single
        // query.
        Intent directionsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:mode=w&q=" + Uri.encode(HashMapHelper.getString(values, "LL_RES_LAT") + "," + HashMapHelper.getString(values, "LL_RES_LONG"))));
        // The package limits the intent to the maps app.
        directionsIntent.setPackage("com.google.android.apps.maps");
        startActivity(directionsIntent);
    }

    public void driveDirectionsTap(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start driveDirectionsTap ---");
        // Same as walkDirectionsTap, but with mode d for driving.
        Intent directionsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:mode=d&q=" + Uri.encode(HashMapHelper.getString(values, "LL_RES_LAT") + "," + HashMapHelper.getString(values, "LL_RES_LONG"))));
        directionsIntent.setPackage("com.google.android.apps.maps");
        startActivity(directionsIntent);
    }

    public void viewMapTap(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start viewMapTap ---");
        // Records the scroll row, since the map screen leaves this page and the next resume
        // rebuilds the rows there.
        if (cellList != null  && cellList.getLayoutManager() != null) {
            firstVisiblePosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        ArrayList<HashMap<String, Object>> listings = new ArrayList<>();
        listings.add(values);
        // Map type 2 when the row is marked SELECTED as 1, and 1 otherwise.
        int mapType = 1;
        if (values.containsKey("SELECTED") && HashMapHelper.getInt(values, "SELECTED") == 1) {
            mapType = 2;
        }
        Intent i = new Intent(getContext(), VPPresentedMapActivity.class);
        // The single row is passed through the map data manager rather than the Intent.
        VPPresentedMapActivityDataManager.getInstance().setObjects(listings);
        i.putExtra("ARG_MAP_TYPE", mapType);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
    }

    public void submitWebleadForm(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start submitWebleadForm ---");
        // Collects the form section holding the tapped cell, checks its required fields, then
        // posts a web lead, to one endpoint for a logged-in client and another for everyone else.
        KeyboardHelper.hide(getActivity());

        ArrayList<HashMap<String, Object>> TABLE = HashMapHelper.getArrayList(listingInfo, "TABLE");
        // Index 0 of the path is the section holding the tapped cell.
        int formSection = VPUtil.indexOfCellValues(values, TABLE)[0];
        final HashMap<String, Object> section = HashMapHelper.getHashMap(TABLE, formSection);
        ArrayList<HashMap<String, Object>> tmpArray = new ArrayList<>();
        tmpArray.add(section);
        // Post values are gathered from that one section only.
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpArray, null);
        String postLocation = "";
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            postLocation = "connect/loggedInWebLead";
        }
        else {
            postLocation = "connect/notLoggedInWebLead";
        }
        boolean pass = true;
        // R maps each required post key to the label shown when it is missing. The first empty one
        // stops the submit with the message "<label> is required".
        HashMap<String, Object> r = HashMapHelper.getHashMap(section, "R");
        if (r != null && r.size() > 0) {
            Set<String> keys = r.keySet();
            for (String key : keys) {
                String postBackValue = HashMapHelper.getString(postBack, key);
                if (!StringHelper.isStringValid(postBackValue)) {
                    ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(r, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }
        VPLog.d(_TAG, "pass: " + pass);
        if (pass) {
            // WL_ACTION is 3 when the form marks a showing request and 2 otherwise.
            if (postBack.containsKey("IS_SHOWING") && HashMapHelper.getBoolean(postBack, "IS_SHOWING")) {
                postBack.put("WL_ACTION", "3");
            }
            else {
                postBack.put("WL_ACTION", "2");
            }

            // cd_Agent falls back to the previously branded agent when the form has none, and the
            // client's own agent then overrides it whenever one is set. cd_Contact is set to the
            // client id when there is one.
            if (!postBack.containsKey("cd_Agent") || HashMapHelper.getString(postBack, "cd_Agent").equals("")) {
                postBack.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getContext()));
            }
            if (StringHelper.isStringValid(DataManager.getInstance().getClientId()) && !StringHelper.strSafe(DataManager.getInstance().getClientId()).equals("")) {
                postBack.put("cd_Contact", DataManager.getInstance().getClientId());
            }
            if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent()) && !StringHelper.strSafe(DataManager.getInstance().getClientAgent()).equals("")) {
                postBack.put("cd_Agent", DataManager.getInstance().getClientAgent());
            }
            VPPublicApiClient.getInstance().post(getActivity(), postLocation, postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                public void onPostExecute(Object responseData) {
                    if (isAdded()) {
                        HashMap<String, Object> response = (HashMap) responseData;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            // On success, CELLS.size() rows are removed starting at the section's
                            // first cell, and the reply is merged into the section before its new
                            // cells are put in their place.
                            ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(section, "CELLS");
                            if (CELLS.size() > 0) {
                                int index = VPUtil.indexOfCellInFlattenedCells(CELLS.get(0), flattenedCells);
                                for (int i = 0; i < CELLS.size(); ++i) {
                                    flattenedCells.remove(index);
                                }
                                mAdapter.notifyItemRangeRemoved(index, CELLS.size());
                                section.putAll(responseMap);
                                boolean COLLAPSED = HashMapHelper.getBoolean(section, "COLLAPSED");
                                int numAdded = 0;
                                ArrayList<HashMap<String, Object>> newCells = HashMapHelper.getArrayList(section, "CELLS");
                                for (int i = 0; i < newCells.size(); ++i) {
                                    HashMap<String, Object> cell = newCells.get(i);
                                    String cellType = HashMapHelper.getString(cell, "N");
                                    if (lastLocation != null && (cellType.equals("VPWalkDirectionsTableViewCell") || cellType.equals("VPDriveDirectionsTableViewCell"))) {
                                        cell.put("LAST_KNOWN_LOCATION", lastLocation);
                                    }
                                    // The new cells follow reloadData's rules: direction cells get
                                    // the location, and the first cell, or every cell when
                                    // expanded, is inserted in order from the removed rows' start.
                                    cell.put("CELL_INDEX", flattenedCells.size());
                                    if (i == 0 || !COLLAPSED) {
                                        flattenedCells.add(index + numAdded, cell);
                                        ++numAdded;
                                    }
                                }
                                mAdapter.notifyItemRangeInserted(index, numAdded);
                            }
                        } else {
                            DialogHelper.showAlert(getActivity(), "Issue submitting request", null);
                        }
                    }
                }
            });
        }
    }

    public void toggleShowing(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggleShowing ---");
        // Flips CHECKED; a row without the key becomes YES.
        values.put("CHECKED", values.containsKey("CHECKED") && HashMapHelper.getBoolean(values, "CHECKED") ? "NO" : "YES");
        mAdapter.notifyItemChanged(VPUtil.indexOfCellInFlattenedCells(values, flattenedCells));
    }

    public void proceedToNextViewController(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start proceedToNextViewController ---");
        // Opens the photo gallery with the detail's IMAGES and its HEADER as the address.
        ArrayList<String> photos = HashMapHelper.getArrayList(listingInfo, "IMAGES");
        // The blurred background bitmap goes to the gallery through its data manager; it is null
        // if the container has no background yet.
        BitmapDrawable bg = (BitmapDrawable) cellListContainer.getBackground();
        Bitmap b = null;
        if (bg != null) {
            b = bg.getBitmap();
        }
        Intent i = new Intent(getContext(), VPGalleryActivity.class);
        i.putExtra("address", HashMapHelper.getString(listingInfo, "HEADER"));
        VPGalleryActivityDataManager.getInstance().setBackground(b);
        i.putExtra("photos", photos);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
    }

    public void pickAgent(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start pickAgent ---");
        // Remembers the row that pickedValue will fill in.
        currentlySelectedRow = values;
        // Opens a picker listing the agents by A_FULLNAME. It does nothing until loadActiveAgents
        // has filled agents.
        if (agents != null && agents.size() > 0) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                    .add(R.id.activity_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void pickedValue(HashMap<String, Object> vals) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        FragmentManager fm = getFragmentManager();
        if (getParentFragment() != null) {
            fm = getParentFragment().getFragmentManager();
        }
        // While the login screen is showing, the picked value belongs to it and is passed on.
        PAAccountLoginFragment paAccountLoginFragment  = (PAAccountLoginFragment) fm.findFragmentByTag(PAAccountLoginFragment.class.getName());
        if (paAccountLoginFragment != null && paAccountLoginFragment.isAdded()) {
            paAccountLoginFragment.pickedValue(vals);
        }
        else if (vals != null) { // null: Done, no choice made
            // Otherwise the remembered row's V1 gets the agent's cd_Agent and its V gets the
            // agent's full name.
            selectedAgent = vals;
            // If the row is no longer in flattenedCells, the whole list is rebuilt instead of a
            // single row being redrawn.
            int idx = flattenedCells.indexOf(currentlySelectedRow);
            currentlySelectedRow.put("V1", HashMapHelper.getString(selectedAgent, "cd_Agent"));
            currentlySelectedRow.put("V", HashMapHelper.getString(selectedAgent, "A_FULLNAME"));
            CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
            if (mAdapter != null) {
                if (idx > -1) {
                    mAdapter.notifyItemChanged(idx);
                }
                else {
                    reloadData();
                }
            }
        }
    }

    public void pushAgentDetail(HashMap<String, Object> values) {
        Intent i = new Intent(getContext(), PAAgentDetailActivity.class);
        // Opens the agent's detail screen by cd_Agent, sliding in from the bottom.
        i.putExtra("ARG_CD_AGENT", HashMapHelper.getString(values, "cd_Agent"));
        startActivity(i, ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.slide_in_from_bottom, R.anim.do_nothing).toBundle());
    }

    public void showTextWithViewController(HashMap<String, Object> values) {
        Intent i = new Intent(getContext(), VPListingInformationPopupActivity.class);
        // The row's values go to the popup through its data manager rather than the Intent.
        VPListingInformationPopupActivityDataManager.getInstance().setValues(values);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
    }
}
