/*
 * Stand-in for play-services-auth-api-phone's SmsRetrieverClient (see SmsRetriever): the client
 * that starts listening for the verification SMS.
 */
package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public abstract class SmsRetrieverClient {
    protected SmsRetrieverClient(Context context) {
    }

    public abstract Task<Void> startSmsRetriever();
}
