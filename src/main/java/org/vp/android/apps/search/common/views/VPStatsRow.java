/*
 * Inflates a stats row and, on tablets as flagged by the is_tablet boolean resource, fixes the
 * width of its six label and value rows to 160dp in pixels; getView returns that view.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPStatsRow {
    private final static String _TAG = VPStatsRow.class.getName();

    private View mView;

    public VPStatsRow(Context ctx) {
        // The view is inflated with no parent, so the caller must add it to its own container.
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_stats_row, null);

        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            ArrayList<View> views = new ArrayList<View>();
            views.add(mView.findViewById(R.id.labelRow));
            views.add(mView.findViewById(R.id.firstRow));
            views.add(mView.findViewById(R.id.secondRowLabel));
            views.add(mView.findViewById(R.id.secondRow));
            views.add(mView.findViewById(R.id.thirdRowLabel));
            views.add(mView.findViewById(R.id.thirdRow));

            int tabletWidth = VPUtil.dpToPx(160, ctx.getResources());
            for (View v : views) {
                // This writes into each child's existing layout params in place, so each of the
                // six ids must be present in the layout.
                v.getLayoutParams().width = tabletWidth;
            }
        }
    }

    public View getView() {
        return mView;
    }
}
