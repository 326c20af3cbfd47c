/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper.CropImageView):
 * shows the picture with the crop window (and its guidelines) that CropImageActivity will keep.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

/**
 * Unlike the library's view, this one handles no touch events, so the crop window it draws stays
 * where the activity put it.
 */
public class CropImageView extends View {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    public static class CropResult {

        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped picture (a file URI), null on error. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private Rect cropRect;
    private boolean showGuidelines;

    /**
     * The constructor is package-private and takes only a Context, while the library's view has
     * public constructors, including one with an AttributeSet for layout inflation.
     */
    CropImageView(Context context) {
        super(context);
    }

    void show(Bitmap bitmap, Rect cropRect, Guidelines guidelines) {
        this.bitmap = bitmap;
        this.cropRect = cropRect;
        // Guidelines only show while the window is dragged with ON_TOUCH; this window is not dragged.
        this.showGuidelines = guidelines == Guidelines.ON;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF image = new RectF(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        RectF crop = new RectF(left + cropRect.left * scale, top + cropRect.top * scale,
                left + cropRect.right * scale, top + cropRect.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, null);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(119, 0, 0, 0)); // dim what the crop leaves out
        canvas.drawRect(image.left, image.top, image.right, crop.top, paint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        canvas.drawRect(crop, paint);
        if (showGuidelines) {
            paint.setStrokeWidth(1);
            for (int i = 1; i < 3; i++) {
                float x = crop.left + crop.width() * i / 3, y = crop.top + crop.height() * i / 3;
                canvas.drawLine(x, crop.top, x, crop.bottom, paint);
                canvas.drawLine(crop.left, y, crop.right, y, paint);
            }
        }
    }
}
