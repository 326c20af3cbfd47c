/*
 * Shows a message with two image buttons and sends each tap to one of two abstract callbacks that
 * a subclass supplies. The constructor inflates the layout, registers this dialog as the click
 * listener on both buttons, and makes the window full-width and non-cancelable. The dialog
 * therefore stays up until a subclass callback closes it.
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

public abstract class EnableDisableDialog extends Dialog implements View.OnClickListener {

    private MyFontTextView messageText;
    private ImageView disableButton;
    private ImageView enableButton;

    public EnableDisableDialog(Context context, String message, String disable, String enable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_enable);
        messageText = findViewById(R.id.tvDialogMessageEnable);
        disableButton = findViewById(R.id.btnDisable);
        enableButton = findViewById(R.id.btnEnable);
        messageText.setText(message);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
        // A transparent window background lets the layout's own drawable form the dialog's shape.
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        this.setCancelable(false);
    }

    public abstract void onDisable();

    public abstract void onEnable();

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id. The dialog never dismisses itself here, so onDisable and
        // onEnable must close it when that is wanted.
        switch (view.getId()) {
            case R.id.btnDisable:
                onDisable();
                break;
            case R.id.btnEnable:
                onEnable();
                break;
        }
    }
}
