/*
 * Shows one photo full screen. Picasso loads the URL from the ARG_PHOTO_URL extra into a zoomable
 * TouchImageView that starts at its highest zoom. A double tap or the back button closes the
 * screen through done, which slides it out toward the bottom. The URL and the view's zoom state
 * are kept across recreation in the saved-state bundle.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.views.TouchImageView;

public class FullScreenPhotoActivity extends UniversalActivity {
	private static final String _TAG = FullScreenPhotoActivity.class.getName();
	
	public static final String ARG_PHOTO_URL = "ARG_PHOTO_URL";
	
	private String photoUrl;

	private TouchImageView photo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_full_screen_photo);

		Intent data = getIntent();
		if (data != null) {
			photoUrl = data.getStringExtra(ARG_PHOTO_URL);
		}else{
			// Shown only when there is no intent; its button closes the screen, while the rest of
			// onCreate still runs with photoUrl null.
			DialogHelper.showAlert(
					this,
					"Unexpected error, please try again.",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							done();
						}
					});
		}
		
		// flash message to inform user to double-tap to exit
		Toast.makeText(this, "Double tap anywhere to exit.", Toast.LENGTH_SHORT).show();
		
		// image
		photo = (TouchImageView) findViewById(R.id.photo);
		// Starts fully zoomed; a saved zoom state replaces this, since onRestoreInstanceState runs
		// after onCreate.
		photo.setZoom(photo.getMaxZoom());
		
		photo.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			// Single taps are consumed and do nothing, so only a double tap closes the screen.
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				done();
				
				return true;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});
		
		// The loading image shows during the download, and the error drawable replaces it if the
		// load fails.
		Picasso.with(this).load(photoUrl).placeholder(Globals._LOADING_IMAGE).error(R.drawable.download_error).into(photo);
	}
	
	@Override
	public void onBackPressed() {
		done();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (photoUrl != null) {
			outState.putString("photoUrl", photoUrl);
		}
		
		// The TouchImageView's own state, such as its zoom, is saved so onRestoreInstanceState can
		// hand it back.
		outState.putParcelable("photo", photo.onSaveInstanceState());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.containsKey("photoUrl")) {
			photoUrl = savedInstanceState.getString("photoUrl");
		}
		
		if (savedInstanceState.containsKey("photo")) {
			photo.onRestoreInstanceState(savedInstanceState.getParcelable("photo"));
		}
	}
	
	// methods
	private void done() {
		VPLog.d(_TAG, "--- Start done ---");

		finish();
		
		// Called right after finish, so the closing transition has no enter animation and slides
		// this screen out downward.
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}
}
