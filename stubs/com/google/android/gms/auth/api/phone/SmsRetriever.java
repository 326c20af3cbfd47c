/*
 * Stand-in for play-services-auth-api-phone's SmsRetriever (com.google.android.gms.auth.api.phone):
 * there are no Play services here to watch incoming SMS, so starting the retriever succeeds at
 * once and the SMS_RETRIEVED broadcast (EXTRA_STATUS, EXTRA_SMS_MESSAGE) comes from whoever plays
 * the SMS, e.g. a test sending it with the text the server put in its outbox.
 */
package com.google.android.gms.auth.api.phone;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SmsRetriever {

    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context) {
            @Override
            public Task<Void> startSmsRetriever() {
                return Tasks.forResult(null);
            }
        };
    }

    public static SmsRetrieverClient getClient(Activity activity) {
        return getClient((Context) activity);
    }
}
