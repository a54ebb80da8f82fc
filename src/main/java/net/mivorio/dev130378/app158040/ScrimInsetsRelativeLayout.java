/*
 * Relative layout that paints a drawable scrim over the system-window insets it receives. It reads
 * the scrim from the ScrimInsetsFrameLayout styleable, as the frame and linear variants do.
 * fitSystemWindows keeps a copy of the insets and turns drawing on, and draw then paints four edge
 * bands over the children.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public static interface InsetsCallback {

    }

    private Drawable insetScrim;
    private InsetsCallback insetsCallback;

    private Rect insets;
    private Rect tempBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a==null) return;
        insetScrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    /**
     * Children are drawn first, then the bands over them. With a 1080×1920 view and insets of left
     * 40, right 40, top 63 and bottom 0, the top band is y 0–63 and the bottom band is empty. The
     * left band is x 0–40 and the right band x 1040–1080, both from y 63 down to y 1920.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets==null || insetScrim==null) return;
        final int saved = canvas.save();
        // Shifts by the scroll offset so the bands stay at the view's visible edges while content
        // scrolls.
        canvas.translate(getScrollX(), getScrollY());
        //top
        tempBounds.set(0, 0, width, insets.top);
        insetScrim.setBounds(tempBounds);
        insetScrim.draw(canvas);
        //bottom
        tempBounds.set(0, height-insets.bottom, width, height);
        insetScrim.setBounds(tempBounds);
        insetScrim.draw(canvas);
        //left
        tempBounds.set(0, insets.top, insets.left, height-insets.bottom);
        insetScrim.setBounds(tempBounds);
        insetScrim.draw(canvas);
        //right
        tempBounds.set(width-insets.right, insets.top, width, height-insets.bottom);
        insetScrim.setBounds(tempBounds);
        insetScrim.draw(canvas);

        canvas.restoreToCount(saved);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(insetScrim==null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable invalidate this view while attached; the callback is cleared on
        // detach.
        if (insetScrim!=null)insetScrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetScrim!=null)insetScrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
