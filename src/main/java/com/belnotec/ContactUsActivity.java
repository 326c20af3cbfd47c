/*
 * Shows the help-line details (admin and contact emails, two admin phone entries) read from the
 * inherited prefs. Tapping either email entry opens an email composer addressed to that entry's
 * text. onCreate looks up the views, registers click listeners on the two email views only, and
 * then fills every field through populateContactInfo.
 */
package com.belnotec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.belnotec.components.MyFontTextView;

public class ContactUsActivity extends BaseActivity {

    private MyFontTextView adminEmailText, adminPhoneText;
    private MyFontTextView contactEmailText;
    private MyFontTextView thankYouText;
    private MyFontTextView adminPhone2Text;

    @Override
    public void onNavigationClick() {
        onBackPressed();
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
    public void onAdminApproved() {
        super.onAdminApproved();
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
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.etContactUsEmail:
                sendEmail(contactEmailText.getText().toString());
                break;
            case R.id.etAdminEmail:
                sendEmail(adminEmailText.getText().toString());
                break;
        }
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email apps. Subject and body are fixed
     * strings.
     */
    private void sendEmail(String email) {

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        intent.putExtra(Intent.EXTRA_TEXT, "Body");
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        initToolbar();
        setTitle(getResources().getString(R.string.text_help_line));
        adminEmailText = (com.belnotec.components.MyFontTextView) findViewById(R.id.etAdminEmail);
        thankYouText = (com.belnotec.components.MyFontTextView) findViewById(R.id.tvThankYouFor);
        adminPhoneText = (com.belnotec.components.MyFontTextView) findViewById(R.id.etAdminPhoneNo);
        contactEmailText = (com.belnotec.components.MyFontTextView) findViewById(R.id.etContactUsEmail);
        adminPhoneText = (com.belnotec.components.MyFontTextView) findViewById(R.id.etAdminPhoneNo);
        adminPhone2Text = (com.belnotec.components.MyFontTextView) findViewById(R.id.etAdminPhoneNo2);

        adminEmailText.setOnClickListener(this);
        contactEmailText.setOnClickListener(this);

        // Inserts the app name into the thank-you string resource.
        thankYouText.setText(getString(R.string.text_thank_you_for_choosing, getString(R.string.app_name)));
        populateContactInfo();
    }

    private void populateContactInfo() {
        // Values come straight from stored preferences, so the screen shows whatever was last
        // saved there.
        adminEmailText.setText(prefs.getAdminEmail());
        contactEmailText.setText(prefs.getContactUsEmail());
        // The phone entries are shown as link text made from a fixed prefix plus the stored
        // number. Nothing here opens them, since these views have no click listener.
        adminPhoneText.setText("https://wa.me/"+prefs.getAdminPhone());
        adminPhone2Text.setText("https://wa.me/"+prefs.getAdminPhone2());
    }
}
