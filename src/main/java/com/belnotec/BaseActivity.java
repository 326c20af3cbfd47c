/*
 * Base class for this app's screens. It provides navigation helpers with slide or fade
 * transitions, toolbar setup and styling, dialogs for GPS, internet and admin review, fragment
 * replacement, and logout and app-key network requests. onCreate loads the shared singletons
 * (response parser, booking state, trip data, user session) that subclasses and the logout flow
 * read. initToolbar must run after the subclass sets a layout containing appToolbar, and before
 * any toolbar or status-bar method that touches those views. Logout sends a request with code 8,
 * and onResponse handles its reply by clearing the session token and going home.
 */
package com.belnotec;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.ConfirmDialog;
import app.dialogs.EnableDisableDialog;
import app.model.BookingState;
import app.model.TripData;
import app.network.HttpRequest;
import app.network.ResponseParser;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ResendTimerHolder;
import app.util.UserSession;

import androidx.core.content.res.ResourcesCompat;
import app.network.ResponseListener;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, ResponseListener, ConnectivityReceiver.ConnectivityListener, AdminApprovedReceiver.AdminApprovedListener {
    static {
        // Runs once when the class loads, before any instance exists, so vector drawables can be
        // read from resources on older platforms; onCreate repeats the same call.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Stays null until initToolbar runs; setTransparentStatusBar and setToolbarBackground
     * dereference it directly.
     */
    protected Toolbar toolbar;
    protected ActionBar actionBar;
    /**
     * Assigned in onCreate; logout, openMailApp and the admin-approval callbacks read it, so none
     * of them may run before onCreate.
     */
    public UserSession prefs;
    public ResendTimerHolder activityTracker;
    public MyFontButton toolbarButton;
    public ImageView shareIcon;
    public ResponseParser responseParser;
    public TripData settingsHelper;
    public BookingState bookingState;
    private ImageView toolbarIcon;
    /**
     * Each dialog is kept in a field so its show method can skip a duplicate while one is visible,
     * and its dismiss method can find it later.
     */
    private ConfirmDialog exitDialog;
    private EnableDisableDialog gpsDialog;
    private EnableDisableDialog internetDialog;
    private MyFontTextView titleView;
    private ConfirmDialog adminAlertDialog;

    protected void openMainDrawer() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        // CLEAR_TOP with NEW_TASK brings an existing instance forward and drops the activities
        // above it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openReferralEnter() {
        Intent intent = new Intent(this, ReferralEnterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void openSignIn() {
        Intent intent = new Intent(this, SignInActivity.class);
        startActivity(intent);
        // Uses the mirrored slide pair (entering from the left), unlike the forward screens that
        // slide in from the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void openRegister() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }


    protected void openPayment() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // Passes false under is_click_inside_drawer for the payment screen to read.
        intent.putExtra("is_click_inside_drawer", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openHome() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing the affinity after the start call closes this activity and those below it in
        // the task, so Back cannot return to them.
        finishAffinity();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Each subclass decides what the toolbar navigation icon does; initToolbar routes that click
     * here.
     */
    public abstract void onNavigationClick();

    public void toggleKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard: it is shown if hidden and hidden if shown.
        inputMethodManager.toggleSoftInput(1, 0);
    }

    protected void initToolbar() {
        toolbar = findViewById(R.id.appToolbar);
        // Throws a NullPointerException if the layout has no appToolbar; the title, icon, button
        // and share views must be children of that toolbar.
        titleView = toolbar.findViewById(R.id.tvToolbarTitle);
        toolbarIcon = toolbar.findViewById(R.id.ivToolbarIcon);
        toolbarButton = toolbar.findViewById(R.id.btnToolBar);
        shareIcon = toolbar.findViewById(R.id.ivShare);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The built-in title is hidden because titleView shows the text; the up arrow stays
            // enabled so onNavigationClick gets clicks.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigationClick();
            }
        });
    }

    public void logout(ResponseListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            // On a fresh object, accumulate behaves like put, because neither key exists yet.
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
        } catch (JSONException e) {
            // The error is only logged, so the request is still sent even if the body is missing
            // fields.
            AppLogger.logException("MainDrawerActivity", e);
        }
        String url = "https://app.example/logout";
        // The reply goes to the given listener under code 8; passing this activity routes it to
        // onResponse below.
        new HttpRequest(this, url, jsonObject, 8, listener, "POST");
        // Shown after the request is queued; false keeps it from being cancelled, so only
        // removeProgressDialog in onResponse closes it.
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_log_out), false, null);
    }

    protected void showExitDialog(final Activity activity) {
        exitDialog = new ConfirmDialog(this, getString(R.string.text_exit_caps),
                getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                exitDialog.dismiss();
            }

            @Override
            public void onPositive() {
                exitDialog.dismiss();
                // Finishes the activity passed in, which may differ from this one.
                activity.finishAffinity();
            }
        };
        // A dialog is not shown on a window that is being torn down.
        if (!isFinishing()) {
            exitDialog.show();
        }
    }

    protected void showGpsDialog() {
        AppLogger.log("Dialog", "Open");
        // Keeps at most one GPS dialog on screen at a time.
        if (gpsDialog != null && gpsDialog.isShowing())
            return;

        gpsDialog = new EnableDisableDialog(this, getString(R.string.msg_gps_enable),
                getString(R.string.text_no), getString(R.string.text_yes)) {
            @Override
            public void onDisable(){
                // No is passed as the disable label, so declining closes the dialog and every
                // activity in this task.
                dismissGpsDialog();
                finishAffinity();
            }

            @Override
            public void onEnable() {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // The dialog stays up while location settings are open, so it is still showing on
                // return unless dismissGpsDialog is called.
                startActivity(viewIntent);
            }
        };
        if (!isFinishing()) {
            gpsDialog.show();
        }
    }

    protected void showInternetDialog() {
        // Same single-instance guard as the GPS dialog.
        if (internetDialog != null && internetDialog.isShowing())
            return;

        internetDialog = new EnableDisableDialog(this, getString(R.string.msg_internet_enable),
                getString(R.string.text_no), getString(R.string.text_yes)) {
            @Override
            public void onDisable(){
                dismissInternetDialog();
                finishAffinity();
            }

            @Override
            public void onEnable() {
                // Opens the general settings screen and leaves the dialog showing.
                Intent view = new Intent(Settings.ACTION_SETTINGS);
                startActivity(view);
            }
        };
        if (!isFinishing()) {
            internetDialog.show();
        }
    }

    public void showAdminAlertDialog() {
        if (adminAlertDialog != null && adminAlertDialog.isShowing())
            return;

        adminAlertDialog = new ConfirmDialog(this, getString(R.string.text_admin_alert),
                getString(R.string.msg_under_review), getString(R.string.text_email),
                getString(R.string.text_logout)) {
            @Override
            public void onNegative() {
                dismissAdminAlertDialog();
                // Passing this activity routes the logout reply to onResponse, which clears the
                // token and returns home.
                logout(BaseActivity.this);
            }

            @Override
            public void onPositive() {
                openMailApp();
            }
        };
        // Unlike the GPS and internet dialogs, this one is shown without an isFinishing check.
        adminAlertDialog.show();

    }

    public void setAdminApprovedListener(AdminApprovedReceiver.AdminApprovedListener listener) {
        // The listener is stored in a static field of the receiver, so the last activity to call
        // this replaces the previous one for the whole process.
        AdminApprovedReceiver.adminApprovedListener = listener;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.listener = listener;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be cleared and system-bar backgrounds enabled; without
            // both, setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The layout now extends under the status bar, so the toolbar is padded down by its
            // height to keep its content visible.
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * This overloads the framework setTitle with a String parameter, so String arguments reach the
     * custom title view. It also hides all three action views.
     */
    public void setTitle(String text) {
        titleView.setText(text);
        toolbarButton.setVisibility(View.GONE);
        shareIcon.setVisibility(View.GONE);
        toolbarIcon.setVisibility(View.GONE);
    }

    public void setToolbarButton(String text, View.OnClickListener listener) {
        // The icon, button and share views are used one at a time; each setter hides the other
        // two.
        toolbarIcon.setVisibility(View.GONE);
        toolbarButton.setVisibility(View.VISIBLE);
        shareIcon.setVisibility(View.GONE);
        toolbarButton.setOnClickListener(listener);
        // The background is chosen by comparing text with the localized cancel string, e.g. a
        // Cancel label gets the red selector and anything else gets orange; text must not be null.
        if (text.equals(getResources().getString(R.string.text_cancel))) {
            toolbarButton.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_round_ract_shape_red));
        } else {
            toolbarButton.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_round_rect_shape_orange));
        }
        toolbarButton.setText(text);
    }

    public void setToolbarIcon(Drawable drawable, View.OnClickListener listener) {
        toolbarButton.setVisibility(View.GONE);
        toolbarIcon.setVisibility(View.VISIBLE);
        shareIcon.setVisibility(View.GONE);
        toolbarIcon.setImageDrawable(drawable);
        toolbarIcon.setOnClickListener(listener);
    }

    public void setToolbarBackground(boolean isTransparent) {
        // Passes no theme to the colour lookup; the colour is either fully transparent or the app
        // green.
        toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                isTransparent ? android.R.color.transparent : R.color.color_app_green, null));
    }

    /**
     * Only code 8 (logout) is handled here, and an empty code 8 response only hides its dialog.
     * Other codes are ignored, so any dialog those requests opened stays up.
     */
    @Override
    public void onResponse(String response, int responseCode) {
        // A null or empty reply also counts as empty; for logout it only clears the progress
        // dialog and leaves the session token in place.
        if (TextUtils.isEmpty(response)) {
            if (responseCode == 8) AppUtils.removeProgressDialog();
            return;
        }

        if (responseCode == 8) {
            AppLogger.log("LOG_OUT", response);
            try {
                JSONObject object = new JSONObject(response);
                // A missing success key throws JSONException, which the catch turns into closing
                // the progress dialog.
                if (object.getBoolean("success")) {
                    AppUtils.removeProgressDialog();
                    AppUtils.showToast(object.getString("message"), this);
                    // The token is cleared before openHome so the next screen starts signed out.
                    prefs.setSessionToken(null);
                    openHome();
                } else {
                    AppUtils.removeProgressDialog();
                    // Only error_code is read on failure; the message field is ignored.
                    AppUtils.showErrorToast(object.getString("error_code"), this);
                }
            } catch (JSONException e) {
                AppUtils.removeProgressDialog();
                AppLogger.logException("MainDrawerActivity", e);
            }
        }
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean isAnimate, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isAnimate) {
            // The four animations are enter, exit, pop-enter and pop-exit, so Back plays the
            // mirrored slide.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        }
        if (addToBackStack)
            ft.addToBackStack(tag);

        ft.replace(R.id.contain_frame, fragment, tag);
        try {
            // commit throws IllegalStateException once state is saved; the exception is logged and
            // the transaction is dropped.
            ft.commit();
        } catch (Exception e) {
            AppLogger.logException("addFragmetnt", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setStatusBarColor(ResourcesCompat.getColor(getResources(), R.color.color_app_status_bar_green, null));

        responseParser = ResponseParser.getInstance();
        // Hands this activity to the shared parser's init on every creation.
        responseParser.init(this);
        bookingState = BookingState.getInstance();
        settingsHelper = TripData.getInstance();
        prefs = UserSession.getInstance(this);
        // A new holder per activity, unlike the singletons above.
        activityTracker = new ResendTimerHolder();
        // Applied in onCreate so layouts inflated afterward see the capped scale.
        fixFontScale(getResources().getConfiguration());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void fixFontScale(Configuration configuration) {
        // Example: a system scale of 1.3 becomes 1, and with density 2.0 scaledDensity becomes 2.0
        // instead of 2.6. Scales of 1 or less pass through unchanged, so smaller text still
        // applies.
        if (configuration.fontScale > 1) {
            // This will allows support of dynamic font size scaling up to 1.00f
            configuration.fontScale = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            // Writes the modified configuration and metrics into the base context's resources; the
            // Configuration passed in is changed in place.
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    protected void dismissGpsDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
            // Cleared so the next show call builds a fresh dialog; if the dialog is not showing,
            // nothing changes and the field is kept.
            gpsDialog = null;
        }
    }

    protected void dismissInternetDialog() {
        if (internetDialog != null && internetDialog.isShowing()) {
            internetDialog.dismiss();
            internetDialog = null;
        }
    }

    public void dismissAdminAlertDialog() {
        if (adminAlertDialog != null && adminAlertDialog.isShowing()) {
            adminAlertDialog.dismiss();
            adminAlertDialog = null;
        }
    }

    public void openMailApp() {
        String body = "Hello sir";
        // Builds a mailto URI with the admin address from the session plus a fixed subject and
        // body.
        Uri uri = Uri.parse("mailto:" + prefs.getAdminEmail() + "?" + "subject=" + "Request to Admin " + "&body=" + body);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Limits the view intent to one mail app package, so other mail clients are not offered.
        intent.setPackage("com.google.android.gm");
        // Checked first because starting an intent no activity can handle would throw
        // ActivityNotFoundException; the toast covers that case.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AppUtils.showToast(getResources().getString(R.string.msg_google_mail_app_not_installed), this);
        }
    }

    public void onAdminApproved() {
        // Stores 1 as approved, closes any review alert and moves to the main drawer.
        prefs.setApproved(1);
        dismissAdminAlertDialog();
        openMainDrawer();
    }

    public void onAdminNotApproved() {
        prefs.setApproved(0);
        // Stores 0 and shows the review alert; if one is already visible, showAdminAlertDialog
        // returns early.
        showAdminAlertDialog();
    }

    protected void fetchAppKeys(ResponseListener listener) {
        JSONObject jsonObject = new JSONObject();
        String url = "https://app.example/getappkeys";
        // Sends an empty body under request code 39; the reply goes only to the given listener,
        // not to onResponse here.
        new HttpRequest(this, url, jsonObject, 39, listener, "POST");
    }

    protected String getAppVersion() {
        // Returns null when the package lookup fails, so callers must handle a null version.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            AppLogger.logException(BaseActivity.class.getName(), nameNotFoundException);
        }
        return version;
    }

    protected Intent getAppSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI of the form package:<this app's package name>, which opens this app's
        // system details page.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name; an id of 0 means it was not found, so the
        // height stays 0 and setTransparentStatusBar adds no padding.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
