/*
 * Base activity that gives each screen a shared bottom toolbar and fragment-aware back navigation.
 * Because setContentView is overridden, a subclass gets the toolbar just by inflating a layout
 * that contains R.id.toolbar. The override sets the layout, getToolbarItems builds contact, search
 * and account icons separated by weighted spacers, and setToolBarItems places them in the
 * container. Each icon tap logs a Google Analytics event through gaTrackEvent. It then opens
 * another activity or, for the account icon when no client id is stored, adds a login fragment to
 * the back stack. onBackPressed unwinds visible app fragments and their children before falling
 * back to the default back behaviour.
 */
package org.vp.android.apps.search.common.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.ProgressBarHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPToolbarIcon;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.connect.activities.ConnectActivity;

/***     DO NOT USE ANY CUSTOM APP PARAMETERS/DATA HERE! KEEP IT UNIVERSAL     ***/
public class UniversalActivity extends FragmentActivity {
    private static final String _TAG = UniversalActivity.class.getName();
    /**
     * Taken from UniversalActivity itself, not the runtime subclass, so every analytics event from
     * any subclass shares one category.
     */
    private static final String _GA_TAG = UniversalActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            // Status bar coloring needs API 21 or later; older devices keep the default color.
            getWindow().setStatusBarColor(getResources().getColor(R.color.toolbar_color));
        }
    }

    /**
     * Generates the toolbar for each activity
     * @param layoutResID - layout resource ID to inflate
     */
    @Override
    public void setContentView(int layoutResID) {
        VPLog.d(_TAG, "--- Start setContentView ---");
        super.setContentView(layoutResID);
        // Runs after the layout is inflated, because setToolBarItems looks up R.id.toolbar in that
        // layout.
        setToolbarItems(getToolbarItems());
    }

    /*
     * Overriding the back button action when inside any fragment from any activity
     */
    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");
        // Hides the keyboard first, so it does not stay open over whatever screen is shown next.
        KeyboardHelper.hide(this);

        // Gives the app the back button functionality to go back through fragments on all activities that use UniversalActivity
        if(getSupportFragmentManager() != null && getSupportFragmentManager().getFragments() != null){
            for(Fragment f : getSupportFragmentManager().getFragments()){
                // Only visible fragments whose class name contains "org.vp" are handled here.
                // Library fragments fall through to the default back behaviour.
                if(f != null && f.isVisible() && f.getClass().getName().contains("org.vp")) {
                    VPLog.d(_TAG, "Fragment is " + f.getClass().getName());

                    if(f.getChildFragmentManager().getFragments() != null){
                        for(Fragment c : f.getChildFragmentManager().getFragments()){
                            // The first visible app child other than ListingDetailFragment is
                            // popped from the child back stack, or removed if that stack is empty,
                            // and the press ends there. ListingDetailFragment is never closed at
                            // this level.
                            if(c != null && c.isVisible() && c.getClass().getName().contains("org.vp") && !c.getClass().getName().equals("org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment")){
                                VPLog.d(_TAG, "Removing child fragment " + c.getClass().getName());

                                if (f.getChildFragmentManager().getBackStackEntryCount() > 0) { // there are items in the backstack
                                    VPLog.d(_TAG, "popping backstack");
                                    f.getChildFragmentManager().popBackStack();
                                }else{ // there are no fragments in the backstack
                                    VPLog.d(_TAG, "removing fragment");
                                    f.getChildFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.do_nothing, R.anim.slide_down_to_bottom)
                                            .remove(c)
                                            .commit();
                                }
                                return;
                            }
                        }
                        VPLog.d(_TAG, "Child fragments found but none were popped or removed");
                    }else{
                        VPLog.d(_TAG, "No child fragments found");
                    }

                    // With no child to close, the activity back stack is popped if it has entries.
                    // For example, the login fragment added by checkForLogin is dismissed here.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) { // there are items in the backstack
                        VPLog.d(_TAG, "Popping backstack");
                        getSupportFragmentManager().popBackStack();
                        return;
                    }else { // there are no fragments in the backstack
                        VPLog.d(_TAG, "Removing fragment " + f.getClass().getName());
                        getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.do_nothing, R.anim.slide_down_to_bottom)
                                .remove(f)
                                .commit();
                        // Runs the removal now, so the visibility scan below sees the fragment
                        // list after f is gone.
                        getSupportFragmentManager().executePendingTransactions();

                        // stop if another fragment is still showing, otherwise keep looking
                        for(Fragment frag : getSupportFragmentManager().getFragments()){
                            // If another fragment is still visible, the press is finished. If none
                            // is, the outer loop continues with the remaining fragments.
                            if(frag != null && frag.isVisible()){
                                return;
                            }
                        }
                    }
                }
            }
        }

        VPLog.d(_TAG, "super.onBackPressed");
        // Reached when no app fragment handled the press, which typically finishes the activity.
        super.onBackPressed();
    }

    /**
     * Generates the default toolbar items with their respective actions
     */
    public ArrayList<View> getToolbarItems(){
        VPLog.d(_TAG, "--- Start getToolbarItems ---");
        // When an agent photo URL is available, the contact icon shows that photo. Otherwise it
        // shows the static contact drawable.
        String agentPhotoUrl = DataManager.getInstance().getClientAgentImage();
        VPToolbarIcon contact;
        if(StringHelper.isStringValid(agentPhotoUrl)) {
            contact = createToolbarIconWithPhotoUrl(agentPhotoUrl, "contact");
        }else{
            contact = createToolbarIcon(R.drawable.contact_off2, "contact", false);
        }
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactClicked();
            }
        });

        VPToolbarIcon search = createToolbarIcon(R.drawable.homefinder_off, "search", false);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchClicked();
            }
        });

        VPToolbarIcon logo = createToolbarIcon(R.drawable.logo_transparent, "account", false);
        logo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                checkForLogin();
            }
        });

        // Order is contact, spacer, search, spacer, logo. The weight-1 spacers share the spare
        // width, so the three icons end up evenly spaced.
        ArrayList<View> buttons = new ArrayList<>();
        buttons.add(contact);
        buttons.add(createEmptyToolbarIcon());
        buttons.add(search);
        buttons.add(createEmptyToolbarIcon());
        buttons.add(logo);

        return buttons;
    }

    public void setToolBarItems(ArrayList<View> buttons){
        VPLog.d(_TAG, "--- Start setToolbarItems ---");
        ViewGroup toolbarContainer = (ViewGroup)findViewById(R.id.toolbar);
        if(toolbarContainer != null) {
            // Clears the old icons first, so repeated calls, such as from reloadToolbarItems,
            // replace the buttons instead of adding more.
            toolbarContainer.removeAllViews();
            // black background by default
            toolbarContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("TOOLBAR_COLOR"), Color.BLACK));
            for(View b : buttons){
                toolbarContainer.addView(b);
            }
        }else{
            // Layouts without an R.id.toolbar view simply get no toolbar.
            VPLog.w(_TAG, "toolbarContainer is null");
        }
    }

    private void removeFragment(FragmentManager fm, Fragment f){
        VPLog.d(_TAG, "--- Start removeFragment ---");
        fm.beginTransaction()
                .setCustomAnimations(R.anim.do_nothing, R.anim.slide_down_to_bottom)
                .remove(f)
                .commit();
    }

    /**
     * Both spellings lead to the same method, and the setContentView override calls this one.
     */
    public void setToolbarItems(ArrayList<View> buttons) {
        setToolBarItems(buttons);
    }

    private VPToolbarIcon createToolbarIcon(int imgResourceId, String text, boolean active) {
        VPLog.d(_TAG, "--- Start createToolbarIcon ---");
        VPToolbarIcon toolbarIcon = new VPToolbarIcon(this);
        // The active flag only sets the selected state. Every current caller passes false.
        toolbarIcon.setSelected(active);

        Picasso.with(this)
                .load(imgResourceId)
                .error(R.drawable.download_error)
                .into(toolbarIcon.getIconImageView());

        toolbarIcon.setIconText(text);
        return toolbarIcon;
    }

    private VPToolbarIcon createToolbarIconWithPhotoUrl(String imgUrl, String text){
        VPLog.d(_TAG, "--- Start createToolbarIconWithPhotoUrl ---");
        VPToolbarIcon toolbarIcon = new VPToolbarIcon(this);
        toolbarIcon.setSelected(false);

        Picasso.with(this)
                .load(imgUrl)
                .error(R.drawable.download_error)
                .resize(VPUtil.dpToPx(28, getResources()), VPUtil.dpToPx(28, getResources()))
                .centerCrop()
                .transform(new CropCircleTransformation())
                .into(toolbarIcon.getIconImageView());

        toolbarIcon.setIconText(text);

        return toolbarIcon;
    }

    public void contactClicked() {
        VPLog.d(_TAG, "--- Start contactClicked ---");
        gaTrackEvent("Contact Toolbar Item Tap", "Contact Toolbar Item");

        Intent i = new Intent(UniversalActivity.this, ConnectActivity.class);
        // CLEAR_TOP reuses an existing ConnectActivity in the task by closing the activities above
        // it. finish then closes this screen even when it is not above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void searchClicked() {
        VPLog.d(_TAG, "--- Start searchClicked ---");
        gaTrackEvent("Search Toolbar Item Tap", "Search Toolbar item");
        Intent i = new Intent(UniversalActivity.this, DefaultActivity.class);
        // Replaces the whole task with a new DefaultActivity, which reruns the initialization wait
        // before SearchActivity opens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void checkForLogin(){
        VPLog.d(_TAG, "--- Start checkForLogin ---");
        gaTrackEvent("Account Toolbar Item Tap", "Account Toolbar Item Tap");
        // A valid stored client id counts as logged in and opens AccountActivity. Otherwise the
        // login fragment slides up over the current screen.
        if(StringHelper.isStringValid(DataManager.getInstance().getClientId())){
            Intent i = new Intent(UniversalActivity.this, AccountActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }else {
            Fragment f = PAAccountLoginFragment.newInstance(false);
            // launch the login frame
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // The four animations cover enter, exit, pop-enter and pop-exit. Only enter and
            // pop-exit animate, so the panel slides up on open and down on back. Adding it to the
            // back stack lets onBackPressed pop it.
            t.setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                    .add(R.id.activity_main_container, f, PAAccountLoginFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     *  Places a View with weight 1 as a placeholder between each menu item to spread them evenly
     *  across the screen.
     *
     *  @return - View with weight 1
     */
    private View createEmptyToolbarIcon(){
        VPLog.d(_TAG, "--- Start createEmptyToolbarIcon ---");
        View v = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, 0);
        params.weight = 1;
        v.setLayoutParams(params);
        return v;

    }

    public void reloadToolbarItems() {
        VPLog.d(_TAG, "--- Start reloadToolbarItems ---");
        // Rebuilds from current DataManager state, so a newly stored agent photo replaces the
        // default contact icon.
        setToolbarItems(getToolbarItems());
    }

    public void gaTrackEvent(String action, String lbl) {
        // Events are sent only when a GA_ACCOUNT value is configured. An empty value silently
        // skips tracking.
        if (AppDefaults.getInstance().getAppValueAsString("GA_ACCOUNT").length() > 0) {
            Tracker mTracker = ((VPPublicApplication)getApplication()).getDefaultTracker();
            if (mTracker != null) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(_GA_TAG)
                        .setAction(action)
                        .setLabel(lbl)
                        .build());
            }else{
                VPLog.w(_TAG, "mTracker is null");
            }
        }
    }

    public void flashBrandedMessage(final View progressBar, String message) {
        flashBrandedMessage(progressBar, message, null);
    }

    public void flashBrandedMessage(final View progressBar, String message, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start flashBrandedMessage ---");
        ProgressBarHelper.showMessage(progressBar, message);
        // The message stays for 2000 ms and is then hidden. The callback, if given, runs
        // afterwards on the UI thread, because postDelayed runs on the view's handler.
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressBarHelper.hide(progressBar);
                if(callback != null){
                    callback.onPostExecute(null);
                }
            }
        }, 2000);
    }
}
