package com.mivorio.dev137436.app221868;

// The largest bitmap the GPU takes, read when MaxTextureSizeLinearLayout's first draw is a hardware one.
public final class TextureLimits {
    /**
     * Both stay 0 until that first draw sets them.
     */
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureLimits() {
    }
}
