/*
 * A WebView that takes part in nested scrolling. The NestedScrollingChild methods forward to
 * childHelper, and onTouchEvent turns vertical drags into pre-scroll and scroll dispatches to a
 * parent before the WebView handles the event. nestedOffsetY adds up how far the parent has
 * shifted this view in the window and is applied to later events of the same gesture. lastMotionY
 * holds the previous Y, corrected by those shifts, to compute each drag delta.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that properly supports nested scrolling with other views (like the app bar layout).
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    // the last vertical touch position, adjusted by nested scroll offsets
    private int lastMotionY;

    // accumulated nested scroll offset applied to incoming motion events
    private int nestedOffsetY;

    private NestedScrollingChildHelper childHelper;

    /**
     * Output arrays reused across dispatches. Index 1 holds the vertical value written by the
     * helper.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        childHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling is enabled once childHelper exists, and every constructor goes through
        // here.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // This copy, carrying the extra parent offsets, is what the WebView receives during a
        // move.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with no accumulated offset.
            nestedOffsetY = 0;
        }
        // y is read before the offset is applied, so deltas use the event's own coordinates.
        int y = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);
        trackedEvent.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY means the finger moved up. For example, lastMotionY 500 and y
                // 480 give 20.
                int deltaY = lastMotionY - y;
                // The parent first gets a chance to consume part of the delta, and whatever it
                // takes is removed from deltaY.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                lastMotionY = y - scrollOffset[1];
                // The scroll is clamped at the top. For example, oldY 10 and deltaY -30 give
                // newScrollY 0, dyConsumed -10 and dyUnconsumed -20, which is passed to the
                // parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastMotionY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                result = super.onTouchEvent(trackedEvent);
                trackedEvent.recycle();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Releases, cancels and extra pointers all end the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
        }
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
