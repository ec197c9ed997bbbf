package org.vp.android.apps.search.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a thin light grey line under each row of a list. It only draws and reserves no space, so
 * adding the same instance again does not widen the rows.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int height;

    public SimpleDividerItemDecoration(Context ctx) {
        paint.setColor(0xFFDDDDDD);
        height = Math.max(1, Math.round(ctx.getResources().getDisplayMetrics().density));
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom() + Math.round(child.getTranslationY());
            c.drawRect(left, bottom - height, right, bottom, paint);
        }
    }
}
