package com.mivorio.dev137436.app221868;

// The largest bitmap the GPU takes, read on MaxTextureSizeLinearLayout's first hardware draw.
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureLimits() {
    }
}
