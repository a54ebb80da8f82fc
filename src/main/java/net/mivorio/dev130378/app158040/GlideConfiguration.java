package net.mivorio.dev130378.app158040;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Sets Glide's decode format when this module is applied.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as 32-bit ARGB rather than a smaller format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
