package net.mivorio.dev130378.app158040;

/**
 * The largest bitmap the device's hardware canvas draws, as MaxTextureSizeLinearLayout measures it
 * on its first draw; a common limit until then.
 */
public final class MaxTextureSize {
    /**
     * In pixels; 2048 holds until the first measured draw.
     */
    public static int width = 2048;
    public static int height = 2048;

    private MaxTextureSize() {
    }
}
