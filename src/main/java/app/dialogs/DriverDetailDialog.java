/*
 * Shows a small, untitled, full-width dialog with a driver photo slot and a cancel button, and
 * leaves the cancel action to subclasses. The constructor starts a looping loading resource in the
 * photo view. bindDriverDetails later loads the real photo URL into the same view.
 * showDriverDetails writes the name text and then hands the photo to bindDriverDetails. The
 * context is kept so these later loads can run after construction.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belnotec.R;
import com.belnotec.components.MyFontTextView;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import app.util.ImageLoader;

public abstract class DriverDetailDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private ImageView photoView;
    private ImageView cancelButton;

    /**
     * Wraps photoView only for the loading animation; bindDriverDetails loads straight into
     * photoView, so both requests target the same ImageView.
     */
    DrawableImageViewTarget photoTarget;

    public DriverDetailDialog(Context baseContext, String name, String rating, String photo) {
        super(baseContext);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_driver_detail);

        context = baseContext;

        // Get controls
        MyFontTextView nameView = (MyFontTextView) findViewById(R.id.tvDriverNameDialog);

        photoView = (ImageView) findViewById(R.id.ivDriverPhotoDialog);

        // Set driver image
        photoTarget = new DrawableImageViewTarget(photoView);
        ImageLoader.with(baseContext)
                .load(R.raw.loading)
                .into(photoTarget);

        cancelButton = (ImageView) findViewById(R.id.ivTripCancel);
        cancelButton.setOnClickListener(this);

        // Set dialog properties
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The width is changed on the fetched attributes and only applied by the setAttributes
        // call below.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(params);
        // Back and outside taps do not close the dialog, so the cancel button is the only way out
        // that the shown code offers.
        setCancelable(false);
    }

    /**
     * Finds the name view by id again because the constructor keeps it only in a local variable.
     */
    public void showDriverDetails(String name, String phone, String photo) {
        String message = context.getResources().getString(R.string.text_driver_dilog_msg);
        ((MyFontTextView) findViewById(R.id.tvDriverNameDialog)).setText(name);

        bindDriverDetails(message, photo);
    }

    /**
     * The driver's photo replaces the loading animation once a driver has taken the trip.
     */
    public void bindDriverDetails(String message, String imageUrl) {
        // Decodes the photo at 200 x 200 px and shows the ellipse drawable both while loading and
        // when the load fails.
        ImageLoader.with(context).load(imageUrl)
                .apply(new RequestOptions().override(200, 200).error(R.drawable.ellipse).placeholder(R.drawable.ellipse))
                .into(photoView);
    }

    @Override
    public void onClick(View view) {
        // No id check is needed because cancelButton is the only view given this listener.
        onCancelTrip();
    }

    public abstract void onCancelTrip();
}
