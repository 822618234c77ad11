/*
 * Adds an elastic pull at the ends of a ScrollView. While the scroll position is at the top or
 * bottom, finger moves shift the single content child's layout by the drag distance. On release
 * the child animates back to the bounds recorded when the pull began. originalRect also serves as
 * the state: empty means the child sits in its normal place, and set means it is displaced.
 */
package com.jaltatia.tpplc.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class SpringbackScrollview extends ScrollView {
    // The view of actual content.
    private View contentView;

    /**
     * Empty while the child is at its normal bounds; filled on the first edge move and cleared by
     * springBack.
     */
    private Rect originalRect = new Rect();
    private float lastTouchY;
    
    public SpringbackScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0) {
            contentView = getChildAt(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a child this behaves as a plain ScrollView.
        if (contentView == null) {
            return super.onTouchEvent(event);
        }

        // Pull handling runs first, and the event still reaches ScrollView so ordinary scrolling
        // continues.
        handleTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * When the content is shorter than the view the offset is negative, so only scrollY 0 counts
     * as an edge.
     */
    public boolean isAtScrollEdge() {
        int offset = contentView.getMeasuredHeight() - getHeight();
        int scrollY = getScrollY();
        return scrollY == 0 || scrollY == offset;
    }

    public boolean hasMovedContent() {
        return !originalRect.isEmpty();
    }

    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float ev = event.getY();
                // Positive when the finger moves up: going from 500 to 470 gives 30, which moves
                // the child up 30px.
                int deltaY = (int)(lastTouchY - ev);
                lastTouchY = ev;
                if (isAtScrollEdge()) {
                    // The first edge move only records the bounds and does not shift anything.
                    if (originalRect.isEmpty()) {
                        // remember the normal layout position before moving the content
                        originalRect.set(contentView.getLeft(), contentView.getTop(),
                                contentView.getRight(), contentView.getBottom());
                        return;
                    }
                    int top = contentView.getTop() - deltaY;

                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager)contentView.getContext().getApplicationContext().
                            getSystemService(Context.WINDOW_SERVICE)).
                            getDefaultDisplay().
                            getMetrics(dm);
                    int height = dm.heightPixels;

                    // The pull stops once the new top would be more than half the screen height
                    // from 0, for example 960px on a 1920px screen.
                    if (Math.abs(top) > height / 2.0) {
                        return;
                    }

                    // Top and bottom move by the same deltaY, so the child keeps its height.
                    contentView.layout(
                            contentView.getLeft(),
                            top,
                            contentView.getRight(),
                            contentView.getBottom() - deltaY
                    );
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (hasMovedContent()) {
                    springBack();
                }
                break;
        }
    }

    public void springBack() {
        // 将正常的布局位置还原
        TranslateAnimation animation = new TranslateAnimation(0, 0, contentView.getTop(),
                originalRect.top);
        // The animation runs for 200 ms from the displaced top to the recorded top, while the
        // layout below is already restored.
        animation.setDuration(200);
        contentView.startAnimation(animation);
        contentView.layout(originalRect.left, originalRect.top,
                originalRect.right, originalRect.bottom);
        // Clearing marks the child as back in place, so the next edge pull records fresh bounds.
        originalRect.setEmpty();
    }
}
