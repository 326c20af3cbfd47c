/*
 * Collects a phone number and a country code in a non-cancellable dialog and hands them to a
 * subclass through onVerify or onCancel. Tapping the code label opens a CountryCodeDialog.
 * Choosing a country, there or through selectCountry, clears the number, sets the code label and
 * caps input at that country's maximum length. A text watcher strips leading prefixes after every
 * edit, and the verify button checks the length against the chosen country's bounds before calling
 * onVerify.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnotec.R;
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextViewMedium;

import java.util.ArrayList;

import app.model.Country;

public abstract class VerifyNumberDialog extends Dialog implements View.OnClickListener {

    private MyFontTextViewMedium countryCodeView;
    private MyFontEdittextView numberField;
    /**
     * The constructor replaces this empty list with the caller's list, which selectCountry and the
     * picker then index.
     */
    private ArrayList<Country> countries = new ArrayList<>();
    private CountryCodeDialog countryDialog;
    /**
     * maxLength and minLength stay 0 until a country is chosen. Before that, any non-empty number
     * fails the check in onClick; for example, a length of 5 is greater than 0.
     */
    private int maxLength;
    private int minLength;
    private Activity activity;
    private ImageView cancelButton;
    private ImageView verifyButton;

    public VerifyNumberDialog(Activity activity, ArrayList<Country> countries) {
        super(activity);
        // Requested before setContentView, since window features cannot be added once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_number);
        this.activity = activity;

        MyAppTitleFontTextView messageTxt = (MyAppTitleFontTextView) findViewById(R.id.tvDialogMessageEnable);
        countryCodeView = (MyFontTextViewMedium) findViewById(R.id.tvCountryCode);
        numberField = (MyFontEdittextView) findViewById(R.id.etContactNumber);
        cancelButton = (ImageView) findViewById(R.id.btnVerifyCancel);
        verifyButton = (ImageView) findViewById(R.id.btnVerify);
        countryCodeView.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keep only the local part of the number: no leading zero, plus sign or country code
                removePrefix(numberField, "0");
                removePrefix(numberField, "+1");
                // The label text is used as a prefix only when non-empty. An empty prefix would
                // match any text, and the resulting setText would re-enter the watcher without
                // end.
                if (countryCodeView.getText() != null && !countryCodeView.getText().toString().isEmpty()) {
                    removePrefix(numberField, countryCodeView.getText().toString());
                }
                removePrefix(numberField, "+");
            }
        });
        this.countries = countries;

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);

        setCancelable(false);
    }

    /**
     * Strips at most one occurrence per call; further occurrences are removed by the re-entered
     * watcher.
     */
    private void removePrefix(EditText phoneEdit, String prefix) {
        if(phoneEdit.getText().toString().startsWith(prefix)) {
            phoneEdit.setText(phoneEdit.getText().toString().substring(prefix.length()));
        }
    }

    private void showCountryPicker() {
        // A new picker is built on every tap, and it dismisses itself from inside its selection
        // callback.
        countryDialog = null;
        countryDialog = new CountryCodeDialog(activity, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {
                numberField.getText().clear();
                // position indexes the list handed back by the picker, not this.countries.
                maxLength = countries.get(position).getMaxPhoneLength();
                minLength = countries.get(position).getMinPhoneLength();
                // setLengthLimit replaces every filter on the field with a single LengthFilter, so
                // text longer than the maximum is cut off as it is typed.
                setLengthLimit(maxLength);
                countryCodeView.setText(countries.get(position).getCountryPhoneCode());
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryDialog.dismiss();
            }
        };
        countryDialog.show();
    }

    private void setLengthLimit(int length) {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(length);
        numberField.setFilters(filters);
    }

    public abstract void onVerify(EditText contactNumber, MyFontTextViewMedium countryCode);

    public abstract void onCancel();

    /**
     * position indexes the list given to the constructor, so callers can preselect a country
     * before the dialog is used.
     */
    public void selectCountry(int position) {
        maxLength = countries.get(position).getMaxPhoneLength();
        minLength = countries.get(position).getMinPhoneLength();
        numberField.getText().clear();
        setLengthLimit(maxLength);
        countryCodeView.setText(countries.get(position).getCountryPhoneCode());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCountryCode:
                showCountryPicker();
                break;
            case R.id.btnVerify:
                String validationMessage = null;
                // The checks apply only while the number field is visible; when it is hidden,
                // onVerify is called without validation.
                if (numberField.getVisibility() == View.VISIBLE) {
                    String numberStr = numberField.getText().toString();
                    if (TextUtils.isEmpty(numberStr)) {
                        validationMessage = activity.getString(R.string.msg_enter_number);
                        numberField.requestFocus();
                    } else {
                        int len = numberField.getText().toString().length();
                        // Both bounds are inclusive. For example, with a minimum and maximum of
                        // 10, the input 98765 (length 5) is rejected, while ten digits pass.
                        if (len > maxLength || len < minLength) {
                            validationMessage = activity.getString(R.string.msg_enter_valid_number);
                            numberField.requestFocus();
                        }
                    }
                }
                if (validationMessage != null) {
                    Toast.makeText(activity, validationMessage, Toast.LENGTH_SHORT).show();
                } else {
                    // The views themselves are passed, so the subclass reads the number and code
                    // text from them.
                    onVerify(numberField, countryCodeView);
                }
                break;
            case R.id.btnVerifyCancel:
                // The field is cleared and the keyboard hidden before onCancel. Nothing here
                // dismisses the dialog, so closing it is left to the subclass.
                numberField.setText("");
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(numberField.getWindowToken(), 0);
                onCancel();
                break;
        }
    }
}
