package org.vp.android.apps.search.common.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Watches the touches on a RecyclerView and reports a horizontal fling of at least swipeDistance
 * px and swipeVelocity px/s as onSwipeLeft/onSwipeRight. Gestures starting in the top band of
 * photoHeight px (the photo pager) are ignored. It never consumes an event, so taps and vertical
 * scrolls work as before.
 */
public abstract class RecyclerSwipeTouchListener implements RecyclerView.OnItemTouchListener {
    private final GestureDetector gestureDetector;

    public RecyclerSwipeTouchListener(Context ctx, final int swipeDistance, final int swipeVelocity, final int photoHeight) {
        gestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e1.getY() < photoHeight) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) >= swipeDistance && Math.abs(velocityX) >= swipeVelocity) {
                    if (dx < 0) {
                        onSwipeLeft();
                    } else {
                        onSwipeRight();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        gestureDetector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
