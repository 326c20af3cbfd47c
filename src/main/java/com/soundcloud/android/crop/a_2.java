package com.soundcloud.android.crop;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads crop result extras from a returned intent; each returns null when its extra is missing.
 */
public class a_2 {

    /** Throwable stored in the result intent's "error" extra. */
    public static Throwable a(Intent result) {
        return (Throwable) result.getSerializableExtra("error");
    }

    /** Output URI stored in the result intent's "output" extra. */
    public static Uri b(Intent result) {
        return result.getParcelableExtra("output");
    }
}
