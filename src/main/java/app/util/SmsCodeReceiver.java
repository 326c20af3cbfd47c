package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS the SMS Retriever hands over (SMS_RETRIEVED) and passes on the verification
 * code it carries: the first run of 4 to 8 digits in the message.
 */
public abstract class SmsCodeReceiver extends BroadcastReceiver {
    private static final Pattern CODE = Pattern.compile("\\b(\\d{4,8})\\b");

    public abstract void onCodeReceived(String code);

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            return;
        }
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, "");
        Matcher matcher = CODE.matcher(message);
        if (matcher.find()) {
            onCodeReceived(matcher.group(1));
        }
    }
}
