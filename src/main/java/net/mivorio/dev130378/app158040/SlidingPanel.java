/*
 * A LinearLayout that reads an integer duration from its styled attributes, falling back to 300,
 * and loads a fade animation when it is built. A listener sets the view to GONE when an animation
 * it is attached to ends. SavedState writes one visibility int to a Parcel after the superclass
 * state.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable, and 300 is used when the
        // layout does not set it.
        duration = a.getInt(0, 300);
        // The TypedArray is released after the read and must not be touched after this.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE takes the panel out of layout, so it stays hidden and uses no space after the
            // fade ends.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            // Fields must be read in the order writeToParcel writes them: the superclass state
            // first, then visibility.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}
