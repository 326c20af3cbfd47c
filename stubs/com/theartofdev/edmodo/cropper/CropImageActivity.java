/*
 * Part of the Android-Image-Cropper stand-in (com.theartofdev.edmodo.cropper): the crop screen.
 * It shows the picture with a centred square crop window; "Crop" writes that square as a JPEG in
 * the cache dir and returns RESULT_OK with its file URI, "Cancel" (or Back) returns RESULT_CANCELED,
 * and a picture that can't be read or written returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    /** Larger pictures are decoded at a reduced size. */
    private static final int MAX_SIDE = 2048;

    private Bitmap picture;
    private Rect cropRect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try {
            picture = decode(source);
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        // The crop window is fixed here: a centred square as large as the picture's shorter side,
        // which the user cannot move or resize. The library's crop screen lets the user drag and
        // resize the window, and by default does not fix its aspect ratio.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        int left = (picture.getWidth() - side) / 2, top = (picture.getHeight() - side) / 2;
        cropRect = new Rect(left, top, left + side, top + side);

        CropImageView preview = new CropImageView(this);
        String guidelines = getIntent().getStringExtra(CropImage.EXTRA_GUIDELINES);
        preview.show(picture, cropRect, guidelines == null ? CropImageView.Guidelines.ON_TOUCH
                : CropImageView.Guidelines.valueOf(guidelines));

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button crop = new Button(this);
        crop.setText("Crop");
        crop.setOnClickListener(v -> cropAndFinish());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END);
        buttons.addView(cancel);
        buttons.addView(crop);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(screen);
    }

    private void cropAndFinish() {
        Bitmap cropped = Bitmap.createBitmap(picture, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Can't encode the picture");
        } catch (IOException e) {
            finishWithError(e);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
        finish();
    }

    private void finishWithError(Exception error) {
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }

    /** Decodes the picture upright (by its EXIF orientation), at most MAX_SIDE on its longer side. */
    private Bitmap decode(Uri uri) throws IOException {
        if (uri == null) throw new IOException("No picture to crop");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = open(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Can't read the picture " + uri);
        int degrees;
        try (InputStream in = open(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: degrees = 0;
            }
        } catch (IOException e) {
            degrees = 0; // no readable EXIF: keep the picture as stored
        }
        if (degrees == 0) return bitmap;
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("Can't open " + uri);
        return in;
    }
}
