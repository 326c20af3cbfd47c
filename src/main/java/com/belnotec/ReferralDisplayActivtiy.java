/*
 * Shows the signed-in user's referral code and referral credit, and lets the user share a link
 * built from the code. onCreate fills in the code from prefs at once and starts the credit
 * request. The credit text is filled in later, when onResponse gets the reply for request code 36.
 * The share button goes through onClick to an Android share chooser. The other overrides answer
 * base-class callbacks: GPS and connectivity changes show or dismiss the matching dialogs, and
 * back navigation adds a slide animation.
 */
package com.belnotec;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.model.BookingState;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralDisplayActivtiy extends BaseActivity {


    /**
     * The credit view keeps its layout text until a successful credit reply arrives.
     */
    private MyFontTextView referralCodeText, referralCreditText;
    private MyFontButton shareButton;

    /**
     * Sends the user id and token under request code 36, and the reply is handled in onResponse.
     * The progress dialog shown here is hidden in onResponse.
     */
    private void loadReferralCredit() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://service.example/getuser_referalcredit", jsonObject, 36, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("ReferralDisplayActivity",e);
        }
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading),false,null);

    }

    /**
     * Builds a plain-text ACTION_SEND intent whose body is the share link with the referral code
     * from prefs appended as the Id parameter, then lets the user pick the target app through a
     * chooser; the body begins with a space.
     */
    private void shareReferralCode() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String shareBody = " https://service.example/user?Id=" + prefs.getReferralCode();
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.text_referral_share_with_)));
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();

    }

    /**
     * Shows the GPS dialog while location is off and dismisses it once location is back on.
     */
    @Override
    public void onLocationStateChanged(boolean isLocationEnabled) {
        if (isLocationEnabled) {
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
    public void onResponse(String response, int requestCode) {
        // Empty replies only hide the progress dialog, so nothing below runs for them.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }

        // Only request code 36 is handled; a reply for any other code is ignored and leaves the
        // dialog as it is.
        switch (requestCode) {
            case 36:
                AppLogger.log("GET_USER_REFERRAL_CREDIT", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The credit is shown as the currency and the amount joined by one space, for
                    // example "X" and "5" give "X 5". The dialog is hidden whether success is true
                    // or false, and also when parsing throws.
                    if (jsonObject.getBoolean("success")) {
                        referralCreditText.setText(jsonObject.getString("currency") + " " + jsonObject.getString("referral_credit"));
                    }
                    AppUtils.removeProgressDialog();
                }
                catch (JSONException e){
                    AppLogger.logException("ReferralDisplayActivity",e);
                    AppUtils.removeProgressDialog();
                }

                break;

        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the closing screen slides out to the right while the
        // previous one slides in from the left.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // The share button is the only view this activity registers for clicks.
            case R.id.btnShareReferralCode:
                shareReferralCode();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_display);
        BookingState.getInstance();
        // Started before the views are looked up; the credit view is used only when the reply is
        // handled in onResponse.
        loadReferralCredit();
        initToolbar();
        setTitle(getResources().getString(R.string.text_referral));
        referralCodeText = (MyFontTextView) findViewById(R.id.tvUserReferralCode);
        referralCreditText = (MyFontTextView) findViewById(R.id.tvUserReferralCredit);
        shareButton = (MyFontButton) findViewById(R.id.btnShareReferralCode);
        shareButton.setOnClickListener(this);
        // The code is shown straight from prefs, with no network call.
        referralCodeText.setText(prefs.getReferralCode());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered in onResume, so approval and connectivity callbacks reach this
        // screen each time it returns to the foreground.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }



}
