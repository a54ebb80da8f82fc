/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding images and registers no extra
 * components.
 */
package net.mivorio.dev130378.app158040;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // An ARGB_8888 pixel takes four bytes, so decoded bitmaps favour colour depth over memory
        // use.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
