/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager). Logging in opens
 * DeviceAccountLoginActivity, which answers with the Facebook account the device holds; the result
 * comes back through the caller's CallbackManager as onSuccess (a token for that account) or
 * onCancel (no account).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    /** Request code of the login screen. */
    static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> deliver(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, DeviceAccountLoginActivity.class), LOGIN_REQUEST_CODE);
    }

    /** Tokens are not kept between logins, so there is nothing to clear. */
    public void logOut() {
    }

    private static void deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String account = data == null ? null : data.getStringExtra(DeviceAccountLoginActivity.EXTRA_ACCOUNT);
        if (resultCode != Activity.RESULT_OK || account == null) {
            callback.onCancel();
            return;
        }
        String userId = Long.toUnsignedString(UUID.nameUUIDFromBytes(
                ("facebook:" + account).getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
        callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), userId, account)));
    }
}
