/*
 * Shows the signed-in user's stored profile and lets them edit and submit it. A first tap on the
 * toolbar icon unlocks the fields. A second tap validates them, optionally confirms a changed
 * phone number with an SMS code and the current password, and then posts the update. Tapping the
 * profile picture runs a chain: permission check, camera or gallery, crop, then encoding into
 * pictureData. Server replies come back through onResponse, keyed by the code each request was
 * sent with. picUri, picChanged, savedPhone and the phone length bounds are shared across these
 * flows, and picUri is saved so an image flow survives recreation.
 */
package com.belnotec;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import app.dialogs.CountryCodeDialog;
import app.dialogs.EnableDisableDialog;
import app.dialogs.PhotoSourceDialog;
import app.dialogs.VerifyAccountDialog;
import app.dialogs.VerifyDetailDialog;
import app.model.Country;
import app.network.HttpRequest;
import app.util.ActivityTracker;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageFileTask;
import app.util.ImageLoader;
import app.util.SmsCodeReceiver;

import com.belnotec.components.CustomCircularProgressView;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyFontTextViewMedium;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult dispatch on, so they must
     * stay distinct from each other and from the crop library's codes. REQUEST_CAMERA is also
     * reused when opening app settings, so coming back from settings rechecks permissions.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final int RESULT_IMAGE = 4;
    private static final int CAPTURE_IMAGE = 5;
    /**
     * URI of the image being captured, picked or cropped. It is saved in onSaveInstanceState, and
     * a non-null restored value puts the screen back into edit mode.
     */
    private Uri picUri;
    /**
     * Phone length bounds taken from the country matching the current dialing code. Both stay 0
     * until the country list arrives, and with a maximum of 0 validateInputs rejects any non-empty
     * number.
     */
    private int phoneMaxLength;
    private int phoneMinLength;
    private MyFontEdittextView firstName, lastName, email, contactNumber, address, bio, newPassword, confirmPassword, zipCode;
    private MyFontTextView nameLabel;
    /**
     * Starts empty. populateProfile copies it into pictureData, so unless a new picture is cropped
     * the update sends an empty pictureData.
     */
    private String picturePath = "";
    /**
     * Dialing code plus number that last passed the SMS code check, or empty after a wrong code.
     * The toolbar listener skips re-verification while it equals the current code plus number.
     */
    private String savedPhone;
    private ImageView profileImage;
    /**
     * True once the toolbar has switched the screen into edit mode. The toolbar listener branches
     * on it, and onRestoreInstanceState sets it again.
     */
    private boolean picChanged;
    private MyFontTextViewMedium countryCodeView;
    private LinearLayout emailLayout, newPasswordLayout, confirmPasswordLayout;
    /**
     * otpForSms is the code returned by the verification request and is compared locally.
     * oldPassword comes from the password dialog. pictureData is the encoded image sent with the
     * update.
     */
    private String otpForSms, oldPassword, pictureData;
    private View emailView;
    private ArrayList<Country> countries;
    /**
     * Creates the file the camera app writes its picture into.
     */
    private ActivityTracker imageFileHelper;
    private CountryCodeDialog countryDialog;
    private VerifyDetailDialog otpDialog;
    private VerifyAccountDialog passwordDialog;
    private SmsCodeReceiver smsReceiver;
    private EnableDisableDialog permissionDialog;
    private PhotoSourceDialog permissionSettingsDialog;
    private View.OnClickListener toolbarListener;

    /**
     * Requests an SMS code for the current dialing code and number. The reply arrives in
     * onResponse under code 41, and handleVerificationResponse removes the progress dialog shown
     * here.
     */
    private void sendVerificationCode() {
        JSONObject object = new JSONObject();
        try {
            object.accumulate("phone", contactNumber.getText());
            object.accumulate("country_phone_code", countryCodeView.getText().toString());
            object.accumulate("type", 1);
            new HttpRequest(this, "https://service.example/verification", object, 41, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("RegisterActivity", e);
        }
    }

    /**
     * The crop result arrives in onActivityResult under the crop library's request code and is
     * passed to handleCropResult.
     */
    private void startCrop(Uri uri) {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(this);
    }

    /**
     * Strips the prefix once. Because setText runs the contactNumber TextWatcher again, calls made
     * from the watcher repeat until no rule changes the text; for example, "001234" loses one zero
     * per pass and ends as "1234".
     */
    private void removePrefix(EditText editText, String prefix) {
        if (editText.getText().toString().startsWith(prefix)) {
            editText.setText(editText.getText().toString().substring(prefix.length()));
        }
    }

    /**
     * Plus signs and spaces are dropped from the dialing code before matching. With code "+44",
     * the text "447911" becomes "7911".
     */
    private void removeFormattedPrefix(EditText editText, String prefix) {
        String cleanPrefix = prefix.replace("+", "").replace(" ", "");
        if (editText.getText().toString().startsWith(cleanPrefix)) {
            editText.setText(editText.getText().toString().substring(cleanPrefix.length()));
        }
    }

    /**
     * Lets any app return an image. The result comes back under RESULT_IMAGE and goes to
     * handleGalleryResult.
     */
    private void openGallery() {
        Intent in = new Intent();
        in.setType("image/*");
        in.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(in, RESULT_IMAGE);
    }

    /**
     * Only a dialog that is currently showing is dismissed and forgotten; a dialog that exists but
     * is hidden keeps its reference.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * The reply uses code 57, and that branch of onResponse removes this progress dialog and fills
     * countries.
     */
    private void loadCountryList() {
        AppUtils.showProgressDialog(this, "", false, null);
        new HttpRequest(this, "https://service.example/all_country_list", null, 57, this, "GET");
    }

    /**
     * Every path removes the progress dialog. Success stores the returned code and opens the
     * code-entry dialog, a failure shows the server's error code, and a parse error is only
     * logged.
     */
    private void handleVerificationResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.getBoolean("success")) {
                AppUtils.removeProgressDialog();
                otpForSms = object.getString("otpForSMS");
                showOtpDialog();
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(object.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("RegisterActivity", e);
        }
    }

    /**
     * The parser decides whether the update succeeded. Only then does the screen close through
     * onBackPressed, with its slide animation.
     */
    private void handleUpdateProfileResponse(String response, int requestCode) {
        boolean success = responseParser.parseProfile(response, requestCode, false);
        AppUtils.removeProgressDialog();
        if (success) {
            onBackPressed();
        }
    }

    /**
     * Indexes 0 and 1 follow the request order, camera then storage. When both are granted,
     * checkCameraPermission now shows the photo source dialog. A denied permission that can still
     * show a rationale gets the retry dialog; otherwise only the settings dialog is left.
     */
    private void handlePermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            checkCameraPermission();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                // This dismissal must come first, because showPermissionSettingsDialog returns
                // without showing anything while the permission dialog is still up.
                dismissPermissionDialog();
                showPermissionSettingsDialog(REQUEST_CAMERA);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showPermissionSettingsDialog(REQUEST_CAMERA);
            }
        }
    }

    /**
     * TYPE_CAMERA here is the crop activity's result code, not a request code. On success, the
     * cropped path is encoded at once and also handed to ImageFileTask. When the task reports its
     * file, the listener swaps in that path, re-encodes it and shows the cropped image.
     */
    private void handleCropResult(int TYPE_CAMERA, Intent data) {
        CropImageView.CropResult result = CropImage.getActivityResult(data);
        if (TYPE_CAMERA == RESULT_OK) {
            picUri = result.getUri();
            picturePath = picUri.getPath();
            new ImageFileTask(this)
                    .setListener(new ImageFileTask.OnFileReadyListener() {
                        @Override
                        public void onFileReady(String filePath) {
                            picturePath = filePath;
                            pictureData = AppUtils.encodeFile(picturePath);
                            ImageLoader.with(ProfileActivity.this)
                                    .load(picUri)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(profileImage);

                        }
                    }).execute(picturePath);

            pictureData = AppUtils.encodeFile(picturePath);
            AppLogger.log("ProfileActivity", picturePath);
        } else if (TYPE_CAMERA == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            AppUtils.showToast(error.getMessage(), this);
        }
    }

    /**
     * Crops the file that launchCamera pointed picUri at. This relies on picUri being restored if
     * the activity was recreated while the camera was open.
     */
    private void cropSavedPicture() {
        startCrop(picUri);
    }

    /**
     * Null data means nothing was picked, so nothing happens.
     */
    private void handleGalleryResult(Intent data) {
        if (data != null) {
            picUri = data.getData();
            startCrop(picUri);
        }
    }

    /**
     * The early return keeps repeated denials from stacking dialogs. Retrying requests both
     * permissions again under REQUEST_CAMERA, and the other button only closes the dialog.
     */
    private void showCameraPermissionDialog() {

        if (permissionDialog != null && permissionDialog.isShowing()) return;

        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                dismissPermissionDialog();
            }

            @Override
            public void onDisable() {
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /**
     * Builds a fresh picker over the countries list filled by onResponse. Choosing a country
     * clears the typed number, applies that country's bounds and length filter, sets its dialing
     * code and then reopens the keyboard.
     */
    private void showCountryPicker() {
        countryDialog = null;
        countryDialog = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> list) {
                contactNumber.getText().clear();
                phoneMaxLength = list.get(position).getMaxPhoneLength();
                phoneMinLength = list.get(position).getMinPhoneLength();
                applyPhoneLengthFilter(phoneMaxLength);
                countryCodeView.setText(list.get(position).getCountryPhoneCode());
                InputMethodManager imm = (InputMethodManager) ProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryDialog.dismiss();
            }
        };
        countryDialog.show();
    }

    /**
     * The typed code is checked against otpForSms on the device. A match moves on to the password
     * step and records savedPhone, so a later save with the same number skips another SMS. A
     * mismatch clears savedPhone, and cancelling sends nothing.
     */
    private void showOtpDialog() {
        if (otpDialog != null && otpDialog.isShowing()) return;

        otpDialog = new VerifyDetailDialog(ProfileActivity.this, false, true) {
            @Override
            public void onVerify(EditText et, EditText code) {
                if (otpForSms.equals(code.getText().toString())) {
                    dismiss();
                    showVerifyPasswordDialog();
                    savedPhone = countryCodeView.getText().toString() + contactNumber.getText().toString();
                } else {
                    AppUtils.showToast(ProfileActivity.this.getResources().getString(R.string.msg_otp_wrong), ProfileActivity.this);
                    savedPhone = "";
                }
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };
        otpDialog.show();
    }

    /**
     * The settings button opens the app's settings screen with type as the request code, so
     * onActivityResult can recheck. The exit button closes every activity in the task with
     * finishAffinity.
     */
    private void showPermissionSettingsDialog(final int type) {

        if (permissionDialog != null && permissionDialog.isShowing()) return;

        permissionDialog = new EnableDisableDialog(this, getResources()
                .getString(R.string.msg_permission_notification), getResources().
                getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {

            @Override
            public void onEnable() {
                dismissPermissionDialog();
                startActivityForResult(getAppSettingsIntent(), type);
            }

            @Override
            public void onDisable() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };

        permissionDialog.show();
    }

    /**
     * A stored "manual,manual" is first rewritten to "manual". Manual accounts must enter their
     * current password, which updateProfile sends as old_password; other accounts go straight to
     * updateProfile.
     */
    private void showVerifyPasswordDialog() {

        if (prefs.getLoginBy().equals("manual,manual")) {
            prefs.setLoginBy("manual");
        }

        if (TextUtils.equals("manual", prefs.getLoginBy())) {
            passwordDialog = new VerifyAccountDialog(this,
                    getResources().getString(R.string.text_verify_account),
                    getResources().getString(R.string.text_yes),
                    getResources().getString(R.string.text_no),
                    getResources().getString(R.string.text_pass_current_hint), false, "") {

                @Override
                public void onForgotPassword() {
                    dismiss();
                }

                @Override
                public void onHidePassword() {
                    dismiss();
                }

                @Override
                public void onPasswordEntered(EditText password) {
                    oldPassword = password.getText().toString();
                    // An empty password leaves the dialog open with a toast, so no request is
                    // sent.
                    if (!oldPassword.isEmpty()) {
                        passwordDialog.dismiss();
                        updateProfile();
                    } else AppUtils.showToast(ProfileActivity.this.getString(R.string.msg_enter_password), ProfileActivity.this);
                }
            };
            passwordDialog.setPasswordInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordDialog.show();
        } else updateProfile();
    }

    /**
     * Replaces every existing filter with a single length cap. With a maximum of 10, input beyond
     * 10 characters is cut off.
     */
    private void applyPhoneLengthFilter(int phoneMaxLength) {
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(phoneMaxLength);
        contactNumber.setFilters(FilterArray);
    }

    /**
     * Toggles editing of every field this screen submits. The email field is not toggled here. The
     * picture's click listener is only attached in this method, so tapping the image does nothing
     * before edit mode.
     */
    private void setFieldsEnabled(boolean b) {
        newPassword.setEnabled(b);
        confirmPassword.setEnabled(b);
        firstName.setEnabled(b);
        lastName.setEnabled(b);
        bio.setEnabled(b);
        address.setEnabled(b);
        contactNumber.setEnabled(b);
        zipCode.setEnabled(b);
        profileImage.setOnClickListener(this);
        countryCodeView.setEnabled(b);
    }

    /**
     * Fills the fields from stored preferences. The stored picture is loaded at 200 by 200 with
     * the ellipse drawable as placeholder and error image. picturePath is still empty here, so
     * pictureData starts empty.
     */
    private void populateProfile() {
        firstName.setText(prefs.getFirstName());
        lastName.setText(prefs.getLastName());
        address.setText(prefs.getAddress());
        bio.setText(prefs.getBio());
        email.setText(prefs.getEmail());
        contactNumber.setText(prefs.getContactNumber());
        bio.setText(prefs.getBio());
        nameLabel.setText(prefs.getFirstName() + " " + prefs.getLastName());
        zipCode.setText(prefs.getZipCode());
        countryCodeView.setText(prefs.getCountryPhoneCode());
        AppLogger.log("profilePic", "" + prefs.getProfilePicture());
        ImageLoader.with(ProfileActivity.this)
                .load(prefs.getProfilePicture())
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.ellipse)
                                .error(R.drawable.ellipse)
                                .override(200, 200))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profileImage);
        pictureData = picturePath;
    }

    /**
     * The receiver is registered only after the SMS Retriever client starts, so codes are
     * delivered to onCodeReceived. On failure an unregister is attempted, and the exception thrown
     * for a receiver that was never registered is caught.
     */
    private void registerSmsReceiver() {
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
                ProfileActivity.this.registerReceiver(smsReceiver, filter);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {

            @Override
            public void onFailure(Exception e) {
                try {
                    ProfileActivity.this.unregisterReceiver(smsReceiver);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void launchCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imagePhoto = imageFileHelper.createImageFile();
        if (Build.VERSION.SDK_INT >= 24) {
            picUri = FileProvider.getUriForFile(ProfileActivity.this, getPackageName(), imagePhoto);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else picUri = Uri.fromFile(imagePhoto);
        i.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        startActivityForResult(i, CAPTURE_IMAGE);
    }

    /**
     * Builds the update body. Manual logins send the password from the dialog; others send an
     * empty old_password plus the social id when one is stored. new_password is empty when the
     * user left both password fields blank. The reply arrives under code 12.
     */
    private void updateProfile() {
        JSONObject object = new JSONObject();
        try {

            hideKeyboard();
            if (TextUtils.equals("manual", prefs.getLoginBy())) {
                object.accumulate("old_password", oldPassword);
            } else {
                object.accumulate("old_password", "");
                if (!TextUtils.isEmpty(prefs.getSocialId()))
                    object.accumulate("social_unique_id", prefs.getSocialId());
            }
            object.accumulate("first_name", firstName.getText().toString());
            object.accumulate("last_name", lastName.getText().toString());
            object.accumulate("new_password", newPassword.getText().toString());
            object.accumulate("phone", contactNumber.getText().toString());
            object.accumulate("bio", bio.getText().toString());
            object.accumulate("user_id", prefs.getUserId());
            object.accumulate("address", address.getText().toString());
            object.accumulate("zipcode", zipCode.getText().toString());
            object.accumulate("pictureData", pictureData);
            object.accumulate("country_phone_code", countryCodeView.getText().toString());
            object.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://service.example/userupdate", object, 12, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_update_profile), false, null);
        } catch (JSONException e) {
            AppLogger.logException("ProfileActivity", e);
        }
    }

    /**
     * Social-login accounts see neither the email row nor the password rows.
     */
    private void hideEmailSection() {
        emailLayout.setVisibility(View.GONE);
        emailView.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Does nothing when no view has focus, since there is no window token to hide the keyboard
     * from.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

    }

    //Function used to validate the inputs
    protected boolean validateInputs() {
        // Checks run in order and share one error_msg. A failing phone check replaces any earlier
        // name or password message, and a single toast then reports it and returns false.
        String error_msg = null;
        EditText view = null;
        if (TextUtils.isEmpty(firstName.getText().toString())) {
            error_msg = getString(R.string.msg_enter_name);
            view = firstName;
            view.requestFocus();
        } else {
            // The password rules apply only when either field has text, so leaving both empty
            // keeps the current password. For example, "abc12" fails the length of 6, and "abc123"
            // against "abc124" fails the match.
            if (
                    !(TextUtils.isEmpty(newPassword.getText().toString()) && TextUtils.isEmpty(confirmPassword.getText().toString()))) {
                newPassword.requestFocus();
                if (newPassword.getText().toString().length() < 6) {
                    error_msg = getString(R.string.msg_enter_valid_password);
                    view = newPassword;
                    view.requestFocus();
                } else if (!newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                    error_msg = getString(R.string.msg_incorrect_confirm_password);
                    view = confirmPassword;
                    view.requestFocus();
                }
            }

        }

        if (TextUtils.isEmpty(contactNumber.getText().toString())) {
            error_msg = getString(R.string.msg_enter_number);
            contactNumber.requestFocus();
        } else if (contactNumber.getText().toString().length() > phoneMaxLength || contactNumber.getText().toString().length() < phoneMinLength) {
            error_msg = getString(R.string.msg_enter_valid_number);
            contactNumber.requestFocus();
        }
        if (error_msg != null) {
            Toast.makeText(this, error_msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * With both permissions granted, the user chooses between camera and gallery. Otherwise both
     * are requested under REQUEST_CAMERA, and the answer reaches handlePermissionResult.
     */
    protected void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionSettingsDialog = new PhotoSourceDialog(this) {
                @Override
                public void onCameraSelected() {
                    permissionSettingsDialog.dismiss();
                    launchCamera();
                }

                @Override
                public void onGallerySelected() {
                    permissionSettingsDialog.dismiss();
                    openGallery();
                }
            };
            permissionSettingsDialog.show();
        } else {
            ActivityCompat.requestPermissions(ProfileActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onLocationStateChanged(boolean isGpsOn) {
        // Shows or hides the dialogs provided by BaseActivity as GPS or connectivity changes.
        if (isGpsOn)
            dismissGpsDialog();
        else showGpsDialog();
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    /**
     * Empty replies are ignored. Others are dispatched by the code their request used: 41 for
     * verification, 12 for the profile update and 57 for the country list.
     */
    @Override
    public void onResponse(String responseString, int TYPE_CAMERA) {

        if (TextUtils.isEmpty(responseString))
            return;
        switch (TYPE_CAMERA) {
            case 41:
                handleVerificationResponse(responseString);
                break;

            case 12:
                AppLogger.log("UP_DATE_PROFILE", responseString);
                handleUpdateProfileResponse(responseString, TYPE_CAMERA);
                break;

            case 51:
                AppLogger.log("COUNTRIES", responseString);
                AppUtils.removeProgressDialog();
                if (responseParser.parseCountries(responseString, countries)) {
                    for (Country country : countries) {
                        if (TextUtils.equals(country.getCountryPhoneCode(), prefs.getCountryPhoneCode())) {
                            phoneMaxLength = country.getMaxPhoneLength();
                            phoneMinLength = country.getMinPhoneLength();
                            applyPhoneLengthFilter(phoneMaxLength);
                            break;
                        }
                    }
                }
                // falls through to the all-country handling
            case 57:
                AppLogger.log("ALL_COUNTRY_LIST", responseString);
                AppUtils.removeProgressDialog();
                // parseCountries fills the shared countries list that showCountryPicker displays.
                // The first country whose dialing code equals the stored one sets the bounds and
                // filter; with no match, the bounds keep their earlier values.
                if (responseParser.parseCountries(responseString, countries)) {
                    for (Country country : countries) {
                        if (TextUtils.equals(country.getCountryPhoneCode(), prefs.getCountryPhoneCode())) {
                            phoneMaxLength = country.getMaxPhoneLength();
                            phoneMinLength = country.getMinPhoneLength();
                            applyPhoneLengthFilter(phoneMaxLength);
                            break;
                        }
                    }
                }
                break;
        }

    }

    @Override
    public void onConnectivityChanged(boolean isNetworkOn) {
        if (isNetworkOn)
            dismissInternetDialog();
        else showInternetDialog();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * TYPE_CAMERA is the request code. Returning from app settings rechecks permissions, a gallery
     * or camera image is sent on to cropping, and both crop request codes hand the crop result
     * code to handleCropResult.
     */
    @Override
    protected void onActivityResult(int TYPE_CAMERA, int resultCode, Intent data) {
        super.onActivityResult(TYPE_CAMERA, resultCode, data);
        switch (TYPE_CAMERA) {
            case REQUEST_CAMERA:
                checkCameraPermission();
                break;

            case RESULT_IMAGE:
                handleGalleryResult(data);
                break;

            case CAPTURE_IMAGE:
                // A cancelled capture is ignored, and picUri still points at the empty target
                // file.
                if (resultCode == RESULT_OK)
                    cropSavedPicture();
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
            case 6709:
                handleCropResult(resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation runs as the screen finishes, including after a successful update.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // The country code opens the picker at any time, while the picture only reacts once
        // setFieldsEnabled has attached this listener.
        switch (v.getId()) {
            case R.id.ivProfileImage:
                checkCameraPermission();
                break;

            case R.id.tvProfileCountryCode:
                showCountryPicker();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initToolbar();
        setTitle(getResources().getString(R.string.text_profile));

        // The receiver must exist before registerSmsReceiver runs, because the success callback
        // registers this field. A received code is only used while the OTP dialog is showing;
        // otherwise it is dropped.
        smsReceiver = new SmsCodeReceiver() {
            @Override
            public void onCodeReceived(String smsCode) {
                if (otpDialog != null && otpDialog.isShowing())
                    otpDialog.setSmsCode(smsCode);
            }
        };

        registerSmsReceiver();

        // The first tap enables the fields, sets picChanged and swaps in the check icon with this
        // same listener. Later taps validate first. An SMS code is sent only if one is required,
        // the code or number differs from the stored one, and that pair has not already been
        // verified; otherwise the password step runs.
        toolbarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (picChanged) {
                    if (!validateInputs())
                        return;
                    if (prefs.isSmsOtpRequired()) {
                        if ((!TextUtils.equals(contactNumber.getText().toString(), prefs.getContactNumber()) ||
                                !TextUtils.equals(countryCodeView.getText().toString(), prefs.getCountryPhoneCode())) &&
                                !TextUtils.equals(savedPhone, countryCodeView.getText().toString() + contactNumber.getText().toString())) {
                            sendVerificationCode();
                        } else showVerifyPasswordDialog();
                    } else showVerifyPasswordDialog();
                } else {
                    setFieldsEnabled(true);
                    picChanged = true;
                    setToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null), this);
                }
            }
        };
        setToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.edit, null), toolbarListener);

        // Needed by launchCamera to create the file the camera writes to.
        imageFileHelper = new ActivityTracker(this);
        picChanged = false;
        email = findViewById(R.id.etProfileEmail);
        emailView = findViewById(R.id.viewEmail);
        firstName = findViewById(R.id.etProfileFirstName);
        lastName = findViewById(R.id.etProfileLastName);
        address = findViewById(R.id.etProfileAddress);
        zipCode = findViewById(R.id.etProfileZipCode);
        contactNumber = findViewById(R.id.etProfileContactNumber);
        bio = findViewById(R.id.etProfileBio);
        newPassword = findViewById(R.id.etNewPassword);
        confirmPassword = findViewById(R.id.etConfirmPassword);
        countryCodeView = findViewById(R.id.tvProfileCountryCode);
        countryCodeView.setOnClickListener(this);
        nameLabel = findViewById(R.id.tvProfileFirstName);
        profileImage = findViewById(R.id.ivProfileImage);
        CustomCircularProgressView progressView = findViewById(R.id.ivProgressBarProfile);
        emailLayout = findViewById(R.id.llEmail);
        newPasswordLayout = findViewById(R.id.llNewPassword);
        confirmPasswordLayout = findViewById(R.id.llConfirmPassword);
        countries = new ArrayList<>();
        populateProfile();
        // Until this reply arrives, countries is empty and both phone bounds are 0.
        loadCountryList();
        if (!TextUtils.isEmpty(prefs.getSocialId())) {
            hideEmailSection();
        }
        // The watcher normalizes the typed number in steps. It drops a leading "+1", notes a
        // leading "+", drops a single leading "0" and keeps "+" only while the text could still
        // become "+" and the code. A number that began with "+" also loses the bare code digits.
        // With code "+44", pasting "+447911" becomes "447911" and then "7911".
        contactNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                removePrefix(contactNumber, "+1");
                boolean international = contactNumber.getText().toString().startsWith("+");
                removePrefix(contactNumber, "0");
                // A "+" stays while it can still become "+" and the dialing code.
                if (!("+" + countryCodeView.getText().toString().replace("+", "").replace(" ", ""))
                        .startsWith(contactNumber.getText().toString())) {
                    removePrefix(contactNumber, "+");
                }
                if (international && countryCodeView.getText() != null && !countryCodeView.getText().toString().isEmpty())
                    removeFormattedPrefix(contactNumber, countryCodeView.getText().toString());
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The unregister call is guarded because the receiver is registered only after the SMS
        // Retriever starts. Unregistering a receiver that was never registered throws, and that
        // exception is caught.
        super.onDestroy();
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int TYPE_CAMERA, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(TYPE_CAMERA, permissions, grantResults);
        // grantResults is empty when the request was interrupted, so those results are skipped.
        if (grantResults.length > 0 && TYPE_CAMERA == REQUEST_CAMERA)
            handlePermissionResult(grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A non-null picUri means an image flow was in progress, so edit mode is restored: fields
        // enabled, picChanged set and the check icon shown with toolbarListener.
        picUri = savedInstanceState.getParcelable("picUri");
        if (picUri != null) {
            setFieldsEnabled(true);
            picChanged = true;
            setToolbarIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.check, null), toolbarListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on every resume so that BaseActivity delivers the
        // approval and connectivity callbacks to this screen.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // picUri is written before super saves the rest, so it survives if the activity is
        // recreated while the camera or crop screen is open.
        savedInstanceState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(savedInstanceState);
    }
}
