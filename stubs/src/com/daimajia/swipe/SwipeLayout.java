// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout library, not served): a FrameLayout whose
// surface (last child) slides horizontally to show the bottom view (first child) behind it. A horizontal drag
// moves the surface; on release it opens (bottom view fully shown) or closes, whichever is nearer. Taps
// without a drag reach the children as usual. While closed the bottom view is INVISIBLE, so it takes no taps
// through the surface.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    /** The edge the bottom view sits at; the surface slides away from it. */
    public enum DragEdge { Left, Right }

    private final int touchSlop;
    /**
     * DragEdge in this stub has only Left and Right, while the library's DragEdge also has Top and
     * Bottom for vertical swipes.
     */
    private DragEdge dragEdge = DragEdge.Right;
    private float downX, downY, startTranslation;
    private boolean dragging;

    /**
     * The attrs go only to FrameLayout, so the library's swipe layout attributes such as drag_edge
     * and show_mode have no effect here, and the edge stays Right until setDragEdge changes it.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfHorizontal(ev);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (!dragging && action == MotionEvent.ACTION_MOVE && startDragIfHorizontal(ev)) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!dragging) {
            super.onTouchEvent(ev);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            getChildAt(getChildCount() - 1).setTranslationX(clamp(startTranslation + ev.getX() - downX));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            settle();
        }
        return true;
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (getChildCount() > 1 && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            dragging = true;
            View surface = getChildAt(getChildCount() - 1);
            surface.animate().cancel();
            startTranslation = surface.getTranslationX();
            getChildAt(0).setVisibility(VISIBLE);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    /** Keeps the surface between closed (0) and fully open (moved by the bottom view's width, away from the drag edge). */
    private float clamp(float translation) {
        int width = getChildAt(0).getWidth();
        return dragEdge == DragEdge.Right ? Math.max(-width, Math.min(0, translation)) : Math.max(0, Math.min(width, translation));
    }

    private void settle() {
        View surface = getChildAt(getChildCount() - 1);
        final View bottom = getChildAt(0);
        boolean open = Math.abs(surface.getTranslationX()) > bottom.getWidth() / 2f;
        float target = !open ? 0 : dragEdge == DragEdge.Right ? -bottom.getWidth() : bottom.getWidth();
        surface.animate().translationX(target).setDuration(150).withEndAction(open ? null : new Runnable() {
            @Override
            public void run() {
                bottom.setVisibility(INVISIBLE);
            }
        });
    }
}
