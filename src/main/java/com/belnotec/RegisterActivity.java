/*
 * Runs new-account sign-up: it collects profile fields, a phone number checked against the
 * selected country's length limits and an optional cropped photo, and it can prefill these from a
 * Google or Facebook sign-in. Once the Google API client connects, the activity reads the last
 * known location and fetches the country list. If a location exists, a background geocode picks
 * the matching country and city; otherwise the first country is selected. On submit the form is
 * validated, and registration is sent either at once or, when one-time codes are required, only
 * after a verification request returns codes that the user types back correctly. HTTP replies
 * arrive in onResponse keyed by request code, while permission, camera, gallery, crop and sign-in
 * results are routed by their own activity request codes.
 */
package com.belnotec;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.dialogs.ConfirmDialog;
import app.dialogs.CountryCodeDialog;
import app.dialogs.EnableDisableDialog;
import app.dialogs.PhotoSourceDialog;
import app.dialogs.VerifyDetailDialog;
import app.model.Country;
import app.network.HttpRequest;
import app.util.ActivityTracker;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageFileTask;
import app.util.ImageLoader;
import app.util.LocationHelper;
import app.util.SmsCodeReceiver;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextViewW;
import com.belnotec.components.MyFontTextViewMedium;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the location, editor-action and Google client callbacks itself, and also receives
 * HTTP replies through onResponse and view clicks through onClick.
 */
