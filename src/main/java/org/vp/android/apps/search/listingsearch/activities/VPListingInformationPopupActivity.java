/*
 * Shows a popup with a title and formatted text, taken from a map that a singleton data manager
 * hands over. onCreate reads that map once and clears the manager, then fills the views,
 * converting the INFOTEXT value through MushParser. On recreation the map comes back from
 * InstanceStateHelper storage, and onRestoreInstanceState fills the views again. The right bar
 * button closes the popup with a slide-down animation.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.listingsearch.datamanagers.VPListingInformationPopupActivityDataManager;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPListingInformationPopupActivity extends AppCompatActivity {

	public static final String EXTRA_VALUES                 = "EXTRA_VALUES";
	private static final String _TAG                        = VPListingInformationPopupActivity.class.getName();
	private HashMap<String, Object> values;
	//--------------------------------------------------------------------------------------------
	// gui elements
	//--------------------------------------------------------------------------------------------
	private TextView navBarTitle;
	private TextView textView;
	private View navBar;
	private View pb;
	private Button rightBarButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vplisting_information_popup);
		
		// The manager is cleared right after reading, so its values serve only this one launch.
		values = VPListingInformationPopupActivityDataManager.getInstance().getValues();
		VPListingInformationPopupActivityDataManager.getInstance().clear();

		// gui elements
		navBar           = findViewById(R.id.navBar);
		navBarTitle      = (TextView) findViewById(R.id.navBarTitle);
		rightBarButton   = (Button) findViewById(R.id.rightBarButton);
		textView         = (TextView) findViewById(R.id.textView);
		pb               = findViewById(R.id.fragment_progress_bar);

		// set GUI elements
		
		textView.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "INFOTEXT")));
		
		navBarTitle.setText(HashMapHelper.getString(values, "TITLE"));

		// The nav bar takes the app's DEFAULT_ICON_TINT colour, with white as the fallback given
		// to parseColor.
		navBar.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE));

		// button listeners
		rightBarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				done();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The map is written to helper storage under a fresh key, and only that key goes into the
		// bundle.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

		if (values != null) InstanceStateHelper.saveHashMap(this, instanceStateKey, "values", values);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// onCreate has already read the cleared manager by the time this runs, so values comes
		// only from here after recreation; the views are filled again here with the restored values.
		if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
			String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

			values = InstanceStateHelper.restoreHashMap(this, instanceStateKey, "values");
			textView.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "INFOTEXT")));
			navBarTitle.setText(HashMapHelper.getString(values, "TITLE"));

			// The stored copy is deleted once read, and the key is dropped from the bundle.
			InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
			savedInstanceState.remove("INSTANCE_STATE_KEY");
		}
	}

	private void done() {
		finish();
		// Closes with a slide-down exit and no enter animation.
		overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_bottom);
	}
}
