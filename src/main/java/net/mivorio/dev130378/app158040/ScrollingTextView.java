/*
 * TextView that always reports itself focused and passes on only focus gains, so behaviour
 * TextView ties to focus, such as a marquee, keeps running.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {	

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Focus losses are dropped here and in onWindowFocusChanged, so the view never leaves its
	 * focused state.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) 
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused) 
			super.onWindowFocusChanged(focused);
	}
}
