/*
 * Robolectric tests drive the rider's drawer screens against the local server that ServerRule
 * starts for each test. The four screens covered are sound settings, the referral display with its
 * share intent, contact-us links with the mail intent, and the notification list. Sound settings
 * are checked to persist across separate activity instances through UserSession. Tests that need a
 * signed-in rider call signedIn first, which registers through TestAccounts and feeds the reply to
 * ResponseParser. Screens that load data over the network are awaited with ServerRule.idleUntil
 * before any assertion.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ResponseParser;
import app.util.UserSession;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The rider's own screens opened from the drawer: settings, referral, contact us, notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Registers a rider on the server and stores the reply as the app does after registering. */
    static JSONObject signedIn(ServerRule server, Application app, String email) throws Exception {
        // The server's registration reply is the source of every expected value, such as the
        // referral code and wallet currency.
        JSONObject reply = TestAccounts.register(server, email);
        // ResponseParser has to be initialised with the application before parseProfile is called
        // on it.
        ResponseParser.getInstance().init(app);
        // A false result fails the test here rather than later as empty screens.
        assertTrue(ResponseParser.getInstance().parseProfile(reply.toString(), 2, false));
        return reply;
    }

    @Test
    public void soundSwitchesAreSavedAndReadBack() {
        // The push sound switch is shown to start checked as well, because a click toggles it and
        // it then reads unchecked.
        SettingActivity first = Robolectric.setupActivity(SettingActivity.class);
        SwitchCompat tripStatus = first.findViewById(R.id.switchTripStatusSound);
        SwitchCompat pushSound = first.findViewById(R.id.switchPushNotificationSound);
        assertTrue(tripStatus.isChecked());
        tripStatus.performClick();
        pushSound.performClick();

        // A new instance keeps no view state from the first, so its switches show only what was
        // saved; the driver-arrived switch was never clicked and keeps its checked default.
        SettingActivity again = Robolectric.setupActivity(SettingActivity.class);
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchTripStatusSound)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchDriverArrivedSound)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.switchPushNotificationSound)).isChecked());
        // Reading UserSession proves the click reached stored settings and not only the view.
        assertFalse(UserSession.getInstance(app).isTripStatusSound());
    }

    @Test
    public void referralShowsOwnCodeAndCreditAndSharesTheCode() throws Exception {
        JSONObject user = signedIn(server, app, "referral@example.com");
        String code = user.getString("referral_code");

        ReferralDisplayActivtiy activity = Robolectric.setupActivity(ReferralDisplayActivtiy.class);
        TextView credit = activity.findViewById(R.id.tvUserReferralCredit);
        // The credit comes from a server reply, so the test polls until the text is non-empty;
        // asserting straight away would race the reply.
        ServerRule.idleUntil(() -> credit.getText().length() > 0);
        // For a new account the expected text is the currency code, a space, then "0.0".
        assertEquals(user.getString("wallet_currency_code") + " 0.0", credit.getText().toString());
        assertEquals(code, ((TextView) activity.findViewById(R.id.tvUserReferralCode)).getText().toString());

        activity.findViewById(R.id.btnShareReferralCode).performClick();
        // The share button opens a chooser, and the actual ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the ending is checked, so the share wording may change, but the link must end in
        // "?Id=" followed by the rider's own code.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?Id=" + code));
    }

    @Test
    public void contactUsShowsTheAdminNumbersAndMailsTheAdmin() {
        // No server call is needed here; the values are stored before the screen is built so that
        // it can read them.
        UserSession prefs = UserSession.getInstance(app);
        prefs.setAdminEmail("admin@example.com");
        prefs.setContactUsEmail("help@example.com");
        prefs.setAdminPhone("919800000001");
        prefs.setAdminWhatsappNumber2("919800000002");

        ContactUsActivity activity = Robolectric.setupActivity(ContactUsActivity.class);
        assertEquals("https://wa.me/919800000001", ((TextView) activity.findViewById(R.id.etAdminPhoneNo)).getText().toString());
        assertEquals("https://wa.me/919800000002", ((TextView) activity.findViewById(R.id.etAdminPhoneNo2)).getText().toString());

        // A tap on the admin email row mails the admin address, not the separate contact-us
        // address that was also stored.
        activity.findViewById(R.id.etAdminEmail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("admin@example.com", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void notificationsOfTheRidersCountryAreListed() throws Exception {
        signedIn(server, app, "notes@example.com");

        NotificaticationActivity activity = Robolectric.setupActivity(NotificaticationActivity.class);
        RecyclerView list = activity.findViewById(R.id.rcvNotificationList);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // The server's data yields exactly two entries for this rider's country.
        assertEquals(2, list.getAdapter().getItemCount());
        // RecyclerView creates child views only during layout, so without measure and layout
        // getChildAt(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView message = list.getChildAt(0).findViewById(R.id.tvNotificationMsg);
        assertEquals("Scheduled rides can now be booked up to 13 days ahead.", message.getText().toString());
        // The expected time text keeps a trailing space, so a change to the date format breaks
        // this assertion.
        assertEquals("10Feb ", ((TextView) list.getChildAt(0).findViewById(R.id.tvNotificationTime)).getText().toString());
    }
}
