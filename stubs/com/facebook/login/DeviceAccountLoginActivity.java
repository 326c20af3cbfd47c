/*
 * Part of the Facebook SDK stand-in (com.facebook.login): the login screen. It has no window; it
 * returns RESULT_OK with the first Facebook account (type "com.facebook.auth.login") the device
 * holds, or RESULT_CANCELED when it holds none.
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeviceAccountLoginActivity extends Activity {

    static final String EXTRA_ACCOUNT = "com.facebook.login.ACCOUNT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.facebook.auth.login");
        if (accounts.length > 0) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, accounts[0].name));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
