package com.belnotec.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import app.network.HttpRequest;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

/**
 * Glide module for the app.
 * <p>
 * Picture URLs are fetched from the host every request goes to ({@link HttpRequest#resolve}).
 */
@GlideModule
public class BelnotecGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // prepend places this factory ahead of Glide's own String loaders, so http and https
        // strings reach it first; other strings are left to later loaders because handles returns
        // false for them.
        registry.prepend(String.class, InputStream.class, new ModelLoaderFactory<String, InputStream>() {
            @NonNull
            @Override
            public ModelLoader<String, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
                // The delegate is built once per build call and reused for every load made through
                // the returned loader.
                final ModelLoader<GlideUrl, InputStream> urlLoader = factory.build(GlideUrl.class, InputStream.class);
                return new ModelLoader<String, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(@NonNull String url, int width, int height, @NonNull Options options) {
                        // Width, height and options pass through unchanged; only the URL string is
                        // rewritten before the delegate builds the load.
                        return urlLoader.buildLoadData(new GlideUrl(HttpRequest.resolve(url)), width, height, options);
                    }

                    @Override
                    public boolean handles(@NonNull String url) {
                        return url.startsWith("http://") || url.startsWith("https://");
                    }
                };
            }

            // The factory holds no resources of its own, so there is nothing to release.
            @Override
            public void teardown() {
            }
        });
    }
}
