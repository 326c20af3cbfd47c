package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Turns a picture file into a compact JPEG for upload, off the main thread: scaled down to at most
 * MAX_SIDE pixels a side and written to the cache folder. The listener gets the new file's path,
 * or the given path when the picture can't be read or written.
 */
public class ImageFileTask extends AsyncTask<String, Void, String> {
    private static final int MAX_SIDE = 1024;

    public interface OnFileReadyListener {
        void onFileReady(String filePath);
    }

    private final Context context;
    private OnFileReadyListener listener;

    public ImageFileTask(Context context) {
        this.context = context.getApplicationContext();
    }

    public ImageFileTask setListener(OnFileReadyListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected String doInBackground(String... paths) {
        String path = paths[0];
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longSide;
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File file = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            AppLogger.logException("ImageFileTask", e);
            return path;
        }
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (listener != null) {
            listener.onFileReady(filePath);
        }
    }
}
