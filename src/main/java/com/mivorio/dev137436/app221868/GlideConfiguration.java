/*
 * Glide module that makes bitmap decoding prefer ARGB_8888 and registers no extra components.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {

        // Prefers full 32-bit colour per pixel over smaller formats, at the cost of more memory.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
