/*
 * Runs the sign-in screen: an email and password login, plus Facebook and Google logins that fill
 * in the email and hide the password row. Every path ends in loginWithServer, whose reply comes
 * back through onResponse under request id 3, next to the forgot-password (37) and country-list
 * (57) requests. For social logins the server can ask for a phone number (error 430, through the
 * country dialog) or an SMS code (error 704, through the OTP dialog); each dialog stores its
 * result in fields and posts the login again. On start the screen asks for location permission and
 * connects the location helper. Once connected, it loads the country list and geocodes the last
 * location to preselect the user's country in the dialog.
 */
package com.belnotec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontEdittextViewW;
import com.belnotec.components.MyFontTextView;
import com.belnotec.components.MyFontTextViewMedium;

import app.dialogs.EnableDisableDialog;
import app.dialogs.VerifyAccountDialog;
import app.dialogs.VerifyDetailDialog;
import app.dialogs.VerifyNumberDialog;
import app.model.Country;
import app.network.HttpRequest;
import androidx.core.content.res.ResourcesCompat;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the editor, checkbox, Google API failure and location callback for its own views and
 * helpers; clicks reach it through onClick.
 */
public class SignInActivity extends BaseActivity implements TextView.OnEditorActionListener,
        CompoundButton.OnCheckedChangeListener, GoogleApiClient.OnConnectionFailedListener, LocationHelper.LocationCallback {

    private MyFontButton signInButton;
    private MyAppTitleFontTextView forgotPasswordText;
    private MyFontEdittextViewW passwordField;
    private MyFontEdittextView emailField;
    /**
     * email holds the address read from a social profile, not the typed one. loginType starts as
     * "manual" and becomes "facebook" or "google" after a social profile is read; both the login
     * request and the error handling branch on it.
     */
    private String email = "",loginType = "manual";

    private CheckBox termsCheckBox;
    private MyFontTextView termsText;

    private GoogleApiClient googleApiClient;
    private CallbackManager callbackManager;
    private GoogleSignInOptions googleSignInOptions;

    private ImageView facebookLoginIcon,googleLoginIcon;
    private ImageView googleButton,facebookButton;

    private MyAppTitleFontTextView registerText;
    private LinearLayout passwordLayout;

    private VerifyAccountDialog forgotPasswordDialog;

    /**
     * The id of the Facebook or Google account, sent as social_unique_id for social logins.
     */
    private String socialId;

    private EnableDisableDialog permissionDialog;
    private LocationHelper locationHelper;

    /**
     * This list object is handed to countryDialog when it is built, so parseCountries fills the
     * very list the dialog shows, and indexes used in selectCountry refer to it.
     */
    private ArrayList<Country> countries;
    /**
     * phone and countryPhoneCode come from the country dialog. otpForSms is the code the server
     * sent with error 704, and country is the name the geocoder returns.
     */
    private String phone, country, countryPhoneCode, otpForSms;

    /**
     * Last known location, read in onConnected. It may stay null, and then no geocoding is done.
     */
    private Location currentLocation;
    private VerifyDetailDialog otpDialog;
    private VerifyNumberDialog countryDialog;
    /**
     * Marks that the SMS code was matched; it is sent as is_verified and stops error 430 from
     * reopening the country dialog. Each new social profile resets it to false.
     */
    private boolean isVerified;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        countries = new ArrayList<Country>();
        callbackManager = CallbackManager.Factory.create();
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);

        passwordLayout = (LinearLayout)findViewById(R.id.llPassword);
        signInButton = (MyFontButton) findViewById(R.id.btnSignIn);
        signInButton.setOnClickListener(this);
        forgotPasswordText = (MyAppTitleFontTextView) findViewById(R.id.tvForgotPassword);
        forgotPasswordText.setOnClickListener(this);

        emailField = (MyFontEdittextView) findViewById(R.id.etSignInEmail);
        passwordField = (MyFontEdittextViewW) findViewById(R.id.etSignInPassword);
        passwordField.setOnEditorActionListener(this);

        googleButton = (ImageView) findViewById(R.id.btnSignInGoogle);
        googleButton.setOnClickListener(this);
        facebookButton = (ImageView) findViewById(R.id.btnSignInFacebook);
        facebookButton.setOnClickListener(this);
        registerText = (MyAppTitleFontTextView) findViewById(R.id.tvGoRegister);
        registerText.setOnClickListener(this);

        facebookLoginIcon = (ImageView) findViewById(R.id.ivLoginFacebook);
        facebookLoginIcon.setOnClickListener(this);
        googleLoginIcon = (ImageView) findViewById(R.id.ivLoginGoogle);
        googleLoginIcon.setOnClickListener(this);

        termsCheckBox = (CheckBox) findViewById(R.id.cbTerms);
        termsText = (MyFontTextView) findViewById(R.id.tvTerms);
        termsCheckBox.setOnCheckedChangeListener(this);
        // Runs the listener once by hand so the sign-in button's clickable state and colour match
        // the checkbox's starting value.
        onCheckedChanged(termsCheckBox, termsCheckBox.isChecked());
        termsText.setOnClickListener(this);

        googleSignInOptions = new GoogleSignInOptions.Builder
                (GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();



        // One country dialog is built here and reused for every 430 reply, so its list and
        // selection survive between showings.
        countryDialog = new VerifyNumberDialog(SignInActivity.this, countries) {
            @Override
            public void onCancel() {
                countryDialog.dismiss();
            }
            @Override
            public void onVerify(EditText phoneEdit, MyFontTextViewMedium countryText) {
                // Stores the typed number and the selected dial code in fields, then posts the
                // same login again with the current loginType so the server gets phone and
                // country_phone_code.
                phone = phoneEdit.getText().toString();
                countryPhoneCode = countryText.getText().toString();
                countryDialog.dismiss();
                toggleKeyboard();
                phoneEdit.setText("");
                loginWithServer(loginType);
            }
        };

        // Passing false makes the password row visible, which suits the default manual login.
        setPasswordVisible(false);
    }


    /*Show forgot password dialog*/
    private void showForgotPasswordDialog() {
        // A new dialog is built on every tap, and the field is kept so
        // handleForgotPasswordResponse can close it after a successful reply.
        forgotPasswordDialog = new VerifyAccountDialog(SignInActivity.this,
                getResources().getString(R.string.text_forgot_password),
                getResources().getString(R.string.text_send), getResources().
                getString(R.string.text_cancel), getResources().getString(
                R.string.text_email)
                , true,"") {
            @Override
            public void onForgotPassword() {

            }
            @Override
            public void onHidePassword() {
                forgotPasswordDialog.dismiss();
            }

            @Override
            public void onPasswordEntered(EditText passwordEdit) {
                String message = null;
                // The entered text must pass the email check before any request goes out. If the
                // tracker's timer is still running from the last request, the user gets a toast
                // with the remaining time instead.
                if (AppUtils.isValidEmail(passwordEdit.getText().toString())) {
                    if (!activityTracker.isTimerRunning()) {
                        requestForgotPassword(passwordEdit.getText().toString());
                    } else {
                        message = String.format(getString(R.string.text_try_after_2min), activityTracker.getRemainingTime());
                        AppUtils.showToast(message,SignInActivity.this);
                    }
                }
                else
                {
                    message = getResources().getString(R.string.msg_enter_valid_email);
                    AppUtils.showToast(message,SignInActivity.this);
                }
            }
        };
        forgotPasswordDialog.show();
    }

    /*Show country dialog*/
    private void showCountryDialog() {
        if (!isFinishing())
            countryDialog.show();
    }

    /*Show otp dialog*/
    private void showOtpDialog(final String loginBy) {

        // Stops a second OTP dialog from stacking when a 704 reply arrives while one is already
        // open.
        if (otpDialog != null && otpDialog.isShowing())
            return;
        otpDialog = new VerifyDetailDialog(SignInActivity.this,false,true) {
            @Override
            public void onCancel() {
                otpDialog.dismiss();
            }

            @Override
            public void onVerify(EditText nameEdit, EditText otpEdit) {
                // Compares the typed code with the one the server sent in the 704 reply. On a
                // match it sets isVerified and posts the login again with is_verified true.
                if (otpForSms.equals(otpEdit.getText().toString())) {
                    otpDialog.dismiss();
                    isVerified = true;
                    loginWithServer(loginBy);
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_otp_wrong),SignInActivity.this);
                }
            }
        };
        otpDialog.show();
    }



    /*Get permissions for location,if not granted*/
    private void checkLocationPermission() {
        // Both flags are true when their permission is not granted, so the request is made only
        // when neither permission is held. If either is held, the helper connects right away.
        boolean hasLocationCoarsePermission = (ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED);
        boolean hasLocationPermission = (ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED);

        if (hasLocationCoarsePermission && hasLocationPermission) {
            // Request code 2 sends the result to onRequestPermissionsResult, where
            // handleLocationPermissionResult picks it up.
            ActivityCompat.requestPermissions(this, new String[]{android
                    .Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        } else {
            locationHelper.connect();
        }
    }

    /*Permission for location*/
    private void showLocationPermissionDialog() {
        // Only one permission dialog is shown at a time; a second call while one is open does
        // nothing.
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = new EnableDisableDialog(this,
                getResources().getString(R.string.msg_reason_for_permission_location),
                getString(R.string.text_i_am_sure),
                getString(R.string.text_re_try)) {
            @Override
            public void onDisable() {
                dismissPermissionDialog();
                // Declining the explanation closes every activity in the task, so the app cannot
                // go on without location permission.
                finishAffinity();
            }

            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(SignInActivity.this, new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /*Permission from app settings*/
    private void showSettingsPermissionDialog(final int REQUEST_CODE) {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = new EnableDisableDialog(this,
                getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onDisable() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onEnable() {
                dismissPermissionDialog();
                startActivityForResult(getAppSettingsIntent(), REQUEST_CODE);
            }
        };
        permissionDialog.show();
    }

    /*Dismiss permission dialog*/
    private void dismissPermissionDialog() {
        // The reference is cleared after dismissing so the isShowing guards in both show methods
        // start fresh.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }




    //----------------------------------------Facebook Handling Starts-----------------------------------------------------------------
    /*Connect Facebook to your application*/
    private void loginWithFacebook() {
        // A new callback is registered on every call. Results reach it only because
        // onActivityResult passes codes it does not handle to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException e) {
                        AppLogger.log("Facebook error :", "" + e);
                        AppUtils.showToast(getString(R.string.message_can_not_signin_facebook),SignInActivity.this);
                    }

                    @Override
                    public void onSuccess(LoginResult facebookLoginResult) {
                        // The progress dialog stays up while the Graph profile request runs and is
                        // removed in its completion callback.
                        AppUtils.showProgressDialog(SignInActivity.this, "", false, null);
                        fetchFacebookProfile(facebookLoginResult.getAccessToken());
                    }
                });

        // Only the email read permission is asked for.
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("email"));
    }

    /*Fetch details from facebook*/
    private void fetchFacebookProfile(final AccessToken token) {

        GraphRequest request = GraphRequest.newMeRequest(token,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // The progress dialog is removed before parsing, so it goes away even if
                        // the JSON is malformed.
                        AppUtils.removeProgressDialog();
                        try {

                            // Email is optional on a Facebook profile. Without it the field keeps
                            // its earlier value, and an empty email leaves the email box editable.
                            if(object.has("email")) {
                                email = object.getString("email");
                            }
                            // getString throws if "id" is missing, so the catch runs and loginType
                            // and isVerified stay unchanged.
                            socialId = object.getString("id");
                            loginType = "facebook";
                            isVerified = false;
                            fillGoogleAccountFields();
                        }
                        catch (JSONException e) {
                            AppLogger.logException("SignInActivity",e);
                        }
                        AppLogger.log("fb response", String.valueOf(object));
                    }
                });
        Bundle parameters = new Bundle();
        // Asks Graph for only these fields; the callback reads just id and email.
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }
    //----------------------------------------Facebook Handling Ends--------------------------------------------------------------------



    //----------------------------------------Google Handling Starts-------------------------------------------------------------------

    /*Connect google to your application*/
    private void startGoogleSignIn() {
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // 39990 is the code onActivityResult looks for to pass the returned intent to
        // handleGoogleSignInResult.
        startActivityForResult(intent, 39990);
    }

    /*Fetch details from google*/
    private void handleGoogleSignInResult(GoogleSignInResult result) {
        // On success the account's id and email fill the same fields the Facebook path uses. A
        // null account raises the NullPointerException, which is only logged.
        if (result.isSuccess()) {
            try {
                GoogleSignInAccount account = result.getSignInAccount();
                socialId = account.getId();
                email = account.getEmail();
                loginType = "google";

                isVerified = false;
                fillGoogleAccountFields();
            } catch (NullPointerException e) {
                AppLogger.logException("SignInActivity", e);
            }
        } else {
            AppLogger.log("Error", result.getStatus().toString());
            AppUtils.showToast(getString(R.string.message_can_not_signin_google),this);
        }
    }

    /*sign out google api client*/
    private void signOutGoogle() {
        // Signs out only while the client is connected, so the next sign-in intent starts without
        // the earlier account. The result is only logged.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    AppLogger.log("Google SignOut", "" + status);
                }
            });
        }
    }

    /*make email disable,when fetched from social account*/
    private void fillGoogleAccountFields() {
        // Hides the password row, since social logins send an empty password. The email box is
        // locked only when a non-empty email came from the account.
        setPasswordVisible(true);
        if (!TextUtils.isEmpty(email)) {
            emailField.setEnabled(false);
        }
        emailField.setText(email);
        // Puts the cursor after the last character of the filled-in email.
        emailField.setSelection(emailField.getText().length());
    }
    //----------------------------------------Google Handling Ends-------------------------------------------------------------------



    //----------------------------------------Server Handling Starts----------------------------------------------------------------
    /*Make sign in request with server*/
    private void loginWithServer(String loginType) {
        AppLogger.log("SignInActivity","SingIn valid");
        JSONObject object = new JSONObject();

        try {
            if (loginType.equalsIgnoreCase("manual")) {
                object.accumulate("email", emailField.getText().toString());
                object.accumulate("password", passwordField.getText());
                object.accumulate("social_unique_id", "");
            } else {
                object.accumulate("password", "");
                object.accumulate("social_unique_id", socialId);
                object.accumulate("email", email);
                object.accumulate("phone", phone);
                object.accumulate("country_phone_code", countryPhoneCode);
                object.accumulate("is_verified", isVerified);
            }
            // Shared by both branches: how the user logged in, plus device type, push token and
            // app version from prefs.
            object.accumulate("login_by", loginType);
            object.accumulate("device_type", "android");
            object.accumulate("device_token", prefs.getDeviceToken());
            object.accumulate("app_version", getAppVersion());

            AppUtils.showProgressDialog(SignInActivity.this, getResources().getString(R.string.msg_waiting_for_sing_in), false, null);
            // Request id 3 makes onResponse pass the reply to handleLoginResponse, which removes
            // the progress dialog shown just before.
            new HttpRequest(SignInActivity.this, "https://app.example/userslogin", object, 3, SignInActivity.this, "POST");

        } catch (JSONException e) {
            AppLogger.logException("SignInActivity",e);
        }
    }
    //----------------------------------------Server Handling Ends--------------------------------------------------------------------


    //----------------------------------------General Methods Starts-------------------------------------------------------------------

    private void setPasswordVisible(boolean set)
    {
        int val;
        if(set){
            val = View.GONE;
        }else{
            val = View.VISIBLE;
        }
        passwordLayout.setVisibility(val);
        passwordField.setVisibility(val);

    }

    /*Open main activity*/
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK, followed by finishAffinity, leaves MainActivity as the only
        // activity of this task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finishAffinity();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /*Open terms screen*/
    private void openTerms()
    {
        startActivity(new Intent(this, TermsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /*disable sign in button*/
    private void disableSignInButton() {
        // A disabled button stays on screen in the deselect colour but ignores taps, so no login
        // is sent until the terms box is checked.
        signInButton.setClickable(false);
        signInButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.color_app_button_deselect, null));
    }

    /*enable sign in button*/
    private void enableSignInButton() {
        signInButton.setClickable(true);
        signInButton.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                R.color.color_app_button, null));
    }

    /*Make request for forgot password*/
    private void requestForgotPassword(String email) {
        JSONObject object = new JSONObject();
        try {
            object.accumulate("email", email);
            // The server gets type 1 with the email.
            object.accumulate("type", 1);
            // Request id 37 routes the reply to handleForgotPasswordResponse.
            new HttpRequest(SignInActivity.this, "https://app.example/forgotpassword", object,
                    37, SignInActivity.this,"POST");
            // Starts the cooldown that onPasswordEntered checks before it allows another request.
            activityTracker.timer.start();
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading),false,null);

        } catch (JSONException e) {
            AppLogger.logException("SignInActivity",e);
        }
    }

    /*Fetch country from server*/
    private void fetchCountryList() {
        // Request id 57 routes the reply to onCountryListLoaded. No progress dialog is shown,
        // which is why onResponse skips removing it for 57 on an empty reply.
        new HttpRequest(this, "https://app.example/all_country_list", null, 57, this,
                "GET");
    }

    /*Handle the response and validate the country name with that of server*/
    private void onCountryListLoaded(String response) {
        // parseCountries fills the shared list. With a known location the geocoder picks the
        // country in the background; otherwise the first entry is selected.
        if (responseParser.parseCountries(response, countries)) {
            if (currentLocation != null)
                new CountryLookupTask().execute();
            else if (countryDialog != null)
                countryDialog.selectCountry(0);
        }
    }

    /*Select the country*/
    private void selectCountryByPrefix(String countryPrefix) {
        // Returns at the first country whose upper-cased name starts with the upper-cased prefix.
        // For example, a geocoded "India" selects the first entry beginning with "INDIA". With no
        // match, entry 0 is selected.
        int size = countries.size();
        for (int i = 0; i < size; i++) {
            if (countries.get(i).getCountryName().toUpperCase().startsWith(countryPrefix.toUpperCase())) {
                if (countryDialog != null)
                    countryDialog.selectCountry(i);
                return;
            }
        }
        if (countryDialog != null)
            countryDialog.selectCountry(0);
    }

    /*Handle response for forgot password*/
    private void handleForgotPasswordResponse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // On success the dialog closes and the server's message is shown. On failure the
            // dialog stays open and error_code is turned into a toast by AppUtils.
            if (object.getBoolean("success")) {
                if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing())
                    forgotPasswordDialog.dismiss();
                AppUtils.showToast( object.getString("message"),this);
                AppUtils.removeProgressDialog();

            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(object.getString("error_code"),this);
            }
        } catch (JSONException e) {
            AppLogger.logException("SignInActivity",e);
        }
    }

    /*handle response for sign in*/
    private void handleLoginResponse(String response, int requestCode) {

        AppUtils.removeProgressDialog();
        // parseProfile is given the request code and true and reports whether the reply holds a
        // valid profile. Only then do the referral flags in prefs decide the next screen.
        if (responseParser.parseProfile(response, requestCode,true)) {
            AppLogger.log("RegisterActivity", "LogIn Success");
            AppUtils.removeProgressDialog();
            AppLogger.log("AAAAAAAAAAAAAAA", "IsHaveReferral" + prefs.hasReferral());
            AppLogger.log("AAAAAAAAAAAAAAA", "IsHaveReferral" + prefs.getReferralStatus());


            // A user who has a referral with status 0 goes to referral entry; everyone else goes
            // to the main drawer.
            if(prefs.hasReferral() && prefs.getReferralStatus() == 0)
            {

                openReferralEnter();
            }
            else
            {
                openMainDrawer();
            }
        }
        else
        {
            AppUtils.removeProgressDialog();
            try {
                JSONObject object = new JSONObject(response);
                String errorCode = object.getString("error_code");
                // Uses the loginType field. Manual logins just show the error. Social logins
                // branch on the numeric code, and codes other than 430, 403 and 704 have no
                // visible effect.
                if (TextUtils.equals(loginType, "manual")) {
                    AppUtils.showErrorToast(errorCode,this);
                } else {
                    switch (Integer.parseInt(errorCode)) {
                        case 430:
                            // 430 asks for a phone number through the country dialog, but not once
                            // the SMS code is verified.
                            if(!isVerified)
                            showCountryDialog();
                            break;
                        case 403:
                            AppUtils.showErrorToast(errorCode,this);
                            break;
                        case 704:
                            // 704 carries the code that the OTP dialog compares with the user's
                            // input. optString gives an empty string if the key is missing.
                            otpForSms = object.optString("otpForSMS");
                            showOtpDialog(loginType);
                            break;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppLogger.log("RegisterActivity", "LogIn Failed");
        }
    }

    /*Validate inputs of email and password.*/
    protected boolean validateInputs() {
        String message = null;
        EditText field = null;

        // Checks run in order and stop at the first failure, which gets focus and a toast. The two
        // password checks run only while the password is visible.
        if (TextUtils.isEmpty(emailField.getText().toString().trim())) {
            message = getString(R.string.msg_enter_email);
            (field = emailField).requestFocus();
        } else if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
            message = getString(R.string.msg_enter_valid_email);
            (field = emailField).requestFocus();
        } else if (passwordField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(passwordField.getText().toString().trim())) {
            message = getString(R.string.msg_enter_password);
            (field = passwordField).requestFocus();
        } else if (passwordField.getVisibility() == View.VISIBLE && passwordField.getText().toString().trim().length() < 6) {
            message = getString(R.string.msg_enter_valid_password);
            (field = passwordField).requestFocus();
        }

        if (message != null) {
            Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    //----------------------------------------General Methods Ends---------------------------------------------------------------------


    //----------------------------------------Override Methods Starts-------------------------------------------------------------------

    /*Response from server*/
    @Override
    public void onResponse(String response, int requestId) {
        // An empty reply ends the request. The progress dialog is removed except for the country
        // list, which never showed one.
        if (TextUtils.isEmpty(response)) {
            if (requestId != 57) AppUtils.removeProgressDialog();
            return;
        }

        // Request ids match those passed to HttpRequest: 37 forgot password, 3 login, 57 country
        // list. Unknown ids are ignored.
        switch (requestId) {
            case 37:
                AppLogger.log("FORGOT_PASSWORD", response);
                handleForgotPasswordResponse(response);
                break;
            case 3:
                AppLogger.log("LOGIN", response);
                handleLoginResponse(response, requestId);
                break;
            case 57:
                AppLogger.log("ALL_COUNTRY_LIST",response);
                onCountryListLoaded(response);
                break;

        }
    }


    /*Internet connectivity listener*/
    @Override
    public void onConnectivityChanged(boolean connected) {
        // Shows or hides the base class's no-internet dialog as connectivity changes.
        if (connected)
            dismissInternetDialog();
        else {
            showInternetDialog();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }


    @Override
    public void onNavigationClick() {

    }

    /*Enable sign in button only when terms are accepted*/
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The checkbox controls the sign-in button: checked makes it clickable with the normal
        // colour, unchecked disables and greys it.
        if (isChecked) {
            enableSignInButton();
        } else {
            disableSignInButton();
        }
    }

    /*Functions on various views*/
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                // Posts with the current loginType, so after a social profile is read this sends
                // the social login instead of a password login.
                if (validateInputs()) {
                    loginWithServer(loginType);
                }
                break;
            case R.id.tvForgotPassword:
                showForgotPasswordDialog();
                break;
            case R.id.tvGoRegister:
                openRegister();
                break;
            case R.id.ivLoginFacebook:
                // Logs out of any earlier Facebook session before a new login starts, so each tap
                // asks again.
                LoginManager.getInstance().logOut();
                loginWithFacebook();
                break;
            case R.id.ivLoginGoogle:
                // Signs out first so the Google prompt starts again instead of reusing the last
                // account.
                signOutGoogle();
                startGoogleSignIn();
                break;
            case R.id.tvTerms:
                openTerms();
                break;
        }
    }

    /*Open main activity on go back*/
    @Override
    public void onBackPressed() {
        // After the default back handling it still opens MainActivity, which clears the task
        // through openMainActivity.
        super.onBackPressed();
        openMainActivity();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /*Change the location values,if turned on/off*/
    @Override
    public void onLocationStateChanged(boolean enabled) {
        // Shows or hides the base class's GPS dialog when location services are switched on or
        // off.
        if (enabled)
            dismissGpsDialog();
        else
            showGpsDialog();
    }

    /*Get last location and then fetch country list*/
    @Override
    public void onConnected(Bundle bundle) {
        // The last location may be null. The country list is fetched either way, and
        // onCountryListLoaded decides whether to geocode.
        currentLocation = locationHelper.getLastLocation();
        fetchCountryList();
    }

    /*Handle results from settings, google and facebook*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2 is the code used when returning from app settings, so permission is checked again.
        // 39990 is the Google sign-in intent. Everything else goes to the Facebook callback
        // manager.
        if (requestCode == 2) {
            checkLocationPermission();
        } else if (requestCode == 39990) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        } else
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /*check for emailField and password*/
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.etSignInPassword:
                // Only the password field's Done action is handled. When input passes validation,
                // focus moves to the terms area and the keyboard is toggled. Returning true
                // consumes the action; other actions return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInputs()) {
                        termsText.getParent().requestChildFocus(termsText, termsText);
                        toggleKeyboard();
                    }
                    return true;
                }
        }
        return false;
    }

    /*Result of location permission request*/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, is ignored. Only request code 2
        // is handled.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 2:
                    handleLocationPermissionResult(grantResults);
                    break;
            }
        }
    }

    /*Activity on Resume*/
    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on every resume so the base class reports admin approval
        // and connectivity to this screen.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /*Activity on start*/
    @Override
    protected void onStart() {
        super.onStart();
        // The permission check runs on every start and reconnects the location helper, which
        // onStop disconnects.
        checkLocationPermission();
    }

    /*Activity on stop*/
    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.disconnect();
        AppLogger.log("SignInActivity","GoogleApiClient is Disconnected");
    }

    //----------------------------------------Override Methods Ends---------------------------------------------------------------------

    /*Handling location values,based on user accept or not*/
    private void handleLocationPermissionResult(int[] grantResults) {
        // Either permission is enough to connect. The second index is checked only when the array
        // has at least two entries.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            locationHelper.connect();

        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // If the system will still explain both permissions, the retry dialog asks again.
            // Otherwise the only way forward is the app settings screen, opened with code 2.
            if (ActivityCompat.shouldShowRequestPermissionRationale(SignInActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    && ActivityCompat.shouldShowRequestPermissionRationale(SignInActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog();
            } else {
                showSettingsPermissionDialog(2);

            }
        }
    }



    /*Get country name from the current location*/
    protected class CountryLookupTask extends AsyncTask<String, Void, Address> {

        @Override
        protected Address doInBackground(String... strings) {
            // Locale.US makes country names come back in English, which selectCountryByPrefix then
            // matches against the server's country names. Only one result is asked for.
            Geocoder geocoder = new Geocoder(SignInActivity.this,Locale.US);
            try {
                List<Address> addresses = geocoder.getFromLocation(
                        currentLocation.getLatitude(),
                        currentLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty())
                    return addresses.get(0);
            } catch (IOException ignored) {
                AppLogger.logException("RegisterActivity",ignored);
                // On an I/O failure publishProgress makes onProgressUpdate select entry 0 on the
                // main thread. doInBackground then returns null, so onPostExecute selects entry 0
                // as well.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Address address) {
            // A found address gives a country name, used as a prefix to pick the matching entry.
            // No address falls back to entry 0.
            if (address != null) {
                country = address.getCountryName();
                selectCountryByPrefix(country);
            } else if (countryDialog != null) {
                countryDialog.selectCountry(0);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (countryDialog != null)
                countryDialog.selectCountry(0);
        }
    }

}
