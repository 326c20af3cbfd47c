/*
 * Shows a non-cancellable confirmation dialog with a title, a message and yes/no image buttons,
 * and sends each button tap to an abstract callback that a subclass supplies. The constructor
 * inflates the layout, binds the views, routes both buttons to this dialog's own onClick, and
 * stretches the window to full width over a transparent background. The message can be replaced
 * later through setMessage.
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
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontTextView;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {
    private MyAppTitleFontTextView titleView;
    private MyFontTextView messageView;
    private ImageView yesButton;
    private ImageView noButton;

    public ConfirmDialog(Context context, String title, String message, String positiveText, String negativeText) {
        super(context);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_big_label);
        titleView = (MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel);
        messageView = (MyFontTextView) findViewById(R.id.tvDialogMessage);
        yesButton = (ImageView) findViewById(R.id.ivYes);
        noButton = (ImageView) findViewById(R.id.ivNo);

        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);

        titleView.setText(title);
        messageView.setText(message);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        // The transparent background drops the default dialog frame, so only the layout's own
        // drawing is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Changes made to the attributes object take effect only once they are written back with
        // setAttributes.
        dialogWindow.setAttributes(layoutParams);

        // Neither the back key nor an outside touch closes the dialog, and onClick never dismisses
        // it, so onPositive or onNegative must call dismiss themselves.
        setCancelable(false);
    }

    public abstract void onNegative();

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public abstract void onPositive();

    @Override
    public void onClick(View view) {
        // Taps on any other view id fall through and are ignored.
        switch (view.getId()) {
            case R.id.ivYes:
                onPositive();
                break;
            case R.id.ivNo:
                onNegative();
                break;
        }
    }
}
