/*
 * Shares a photo list and a background bitmap between screens through one instance created at
 * class load. Both fields are null until set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

public class VPGalleryActivityDataManager {
	private static VPGalleryActivityDataManager ourInstance = new VPGalleryActivityDataManager();

	public static VPGalleryActivityDataManager getInstance() {
		return ourInstance;
	}

	private VPGalleryActivityDataManager() {
	}

	private ArrayList<HashMap<String, Object>> photoList;
	/**
	 * The bitmap stays referenced by the shared instance until it is replaced or set to null,
	 * since the class has no clear method.
	 */
	private Bitmap background;

	public ArrayList<HashMap<String, Object>> getPhotoList() {
		return photoList;
	}

	public void setPhotoList(ArrayList<HashMap<String, Object>> photoList) {
		this.photoList = photoList;
	}

	public Bitmap getBackground() {
		return background;
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}
}
