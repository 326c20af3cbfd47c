package com.belnotec.utils;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide module for the app.
 */
public class BelnotecGlideModule extends AppGlideModule {
}
