/*
 * Checks a vehicle plate number against a server and then lets the user close the screen, email a
 * report, or move on to choosing a parking address. The action button's label serves as the screen
 * state. btnCheck reveals the plate input and sets the label to Verify. Verify posts the plate
 * with request code 84, and onResponse then switches the label to ok or Report depending on the
 * result. Report opens an email chooser addressed to the email the server returned. A
 * LocationHelper is connected in onStart and disconnected in onStop, while GPS and connectivity
 * changes show or dismiss the base class's dialogs.
 */
package com.belnotec;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;
import com.belnotec.components.MyFontTextView;

import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;

import com.google.android.gms.common.ConnectionResult;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVehicleActivity extends BaseActivity implements LocationHelper.LocationCallback {

    private LinearLayout plateDataLayout, fareLayout;
    private MyFontEdittextView plateNumberInput;
    private MyFontButton actionButton, checkButton, parkButton;
    private MyFontTextView statusText;
    private LocationHelper locationTracker;
    private LinearLayout checkParkLayout;
    /**
     * Only index 0 is used: onResponse fills it from the server's email field, and sendReport
     * reads it as the single recipient.
     */
    private String[] emailRecipients = new String[10];

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location update triggers another location request on the helper.
        locationTracker.requestLocation();
    }

    @Override
    public void onLocationStateChanged(boolean isActive) {
        if (isActive) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    protected boolean validatePlateInput() {
        // Rejects both empty and whitespace-only input. For example, "  " trims to empty, so a
        // toast is shown and false is returned.
        if (TextUtils.isEmpty(plateNumberInput.getText()) || TextUtils.isEmpty(plateNumberInput.getText().toString().trim())) {
            AppUtils.showToast("Please enter plat number.", this);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCheck:
                plateDataLayout.setVisibility(View.VISIBLE);
                checkParkLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText("Verify");
                break;
            case R.id.btnAction:
                // The label decides the action. The comparison ignores case because onResponse
                // sets "ok" in lower case while this branch tests "Ok".
                if (actionButton.getText().toString().equalsIgnoreCase("Verify")) {
                    if (validatePlateInput()) {
                        checkPlateNumber();
                    }
                }
                else if (actionButton.getText().toString().equalsIgnoreCase("Ok")){
                  finish();
                  break;
              }
                else if (actionButton.getText().toString().equalsIgnoreCase("Report")){
                    sendReport();
                    break;
                }
                break;
            // Opens the parking-address screen with the PARK extra and closes this screen. As the
            // last case, it needs no break.
            case R.id.btnPark:
                Intent intent=new Intent(this, SelectpakingAddressActivity.class);
                intent.putExtra("PARK", "PARK");
                startActivity(intent);
                finish();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int priority) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_vehicle);
        locationTracker = new LocationHelper(this);
        locationTracker.setLocationCallback(this);

        initToolbar();
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationTracker.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationTracker.disconnect();
    }

    @Override
    public void onResponse(String response, int method) {
        if(TextUtils.isEmpty(response)) {
            // Even on an empty reply, the progress dialog opened by checkPlateNumber for code 84
            // is removed, so it does not stay on screen.
            if (method == 84) AppUtils.removeProgressDialog();
            return;
        }

        switch (method) {
            case 84:
                AppUtils.removeProgressDialog();
                AppLogger.log("CHECK_NUMBER_PLATE", response);
                try {
                    // The status view is shown and the plate input locked before parsing. A
                    // JSONException therefore still leaves the input locked, with only a log
                    // entry.
                    statusText.setVisibility(View.VISIBLE);
                    plateNumberInput.setFocusableInTouchMode(false);
                    plateNumberInput.setEnabled(false);
                    JSONObject object=new JSONObject(response);
                    // getBoolean throws if success is missing, which lands in the catch below.
                    if(object.getBoolean("success")){
                        actionButton.setText("ok");
                        statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_status_true,0);
                    }
                    else {
                        // optString returns an empty string when error_code is absent, so a
                        // missing code falls through to the Report branch.
                        if(object.optString("error_code").equals("711")){
                            actionButton.setText("ok");
                            AppUtils.showErrorDialog(object.getString("error_code"), this);
                        }
                        else {
                            // An empty string is stored if the reply has no email field, and
                            // sendReport then addresses the mail to it.
                            emailRecipients[0] = object.optString("email");
                            actionButton.setBackgroundResource(R.drawable.selector_round_ract_shape_red);
                            actionButton.setText("Report");
                            statusText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_status_false,0);
                        }
                    }

                } catch (JSONException e) {
                    AppLogger.logException(CheckVehicleActivity.class.getSimpleName(), e);
                }
                break;
        }
    }

    private void checkPlateNumber() {
        try {
            JSONObject json = new JSONObject();
            // Sends the text as the filter below already shaped it, lower-cased and without
            // spaces.
            json.accumulate("vehicle_plate_no", plateNumberInput.getText().toString());
            // The request code 84 is the value onResponse matches to route this reply; this
            // activity is passed as the listener.
            new HttpRequest(this, "https://service.example/check_number_plate", json, 84, this, "POST");
            // The dialog cannot be cancelled; onResponse removes it for code 84.
            AppUtils.showProgressDialog(this, "", false, null);
        } catch (JSONException e) {
            AppLogger.logException(CheckVehicleActivity.class.getSimpleName(), e);
        }
    }

    private void initViews() {
        plateDataLayout=(LinearLayout)findViewById(R.id.llPlatData);
        fareLayout=(LinearLayout)findViewById(R.id.llFare);
        plateNumberInput = (MyFontEdittextView) findViewById(R.id.etPlatNo);
        statusText = (MyFontTextView) findViewById(R.id.tvStatus);
        checkParkLayout = (LinearLayout) findViewById(R.id.llCheckParkBtn);
        checkButton = (MyFontButton) findViewById(R.id.btnCheck);
        checkButton.setOnClickListener(this);

        parkButton = (MyFontButton) findViewById(R.id.btnPark);
        parkButton.setOnClickListener(this);

        actionButton = (MyFontButton) findViewById(R.id.btnAction);
        actionButton.setOnClickListener(this);

        // Lower-cases the input and strips spaces
        plateNumberInput.setFilters(new InputFilter[]{new InputFilter.AllCaps() {

            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return String.valueOf(source).toLowerCase().replace(" ", "");
            }
        }
        });

        plateNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Detaching the watcher stops the setText call below from re-entering this method
                // in a loop.
                plateNumberInput.removeTextChangedListener(this);

                // The fare area's background shows whether the input holds non-blank text.
                if(!TextUtils.isEmpty(plateNumberInput.getText()) && !TextUtils.isEmpty(plateNumberInput.getText().toString().trim())){
                    fareLayout.setBackgroundResource(R.drawable.selector_rect_light_yellow);
                }else{
                    fareLayout.setBackgroundResource(R.drawable.selector_round_rect_for_pikup);
                }
                // Resetting the text passes it through the input filter again, and setText moves
                // the cursor to the start, so the next line returns it to the end.
                plateNumberInput.setText(charSequence);
                plateNumberInput.setSelection(plateNumberInput.getText().length());
                plateNumberInput.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private void sendReport() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        String plaet_none=plateNumberInput.getText().toString();

        // The location line is added only when the inherited settingsHelper has a current
        // position; otherwise that line is empty. The body goes on with the plate, the app name,
        // the time with the user's name and phone from prefs, and the device model and Android
        // release.
        String txt =(settingsHelper!=null && settingsHelper.getCurrentLatLng()!=null?"Lat="+settingsHelper.getCurrentLatLng().latitude+", Lan="+settingsHelper.getCurrentLatLng().longitude: "")+"\n" +
                "Plat no="+plaet_none + "\n" +
                getString(R.string.app_name) + "\n"
                + responseParser.dateFormat.format(new Date())+ prefs.getFirstName()+" "+prefs.getLastName()+" "+prefs.getContactNumber() +"\n" +
                Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
        intent.putExtra(Intent.EXTRA_TEXT, txt);

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailRecipients[0]});
        try {
            // If no app can handle the chooser, the catch shows a toast instead of crashing.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
