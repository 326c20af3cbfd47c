/*
 * Shows three sound settings as switches backed by prefs, along with the app version. onCreate
 * attaches this activity as the switches' change listener and then sets each switch from its
 * stored value. onCheckedChanged writes each change straight back to the matching pref. Network
 * replies and clicks are ignored here.
 */
package com.belnotec;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.belnotec.components.MyFontTextView;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private MyFontTextView versionText;
    /**
     * Package-private; onCheckedChanged matches each switch to its pref by view id.
     */
    SwitchCompat tripStatusSwitch,driverArrivedSwitch,pushNotificationSwitch;

    @Override
    public void onNavigationClick() {
        onBackPressed();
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

    /**
     * Empty, because this class sends no requests of its own.
     */
    @Override
    public void onResponse(String response, int requestCode) {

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

    /**
     * Plays a left-in, right-out slide after closing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each case stores isChecked as it is, so after a change the pref matches the switch; any
        // other id is ignored.
        switch (buttonView.getId()){
            case R.id.switchTripStatusSound:
                if(isChecked){
                    prefs.setTripStatusSound(true);
                }
                else{
                    prefs.setTripStatusSound(false);
                }
                break;
            case R.id.switchDriverArrivedSound:
                if(isChecked){
                    prefs.setDriverArrivedSound(true);
                }
                else{
                    prefs.setDriverArrivedSound(false);
                }
                break;
            case R.id.switchPushNotificationSound:
                if(isChecked){
                    prefs.setPushNotificationSound(true);
                }
                else{
                    prefs.setPushNotificationSound(false);
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initToolbar();
        setTitle(getResources().getString(R.string.text_settings));
        versionText = (MyFontTextView) findViewById(R.id.tvVersion);
        tripStatusSwitch = (SwitchCompat) findViewById(R.id.switchTripStatusSound);
        driverArrivedSwitch = (SwitchCompat) findViewById(R.id.switchDriverArrivedSound);
        pushNotificationSwitch = (SwitchCompat) findViewById(R.id.switchPushNotificationSound);
        // Listeners are attached before the first setChecked calls, so a setChecked that changes
        // the state fires onCheckedChanged, which writes back the same value just read from prefs.
        pushNotificationSwitch.setOnCheckedChangeListener(this);
        driverArrivedSwitch.setOnCheckedChangeListener(this);
        tripStatusSwitch.setOnCheckedChangeListener(this);
        tripStatusSwitch.setChecked(prefs.isTripStatusSound());
        driverArrivedSwitch.setChecked(prefs.isDriverArrivedSound());
        pushNotificationSwitch.setChecked(prefs.isPushNotificationSound());

        // getAppVersion comes from the base class; the text is set once and not refreshed.
        versionText.setText(getAppVersion());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume so approval and connectivity dialogs can show while this
        // screen is in front.
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }



}
