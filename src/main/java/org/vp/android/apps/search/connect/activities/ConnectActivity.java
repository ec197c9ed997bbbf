/*
 * Hosts the company, offices, agents and agent-detail fragments in one container and switches
 * between them with one of two tab bars: a four-button bar when a client agent is set
 * (hasPreferred) and a three-button bar otherwise. Every tab handler uses the shared selectedTab
 * field as a guard, so selecting the current tab does nothing, and restore paths reset it to -1
 * first. onSaveInstanceState writes the tab, the flags and the bar visibilities, and onCreate
 * reads them back in a fixed order. Fragments call back through the listener methods to switch
 * tabs, hide or show the bars around modal fragments, and pass on picker results.
 */
package org.vp.android.apps.search.connect.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AddressBookHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.connect.fragments.PAAgentDetailFragment;
import org.vp.android.apps.search.connect.fragments.PAAgentsFragment;
import org.vp.android.apps.search.connect.fragments.PACompanyFragment;
import org.vp.android.apps.search.connect.fragments.PAOfficesFragment;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class ConnectActivity extends UniversalActivity
  implements
  PAAgentDetailFragment.OnFragmentInteractionListener,
  PAAccountLoginFragment.OnFragmentInteractionListener,
  PAAgentsFragment.OnFragmentInteractionListener,
  VPTablePickerFragment.OnFragmentInteractionListener,
  ListingDetailFragment.OnFragmentInteractionListener,
  PAOfficesFragment.OnFragmentInteractionListener
{
  private static final String _TAG = ConnectActivity.class.getName();

  /**
   * The tab handlers and showTabs always leave exactly one of the two bars visible; hideTabs makes
   * both gone.
   */
  private View loggedInTabs;
  private View notLoggedInTabs;

  private TextView loggedInCompanyButton;
  private TextView loggedInOfficesButton;
  private TextView loggedInAgentsButton;
  private TextView loggedInAgentButton;

  private TextView companyButton;
  private TextView officesButton;
  private TextView agentsButton;

  /**
   * Tab indices held in selectedTab and saved in the bundle; -1 marks no tab as selected, so the
   * next didSelect call is not skipped.
   */
  private static final int TAB_COMPANY = 0;
  private static final int TAB_OFFICES = 1;
  private static final int TAB_AGENTS = 2;
  private static final int TAB_AGENT = 3;

  /**
   * Current tab or -1; each didSelect method returns early, apart from hiding the keyboard, when
   * this already equals its own tab.
   */
  private int selectedTab;
  /**
   * Inactive tabs use this as their background and active tabs use it as their text color.
   */
  private int tintedColor;

  /**
   * Set in setTabs from whether DataManager has a valid client agent, or restored from the bundle;
   * it decides which bar and which buttons every handler updates.
   */
  private boolean hasPreferred;
  /**
   * When true, both agents buttons are gone and setTabs defaults to the offices tab instead of
   * agents.
   */
  private boolean hidesAgents;

  // Agent pending to be added to the contacts; kept across instance state.
  private HashMap<String, Object> addToMyContactsAgent;

  // ================================================================
  // LIFECYCLE
  // ================================================================
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    VPLog.d(_TAG, "--- Start onCreate ---");
    super.onCreate(savedInstanceState);
    // Must run before any setTab call, since setTab reads tintedColor; Color.parseColor throws
    // IllegalArgumentException on a string it cannot parse.
    this.tintedColor = Color.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    setContentView(R.layout.activity_connect);

    // --- LOAD CONTROLS ---
    this.loggedInTabs = findViewById(R.id.loggedInTabs);
    this.notLoggedInTabs = findViewById(R.id.notLoggedInTabs);

    // Logged In Tabs
    this.loggedInCompanyButton = (TextView)findViewById(R.id.loggedIncompanyButton);
    this.loggedInOfficesButton = (TextView)findViewById(R.id.loggedInOfficesButton);
    this.loggedInAgentsButton = (TextView)findViewById(R.id.loggedInAgentsButton);
    this.loggedInAgentButton = (TextView)findViewById(R.id.loggedInAgentButton);

    // Not Logged In Tabs
    this.companyButton = (TextView)findViewById(R.id.companyButton);
    this.officesButton = (TextView)findViewById(R.id.officesButton);
    this.agentsButton = (TextView)findViewById(R.id.agentsButton);

    // --- LOGGED IN TAB CLICK EVENTS ---
    this.loggedInCompanyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectCompanyTab(true);
      }
    });

    this.loggedInOfficesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectOfficesTab(true);
      }
    });

    this.loggedInAgentsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectAgentsTab(true);
      }
    });

    this.loggedInAgentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectAgentTab(true);
      }
    });

    // --- NOT LOGGED IN TAB CLICK EVENTS ---
    this.companyButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectCompanyTab(true);
      }
    });

    this.officesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectOfficesTab(true);
      }
    });

    this.agentsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        didSelectAgentsTab(true);
      }
    });

    // --- RESTORE ---
    if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
      // The contact map lives in InstanceStateHelper storage under a generated key. After it is
      // read, the stored copy is deleted and the key is removed from the bundle, so it is read
      // only once.
      String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
      this.addToMyContactsAgent = InstanceStateHelper.restoreHashMap(
        this, instanceStateKey, "addToMyContactsAgent"
      );
      InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
      savedInstanceState.remove("INSTANCE_STATE_KEY");
    }

    // hasPreferred must be restored before the tab switch below, because each didSelect method
    // chooses its bar from it.
    if (savedInstanceState != null && savedInstanceState.containsKey("hasPreferred")) {
      hasPreferred = savedInstanceState.getBoolean("hasPreferred");
    }

    // Defaults to whether the HIDES_AGENTS app value is a valid string; a saved value overrides
    // it.
    this.hidesAgents = StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("HIDES_AGENTS"));
    if (savedInstanceState != null && savedInstanceState.containsKey("hidesAgents")) {
      this.hidesAgents = savedInstanceState.getBoolean("hidesAgents");
    }

    // Applied before the tab switch so a restored agents tab still finds its buttons hidden.
    if (this.hidesAgents) {
      this.loggedInAgentsButton.setVisibility(View.GONE);
      this.agentsButton.setVisibility(View.GONE);
    }

    // Each case resets selectedTab to -1 so the handler's same-tab guard does not skip it.
    // createNewFragment is false because the fragment manager recreates the fragment that was
    // showing.
    if (savedInstanceState != null && savedInstanceState.containsKey("selectedTab")) {
      if (hasPreferred) {
        selectedTab = savedInstanceState.getInt("selectedTab", TAB_AGENT);
      } else {
        selectedTab = savedInstanceState.getInt("selectedTab", TAB_AGENTS);
      }

      // A saved -1 matches no case, which leaves selectedTab at -1 with no tab highlighted and
      // neither bar changed.
      switch (selectedTab) {
        case TAB_COMPANY:
          this.selectedTab = -1;
          didSelectCompanyTab(false);
          break;
        case TAB_OFFICES:
          this.selectedTab = -1;
          didSelectOfficesTab(false);
          break;
        case TAB_AGENTS:
          this.selectedTab = -1;
          didSelectAgentsTab(false);
          break;
        case TAB_AGENT:
          this.selectedTab = -1;
          didSelectAgentTab(false);
          break;
      }
    } else {
      // With no saved tab, setTabs picks the default tab; it creates a fragment only on a fresh
      // launch, when the bundle is null.
      setTabs(savedInstanceState == null);
    }

    // Bar visibility is applied after the tab switch, which always makes one bar visible, so bars
    // saved while a modal fragment hid them come back hidden. Any non-VISIBLE value, including
    // INVISIBLE, becomes GONE.
    if (savedInstanceState != null && savedInstanceState.containsKey("loggedInTabs.visibility")) {
      int visibility = savedInstanceState.getInt("loggedInTabs.visibility");

      if (visibility != View.VISIBLE) {
        this.loggedInTabs.setVisibility(View.GONE);
      } else {
        this.loggedInTabs.setVisibility(View.VISIBLE);
      }
    }

    if (savedInstanceState != null && savedInstanceState.containsKey("notLoggedInTabs.visibility")) {
      int visibility = savedInstanceState.getInt("notLoggedInTabs.visibility");

      if (visibility != View.VISIBLE) {
        this.notLoggedInTabs.setVisibility(View.GONE);
      } else {
        this.notLoggedInTabs.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onBackPressed() {
    VPLog.d(_TAG, "--- Sart onBackPressed ---");
    // The default back handling runs before the fragments are told; the manager and the fragment
    // list are null-checked, and each entry is too.
    super.onBackPressed();

    if ((getSupportFragmentManager() != null) && (getSupportFragmentManager().getFragments() != null)) {
      List<Fragment> fragList = getSupportFragmentManager().getFragments();
      for (Fragment f : fragList) {
        // Every attached fragment that implements OnBackPressedListener is notified, not just the
        // top one.
        if (f != null && f instanceof OnBackPressedListener) {
          OnBackPressedListener listener = (OnBackPressedListener)f;
          ((OnBackPressedListener)f).onBackPressed();
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // A new key is generated on every save. The contact map is stored under it in
    // InstanceStateHelper rather than in the bundle, and onCreate deletes that entry once it has
    // read it.
    String instanceStateKey = InstanceStateHelper.generateInstanceKey();
    bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
    bundle.putBoolean("hasPreferred", hasPreferred);
    bundle.putInt("selectedTab", selectedTab);

    if (addToMyContactsAgent != null) {
      InstanceStateHelper.saveHashMap(this, instanceStateKey, "addToMyContactsAgent", addToMyContactsAgent);
    }

    // Raw visibility values are saved so onCreate can bring back bars that were hidden around a
    // modal fragment.
    bundle.putInt("loggedInTabs.visibility", loggedInTabs.getVisibility());
    bundle.putInt("notLoggedInTabs.visibility", notLoggedInTabs.getVisibility());
    bundle.putBoolean("hidesAgents", this.hidesAgents);
  }

  @Override
  public void addToMyContacts(HashMap<String, Object> agent) {
    VPLog.d(_TAG, "--- Sart addToMyContacts ---");
    // Keeping the agent lets the request-code-10 permission callback add this same contact after a
    // grant, even across recreation.
    this.addToMyContactsAgent = agent;
    AddressBookHelper.addToMyContacts(this, agent);
  }

  @Override
  public void paAgentDetailFragmentViewCreated() {
    VPLog.d(_TAG, "--- start paAgentDetailFragmentViewCreated ---");
    VPLog.d(_TAG, "selectedTab: " + this.selectedTab);
    // Resetting to -1 lets setTabs get past its agent-tab guard. It then reads the client agent
    // again and redraws the bars without creating a fragment; if no client agent is set any more,
    // it falls back to the agents or offices tab.
    if (this.selectedTab == TAB_AGENT) {
      this.selectedTab = -1;
      setTabs(false);
    }
  }

  @Override
  public void paAgentsFragmentViewCreated() {
    VPLog.d(_TAG, "--- start paAgentsFragmentViewCreated ---");
    // Forces the agents highlight and its bar without replacing the fragment, whatever tab was
    // recorded before.
    this.selectedTab = -1;
    didSelectAgentsTab(false);
  }

  @Override
  public void modalFragmentAdded() {
    VPLog.d(_TAG, "--- start modalFragmentAdded ---");
    // Both bars stay hidden while a modal fragment is shown; modalFragmentRemoved shows the bar
    // that matches hasPreferred.
    hideTabs();
  }

  @Override
  public void modalFragmentRemoved() {
    VPLog.d(_TAG, "--- start modalFragmentRemoved ---");
    showTabs();
  }

  // When the user either allows or denied the permission ("run-time permission")
  // Only handle contact permission, all other will be handled in super
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    VPLog.d(_TAG, "--- start onRequestPermissionsResult ---");
    switch (requestCode) {
      // Only grantResults[0] decides the outcome, and an empty array goes to the denied branch.
      // The agent added is the one stored by addToMyContacts, possibly restored after recreation.
      case 10: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted
          AddressBookHelper.addContactToAddressBook(this, this.addToMyContactsAgent);
        } else {
          // Permission denied
          DialogHelper.showAlert(this, "Add contact denied.", null);
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  // ================================================================
  // TABS
  // ================================================================
  private void didSelectOfficesTab(boolean createNewFragment) {
    // The keyboard is hidden on every call, but highlighting and fragment replacement happen only
    // when the tab changes, so tapping the active tab again keeps the current fragment.
    VPLog.d(_TAG, "--- start didSelectOfficesTab ---");
    KeyboardHelper.hide(this);
    if (this.selectedTab != TAB_OFFICES) {
      this.selectedTab = TAB_OFFICES;

      if (hasPreferred) {
        loggedInTabs.setVisibility(View.VISIBLE);
        notLoggedInTabs.setVisibility(View.GONE);

        setTab(this.loggedInAgentButton, false);
        setTab(this.loggedInAgentsButton, false);
        setTab(this.loggedInOfficesButton, true);
        setTab(this.loggedInCompanyButton, false);

        // replace swaps whatever fragment_container holds, and the transaction is not added to the
        // back stack.
        if (createNewFragment) {
          Fragment f = PAOfficesFragment.newInstance();
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAOfficesFragment.class.getName())
            .commit();
        }
      } else {
        loggedInTabs.setVisibility(View.GONE);
        notLoggedInTabs.setVisibility(View.VISIBLE);

        setTab(this.agentsButton, false);
        setTab(this.companyButton, false);
        setTab(this.officesButton, true);

        if (createNewFragment) {
          Fragment f = PAOfficesFragment.newInstance();
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAOfficesFragment.class.getName())
            .commit();
        }
      }
    }
  }

  /**
   * Works like the offices handler but for the company tab; the fragment is tagged with its class
   * name, which pickedValue uses to find it.
   */
  private void didSelectCompanyTab(boolean createNewFragment) {
    VPLog.d(_TAG, "--- start didSelectCompanyTab ---");
    KeyboardHelper.hide(this);
    if (this.selectedTab != TAB_COMPANY) {
      this.selectedTab = TAB_COMPANY;

      if (hasPreferred) {
        loggedInTabs.setVisibility(View.VISIBLE);
        notLoggedInTabs.setVisibility(View.GONE);

        setTab(this.loggedInAgentButton, false);
        setTab(this.loggedInAgentsButton, false);
        setTab(this.loggedInOfficesButton, false);
        setTab(this.loggedInCompanyButton, true);

        if (createNewFragment) {
          Fragment f = PACompanyFragment.newInstance();
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PACompanyFragment.class.getName())
            .commit();
        }
      } else {
        loggedInTabs.setVisibility(View.GONE);
        notLoggedInTabs.setVisibility(View.VISIBLE);

        setTab(this.agentsButton, false);
        setTab(this.companyButton, true);
        setTab(this.officesButton, false);

        if (createNewFragment) {
          Fragment f = PACompanyFragment.newInstance();
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PACompanyFragment.class.getName())
            .commit();
        }
      }
    }
  }

  /**
   * Used by the tab buttons and restore paths; passing null creates the agents fragment without an
   * office filter.
   */
  private void didSelectAgentsTab(boolean createNewFragment) {
    didSelectAgentsTab(createNewFragment, null);
  }

  /**
   * A valid cd_Office, as passed by moveToOfficeAgents, creates the agents fragment for that
   * office; null or invalid uses the plain instance. Because of the same-tab guard, an office
   * choice made while the agents tab is already selected does not replace the fragment.
   */
  private void didSelectAgentsTab(boolean createNewFragment, String cd_Office) {
    VPLog.d(_TAG, "--- start didSelectAgentsTab ---");
    KeyboardHelper.hide(this);
    if (this.selectedTab != TAB_AGENTS) {
      this.selectedTab = TAB_AGENTS;

      if (hasPreferred) {
        loggedInTabs.setVisibility(View.VISIBLE);
        notLoggedInTabs.setVisibility(View.GONE);

        setTab(this.loggedInAgentButton, false);
        setTab(this.loggedInAgentsButton, true);
        setTab(this.loggedInOfficesButton, false);
        setTab(this.loggedInCompanyButton, false);

        if (createNewFragment) {
          Fragment f;
          if (StringHelper.isStringValid(cd_Office)) { f = PAAgentsFragment.newInstance(cd_Office); }
          else { f = PAAgentsFragment.newInstance(); }
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAAgentsFragment.class.getName())
            .commit();
        }
      } else {
        loggedInTabs.setVisibility(View.GONE);
        notLoggedInTabs.setVisibility(View.VISIBLE);

        setTab(this.agentsButton, true);
        setTab(this.companyButton, false);
        setTab(this.officesButton, false);

        if (createNewFragment) {
          Fragment f;
          if (StringHelper.isStringValid(cd_Office)) { f = PAAgentsFragment.newInstance(cd_Office); }
          else { f = PAAgentsFragment.newInstance(); }
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAAgentsFragment.class.getName())
            .commit();
        }
      }
    }
  }

  /**
   * Shows the agent detail fragment with newInstance(false). In the four-button bar it highlights
   * the agent button and records TAB_AGENT; in the three-button bar, which has no agent button,
   * all buttons are drawn inactive and selectedTab is left as it was.
   */
  private void didSelectAgentTab(boolean createNewFragment) {
    VPLog.d(_TAG, "--- start didSelectAgentTab ---");
    KeyboardHelper.hide(this);
    if (this.selectedTab != TAB_AGENT) {

      if (hasPreferred) {
        loggedInTabs.setVisibility(View.VISIBLE);
        notLoggedInTabs.setVisibility(View.GONE);

        this.selectedTab = TAB_AGENT;
        setTab(this.loggedInAgentButton, true);
        setTab(this.loggedInAgentsButton, false);
        setTab(this.loggedInOfficesButton, false);
        setTab(this.loggedInCompanyButton, false);

        if (createNewFragment) {
          Fragment f = PAAgentDetailFragment.newInstance(false);
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAAgentDetailFragment.class.getName())
            .commit();
        }
      } else {
        loggedInTabs.setVisibility(View.GONE);
        notLoggedInTabs.setVisibility(View.VISIBLE);

        setTab(this.agentsButton, false);
        setTab(this.companyButton, false);
        setTab(this.officesButton, false);

        if (createNewFragment) {
          Fragment f = PAAgentDetailFragment.newInstance(false);
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAAgentDetailFragment.class.getName())
            .commit();
        }
      }
    }
  }

  /**
   * Only visibility changes; tab state and highlights stay as they are, so showTabs needs only
   * hasPreferred to bring back the right bar.
   */
  private void hideTabs() {
    VPLog.d(_TAG, "--- start hideTabs ---");
    this.loggedInTabs.setVisibility(View.GONE);
    this.notLoggedInTabs.setVisibility(View.GONE);
  }

  /**
   * Picks the bar from the stored hasPreferred without querying DataManager again.
   */
  private void showTabs() {
    VPLog.d(_TAG, "--- start showTabs ---");
    if (hasPreferred) {
      this.loggedInTabs.setVisibility(View.VISIBLE);
      this.notLoggedInTabs.setVisibility(View.GONE);
    } else {
      this.loggedInTabs.setVisibility(View.GONE);
      this.notLoggedInTabs.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Picks the default tab. It does nothing while the agent tab is selected; otherwise it reads
   * hasPreferred again from DataManager. With a client agent it selects the agent detail tab.
   * Without one it selects agents, or offices when hidesAgents is set: for example, HIDES_AGENTS
   * set and no client agent gives TAB_OFFICES and a PAOfficesFragment.
   */
  private void setTabs(boolean createNewFragment) {
    VPLog.d(_TAG, "--- start setTabs ---");
    if (this.selectedTab != TAB_AGENT) {

      this.hasPreferred = StringHelper.isStringValid(DataManager.getInstance().getClientAgent());

      if (this.hasPreferred) {
        this.loggedInTabs.setVisibility(View.VISIBLE);
        this.notLoggedInTabs.setVisibility(View.GONE);

        this.selectedTab = TAB_AGENT;
        setTab(this.loggedInAgentButton, true);
        setTab(this.loggedInAgentsButton, false);
        setTab(this.loggedInOfficesButton, false);
        setTab(this.loggedInCompanyButton, false);
        setTab(this.loggedInAgentsButton, false);

        if (createNewFragment) {
          Fragment f = PAAgentDetailFragment.newInstance(false);
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, PAAgentDetailFragment.class.getName())
            .commit();
        }
      } else {
        this.loggedInTabs.setVisibility(View.GONE);
        this.notLoggedInTabs.setVisibility(View.VISIBLE);

        if (this.hidesAgents) {
          this.selectedTab = TAB_OFFICES;
          setTab(this.agentsButton, false);
          setTab(this.officesButton, true);
        } else {
          this.selectedTab = TAB_AGENTS;
          setTab(this.agentsButton, true);
          setTab(this.officesButton, false);
        }
        setTab(this.companyButton, false);

        if (createNewFragment) {
          Fragment f;
          String tag;
          // The fragment and its tag are chosen together, so the tag is always the class name of
          // the fragment that is created, as in the tab handlers.
          if (this.hidesAgents) {
            f = PAOfficesFragment.newInstance();
            tag = PAOfficesFragment.class.getName();
          } else {
            f = PAAgentsFragment.newInstance();
            tag = PAAgentsFragment.class.getName();
          }
          getSupportFragmentManager().beginTransaction()
            .replace(R.id.fragment_container, f, tag)
            .commit();
        }
      }
    }
  }

  /**
   * An active tab has a white background with tinted text; an inactive one reverses this, with a
   * tinted background and white text.
   */
  private void setTab(TextView button, boolean active) {
    VPLog.d(_TAG, "--- Start setTab ---");
    if (active) {
      button.setBackgroundColor(Color.WHITE);
      button.setTextColor(this.tintedColor);
    } else {
      button.setBackgroundColor(this.tintedColor);
      button.setTextColor(Color.WHITE);
    }
  }

  // ================================================================
  // PAAccountLoginFragment.OnFragmentInteractionListener
  // ================================================================
  @Override
  public void loginSuccess() {
    VPLog.d(_TAG, "--- Start loginSuccess ---");
    // A successful login goes straight to contactClicked and leaves the tabs as they are.
    contactClicked();
  }

  @Override
  public void loginCancel() {
    VPLog.d(_TAG, "--- Start loginCancel ---");
    // Calls the superclass back handling directly, so fragments that implement
    // OnBackPressedListener are not notified as they are in onBackPressed.
    super.onBackPressed();
  }

  // ================================================================
  // PAOfficesFragment.OnFragmentInteractionListener
  // ================================================================
  @Override
  public void moveToOfficeAgents(String cd_Office) {
    VPLog.d(_TAG, "--- Start moveToOfficeAgents ---");
    // Opens the agents tab filtered to the chosen office and replaces the offices fragment, unless
    // the agents tab is already selected.
    didSelectAgentsTab(true, cd_Office);
  }

  // ================================================================
  // VPTablePickerFragment.OnFragmentInteractionListener
  // ================================================================
  @Override
  public void pickedValue(HashMap<String, Object> selectedOption) {
    VPLog.d(_TAG, "--- Start pickedValue ---");

    // Both fragments are looked up by their class-name tags.
    PAAccountLoginFragment paAccountLoginFragment = (PAAccountLoginFragment)
      getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());

    PACompanyFragment paCompanyFragment = (PACompanyFragment)
      getSupportFragmentManager().findFragmentByTag(PACompanyFragment.class.getName());

    // The login fragment takes precedence: if both fragments are attached, only the login fragment
    // gets the value, and if neither is, the value is dropped.
    if(paAccountLoginFragment!=null){
      paAccountLoginFragment.pickedValue(selectedOption);
    }
    else if(paCompanyFragment!=null){
          paCompanyFragment.pickedValue(selectedOption);
    }




  }

  // ================================================================
  // ListingDetailFragment.OnFragmentInteractionListener
  // ================================================================

  @Override
  public void didCloseListingDetail() {
    // Pops back to and including the entry named with ListingDetailFragment's class name, which
    // also removes anything pushed above it. popBackStack only queues the pop and does not run it
    // at once.
    getSupportFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  @Override
  public void didToggleAFavorite() {

  }

}
