/*
 * An ImageView that keeps a color state list and a Porter-Duff mode and turns the color for its
 * current drawable state into a color filter. The list comes from the view's attributes when it is
 * inflated, or from the static setTint, which also sets the image. drawableStateChanged applies
 * the filter again for stateful lists, so the color follows states such as pressed or selected.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that applies a tint color or color state list read from its attributes.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList = null;
    /**
     * setTint also resets the mode to SRC_IN, so nothing shown here ever changes it from this
     * value.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * No attributes are read here, so this view has no tint until setTint is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }


    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }


    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }


    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    	int resourceId;
		
        try {
	        if (context == null) {
	        	return;
	        }

	        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

	        // A resource id is tried first so AppCompatResources can resolve a color state list
	        // resource. Otherwise a plain color value is read, which gives null when the attribute
	        // is absent, and applyTint then does nothing.
	        resourceId = typedArray.getResourceId(0, 0);
	        if (resourceId != 0) {
		        this.tintList = AppCompatResources.getColorStateList(context, resourceId);
	        }
	        else {
	        	this.tintList = typedArray.getColorStateList(0);
	        }

	        typedArray.recycle();

			applyTint();
		}
		catch (Resources.NotFoundException th) {
			// Missing tint resources are ignored.
		}
    }

	private void applyTint() {
		if (tintList != null) {
			// If no state in the list matches, the fallback color 0 is used.
			this.setColorFilter(tintList.getColorForState(this.getDrawableState(), 0), tintMode);
		}
	}


    /**
     * Sets the image resource (or clears the image when resId is 0) and applies the given tint list.
     */
     public static void setTint(TintableImageView tintableImageView, final int resId, final ColorStateList tintlist) {
	     if (tintableImageView == null) {
		     throw new IllegalArgumentException("target tintableImageView is null");
	     }

		 if (resId != 0) {
			 tintableImageView.setImageResource(resId);
		 }
		 else {
			 tintableImageView.setImageDrawable(null);
		 }

		final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		// The list is stored so drawableStateChanged can apply it again later.
		tintableImageView.tintList = tintlist;
		tintableImageView.tintMode = mode;

	    if (tintlist != null) {
	        tintableImageView.setColorFilter(tintlist.getColorForState(tintableImageView.getDrawableState(), 0), mode);
	        tintableImageView.invalidate();
	    } else {
		    // A null list removes any filter left by an earlier tint.
		    tintableImageView.clearColorFilter();
	    }
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful has one color, which was already applied, so it is skipped.
        if (tintList != null && tintList.isStateful()) {
	        applyTint();
        }
    }

}
