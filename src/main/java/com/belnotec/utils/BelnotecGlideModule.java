package com.belnotec.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module for the app.
 */
@GlideModule
public class BelnotecGlideModule extends AppGlideModule {
}
