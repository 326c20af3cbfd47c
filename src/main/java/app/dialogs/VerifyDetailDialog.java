/*
 * Collects an email code and an SMS code, showing each field only when its flag asks for it. The
 * verify button hands both fields to onVerify, and the cancel button calls onCancel. setSmsCode
 * lets a caller fill the SMS field after the dialog is built.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.belnotec.R;

public abstract class VerifyDetailDialog extends Dialog implements View.OnClickListener {

    private ImageView verifyButton;
    private ImageView cancelButton;
    public EditText smsField;
    public EditText emailField;


    public VerifyDetailDialog(Context context, boolean isEmailShow, boolean isMobilShow) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_detail);

        emailField = findViewById(R.id.etEmailVerify);
        smsField = findViewById(R.id.etSMSVerify);
        verifyButton = findViewById(R.id.btnVerify);
        cancelButton = findViewById(R.id.btnVerifyCancel);
        verifyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // A false flag leaves the field with whatever visibility the layout gives it.
        if (isEmailShow) {
            emailField.setVisibility(View.VISIBLE);
        }
        if (isMobilShow) {
            smsField.setVisibility(View.VISIBLE);
        }

        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        this.setCancelable(false);
    }

    public abstract void onVerify(EditText emailField, EditText mobileField);

    public abstract void onCancel();


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnVerify:
                // Both fields are passed whether or not they are visible, so onVerify decides
                // which ones to read.
                onVerify(emailField, smsField);
                break;
            case R.id.btnVerifyCancel:
                onCancel();
                break;
        }
    }

    /**
     * Writes straight into the SMS field and replaces any code the user typed.
     */
    public void setSmsCode(String sms) {
        smsField.setText(sms);
    }
}
