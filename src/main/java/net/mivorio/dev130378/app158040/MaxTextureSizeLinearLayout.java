/*
 * Records the canvas's maximum bitmap width and height into MaxTextureSize on the first
 * hardware-accelerated draw, then stops drawing itself.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // LinearLayout skips onDraw by default, so drawing is switched on for the size to be read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The values are taken only from hardware-accelerated canvases on API 14 or later.
        if (Build.VERSION.SDK_INT >= 14 && (canvas.isHardwareAccelerated())) {
            MaxTextureSize.width = canvas.getMaximumBitmapWidth();
            MaxTextureSize.height = canvas.getMaximumBitmapHeight();
        }
        // The view stops drawing after its first onDraw, so the read is not repeated.
        this.setWillNotDraw(true);
    }
}
