/*
 * Tunes how Glide builds its defaults: applyOptions sets a preferred bitmap decode format, and
 * registerComponents adds nothing.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
  @Override
  public final void applyOptions(Context context, GlideBuilder builder) {
    // Decode bitmaps as 32-bit ARGB_8888.
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its built-in loaders and decoders.
   */
  @Override
  public void registerComponents(Context context, Glide glide) {
  }
}
