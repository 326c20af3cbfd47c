/*
 * Part of the play-services-auth stand-in (com.google.android.gms.auth.api.signin): the sign-in
 * screen. It has no window; it returns RESULT_OK with the first Google account (type "com.google")
 * the device holds, or RESULT_CANCELED when it holds none.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeviceAccountSignInActivity extends Activity {

    public static final String EXTRA_ACCOUNT = "com.google.android.gms.auth.api.signin.ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, accounts[0].name));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
