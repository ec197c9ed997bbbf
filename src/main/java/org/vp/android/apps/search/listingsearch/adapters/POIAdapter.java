/*
 * Turns a flat list of POI maps into pages of up to four and serves each page to a ViewPager as
 * one inflated view. The constructor cuts the list into pages and writes each map's position in
 * the original list under "POI_INDEX". instantiateItem then fills one layout slot per entry on the
 * page with an icon loaded by Picasso and a title. It wires each slot's tap to report that stored
 * index to the listener. getCount, instantiateItem, destroyItem and isViewFromObject all work from
 * the same page list, and the inflated view is itself the key object for its page.
 */
package org.vp.android.apps.search.listingsearch.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class POIAdapter extends PagerAdapter {
	private static final String _TAG = POIAdapter.class.getName();

	/**
	 * The outer index is the page position and each inner list holds one to four entries; for
	 * example 10 POIs give pages of 4, 4 and 2, so getCount returns 3.
	 */
	private ArrayList<ArrayList<HashMap<String, Object>>> pois = new ArrayList<ArrayList<HashMap<String, Object>>>(); //Main store of pois. Pages of 4.

	private POIInteractionListener listener;

	public POIAdapter(ArrayList<HashMap<String, Object>> pois, POIInteractionListener listener) {
		// Steps by four so each pass builds one page; with 6 POIs, i=0 takes indices 0 to 3 and
		// i=4 takes 4 and 5, and the checks on i+2 and i+3 fail.
		for (int i = 0; i < pois.size(); i+=4) {
			ArrayList<HashMap<String, Object>> poiPage = new ArrayList<HashMap<String, Object>>();
			if (i < pois.size()) {
				HashMap<String, Object> poi = pois.get(i);
				// The key is written into the caller's own map objects, so those maps keep
				// "POI_INDEX" after the adapter is built.
				poi.put("POI_INDEX", i);
				poiPage.add(poi);
			}
			if (i+1 < pois.size()) {
				HashMap<String, Object> poi = pois.get(i+1);
				poi.put("POI_INDEX", i+1);
				poiPage.add(poi);
			}
			if(i+2 < pois.size()) {
				HashMap<String, Object> poi = pois.get(i+2);
				poi.put("POI_INDEX", i+2);
				poiPage.add(poi);
			}
			if(i+3 < pois.size()) {
				HashMap<String, Object> poi = pois.get(i+3);
				poi.put("POI_INDEX", i+3);
				poiPage.add(poi);
			}
			this.pois.add(poiPage);
		}

		this.listener = listener;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position ) {
		// The layout is inflated without attaching it, because the view is added to the container
		// explicitly just before returning.
		View mView = LayoutInflater.from(container.getContext()).inflate(R.layout.poi_view, null);

		ArrayList<HashMap<String, Object>> poiList = pois.get(position);
		// Each slot is filled only if the page has an entry for it; on a two-entry last page only
		// slots 1 and 2 are set and slots 3 and 4 keep their layout defaults.
		if (poiList.size() > 0) {
			String iconUrl = HashMapHelper.getString(poiList.get(0), "I");
			String title = HashMapHelper.getString(poiList.get(0), "T");
			// The captured index is the position in the original flat list, not on the page; the
			// first slot of the second page reports 4.
			final int poiIndex = HashMapHelper.getInt(poiList.get(0), "POI_INDEX");

			View container1 = mView.findViewById(R.id.item1Container);
			ImageView icon1 = (ImageView) mView.findViewById(R.id.icon1);
			TextView label1 = (TextView) mView.findViewById(R.id.label1);

			container1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A null listener is accepted by the constructor, so taps are silently ignored
					// in that case.
					if (listener != null) {
						listener.poiSelected(poiIndex);
					}
				}
			});

			Picasso.with(container.getContext()).load(iconUrl).into(icon1);
			label1.setText(title);
		}

		if (poiList.size() > 1) {
			String iconUrl = HashMapHelper.getString(poiList.get(1), "I");
			String title = HashMapHelper.getString(poiList.get(1), "T");
			final int poiIndex = HashMapHelper.getInt(poiList.get(1), "POI_INDEX");
			View container2 = mView.findViewById(R.id.item2Container);
			ImageView icon2 = (ImageView) mView.findViewById(R.id.icon2);
			TextView label2 = (TextView) mView.findViewById(R.id.label2);

			container2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.poiSelected(poiIndex);
					}
				}
			});

			Picasso.with(container.getContext()).load(iconUrl).into(icon2);
			label2.setText(title);
		}

		if (poiList.size() > 2) {
			String iconUrl = HashMapHelper.getString(poiList.get(2), "I");
			String title = HashMapHelper.getString(poiList.get(2), "T");
			final int poiIndex = HashMapHelper.getInt(poiList.get(2), "POI_INDEX");

			View container3 = mView.findViewById(R.id.item3Container);
			ImageView icon3 = (ImageView) mView.findViewById(R.id.icon3);
			TextView label3 = (TextView) mView.findViewById(R.id.label3);

			container3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.poiSelected(poiIndex);
					}
				}
			});

			Picasso.with(container.getContext()).load(iconUrl).into(icon3);
			label3.setText(title);
		}

		if (poiList.size() > 3) {
			String iconUrl = HashMapHelper.getString(poiList.get(3), "I");
			String title = HashMapHelper.getString(poiList.get(3), "T");
			final int poiIndex = HashMapHelper.getInt(poiList.get(3), "POI_INDEX");

			View container4 = mView.findViewById(R.id.item4Container);
			ImageView icon4 = (ImageView) mView.findViewById(R.id.icon4);
			TextView label4 = (TextView) mView.findViewById(R.id.label4);

			container4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.poiSelected(poiIndex);
					}
				}
			});

			Picasso.with(container.getContext()).load(iconUrl).into(icon4);
			label4.setText(title);
		}

		// The pager expects instantiateItem to add the view itself, and the returned view is the
		// key later passed to destroyItem and isViewFromObject.
		container.addView(mView);

		return mView;
	}

	@Override
	public int getCount() {
		return pois.size();
	}

	/**
	 * Removes the same view that instantiateItem added and returned for this page.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager)container).removeView( (View)object );
	}

	/**
	 * Because instantiateItem returns the page view itself as the key, matching is plain equality.
	 */
	@Override
	public boolean isViewFromObject(View view, Object obj ) {
		return view.equals(obj);
	}

	/**
	 * Receives the index the POI had in the list given to the constructor.
	 */
	public interface POIInteractionListener {
		void poiSelected(int index);
	}
}
