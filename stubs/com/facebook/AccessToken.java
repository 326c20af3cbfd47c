/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken): the token LoginManager
 * hands out for the Facebook account held on the device.
 */
package com.facebook;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final String accountName;

    public AccessToken(String token, String userId, String accountName) {
        this.token = token;
        this.userId = userId;
        this.accountName = accountName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The device account (an e-mail address) the token was issued for. */
    String getAccountName() {
        return accountName;
    }
}
