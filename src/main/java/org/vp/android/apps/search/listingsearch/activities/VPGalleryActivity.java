/*
 * Shows a listing's photos in two modes that swap with fade animations: a three-column thumbnail
 * grid and a full-size, swipeable pager. onCreate builds one map per photo URL, and onResume calls
 * reloadData, which rebuilds both adapters and uses isGallery to choose which view is visible.
 * Tapping a thumbnail, through launchWithImage, opens the pager at that photo. A pinch that ends
 * or a back press returns to the grid, and a double tap opens the photo full screen. A "n of
 * total" header label appears on each page change and fades out after three seconds.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.adapters.ListingPhotoPagerAdapter;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.VPGalleryCollectionViewCell;
import org.vp.android.apps.search.common.widget.SpacesItemDecoration;
import org.vp.android.apps.search.listingsearch.datamanagers.VPGalleryActivityDataManager;

public class VPGalleryActivity extends UniversalActivity {
	
	private static final String _TAG = VPGalleryActivity.class.getName();
	
	public static final String ARG_ADDRESS = "address";
	public static final String ARG_PHOTOS  = "photos";
	
	private String address;
	private ArrayList<String> photos;
	
	/**
	 * One map per photo, with IMAGE_URL and INDEX keys, backing the thumbnail grid; INDEX is the
	 * pager page that launchWithImage jumps to.
	 */
	private ArrayList<HashMap<String, Object>> photoList;
	
    private Bitmap background;
	
	/**
	 * True while the grid is showing and false while the pager is; reloadData sets visibility from
	 * it, and back presses use it to choose between returning to the grid and closing.
	 */
	private boolean isGallery;
	private boolean isPinchZooming;
	
	// gui elements
	private TextView addressHeader;
	private TextView headerLabel;
	
	private RecyclerView cellList;
	private ViewPager photoPager;
	
    private ImageView backgroundImage;
	//--------------------------------------------------------------------------------------------
	
	private int lastPhotoPagerItem;
	/**
	 * Created once by showHeaderLabel and then reused, so removeCallbacks in showHeaderLabel and
	 * onPause cancel the same instance that was posted.
	 */
	private Runnable headerLabelFader;
	
	//--------------------------------------------------------------------------------------------
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vp_gallery);
        
        // A fresh start takes the background bitmap from the shared data manager; a recreation
        // instead restores it, with the saved list and fields, from instance state.
        if (savedInstanceState == null)
			background = VPGalleryActivityDataManager.getInstance().getBackground();
		else
			restoreInstanceState(savedInstanceState);
        
        Intent data = getIntent();
		if (data != null) {
			address = data.getStringExtra(ARG_ADDRESS);
			photos = data.getStringArrayListExtra(ARG_PHOTOS);
		}
		else DialogHelper.showAlert(this, "Unexpected error, please try again.", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				done();
			}
		});
		
		// The map list is rebuilt from photos here and numbered by position, so the third URL gets
		// INDEX 2.
		photoList = new ArrayList<>();
		for (int i = 0; i < photos.size(); i++) {
			String photo = photos.get(i);
			HashMap<String, Object> value = new HashMap<>();
			value.put("IMAGE_URL", photo);
			value.put("INDEX", i);
			photoList.add(value);
		}
		
		// housekeeping
		isGallery = true;
		lastPhotoPagerItem = 0;
		
		// gui elements
		headerLabel      = (TextView) findViewById(R.id.headerLabel);
		addressHeader    = (TextView) findViewById(R.id.addressHeader);
		
		cellList         = (RecyclerView) findViewById(R.id.cell_list);
		photoPager       = (ViewPager) findViewById(R.id.gallery);
		
		ImageView doneButton      = (ImageView) findViewById(R.id.doneButton);
		backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
		
		//----------------------------------------------------------------------------------------
		
		// button listeners
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				done();
			}
		});
		
		//----------------------------------------------------------------------------------------
		
		addressHeader.setText(address);
		
		photoPager.setPageMargin(VPUtil.dpToPx(10, getResources()));
		photoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// Every page change refreshes the counter and restarts its fade timer.
				showHeaderLabel();
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
    }
    
    @Override
	public void onResume() {
		VPLog.d(_TAG, "--- Start onResume ---");
		super.onResume();
		// A saturation of 0 turns the background bitmap greyscale; with no bitmap, the image view
		// is hidden instead.
		ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(.0f);
        
        if (background != null) {
	        backgroundImage.setImageBitmap(background);
	        backgroundImage.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        else backgroundImage.setVisibility(View.GONE);
        
        isPinchZooming = false;
        reloadData();
        showHeaderLabel();
	}
    
    @Override
	public void onPause() {
		super.onPause();
		
		// Cancel the pending fade while paused, and remember the page so reloadData can return to
		// it on resume.
		headerLabel.removeCallbacks(headerLabelFader);
		lastPhotoPagerItem = photoPager.getCurrentItem();
	}
    
    @Override
	public void onBackPressed() {
    	// In pager mode, back goes back to the grid; only from the grid does it close the screen.
    	if (!isGallery) {
    		isPinchZooming = false;
    		AnimationHelper.fadeViewOut(this, photoPager);
    		AnimationHelper.fadeViewIn(this, cellList);
    		isGallery = true;
    	}
    	else done();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
		super.onSaveInstanceState(bundle);
		
		// The list and the bitmap are written through InstanceStateHelper under a fresh key, and
		// only that key goes into the bundle; strings, the mode flag and the page index go into
		// the bundle directly.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

		if (photoList != null)
			InstanceStateHelper.saveArrayList(this, instanceStateKey, "photoList", photoList);
		if (address != null)
			bundle.putString(ARG_ADDRESS, address);
		if (background != null)
			InstanceStateHelper.saveBitmap(this, instanceStateKey, "background", background);
		if (photos != null)
			bundle.putStringArrayList(ARG_PHOTOS, photos);
		
		bundle.putBoolean("isGallery", isGallery);
		
		if (photoPager != null)
			bundle.putInt("lastPhotoPagerItem", photoPager.getCurrentItem());
		else VPLog.d(_TAG, "photoPager is null");
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreInstanceState(savedInstanceState);
	}
    
    //--------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    //--------------------------------------------------------------------------------------------

    private void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
				
				// The stored copies are read and then deleted. Removing the key means a later call
				// with this same bundle skips this block.
				photoList = InstanceStateHelper.restoreArrayList(this, instanceStateKey, "photoList");
				background = InstanceStateHelper.restoreBitmap(this, instanceStateKey, "background");
				
				InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
				savedInstanceState.remove("INSTANCE_STATE_KEY");
			}
			
			if (savedInstanceState.containsKey(ARG_ADDRESS)) address = savedInstanceState.getString(ARG_ADDRESS);
			if (savedInstanceState.containsKey(ARG_PHOTOS)) photos = savedInstanceState.getStringArrayList(ARG_PHOTOS);
			
			isGallery = savedInstanceState.getBoolean("isGallery");
			lastPhotoPagerItem = savedInstanceState.getInt("lastPhotoPagerItem", 0);
		}
	}
	
	private void done() {
		VPLog.d(_TAG, "--- Start done ---");
		finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}
	
	private void showHeaderLabel() {
		VPLog.d(_TAG, "--- Start showHeaderLabel ---");
		if (headerLabelFader == null) {
			headerLabelFader = new Runnable() {
				@Override
				public void run() {
					AnimationHelper.fadeViewOut(VPGalleryActivity.this, headerLabel);
				}
			};
		}
		// The counter is one-based: page 0 of 12 photos reads "1 of 12".
		headerLabel.setText((photoPager.getCurrentItem() + 1) + " of " + photos.size());
		
		// If the label is already showing, the earlier fade is cancelled so that the new
		// three-second delay starts from now.
		if (headerLabel.getVisibility() == View.VISIBLE) headerLabel.removeCallbacks(headerLabelFader);
		else headerLabel.setVisibility(View.VISIBLE);
		headerLabel.postDelayed(headerLabelFader, 3000);
	}
	
	/**
	 * Expects a map from photoList; its INDEX selects the pager page without a scroll animation
	 * before the grid fades out.
	 */
	public void launchWithImage(HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start launchWithImage ---");
		int index = HashMapHelper.getInt(values, "INDEX");
		photoPager.setCurrentItem(index, false);
		AnimationHelper.fadeViewOut(this, cellList);
		AnimationHelper.fadeViewIn(this, photoPager);
		isGallery = false;
	}
	
	private void reloadData() {
		VPLog.d(_TAG, "--- Start reloadData ---");
		// Runs on each resume, so the layout manager and adapters are replaced every time and both
		// views show the current lists.
		cellList.setHasFixedSize(true);
		cellList.setLayoutManager(new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
		// Added once; reloadData runs on every resume.
		if (cellList.getItemDecorationCount() == 0) cellList.addItemDecoration(new SpacesItemDecoration(VPUtil.dpToPx(2.5f, getResources())));
		
		CellAdapter mAdapter = new CellAdapter(this, this, photoList);
		mAdapter.setDefaultTableViewCell(VPGalleryCollectionViewCell.class.getSimpleName());
		
		cellList.setAdapter(mAdapter);
		
		// Only the end of a pinch matters here: it clears the zoom flag and switches back to the
		// grid.
		ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
			
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return true;
			}
			
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				isPinchZooming = true;
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				isPinchZooming = false;
				AnimationHelper.fadeViewOut(VPGalleryActivity.this, photoPager);
				AnimationHelper.fadeViewIn(VPGalleryActivity.this, cellList);
				isGallery = true;
			}
		});
		
		GestureDetector gestureScanner = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A double tap opens the photo on the current pager page full screen, passing its
				// URL from photos.
				Intent i = new Intent(VPGalleryActivity.this, FullScreenPhotoActivity.class);
				i.putExtra("ARG_PHOTO_URL", photos.get(photoPager.getCurrentItem()));
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
				return true;
			}
		});
		
		// The pager adapter gets both detectors, so pinch and double-tap handling act on the pager
		// pages.
		ListingPhotoPagerAdapter mPagerAdapter = new ListingPhotoPagerAdapter(photos, ImageView.ScaleType.FIT_CENTER, null, scaleDetector, gestureScanner);
		
		photoPager.setAdapter(mPagerAdapter);
		// Restores the page remembered in onPause or in saved state; it starts at 0 on a fresh
		// create.
		photoPager.setCurrentItem(lastPhotoPagerItem);
		
		// Exactly one of the grid and the pager is visible, chosen by isGallery.
		if (isGallery) {
			cellList.setVisibility(View.VISIBLE);
			photoPager.setVisibility(View.GONE);
		}
		else {
			cellList.setVisibility(View.GONE);
			photoPager.setVisibility(View.VISIBLE);
		}
	}
}