public class RegisterActivity extends BaseActivity implements LocationHelper.LocationCallback, TextView.OnEditorActionListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Auto-managed through enableAutoManage in onCreate, so it connects and disconnects with the
     * activity's lifecycle; its onConnected callback starts the country-list fetch.
     */
    private GoogleApiClient googleApiClient;
    private GoogleSignInOptions signInOptions;
    private CallbackManager callbackManager;
    private SmsCodeReceiver smsOtpListener;
    /**
     * Single slot for the current permission dialog; every show method returns early while it is
     * showing, so permission prompts never stack.
     */
    private EnableDisableDialog pendingDialog;
    /**
     * Starts empty rather than null and stays unchanged when Facebook returns no email field, so
     * fillSocialFields can test it with isEmpty.
     */
    private String socialEmail = "";
    private String socialId;
    private LocationHelper locationHelper;
    private Location location;
    /**
     * Inclusive bounds on the phone number's length, copied from the selected country; both stay 0
     * until a country is selected.
     */
    private int minPhoneLength;
    private int maxPhoneLength;
    private ImageView profileImage;
    private LinearLayout googleSignInLayout;
    private LinearLayout facebookSignInLayout;
    private ImageView facebookLoginButton;
    private MyFontButton doneButton;
    private MyFontEdittextViewW firstNameField;
    private MyFontEdittextViewW lastNameField;
    private MyFontEdittextViewW addressField;
    private MyFontEdittextViewW zipCodeField;
    private MyFontEdittextViewW phoneField;
    private MyFontEdittextViewW passwordField;
    private MyFontEdittextViewW bioField;
    private MyFontEdittextViewW emailField;
    private MyFontTextViewMedium countryCodeView;
    private ImageView googleLoginButton;
    private MyAppTitleFontTextView goSignInView;
    private PhotoSourceDialog imagePickerDialog;
    private LinearLayout passwordLayout;
    /**
     * One of manual, google or facebook; a successful social sign-in switches it, it is sent as
     * login_by, and it decides which name and email fields registerUser sends.
     */
    private String loginBy = "manual";
    private Uri photoUri;
    /**
     * Used here only to create the file the camera writes its photo into.
     */
    private ActivityTracker imageFileHelper;
    private String socialFirstName;
    private String socialLastName;
    private String socialPictureUrl;
    /**
     * Encoded photo sent as pictureData; it is filled after a social picture loads or a crop
     * finishes, and stays empty otherwise.
     */
    private String pictureData = "";

    /**
     * Local path of the current photo; for a social sign-up with a non-empty path, validateForm
     * replaces it with the encoded form of the displayed image.
     */
    private String picturePath = "";
    private VerifyDetailDialog otpDialog;
    /**
     * Read from prefs in onCreate; together with the next flag, it decides whether registration
     * needs one-time codes and which inputs the code dialog compares.
     */
    private boolean smsOtpEnabled;
    private boolean emailOtpEnabled;
    /**
     * Codes returned by the verification reply; the code dialog compares what the user types
     * against them.
     */
    private String smsOtp;
    private String emailOtp;
    /**
     * Set only by the confirm dialog's positive button; it lets the next onBackPressed leave
     * instead of asking again.
     */
    private boolean exitAllowed;

    /**
     * Filled by the response parser from the country-list reply; selectCountryAt and
     * searchCountryByName index into it, so it must be non-empty before they run.
     */
    private ArrayList<Country> countries;
    /**
     * City and country names from the geocoder; they stay null until a lookup succeeds and are
     * sent as they are in the register request.
     */
    private String city;
    private String country;
    private CountryCodeDialog countryDialog;

    /**
     * Clears the slot only when the dialog is showing; a hidden dialog keeps its reference until
     * the next show method replaces it.
     */
    private void dismissDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * Shown when location was denied but a rationale is still allowed. Confirming re-requests both
     * location permissions with code 2. Declining closes every activity in the task, so the screen
     * cannot be used without location.
     */
    private void showLocationPermissionDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }

        pendingDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_location),
                getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION,
                }, 2);
                dismissDialog();
            }

            @Override
            public void onDisable() {
                dismissDialog();
                finishAffinity();
            }
        };
        pendingDialog.show();
    }

    /**
     * Same re-request flow, with code 3 for camera and storage; unlike the location version,
     * declining only closes the dialog and leaves the user on the form.
     */
    private void showCameraPermissionDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }

        pendingDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission),
                getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(RegisterActivity.this, new String[]{
                        android.Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                }, 3);
                dismissDialog();
            }

            @Override
            public void onDisable() {
                dismissDialog();
            }
        };
        pendingDialog.show();
    }

    /**
     * Used once the system no longer shows the permission prompt. One button opens the app's
     * settings screen with the given request code, so onActivityResult runs the check again on
     * return (2 re-checks location, 3 reopens the photo picker). The other button closes all
     * activities in the task.
     */
    private void showPermissionSettingsDialog(int requestCode) {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            return;
        }

        pendingDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnable() {
                dismissDialog();
                startActivityForResult(getAppSettingsIntent(), requestCode);
            }

            @Override
            public void onDisable() {
                dismissDialog();
                finishAffinity();
            }
        };
        pendingDialog.show();
    }

    /**
     * True hides both the password row and the field (social sign-up), and false shows them
     * (manual sign-up); validateForm keys its password and phone checks off this visibility.
     */
    private void setReferralVisible(boolean visible) {
        passwordLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        passwordField.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates the output file first and passes its URI as EXTRA_OUTPUT, so the camera app writes
     * the photo there and returns under code 5. From Android N on a plain file URI cannot be
     * handed to another app, so a FileProvider URI with the package name as authority plus read
     * and write grants is used. photoUri is kept in a field and saved in onSaveInstanceState
     * because the crop step reads it back instead of the returned intent.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = imageFileHelper.createImageFile(); //create a file to write bitmap data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(this, getPackageName(), file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            photoUri = Uri.fromFile(file);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 5);
    }

    /**
     * Lets the user pick any image content; the chosen URI comes back under code 4 and goes on to
     * cropping.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 4);
    }

    /**
     * CLEAR_TOP and NEW_TASK, followed by finishAffinity, leave MainActivity as the screen shown
     * after the user leaves registration.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Opens the crop library's screen with guidelines on; its result returns through
     * onActivityResult and is handled by handleCropResult.
     */
    private void startCrop(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(RegisterActivity.this);
    }

    /**
     * Checks run in order, and the name and email checks stop at the first failure. Password and
     * phone are checked only while the password field is visible, and the password rules apply
     * only to manual sign-up. Because the phone check runs after the password check, when both
     * fail the phone message is shown and the phone field keeps focus. Example: with country
     * limits 10 and 10, "12345" has length 5, which is below 10, and is rejected.
     */
    protected boolean validateForm() {
        String message = null;

        if (TextUtils.isEmpty(firstNameField.getText().toString())) {
            message = getString(R.string.msg_enter_name);
            firstNameField.requestFocus();
        } else if (TextUtils.isEmpty(emailField.getText().toString())) {
            message = getString(R.string.msg_enter_email);
            emailField.requestFocus();
        } else if (!AppUtils.isValidEmail(emailField.getText().toString())) {
            message = getString(R.string.msg_enter_valid_email);
            emailField.requestFocus();
        } else if (passwordField.getVisibility() == View.VISIBLE) {
            if (loginBy.equals("manual")) {
                if (TextUtils.isEmpty(passwordField.getText().toString())) {
                    message = getString(R.string.msg_enter_password);
                    passwordField.requestFocus();
                } else if (passwordField.getText().toString().length() < 6) {
                    message = getString(R.string.msg_enter_valid_password);
                    passwordField.requestFocus();
                }
            }

            if (TextUtils.isEmpty(phoneField.getText().toString())) {
                message = getString(R.string.msg_enter_number);
                phoneField.requestFocus();
            } else {
                int numberLength = phoneField.getText().toString().length();
                if ((numberLength > maxPhoneLength) || (numberLength < minPhoneLength)) {
                    message = getString(R.string.msg_enter_valid_number);
                    phoneField.requestFocus();
                }
            }
        } else if (passwordField.getVisibility() == View.GONE && !TextUtils.isEmpty(picturePath)) {
            picturePath = AppUtils.encodeBitmap(AppUtils.drawableToBitmap(profileImage.getDrawable()));
        }

        // Only one message is shown, and returning false leaves the last focused field ready for
        // the user to correct.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Rebuilt on every open, so the dialog always receives the current countries list.
     */
    private void showCountryPicker() {
        countryDialog = null;
        countryDialog = new CountryCodeDialog(this, countries) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {
                phoneField.getText().clear();
                maxPhoneLength = countries.get(position).getMaxPhoneLength();
                minPhoneLength = countries.get(position).getMinPhoneLength();
                setPhoneLengthFilter(maxPhoneLength);
                countryCodeView.setText(countries.get(position).getCountryPhoneCode());
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                countryDialog.dismiss();
            }
        };
        countryDialog.show();
    }

    /**
     * Positive sets exitAllowed and calls onBackPressed again, which then lets the activity leave;
     * negative only closes the dialog and keeps the form's contents.
     */
    private void confirmExit() {
        String title = getResources().getString(R.string.msg_are_you_sure);
        String description = getResources().getString(R.string.msg_not_save);
        String positiveLabel = getResources().getString(R.string.text_yes);
        String negativeLabel = getResources().getString(R.string.text_no);

        new ConfirmDialog(this, title, description, positiveLabel, negativeLabel) {
            @Override
            public void onPositive() {
                dismiss();
                exitAllowed = true;
                RegisterActivity.this.onBackPressed();
            }

            @Override
            public void onNegative() {
                dismiss();
            }
        }.show();
    }

    /**
     * Returns early while a dialog is already showing, so a repeated verification reply does not
     * open a second one.
     */
    private void showOtpDialog() {

        if (otpDialog != null && otpDialog.isShowing()) {
            return;
        }

        otpDialog = new VerifyDetailDialog(this, emailOtpEnabled, smsOtpEnabled) {
            @Override
            public void onVerify(EditText emailInput, EditText smsInput) {
                // Which inputs are compared depends on the enabled channels: both codes must match
                // when SMS and email are both required, otherwise only the enabled one counts.
                // Example: with only SMS enabled and a server code of 4821, typing 4821 registers,
                // while anything else shows the wrong-code toast and keeps the dialog open.
                boolean isValid;

                if (smsOtpEnabled && emailOtpEnabled) {
                    isValid = (emailOtp.equals(emailInput.getText().toString()) &&
                            smsOtp.equals(smsInput.getText().toString()));
                } else if (smsOtpEnabled) {
                    isValid = smsOtp.equals(smsInput.getText().toString());
                } else {
                    // Reached when only email is enabled; the dialog is only opened through
                    // attemptRegister when at least one channel is enabled.
                    isValid = emailOtp.equals(emailInput.getText().toString());
                }

                if (isValid) {
                    dismiss();
                    registerUser(loginBy);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_otp_wrong), RegisterActivity.this);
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
     * After validation, a code-protected sign-up first asks the server for codes. While the timer
     * from an earlier request is still running, a toast shows the remaining time instead of
     * sending again. With neither code type required, registration is sent at once.
     */
    private void attemptRegister() {

        if (!validateForm()) {
            return;
        }

        if (smsOtpEnabled || emailOtpEnabled) {

            if (!activityTracker.isTimerRunning()) {
                submitVerificationRequest();
            } else {
                AppUtils.showToast(String.format(getString(R.string.text_try_after_2min), activityTracker.getRemainingTime()), this);
            }

        } else {
            registerUser(loginBy);
        }
    }

    /**
     * Writes the bitmap as a full-quality JPEG to a fixed name in the app's private files folder,
     * so each call overwrites the previous image. On a write failure the exception is printed and
     * the File is still returned, possibly missing or only partly written.
     */
    private File saveBitmapToFile(Bitmap bitmap) {
        File file = new File(getFilesDir(), "image.jpg");
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * The timer starts before the request is sent, so the resend wait applies even if the reply
     * fails; the reply arrives in onResponse under code 41.
     */
    private void submitVerificationRequest() {
        JSONObject params = new JSONObject();
        try {
            params.accumulate("email", emailField.getText());
            params.accumulate("phone", phoneField.getText());
            params.accumulate("country_phone_code", countryCodeView.getText().toString());
            params.accumulate("type", 1);
            activityTracker.timer.start();
            new HttpRequest(this, "https://api.example/verification", params, 41, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("RegisterActivity", e);
        }
    }

    /**
     * The progress dialog stays up until handleCountryList parses the list; the reply arrives
     * under code 57.
     */
    private void fetchCountryList() {
        AppUtils.showProgressDialog(this, "", false, null);
        new HttpRequest(this, "https://api.example/all_country_list", null,
                57, this, "GET");
    }

    /**
     * After a successful parse, a known location starts the background geocode that picks the
     * country by name; without a location, the first country in the list is selected.
     */
    private void handleCountryList(String response) {
        if (responseParser.parseCountries(response, countries)) {
            AppUtils.removeProgressDialog();
            if (location != null) {
                new AddressLookupTask().execute();
            } else {
                selectCountryAt(0);
            }
        }
    }

    /**
     * Manual sign-up sends the typed first name, last name and email with an empty social id. A
     * social sign-up sends the provider's first and last names joined into first_name, an empty
     * last_name, the provider email and the provider id. All other fields are shared by both, with
     * city and country taken from the geocoder. The reply comes back under code 2.
     */
    private void registerUser(String loginBy) {
        AppLogger.log("RegisterActivity", "Register valid");
        JSONObject registerRequestData = new JSONObject();

        try {
            if (loginBy.equalsIgnoreCase("manual")) {
                registerRequestData.accumulate("first_name", firstNameField.getText().toString());
                registerRequestData.accumulate("last_name", lastNameField.getText().toString());
                registerRequestData.accumulate("email", emailField.getText().toString());
                registerRequestData.accumulate("social_unique_id", "");
            } else if (!TextUtils.equals(loginBy, "manual")) {
                registerRequestData.accumulate("first_name", socialFirstName + " " + socialLastName);
                registerRequestData.accumulate("last_name", "");
                registerRequestData.accumulate("email", socialEmail);
                registerRequestData.accumulate("social_unique_id", socialId);
            }
            registerRequestData.accumulate("pictureData", pictureData);
            registerRequestData.accumulate("login_by", loginBy);
            registerRequestData.accumulate("device_type", "android");
            registerRequestData.accumulate("device_token", prefs.getDeviceToken());
            registerRequestData.accumulate("password", passwordField.getText().toString());
            registerRequestData.accumulate("phone", phoneField.getText().toString());
            registerRequestData.accumulate("bio", bioField.getText().toString());
            registerRequestData.accumulate("country_phone_code", countryCodeView.getText().toString());
            registerRequestData.accumulate("city", city);
            registerRequestData.accumulate("device_timezone", AppUtils.getTimeZone());
            registerRequestData.accumulate("address", addressField.getText().toString());
            registerRequestData.accumulate("country", country);
            registerRequestData.accumulate("zipcode", zipCodeField.getText().toString());
            registerRequestData.accumulate("app_version", getAppVersion());

            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_registering), false, null);
            new HttpRequest(this, "https://api.example/userregister", registerRequestData, 2, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("RegisterActivity", e);
        }
    }

    /**
     * parseProfile reports whether the reply was a valid profile; on success, the referral flag in
     * prefs chooses between the referral screen and the main drawer.
     */
    private void handleRegisterResponse(String response, int requestCode) {
        AppLogger.log("AAAAAAAAAAAAAAA", "IsHaveReferral" + prefs.hasReferral());
        boolean isSuccess = responseParser.parseProfile(response, requestCode, false);
        AppUtils.removeProgressDialog();

        if (isSuccess) {
            if (prefs.hasReferral()) {
                openReferralEnter();
            } else {
                openMainDrawer();
            }
        }
    }

    /**
     * On success both codes are stored, even when only one channel is enabled, and the code dialog
     * opens; otherwise the server's error code is shown as a toast. A reply that is malformed or
     * lacks either code key ends in the catch, which only removes the progress dialog.
     */
    private void handleVerificationResponse(String response) {
        try {
            JSONObject verification_response = new JSONObject(response);
            boolean success = verification_response.getBoolean("success");

            if (success) {
                AppUtils.removeProgressDialog();
                emailOtp = verification_response.getString("otpForEmail");
                smsOtp = verification_response.getString("otpForSMS");
                showOtpDialog();
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(verification_response.getString("error_code"), this);
            }

        } catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("RegisterActivity", e);
        }
    }

    /**
     * Both listener methods return true, which tells Glide the listener has handled the result and
     * Glide does not set the image itself. So onResourceReady saves the bitmap to the private
     * file, encodes that file into pictureData and shows the bitmap. On failure the current image
     * stays and only the exception is logged.
     */
    private void loadProfilePicture(String imageUrl) {
        ImageLoader.with(getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        AppLogger.logException("Social profile exception", e);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        picturePath = saveBitmapToFile(resource).getPath();
                        pictureData = AppUtils.encodeFile(saveBitmapToFile(resource).getAbsolutePath());
                        profileImage.setImageBitmap(resource);
                        return true;
                    }
                }).into(profileImage);
    }

    /**
     * The result returns under code 39990 and is handled by handleGoogleSignIn.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 39990);
    }

    /**
     * Crops the photo the camera wrote to photoUri; the camera's returned intent is not used.
     */
    private void cropCapturedPhoto() {
        startCrop(photoUri);
    }

    /**
     * A cancelled pick returns null data and is ignored; otherwise the picked URI replaces
     * photoUri before cropping.
     */
    private void cropGalleryImage(Intent data) {
        if (data != null) {
            photoUri = data.getData();
            startCrop(photoUri);
        }
    }

    /**
     * Expects two results in the order camera, then storage, as requested by showImagePickerDialog
     * and the rationale dialog. When both are granted the picker opens. A denied permission shows
     * the rationale dialog if Android still allows one, otherwise the settings dialog with code 3,
     * which reopens the picker on return. Camera denial is checked before storage denial.
     */
    private void handleCameraPermission(int[] grantedPermissions) {
        if (grantedPermissions[0] == PackageManager.PERMISSION_GRANTED
                && grantedPermissions[1] == PackageManager.PERMISSION_GRANTED) {
            showImagePickerDialog();
        } else if (grantedPermissions[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                dismissDialog();
                showPermissionSettingsDialog(3);
            }
        } else if (grantedPermissions[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissDialog();
                showPermissionSettingsDialog(3);
            }
        }
    }

    /**
     * On success, picturePath is first set from the crop URI's path. ImageFileTask then runs in
     * the background, and when its file is ready it replaces picturePath and pictureData with that
     * file and loads the cropped image into the profile view. An error result shows the library's
     * message, and a cancelled crop changes nothing.
     */
    private void handleCropResult(int resultCode, Intent data) {
        CropImageView.CropResult result = CropImage.getActivityResult(data);

        if (resultCode == RESULT_OK) {
            photoUri = result.getUri();
            picturePath = photoUri.getPath();

            new ImageFileTask(RegisterActivity.this)
                    .setListener(new ImageFileTask.OnFileReadyListener() {
                        @Override
                        public void onFileReady(String filePath) {
                            picturePath = filePath;
                            pictureData = AppUtils.encodeFile(filePath);
                            ImageLoader.with(RegisterActivity.this)
                                    .load(photoUri)
                                    .apply(new RequestOptions().placeholder(R.drawable.ellipse))
                                    .into(profileImage);
                        }
                    }).execute(picturePath);

            // Runs right after the task starts and before it finishes, so until the callback fires
            // pictureData holds the encoding of the crop output path.
            pictureData = AppUtils.encodeFile(picturePath);
            AppLogger.log("ProfileActivity", picturePath);

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Exception error = result.getError();
            AppUtils.showToast(error.getMessage(), RegisterActivity.this);
        }
    }

    /**
     * Applies a country's limits and dialing code without touching the keyboard; it is used for
     * automatic choices (the index 0 fallback or a geocoded match) and needs a position inside the
     * countries list.
     */
    private void selectCountryAt(int position) {
        maxPhoneLength = countries.get(position).getMaxPhoneLength();
        minPhoneLength = countries.get(position).getMinPhoneLength();
        phoneField.getText().clear();
        setPhoneLengthFilter(maxPhoneLength);
        countryCodeView.setText(countries.get(position).getCountryPhoneCode());
    }

    /**
     * Replaces every input filter on the phone field with one length filter, so the field cannot
     * exceed the country's maximum; numbers that are too short are caught by validateForm.
     */
    private void setPhoneLengthFilter(int maxLength) {
        InputFilter[] inputFilters = new InputFilter[1];
        inputFilters[0] = new InputFilter.LengthFilter(maxLength);
        phoneField.setFilters(inputFilters);
    }

    /**
     * Splits the display name on whitespace: "Mary Ann Smith" gives first Mary and last Ann with
     * the rest dropped, and "Mary" gives an empty last name. Any exception, such as an account
     * with no photo URL, falls to the catch, which shows the placeholder image but still switches
     * to Google sign-up using whatever fields were read before the failure.
     */
    private void handleGoogleSignIn(GoogleSignInResult signInResult) {
        if (signInResult.isSuccess()) {
            try {
                GoogleSignInAccount account = signInResult.getSignInAccount();
                socialId = account.getId();// get id
                socialEmail = account.getEmail();// get email
                String displayName = account.getDisplayName();
                if (displayName.trim().contains(" ")) {
                    String[] parts = displayName.split("\\s+");
                    socialFirstName = parts[0].trim();
                    socialLastName = parts[1].trim();
                } else {
                    socialFirstName = displayName.trim();
                    socialLastName = "";
                }
                socialPictureUrl = account.getPhotoUrl().toString();
                loadProfilePicture(socialPictureUrl);
                loginBy = "google";
                fillSocialFields();
            } catch (Exception e) {
                profileImage.setImageDrawable(getResources().getDrawable(R.drawable.ellipse));
                loginBy = "google";
                fillSocialFields();
                AppLogger.logException("RegisterActivity", e);
            }
        } else {
            AppLogger.log("Error", "" + signInResult.getStatus().getStatusMessage());
            AppUtils.showToast(getString(R.string.message_can_not_signin_google), this);
        }
    }

    /**
     * Asks the Graph API for the logged-in user's id, first and last name and email. The callback
     * removes the progress dialog shown when login succeeded, then builds a 250 by 250 picture URL
     * from the id and access token and loads it. Email is read only when present. Any failure
     * clears the picture URL and skips the name, loginBy and form updates that come after the
     * failing call.
     */
    private void handleFacebookToken(final AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(
                token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        AppUtils.removeProgressDialog();
                        try {
                            socialId = object.getString("id");
                            socialPictureUrl = new URL("https://graph.facebook.com/" + socialId + "/picture?width=250&height=250&access_token=" + token.getToken()).toString();
                            loadProfilePicture(socialPictureUrl);

                            if (object.has("email"))
                                socialEmail = object.getString("email");

                            socialFirstName = object.getString("first_name");
                            socialLastName = object.getString("last_name");
                            loginBy = "facebook";
                            fillSocialFields();
                        } catch (Exception e) {
                            socialPictureUrl = "";
                            AppLogger.logException("SignInActivity", e);
                        }

                        AppLogger.log("fb response", String.valueOf(object));
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Case-insensitive prefix match that picks the first country whose name starts with the given
     * name, so India matches INDIA; with no match the index stays 0 and the first country is
     * selected.
     */
    private void searchCountryByName(String countryName) {
        int index = 0;
        String name;
        int count = countries.size();

        for (int i = 0; i < count; i++) {
            name = countries.get(i).getCountryName().toUpperCase();
            if (name.startsWith(countryName.toUpperCase())) {
                index = i;
                break;
            }
        }

        selectCountryAt(index);
    }

    /**
     * Registers the result callback on callbackManager, then starts a login that asks for email.
     * The login screen's result reaches the callback through the default branch of
     * onActivityResult. Cancel does nothing, and an error shows a toast.
     */
    private void loginWithFacebook() {

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AppUtils.showProgressDialog(RegisterActivity.this, "", false, null);
                        handleFacebookToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AppLogger.log("Facebook error :", "" + exception);
                        AppUtils.showToast(getString(R.string.message_can_not_signin_facebook), RegisterActivity.this);
                    }
                });
        LoginManager.getInstance().logInWithReadPermissions(RegisterActivity.this, Collections.singletonList("email"));

    }

    /**
     * Clears the cached Google account before a new sign-in; the sign-out runs asynchronously, is
     * not awaited by the caller, and its status is only logged.
     */
    private void signOutGoogle() {

        if (googleApiClient != null) {
            Auth.GoogleSignInApi.signOut(googleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            AppLogger.log("Google SignOut", "" + status);
                        }
                    });
        }
    }

    /**
     * Starts the SMS Retriever and registers the receiver for the retrieved-SMS broadcast only
     * after the start succeeds. On failure it unregisters, catching the exception thrown when the
     * receiver was never registered.
     */
    private void registerSmsReceiver() {

        Task<Void> smsTask = SmsRetriever.getClient(this).startSmsRetriever();

        smsTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
                registerReceiver(smsOtpListener, intentFilter);
            }
        });

        smsTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                try {
                    unregisterReceiver(smsOtpListener);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Switches the form to social mode: password is hidden and disabled, and email is locked only
     * when the provider supplied one, so the user can still type an address otherwise. The first
     * and last names go into the first-name field with the cursor at the end; an empty last name
     * leaves a trailing space, e.g. "Ana ".
     */
    private void fillSocialFields() {
        setReferralVisible(true);

        if (!TextUtils.isEmpty(socialEmail)) {
            emailField.setEnabled(false);
        }
        passwordField.setEnabled(false);

        emailField.setText(socialEmail);
        firstNameField.setText(socialFirstName + " " + socialLastName);
        firstNameField.setSelection(firstNameField.getText().length());
    }

    /**
     * Requests both location permissions only when neither coarse nor fine is granted, since
     * holding either one is enough to start updates. This runs on every onStart and again on
     * return from the settings screen.
     */
    private void checkLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            locationHelper.startLocationUpdates();
        }
    }

    /**
     * Either result granted starts updates, and the length check guards the second index. When
     * both rationale checks pass, the explanation dialog asks again; otherwise the settings dialog
     * opens with code 2.
     */
    private void handleLocationPermission(int[] grantedPermissions) {
        if (grantedPermissions[0] == PackageManager.PERMISSION_GRANTED
                || (grantedPermissions.length > 1 && grantedPermissions[1] == PackageManager.PERMISSION_GRANTED)) {
            locationHelper.startLocationUpdates();
        } else if (grantedPermissions[0] == PackageManager.PERMISSION_DENIED) {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION))
                    && (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))) {
                showLocationPermissionDialog();
            } else {
                showPermissionSettingsDialog(2);
            }
        }
    }

    /**
     * Reverse-geocodes the location read in onConnected off the main thread, then on the main
     * thread selects the matching country and records the country and city.
     */
    protected class AddressLookupTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... strings) {
            Address address = null;
            Geocoder geocoder = new Geocoder(RegisterActivity.this, new Locale("en_US"));
            try {
                // Asks for at most one result; a null or empty list leaves address null, which
                // onPostExecute treats as a failed lookup.
                List<Address> dataSet = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (dataSet != null && !dataSet.isEmpty()) {
                    address = dataSet.get(0);
                }
            } catch (IOException e) {
                AppLogger.logException("RegisterActivity", e);
                // An I/O failure, such as no network, selects the first country through
                // onProgressUpdate; onPostExecute then receives null and selects it again.
                publishProgress();
            }
            return address;
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null) {
                country = address.getCountryName();
                searchCountryByName(country);
                // City fallback order: locality, else sub-administrative area, else administrative
                // area, which may itself be null.
                city = address.getLocality() != null ? address.getLocality() :
                        address.getSubAdminArea() != null ? address.getSubAdminArea() : address.getAdminArea();
                AppLogger.log("RegisterActivity", "countryName= " + country);
                AppLogger.log("RegisterActivity", "cityName= " + city);
            } else {
                selectCountryAt(0);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            selectCountryAt(0);
        }
    }

    /**
     * Shows the base class GPS dialog while location is unavailable and removes it once location
     * becomes available.
     */
    @Override
    public void onLocationStateChanged(boolean isAvailable) {
        if (isAvailable) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onNavigationClick() {

    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * Every HTTP reply lands here keyed by the request code given to HttpRequest: 2 for
     * registration, 41 for verification and 57 for the country list, while 51 is only logged. An
     * empty reply just removes the progress dialog.
     */
    @Override
    public void onResponse(String response, int requestCode) {
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }

        switch (requestCode) {
            case 2:
                AppLogger.log("REGISTER", response);
                handleRegisterResponse(response, requestCode);
                break;
            case 51:
                AppLogger.log("COUNTRIES", response);
                break;
            case 41:
                // the response carries the one-time codes, so only its arrival is logged
                AppLogger.log("VERIFICATION", "response received");
                handleVerificationResponse(response);
                break;
            case 57:
                AppLogger.log("ALL_COUNTRY_LIST", response);
                handleCountryList(response);
                break;
        }
    }

    /**
     * The base class offline dialog follows connectivity; this listener is registered in onResume.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        AppLogger.log("RegisterActivity", "GoogleApiClient is Connection Suspended ");
    }

    /**
     * Reads the last location when the client connects and then fetches the country list, so
     * geocoding uses the location known at that moment; if the helper returns none, the first
     * country is used.
     */
    @Override
    public void onConnected(Bundle bundle) {
        AppLogger.log("RegisterActivity", "GoogleApiClient is Connected Successfully");
        location = locationHelper.getLastLocation();
        fetchCountryList();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.log("RegisterActivity", "GoogleApiClient is Failed to Connect ");
    }

    /**
     * Facebook logs out before logging in and Google signs out before signing in, so each tap
     * starts a new provider login instead of reusing the previous session.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRegisterDone:
                attemptRegister();
                break;

            case R.id.tvGoSignIn:
                openSignIn();
                break;

            case R.id.tvCountryCode:
                showCountryPicker();
                break;

            case R.id.llFacebookSignIn:
                LoginManager.getInstance().logOut();
                loginWithFacebook();
                break;

            case R.id.llGoogleSignIn:
                signOutGoogle();
                startGoogleSignIn();
                break;

            case R.id.ivProfilePicture:
                showImagePickerDialog();
                break;
        }
    }

    /**
     * Creates the SMS receiver and starts the retriever first, then reads the code requirements
     * from prefs. Next it binds views and attaches listeners, and builds the auto-managed Google
     * client. The form starts in manual mode with the password visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Puts the SMS code into the verification dialog only while it is showing; a code arriving
        // at any other time is dropped.
        smsOtpListener = new SmsCodeReceiver() {
            @Override
            public void onCodeReceived(String code) {
                // the code itself is a secret and stays out of the log
                AppLogger.log("OTP _IN_API", "code received");

                if ((otpDialog != null) && (otpDialog.isShowing())) {
                    otpDialog.setSmsCode(code);
                }
            }
        };
        registerSmsReceiver();

        smsOtpEnabled = prefs.isSmsOtpRequired();
        emailOtpEnabled = prefs.isEmailOtpRequired();

        callbackManager = CallbackManager.Factory.create();
        googleSignInLayout = findViewById(R.id.llGoogleSignIn);
        passwordLayout = findViewById(R.id.llPassword);
        facebookSignInLayout = findViewById(R.id.llFacebookSignIn);

        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);

        imageFileHelper = new ActivityTracker(this);
        profileImage = findViewById(R.id.ivProfilePicture);
        profileImage.setOnClickListener(this);

        facebookLoginButton = findViewById(R.id.btnFacebookLogIn);
        facebookLoginButton.setOnClickListener(this);

        doneButton = findViewById(R.id.btnRegisterDone);
        doneButton.setOnClickListener(this);

        firstNameField = findViewById(R.id.etFirstName);
        lastNameField = findViewById(R.id.etLastName);
        addressField = findViewById(R.id.etAddress);
        zipCodeField = findViewById(R.id.etZipCode);
        passwordField = findViewById(R.id.etRegisterPassword);
        emailField = findViewById(R.id.etRegisterEmailId);
        bioField = findViewById(R.id.etBio);
        phoneField = findViewById(R.id.etContactNumber);
        countryCodeView = findViewById(R.id.tvCountryCode);
        countryCodeView.setOnClickListener(this);

        googleLoginButton = findViewById(R.id.btnGoogleLogIn);
        googleLoginButton.setOnClickListener(this);

        goSignInView = findViewById(R.id.tvGoSignIn);
        goSignInView.setOnClickListener(this);

        bioField.setOnEditorActionListener(this);
        addressField.setOnEditorActionListener(this);
        zipCodeField.setOnEditorActionListener(this);

        facebookSignInLayout.setOnClickListener(this);
        googleSignInLayout.setOnClickListener(this);

        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();

        // enableAutoManage ties the connection to the activity lifecycle and reports failures to
        // onConnectionFailed; onConnected then drives the country fetch.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();

        // Created empty here and filled by the parser; the country dialog receives this same list
        // object.
        countries = new ArrayList<>();

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Normalizes typed or pasted numbers. It drops a leading +1 and a leading 0, then a +
            // that cannot grow into the selected dialing code, and, if the text began with +, also
            // the dialing code digits. Each setText re-enters this watcher. Example with code +91:
            // "+919876" loses its + because "+91" does not start with "+919876", then 91 is
            // removed, leaving "9876"; typing "+9" keeps the + since "+91" starts with "+9".
            @Override
            public void afterTextChanged(Editable s) {
                // Applies whatever country is selected, so "+1555" becomes "555" even when the
                // code is +44.
                stripPrefix(phoneField, "+1");
                // Recorded before the + is removed below, so the dialing-code removal still knows
                // the number was typed in international form.
                boolean international = phoneField.getText().toString().startsWith("+");
                stripPrefix(phoneField, "0");
                // A "+" stays while it can still become "+" and the dialing code.
                if (!("+" + countryCodeView.getText().toString().replace("+", "").replace(" ", ""))
                        .startsWith(phoneField.getText().toString())) {
                    stripPrefix(phoneField, "+");
                }
                if (international && countryCodeView.getText() != null && !countryCodeView.getText().toString().isEmpty()) {
                    stripDialingCode(phoneField, countryCodeView.getText().toString());
                }
            }
        });
        // Starts in manual mode, with the password row and field visible.
        setReferralVisible(false);
    }

    /**
     * Removes one occurrence of the prefix, so "00123" becomes "0123"; the setText here
     * re-triggers the phone watcher.
     */
    private void stripPrefix(EditText editText, String startsWith) {
        String input = editText.getText().toString();
        if (input.startsWith(startsWith)) {
            input = input.substring(startsWith.length());
            editText.setText(input);
        }
    }

    /**
     * Compares against the code with + and spaces removed, so "+91" becomes 91 and matches the
     * digits left after the + has been stripped.
     */
    private void stripDialingCode(EditText editText, String dialingCode) {
        String code = dialingCode.replace("+", "").replace(" ", "");
        String input = editText.getText().toString();

        if (input.startsWith(code)) {
            input = input.substring(code.length());
            editText.setText(input);
        }
    }

    /**
     * Unregisters the SMS receiver; the catch covers the case where the retriever never started
     * and the receiver was never registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(smsOtpListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the Done action on the zip code field submits; other fields and actions return false,
     * so the keyboard's default handling applies.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.etZipCode && actionId == EditorInfo.IME_ACTION_DONE) {
            attemptRegister();
            return true;
        }
        return false;
    }

    /**
     * An empty result array, which Android delivers when the request is interrupted, is ignored;
     * code 2 is location, and code 3 is camera and storage.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], final int[] grantedPermissions) {
        super.onRequestPermissionsResult(requestCode, permissions, grantedPermissions);

        if (grantedPermissions.length > 0) {
            switch (requestCode) {
                case 2:
                    handleLocationPermission(grantedPermissions);
                    break;

                case 3:
                    handleCameraPermission(grantedPermissions);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera output URI so a capture that finishes after the activity was
        // recreated can still be cropped.
        photoUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves photoUri before super, because a recreated activity has no other record of where
        // the camera wrote the photo.
        outState.putParcelable("picUri", photoUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Checks location permission on every start, which also starts updates when permission is
     * already held; onStop stops them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.stopLocationUpdates();
        AppLogger.log("RegisterActivity", "GoogleApiClient is Disconnected");
    }

    /**
     * Checks only the camera permission. When it is missing, camera and storage are both requested
     * with code 3, and handleCameraPermission opens the picker once both are granted. Otherwise
     * the dialog routes to the camera (code 5) or the gallery (code 4).
     */
    protected void showImagePickerDialog() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            }, 3);

        } else {
            imagePickerDialog = new PhotoSourceDialog(this) {
                @Override
                public void onCameraSelected() {
                    imagePickerDialog.dismiss();
                    openCamera();
                }

                @Override
                public void onGallerySelected() {
                    imagePickerDialog.dismiss();
                    openGallery();
                }
            };
            imagePickerDialog.show();
        }
    }

    /**
     * Routes by request code: 2 is the return from location settings, 39990 is Google sign-in, 3
     * is the return from settings for the camera, 4 is a gallery pick, 5 is a camera capture, and
     * 203 and 6709 are crop results. Any other code goes to the Facebook callback manager, which
     * completes the Facebook login.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                checkLocationPermission();
                break;

            case 39990:
                handleGoogleSignIn(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
                break;

            case 3:
                showImagePickerDialog();
                break;

            case 4:
                cropGalleryImage(data);
                break;

            // The camera reports success only through resultCode; a cancelled capture leaves the
            // output file unused and nothing else happens.
            case 5:
                if (resultCode == RESULT_OK) {
                    cropCapturedPhoto();
                }
                break;

            case 203:
            case 6709:
                handleCropResult(resultCode, data);
                break;

            default:
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The first press asks for confirmation; only after the user agrees does back finish this
     * screen and open the main screen.
     */
    @Override
    public void onBackPressed() {
        if (exitAllowed) {
            super.onBackPressed();
            startMainActivity();
        } else {
            confirmExit();
        }
    }
}
