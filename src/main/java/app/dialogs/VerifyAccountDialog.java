/*
 * Asks for a single text entry and reports it through onPasswordEntered, either from the enable
 * icon or from the keyboard's done action. The constructor fills the title and hint, optionally
 * switches the field to email-style input and prefills it. It then makes the window full-width,
 * wrap-height and non-cancelable. The other icon and the forgot-password text forward to their own
 * abstract callbacks. setMaxLength and setPasswordInputType let callers reshape the field after
 * construction.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.belnotec.R;
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontTextView;

public abstract class VerifyAccountDialog extends Dialog implements View.OnClickListener, EditText.OnEditorActionListener {

    /**
     * Public so callers and subclasses can read or change the entered text directly.
     */
    public EditText passwordField;
    private MyAppTitleFontTextView titleText;
    private ImageView showPasswordButton;
    private ImageView hidePasswordButton;
    private TextInputLayout passwordLayout;
    private MyFontTextView forgotPasswordText;

    public VerifyAccountDialog(Context context, String title, String cancelButtonName, String verifyButtonName, String hintText, boolean pwdInput, String changedText) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_account);
        hidePasswordButton = findViewById(R.id.ivDisablePassword);
        showPasswordButton = findViewById(R.id.ivEnablePassword);
        titleText = findViewById(R.id.tvDialogMessageEnable);
        titleText.setText(title);
        hidePasswordButton.setOnClickListener(this);
        showPasswordButton.setOnClickListener(this);
        passwordField = findViewById(R.id.etCurrentPassword);
        passwordField.setOnEditorActionListener(this);
        passwordLayout = findViewById(R.id.tilCurrentPassword);
        passwordLayout.setHint(hintText);
        forgotPasswordText = findViewById(R.id.tvProfileForgotPassword);
        forgotPasswordText.setOnClickListener(this);

        // With pwdInput true, the field takes plain text with the email-address variation.
        // Otherwise it keeps the input type set by the layout.
        if (pwdInput)
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);


        // Prefilled text puts the cursor after its last character, so typing continues at the end.
        if (!TextUtils.isEmpty(changedText)) {
            passwordField.setText(changedText);
            passwordField.setSelection(passwordField.getText().length());
        }
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(wmlp);
        this.setCancelable(false);
    }

    public abstract void onHidePassword();

    public abstract void onForgotPassword();

    public abstract void onPasswordEntered(EditText passwordField);

    public void setMaxLength(int maxLength) {
        // This single length filter replaces any filters set on the field before, so only the most
        // recent maxLength applies.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength);
        passwordField.setFilters(FilterArray);
    }


    public void setPasswordInputType(int type) {
        passwordField.setInputType(type);
    }

    @Override
    public void onClick(View view) {
        // The enable icon submits the field, while the disable icon only calls onHidePassword.
        switch (view.getId()) {
            case R.id.ivEnablePassword:
                onPasswordEntered(passwordField);
                break;
            case R.id.ivDisablePassword:
                onHidePassword();
                break;
            case R.id.tvProfileForgotPassword:
                onForgotPassword();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the done action from the password field is consumed. Every other action returns
        // false, so the keyboard's default handling still runs.
        switch (textView.getId()) {
            case R.id.etCurrentPassword:
                if (i == EditorInfo.IME_ACTION_DONE) {
                    onPasswordEntered(passwordField);
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }
}
