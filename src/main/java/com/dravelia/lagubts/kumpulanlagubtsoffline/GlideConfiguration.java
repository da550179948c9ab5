package com.dravelia.lagubts.kumpulanlagubtsoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(final GlideBuilder builder) {
        // Asks decoders for ARGB_8888 bitmaps, which use four bytes per pixel, instead of a
        // lower-bit format.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
