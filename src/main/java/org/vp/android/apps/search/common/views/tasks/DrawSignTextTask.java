/*
 * Renders a sign bitmap for each map point off the main thread, then applies those bitmaps as
 * marker icons once the task finishes. The spinner is shown before the work starts and hidden on
 * both completion and cancellation. Bitmaps are stored on the shared MapPoint objects in the
 * background step and read back from them in the completion step.
 */
package org.vp.android.apps.search.common.views.tasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ProgressBarHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.transformations.DrawSignTransformation;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

public class DrawSignTextTask extends AsyncTask<Void, Void, Void> {

    private static final String _TAG = DrawSignTextTask.class.getName();
    private Context ctx;
    private ArrayList<MapPoint> points;
    private View progressBar;

    public DrawSignTextTask(Context ctx, ArrayList<MapPoint> points, View progressBar) {
        this.ctx = ctx;
        this.points = points;
        this.progressBar = progressBar;
    }

    @Override
    public void onPreExecute() {
        ProgressBarHelper.showSpinner(progressBar);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (int i = 0; i < points.size(); i++) {
            MapPoint point = points.get(i);

            // Cancellation is checked before each point, so points after that check keep whatever
            // bitmap they had before.
            if (isCancelled()) {
                break;
            }

            int res;

            // The drawable is chosen by viewed and active together; for example, a point that is
            // viewed but not active gets sign_sold_viewed.
            if (point.isViewed()) {
                if (point.isActive()) {
                    res = R.drawable.sign_active_viewed;
                } else {
                    res = R.drawable.sign_sold_viewed;
                }
            } else {
                if (point.isActive()) {
                    res = R.drawable.sign_active;
                } else {
                    res = R.drawable.sign_sold;
                }
            }

            try {
                // Picasso's get() loads synchronously and must not run on the main thread, which
                // is why it sits in the background step. The image is drawn with the price and
                // coordinate text and then sized to a 50dp square.
                point.setBitmap(Picasso.with(ctx)
                        .load(res)
                        .transform(new DrawSignTransformation(ctx, point.getDisplayPrice(), point.getCoordinate().toString()))
                        .resize(VPUtil.dpToPx(50, ctx.getResources()), VPUtil.dpToPx(50, ctx.getResources())).get());
            } catch (IOException e) {
                VPLog.w(_TAG, "Could not process sign text: " + e.toString());
                // If processing fails, the plain drawable without text and without resizing is
                // used instead, so every point still gets a bitmap.
                point.setBitmap(BitmapFactory.decodeResource(ctx.getResources(), res));
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        ProgressBarHelper.hide(progressBar);

        if (!isCancelled()) {
            for (int i = 0; i < points.size(); i++) {
                MapPoint point = points.get(i);
                // Points without a marker are skipped. Markers are made visible only here, after
                // they receive their icon.
                if (point != null && point.getMarker() != null) {
                    Marker m = point.getMarker();
                    m.setIcon(BitmapDescriptorFactory.fromBitmap(point.getBitmap()));
                    m.setVisible(true);
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Hides the spinner on the cancellation path, since the completion step does not hide it
        // there.
        ProgressBarHelper.hide(progressBar);
    }
}
