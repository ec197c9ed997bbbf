/*
 * Holds the state of one point shown on a Google map: a coordinate fixed at construction, display
 * text, a map Marker and Bitmap, and viewed and active flags. Listing records pile up in an
 * internal list, so one point can carry several records, while a separate single map holds
 * point-of-interest data. The title, subtitle and price getters pass their stored values through
 * StringHelper.strSafe instead of returning them raw.
 */
package org.vp.android.apps.search.listingsearch.views;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.StringHelper;

public class MapPoint {

	@SuppressWarnings("unused")
	private static final String _TAG = MapPoint.class.getName();
	
	/**
	 * Only grows: setListObject appends and nothing here removes entries.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> poi;
	
	// Private
	private LatLng coordinate;
	private String cd_MLS;
	private String displayPrice;
	private String title;
	private String subtitle;
	private Marker marker;
	private Bitmap bitmap;
	private boolean isActive;
	private boolean isViewed;
	private boolean isPOI;
	private String sign;
	
	/**
	 * The coordinate is set only here and has no setter, so it stays fixed for the object's life.
	 */
	public MapPoint(LatLng c) {
		
		coordinate = c;
		isPOI = false;
		isViewed = false;
	}
	
	public void setIsViewed(boolean b) {
		this.isViewed = b;
	}
	
	/**
	 * Appends rather than replaces despite the name; passing the same map twice stores it twice.
	 */
	public void setListObject(HashMap<String, Object> obj) {
		list.add(obj);
	}
	
	/**
	 * Returns the internal list itself, so callers that change it change this point's records.
	 */
	public ArrayList<HashMap<String, Object>> getList() {
		return this.list;
	}
	
	public void setCD_MLS(String s) {
		this.cd_MLS = s;
	}
	
	public String getCD_MLS() {
		return this.cd_MLS;
	}
	
	public HashMap<String, Object> getPoiObject() {
		return poi;
	}
	
	public void setPoiObject(HashMap<String, Object> obj) {
		poi = obj;
	}
	
	public void setDisplayPrice(String s) {
		this.displayPrice = s;
	}
	
	public String getDisplayPrice() {
		return StringHelper.strSafe(this.displayPrice);
	}
	
	public LatLng getCoordinate() {
		return this.coordinate;
	}
	
	public void setTitle(String t) {
		this.title = t;
	}
	
	public String getTitle() {
		return StringHelper.strSafe(this.title);
	}
	
	public void setSubtitle(String t) {
		this.subtitle = t;
	}
	
	public String getSubtitle() {
		return StringHelper.strSafe(this.subtitle);
	}
	
	public void setIsActive(boolean b) {
		this.isActive = b;
	}
	
	public void setBitmap(Bitmap b) {
		this.bitmap = b;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	public void setMarker(Marker m) {
		this.marker = m;
	}
	
	public Marker getMarker() {
		return this.marker;
	}
	
	public String getSign() {
		return this.sign;
	}
	
	public void setSign(String s) {
		this.sign = s;
	}
	
	public boolean isViewed() {
		return this.isViewed;
	}
	
	public boolean isActive() {
		return this.isActive;
	}
}
