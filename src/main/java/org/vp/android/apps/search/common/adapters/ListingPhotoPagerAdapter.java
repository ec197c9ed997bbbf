/*
 * Pages through a list of photo URLs, building one ImageView per page that Picasso loads
 * asynchronously with a loading placeholder and an error image. Each page can take a shared click
 * listener. It also forwards its touch events to the scale and gesture detectors passed in, so the
 * hosting screen can handle zoom and gestures.
 */
package org.vp.android.apps.search.common.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.Globals;

public class ListingPhotoPagerAdapter extends PagerAdapter {

    private static final String _TAG = ListingPhotoPagerAdapter.class.getName();
    private ArrayList<String> photoUrls;
    private View.OnClickListener listener;
    private ImageView.ScaleType scaleType;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector gestureDetector;

    public ListingPhotoPagerAdapter(ArrayList<String> urls, View.OnClickListener listener)
    {
        // The short form uses CENTER_CROP and no detectors, so touches fall through to normal
        // click handling.
        this(urls, ImageView.ScaleType.CENTER_CROP, listener, null, null);
    }

    public ListingPhotoPagerAdapter(ArrayList<String> urls, ImageView.ScaleType scaleType, View.OnClickListener listener,
                                    ScaleGestureDetector mScaleDetector, GestureDetector gestureDetector)
    {
        this.photoUrls = urls;
        this.listener = listener;
        this.scaleType = scaleType;
        this.mScaleDetector = mScaleDetector;
        this.gestureDetector = gestureDetector;

    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        ImageView photo = new ImageView(container.getContext());
        photo.setScaleType(scaleType);

        Picasso.with(photo.getContext())
                .load(photoUrls.get(position))
                .placeholder(Globals._LOADING_IMAGE)
                .error(R.drawable.download_error)
                .into(photo);

        if (listener != null) {
            photo.setOnClickListener(listener);
        }

        photo.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // When either detector exists, returning true consumes the event, which keeps the
                // view's own click handling, and so the click listener, from running. With both
                // detectors null, the touch is left to that handling.
                boolean retVal = false;

                if (mScaleDetector != null)
                {
                    mScaleDetector.onTouchEvent(event);
                    retVal = true;
                }

                if (gestureDetector != null)
                {
                    gestureDetector.onTouchEvent(event);
                    retVal = true;
                }

                return retVal;
            }

        });


        // The pager expects instantiateItem to add the page to the container itself. The returned
        // view is also the key object matched in isViewFromObject and removed in destroyItem.
        container.addView(photo);

        return photo;
    }

    @Override
    public int getCount() {
        return photoUrls.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    /**
     * Swaps the list reference only; the pager shows the new count after notifyDataSetChanged.
     */
    public void setPhotoUrls(ArrayList<String> urls)
    {
        this.photoUrls = urls;
    }

}
