/*
 * Offers camera and gallery buttons in an untitled dialog and routes each tap to the matching
 * abstract callback. The dialog does not dismiss itself; that is left to the subclass.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnotec.R;

public abstract class PhotoSourceDialog extends Dialog implements View.OnClickListener {

    private ImageView cameraButton;
    private ImageView galleryButton;

    public PhotoSourceDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_picture);

        cameraButton = (ImageView) findViewById(R.id.ivCamera);
        galleryButton = (ImageView) findViewById(R.id.ivGallery);

        galleryButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);

        // The width is written straight onto the window's attributes object.
        getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
        // A dim amount of 0 leaves the screen behind the dialog undarkened.
        getWindow().setDimAmount(0f);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivGallery:
                onGallerySelected();
                break;

            case R.id.ivCamera:
                onCameraSelected();
                break;
        }
    }

    public abstract void onCameraSelected();
    public abstract void onGallerySelected();
}
