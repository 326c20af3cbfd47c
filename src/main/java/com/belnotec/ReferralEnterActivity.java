/*
 * Asks the user to enter a referral code or skip it, then applies the choice through one POST with
 * request code 16 and moves on to payment when the server accepts it. onCreate keeps the session
 * token in userToken and clears the pending token in prefs. handleApplyResponse writes userToken
 * back as the pending token only after a successful reply, together with the is_referral flag. A
 * rejected code shows the invalid-code layout instead. A back press opens the exit dialog rather
 * than leaving the screen.
 */
package com.belnotec;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralEnterActivity extends BaseActivity {

    private MyFontButton skipButton, submitButton;
    private MyFontEdittextView referralCodeInput;
    private LinearLayout invalidReferralLayout;
    private String userToken;

    /**
     * isSkip is 1 for skip and 0 for submit; a skip sends the user's own referral code from prefs
     * in place of the typed text. The progress dialog is shown only after the request was built
     * without a JSON error.
     */
    private void submitReferralCode(int isSkip) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", userToken);
            jsonObject.accumulate("referral_code", isSkip == 1 ? prefs.getReferralCode() : referralCodeInput.getText().toString());

            jsonObject.accumulate("is_skip", isSkip);
            new HttpRequest(this, "https://service.example/apply_referral_code", jsonObject, 16, this, "POST");
            AppUtils.showProgressDialog(this,getResources().getString(R.string.msg_waiting_for_apply_referral),false,null);
        }
        catch (JSONException e){
            AppLogger.logException("ReferralEnterActivity", e);
        }
    }

    private void handleApplyResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success the dialog is removed before the server message is shown and before
            // openPayment runs; when success is false the user stays here and sees the
            // invalid-code notice.
            if (jsonObject.getBoolean("success")) {
                prefs.setPendingToken(userToken);
                prefs.setIsReferral(jsonObject.getInt("is_referral"));
                AppUtils.removeProgressDialog();
                AppUtils.showAlertDialog(jsonObject.getString("message"), this);
                openPayment();

            } else {
                AppUtils.removeProgressDialog();
                setInvalidLayoutVisible(true);
            }
        }
        catch (JSONException e){
            AppLogger.logException("ReferralEnterActivity",e);
            AppUtils.removeProgressDialog();
        }
    }

    private void setInvalidLayoutVisible(boolean isVisible) {
        invalidReferralLayout.setVisibility(isVisible?View.VISIBLE:View.GONE);
    }

    /**
     * Left empty, so toolbar navigation does nothing on this screen.
     */
    @Override
    public void onNavigationClick() {

    }

    /**
     * True for any non-empty text, including text made only of spaces; whether the code is valid
     * is decided by the server.
     */
    protected boolean isReferralCodeEntered(){
        return !TextUtils.isEmpty(referralCodeInput.getText().toString());
    }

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
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        switch (requestCode) {
            case 16:
                AppLogger.log("APPLY_REFERRAL_COD", response);
                handleApplyResponse(response);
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
        showExitDialog(this);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Starts at 0 so the submit branch sends a normal apply request.
        int isSkip = 0;
        switch (id) {
            case R.id.btnReferralSkip:
                isSkip = 1;
                submitReferralCode(isSkip);
                break;
            case R.id.btnReferralSubmit:
                // With an empty field the submit button does nothing and shows no message.
                if(isReferralCodeEntered()) {
                    submitReferralCode(isSkip);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_enter);
        invalidReferralLayout = (LinearLayout) findViewById(R.id.llInvalidReferral);
        referralCodeInput = (MyFontEdittextView) findViewById(R.id.etReferralCode);
        skipButton = (MyFontButton) findViewById(R.id.btnReferralSkip);
        submitButton = (MyFontButton) findViewById(R.id.btnReferralSubmit);
        skipButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        setInvalidLayoutVisible(false);
        // Read before the pending token is cleared, so the reply handler can restore it.
        userToken = prefs.getSessionToken();
        prefs.setPendingToken(null);
        // A saved referral code is filled into the field in advance.
        if(!TextUtils.isEmpty(prefs.getSavedReferralCode())){
            referralCodeInput.setText(prefs.getSavedReferralCode());
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }



}
