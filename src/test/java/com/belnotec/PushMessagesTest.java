/*
 * Tests the push and broadcast entry points by feeding them the way the platform would. A
 * RemoteMessage carrying a "message" code is passed to a fresh FcmMessagingService, and the test
 * checks the local broadcast, notification, dialog or approval flag that results. After each push
 * the main looper is idled, so that posted broadcasts, dialogs and started activities exist before
 * the assertions run. The remaining tests cover uploading a new device token for a signed-in user
 * and storing the install referrer from its broadcast.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import app.util.UserSession;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each push builds a new service, so no state is carried between calls on the same instance;
     * the code sits under the "message" data key, the only key set.
     */
    private void push(String code) {
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("rider@fcm").addData("message", code).build());
    }

    @Test
    public void eachTripCodeReachesTheActionItsScreenListensFor() {
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PROVIDER_STARTED", "ACCEPTED", "PROVIDER_ARRIVED", "TRIP_START", "TRIP_END",
                "TRIP_CANCEL_BY_PROVIDER", "NO_PROVIDER_FOUND", "WAITING_FOR_TIP"}) {
            // Each action is registered with the "oohaa.client." prefix; the receiver strips the
            // prefix so the list holds bare names to compare.
            filter.addAction("oohaa.client." + action);
        }
        // LocalBroadcastManager delivers through the main looper, which is why the looper is idled
        // before the list is read.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring("oohaa.client.".length()));
            }
        }, filter);
        // The received list must match this order one to one: the first pushed code, "203", must
        // give ACCEPTED and the second, "200", PROVIDER_STARTED.
        for (String code : new String[] {"203", "200", "204", "206", "209", "214", "213", "240"}) {
            push(code);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ACCEPTED", "PROVIDER_STARTED", "PROVIDER_ARRIVED", "TRIP_START", "TRIP_END",
                "TRIP_CANCEL_BY_PROVIDER", "NO_PROVIDER_FOUND", "WAITING_FOR_TIP"), received);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Besides its broadcast, code 213 also posts a notification under id 2688 whose content
        // text is the push_message_213 string.
        assertEquals(context.getString(R.string.push_message_213),
                shadowOf(shadowOf(manager).getNotification(2688)).getContentText().toString());
    }

    @Test
    public void declinedShowsTheAdminDialogAndApprovedLetsTheUserOn() {
        // MainActivity has to be running so that the code 216 push has a screen to show its dialog
        // on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        push("216");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.msg_under_review),
                ((android.widget.TextView) dialog.findViewById(R.id.tvDialogMessage)).getText().toString());
        // After the decline the stored approval flag reads 0.
        assertEquals(0, UserSession.getInstance(main).getIsApproved());

        push("215");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Code 215 sets the approval flag to 1 and makes MainActivity start MainDrawerActivity.
        assertEquals(1, UserSession.getInstance(main).getIsApproved());
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDeviceTokenIsStoredAndSentWhenSignedIn() throws Exception {
        JSONObject user = TestAccounts.register(server, "rider@example.com");
        UserSession prefs = UserSession.getInstance(context);
        // The user id and session token are stored first so the service treats the user as signed
        // in and sends the token to the server.
        prefs.setUserId(user.getString("user_id"));
        prefs.setSessionToken(user.getString("token"));
        FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);
        service.onNewToken("device-token-1");
        assertEquals("device-token-1", prefs.getDeviceToken());
        // The upload finishes asynchronously, and the only visible proof of it is this toast, so
        // the test polls for it.
        ServerRule.idleUntil(() -> "Device token updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void installReferrerBroadcastStoresTheReferrer() {
        // Setting the package addresses the broadcast to this app's own receiver.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        intent.putExtra("referrer", "utm_source=friend");
        context.sendBroadcast(intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The value is read straight from the "belnotec_user" preferences under
        // "install_referrer", bypassing UserSession.
        assertEquals("utm_source=friend", context.getSharedPreferences("belnotec_user", Context.MODE_PRIVATE).getString("install_referrer", null));
    }
}
