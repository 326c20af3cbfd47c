/*
 * Displays one message with one close button, whose label is passed in, and reports the tap
 * through onClose. The window is full-width, transparent, undimmed and non-cancelable. setMessage
 * can replace the text while the dialog is showing.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belnotec.R;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;

public abstract class NotificationDialog extends Dialog implements View.OnClickListener {

    private MyFontButton closeButton;
    private MyFontTextView messageText;

    public NotificationDialog(Context context, String message, String cmdButtonName) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification_window);
        messageText = findViewById(R.id.tvNotifyMessage);
        closeButton = findViewById(R.id.btnClose);
        closeButton.setText(cmdButtonName);
        closeButton.setOnClickListener(this);
        messageText.setText(message);
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        // A dim amount of zero leaves the screen behind the dialog at full brightness.
        getWindow().setDimAmount(0f);
        this.setCancelable(false);
    }

    public abstract void onClose();

    @Override
    public void onClick(View view) {
        onClose();
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

}
