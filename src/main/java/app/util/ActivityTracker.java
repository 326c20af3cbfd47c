package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picture files of a screen: where the camera writes a new photo (inside the files folder the
 * app's FileProvider shares).
 */
public class ActivityTracker {
    private final Activity activity;

    public ActivityTracker(Activity activity) {
        this.activity = activity;
    }

    public File createImageFile() {
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        return new File(activity.getFilesDir(), name);
    }

    /** Copies the picture behind a content (or file) Uri into the cache folder and returns that file, or null if it cannot be copied. */
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("No input stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AppLogger.logException("ActivityTracker", e);
            file.delete();
            return null;
        }
        return file;
    }
}
