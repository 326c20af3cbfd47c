/*
 * Receives push messages whose data "message" value is a status code, turns known codes into a
 * localized notification plus a broadcast, and reports refreshed device tokens to the server.
 * onMessageReceived passes the code to handlePushMessage. Known codes take their text from a
 * string resource named push_message_<code>, while unknown values are shown as they are. Most
 * codes use the local broadcast manager, which onMessageReceived sets before dispatch; two codes
 * use a system-wide broadcast and one ends the session. onNewToken stores the token and, when a
 * session exists, posts it, and onResponse shows the reply as a toast.
 */
package com.belnotec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.UserSession;

import app.network.ResponseListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessagingService extends FirebaseMessagingService implements ResponseListener {

    /**
     * Set only in onNewToken, so sendDeviceToken depends on that call having run first.
     */
    private UserSession preferences;
    /**
     * Set at the start of each onMessageReceived, before broadcastAction uses it.
     */
    private LocalBroadcastManager localBroadcastManager;

    private void handlePushMessage(String message) {
        switch (message) {
            case "200":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.PROVIDER_STARTED");
                break;
            case "203":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.ACCEPTED");
                break;
            case "204":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.PROVIDER_ARRIVED");
                break;
            case "206":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.TRIP_START");
                break;
            case "209":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.TRIP_END");
                break;
            case "214":
                showNotification(getPushMessageText(message));
                broadcastAction("oohaa.client.TRIP_CANCEL_BY_PROVIDER");
                break;
            // 213 broadcasts before it notifies, and 240 below only broadcasts, with no
            // notification.
            case "213":
                broadcastAction("oohaa.client.NO_PROVIDER_FOUND");
                String msg = getPushMessageText(message);
                showNotification(msg);
                break;
            case "240":
                broadcastAction("oohaa.client.WAITING_FOR_TIP");
                break;
            // 216 and 215 use the system-wide sendBroadcast, so receivers registered outside
            // LocalBroadcastManager get them.
            case "216":
                showNotification(getPushMessageText(message));
                sendBroadcastAction("oohaa.client.CLIENT_DECLINE");
                break;
            case "215":
                showNotification(getPushMessageText(message));
                sendBroadcastAction("oohaa.client.CLIENT_APPROVED");
                break;
            // 220 notifies, then clears the session and restarts at MainActivity.
            case "220":
                showNotification(getPushMessageText(message));
                logoutAndRestart();
                break;
            // Unknown values become the notification text word for word.
            default:
                showNotification(message);
                break;
        }
    }

    /**
     * The parameter holds the new token passed from onNewToken. The reply comes back under code 35
     * to onResponse.
     */
    private void sendDeviceToken(String oldToken) {
        JSONObject object = new JSONObject();
        try {
            object.accumulate("token", preferences.getSessionToken());
            object.accumulate("provider_id", preferences.getUserId());
            object.accumulate("device_token", oldToken);
            new HttpRequest(this, "https://api.example/updateuserdevicetoken", object, 35, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("FCM Token Refresh", e);
        }
    }

    /**
     * Code "203" gives the name "push_message_203", which is looked up at runtime. getIdentifier
     * returns 0 when no such resource exists, and getString(0) then throws
     * Resources.NotFoundException.
     */
    private String getPushMessageText(String code) {
        String name = "push_message_" + code;
        int resID = getResources().getIdentifier(name, "string", getPackageName());
        return getResources().getString(resID);
    }

    private int getNotificationIcon() {
        // Lollipop and later use the status-bar icon; earlier versions use the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_belnotec : R.mipmap.ic_launcher;
    }

    private void broadcastAction(String action) {
        Intent intent = new Intent(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void showNotification(String message) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id means each new notification replaces the last one instead of stacking.
        int mNotificationId = 2688;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            // Creating a channel whose id already exists is allowed and keeps its existing
            // settings, so this runs on every notification.
            NotificationChannel channel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        int requestCode = 0;
        Intent notificationIntent = new Intent(getApplicationContext(), MainDrawerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The back stack comes from MainDrawerActivity's declared parents. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its extras.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainDrawerActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_MAX)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(getResources().getString(R.string.app_name)))
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_01");
        }

        // Sound and lights are added only when the user's push-sound setting is on.
        if (UserSession.getInstance(this).isPushNotificationSound()) {
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        }
        Notification notification = builder.build();
        mNotificationManager.notify(mNotificationId, notification);
    }

    @Override
    public void onResponse(String response, int serviceCode) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.showToast(jsonObject.getString("message"), this);
            } else {
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("FCM Token Refresh", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only a non-empty "message" value is handled; the sender and full data are only logged.
        if (remoteMessage != null) {
            String from = remoteMessage.getFrom();
            AppLogger.log("FcmMessagingService", "From:" + from);
            Map<String, String> data = remoteMessage.getData();
            AppLogger.log("FcmMessagingService", "Data:" + data);
            String message = data.get("message");
            if (message != null && !message.isEmpty()) {
                handlePushMessage(message);
            }
        }
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        preferences = UserSession.getInstance(this);
        AppLogger.log("FCM Token Refresh", "device token refreshed");
        preferences.putDeviceToken(newToken);
        // The token is always stored, but it is posted only while a session token exists.
        if (preferences.getSessionToken() != null) {
            sendDeviceToken(newToken);
        }
    }

    /**
     * Clears the session token, then starts MainActivity in a fresh task that replaces every
     * existing activity.
     */
    public void logoutAndRestart() {
        UserSession.getInstance(this).setSessionToken(null);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
