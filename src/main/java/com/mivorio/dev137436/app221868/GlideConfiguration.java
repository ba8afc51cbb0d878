package com.mivorio.dev137436.app221868;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {

        // ARGB_8888 uses 4 bytes per pixel, keeping alpha and full colour at twice the memory of
        // RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }
}
