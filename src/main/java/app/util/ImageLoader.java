/*
 * Static pass-through to Glide: each method returns the request manager Glide gives for a Context
 * or a Fragment.
 */
package app.util;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Where the app asks Glide for its request manager.
 */
public final class ImageLoader {
    /**
     * Not instantiable; only the static methods are used.
     */
    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }
}
