/*
 * Start screen that shows register and sign-in links, checks Google Play services, shows a
 * one-time autostart prompt on Xiaomi devices, and displays the app version. onCreate runs the
 * Play services check before the Xiaomi prompt. A Play services problem that the user can't
 * resolve finishes the activity. Server responses are ignored here.
 */
package com.belnotec;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.belnotec.components.MyFontTextView;

import app.dialogs.EnableDisableDialog;

import app.util.AppLogger;

import com.google.android.gms.common.GoogleApiAvailability;

public class MainActivity extends BaseActivity {

    private MyFontTextView registerText;
    private MyFontTextView tagline;
    private MyFontTextView versionText;

    /**
     * Shown only when the manufacturer is exactly "Xiaomi" and the stored flag is set. The flag is
     * cleared as soon as the dialog shows, so later launches skip it even if the user never taps
     * it.
     */
    private void checkXiaomiAutostart(boolean isShowing) {
        if (TextUtils.equals(Build.MANUFACTURER, "Xiaomi") && isShowing) {
            Dialog dialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_enable_notification_permission), getString(R.string.text_done), getString(R.string.text_done)) {
                @Override
                public void onDisable() {
                    // DO Nothing;
                }

                @Override
                public void onEnable() {
                    dismiss();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    startActivity(intent);
                }
            };
            // Both labels are "done", and hiding the disable button leaves one action, which opens
            // the MIUI autostart settings screen.
            dialog.findViewById(R.id.btnDisable).setVisibility(View.GONE);
            dialog.show();
            prefs.putShowAutoStartDialog(false);
        }
    }

    /**
     * A nonzero status either shows googleApiAvailability's dialog under request code 12 or, when
     * isUserResolvableError(status) is false, finishes this activity.
     */
    private void checkPlayServices() {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 12;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        // 0 means Google Play services are available
        if (status != 0) {
            if (googleApiAvailability.isUserResolvableError(status)) {
                googleApiAvailability.getErrorDialog(this, status, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AppLogger.log("Google Paly Service", "This device is not supported.");
                finish();
            }
        }
    }

    @Override
    public void onNavigationClick() {
        // DO Nothing;
    }

    @Override
    public void onLocationStateChanged(boolean isEnabled) {
        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int type) {
        // DO Nothing;
    }

    @Override
    public void onConnectivityChanged(boolean state) {
        if (state) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Only the register and sign-in text views register this listener.
        int id = v.getId();
        switch (id) {
            case R.id.tvRegister:
                openRegister();
                break;
            case R.id.tvSingIn:
                openSignIn();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        versionText = (MyFontTextView) findViewById(R.id.tvVersion);
        // The field named tagline holds the sign-in text view tvSingIn.
        tagline = (MyFontTextView) findViewById(R.id.tvSingIn);
        registerText = (MyFontTextView) findViewById(R.id.tvRegister);
        registerText.setOnClickListener(this);
        tagline.setOnClickListener(this);
        checkPlayServices();
        checkXiaomiAutostart(prefs.isShowAutoStartDialog());
        // The first "%s" is filled with "", so the result is text_version, a space, then the app
        // version; "Version" and "2.1" give "Version 2.1".
        String version = String.format("%s%s %s", "", getResources().getString(R.string.text_version), getAppVersion());
        versionText.setText(version);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both listeners are registered again on every resume.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }
}
