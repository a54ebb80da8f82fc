/*
 * Image view that sizes itself to keep its drawable's proportions within the space it is offered.
 * The constructor reads enforce flags, an optional ancestor id and two ratios from styled
 * attributes. onMeasure starts from the spec sizes minus padding and may shrink them to a fraction
 * of that ancestor's size. It then hands super EXACTLY specs derived from the drawable's intrinsic
 * size. Without a drawable, a usable intrinsic size or any flag, it measures as a plain ImageView.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Fractions of the target ancestor's width and height, default 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 means no ancestor cap.
     */
    private final int targetViewId;
    private final boolean enforceWidth;
    private final boolean enforceHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 holds flags: 1 = enforce width, 2 = enforce height
        enforceWidth = (styledAttributes.getInt(0, 0) & 1) == 1;
        enforceHeight = (styledAttributes.getInt(0, 0) & 2) == 2;
        targetViewId = styledAttributes.getResourceId(1, -1);
        widthRatio = styledAttributes.getFloat(2, 1);
        heightRatio = styledAttributes.getFloat(3, 1);

        // The TypedArray must be recycled once the values are read.
        styledAttributes.recycle();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int additionalWidth = getPaddingLeft() + getPaddingRight();
        final int additionalHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - additionalWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - additionalHeight;

        // The ancestor walk runs only when some ratio differs from 1, so with both ratios at 1 the
        // target id is ignored.
        if (targetViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parentToTest = getParent() instanceof View ? (View) getParent() : null;
            while (parentToTest != null) {
                if (parentToTest.getId() == targetViewId) {
                    ViewGroup.LayoutParams params = parentToTest.getLayoutParams();
                    if (params != null) {
                        // A fixed positive layout width is used, otherwise the ancestor's measured
                        // width. Example: width 400, ratio 0.5, padding 20 gives 180.
                        final double targetMaxWidth =
                                params.width > 0 ? (params.width * widthRatio) - additionalWidth :
                                        (parentToTest.getMeasuredWidth() * widthRatio) - additionalWidth;
                        final double targetMaxHeight =
                                params.height > 0 ? (params.height * heightRatio) - additionalHeight :
                                        (parentToTest.getMeasuredHeight() * heightRatio) - additionalHeight;
                        // The cap only lowers the limits, and only when it is positive.
                        maxHeight = targetMaxHeight > 0 && maxHeight > targetMaxHeight ? targetMaxHeight : maxHeight;
                        maxWidth = targetMaxWidth > 0 && maxWidth > targetMaxWidth ? targetMaxWidth : maxWidth;
                    }
                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
                parentToTest = parentToTest.getParent() instanceof View ? (View) parentToTest.getParent() : null;
            }
        }
        Drawable d = this.getDrawable();

        if (d != null) {
            if (enforceWidth && enforceHeight) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                if (originalWidth > 0 && originalHeight > 0) {
                    // The smaller scale fits both limits. Example: a 200x100 drawable in 300x300
                    // gives min(1.5, 3) = 1.5, so 300x150. Math.abs keeps the scale positive when
                    // padding exceeds the spec size.
                    final double scale = Math.min(Math.abs(maxWidth / originalWidth),
                            Math.abs(maxHeight / originalHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    final int newWidth = (int) (originalWidth * scale + 0.5);
                    final int newHeight = (int) (originalHeight * scale + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(newWidth + additionalWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight + additionalHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (enforceWidth) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                if (originalWidth > 0) {
                    // Height follows the width limit while the width spec is left unchanged.
                    // Example: maxWidth 300 with a 200x100 drawable gives 150 plus padding.
                    final int newHeight = (int) (((maxWidth * originalHeight / originalWidth) + 0.5));
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight + additionalHeight,
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (enforceHeight) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();

                if (originalHeight > 0) {
                    // Mirror of the width case: width follows the height limit.
                    final int newWidth = (int) (((maxHeight * originalWidth / originalHeight) + 0.5));
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + additionalWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
