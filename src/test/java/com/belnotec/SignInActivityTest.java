/*
 * Tests SignInActivity against the local server and holds the helpers that the other screen tests
 * import: shown, nextScreen, awaitNextScreen and deviceInIndia. One test signs in with a wrong
 * then a right password, and another resets the password through VerifyAccountDialog. The third
 * signs in with a Facebook account, then supplies a phone number in VerifyNumberDialog and the SMS
 * code in VerifyDetailDialog. A successful sign-in is judged by the next app screen started and a
 * non-empty session token.
 */
package com.belnotec;

import static com.belnotec.AccountTestData.EMAIL;
import static com.belnotec.AccountTestData.PASSWORD;
import static com.belnotec.AccountTestData.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.dialogs.VerifyAccountDialog;
import app.dialogs.VerifyDetailDialog;
import app.dialogs.VerifyNumberDialog;
import app.util.UserSession;

import com.facebook.login.DeviceAccountLoginActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The newest showing dialog of that type, else null. */
    static <T extends Dialog> T shown(Class<T> type) {
        // ShadowDialog lists dialogs in the order they were shown, so scanning from the end finds
        // the newest; dismissed ones fail isShowing and are skipped.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        return null;
    }

    /** The next app screen the activity started (permission requests and stand-ins' screens skipped), else null. */
    static String nextScreen(android.app.Activity activity) {
        Intent next;
        do {
            // Each call removes one started intent from the shadow's queue, so intents skipped
            // here are gone for any later call.
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().startsWith("com.belnotec.")));
        return next == null ? null : next.getComponent().getClassName();
    }

    static String awaitNextScreen(android.app.Activity activity) {
        // A one-element array holds the result because a lambda cannot assign a local; the name
        // must be kept from the poll that found it, since nextScreen consumes the intent.
        String[] found = new String[1];
        ServerRule.idleUntil(() -> (found[0] = nextScreen(activity)) != null);
        return found[0];
    }

    /** Location allowed and the device in Ahmedabad. */
    static void deviceInIndia(Application app) {
        // The location permissions are granted before the position is simulated so the app is
        // allowed to read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.0225);
        here.setLongitude(72.5714);
        // The fix carries the current time, as a live reading would.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void signInWithEmailAndPassword() throws Exception {
        AccountTestData.registerUser(server);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        View screen = signIn.getWindow().getDecorView();
        type(screen, R.id.etSignInEmail, EMAIL);
        type(screen, R.id.etSignInPassword, "wrong-password");
        // The terms box is ticked once and stays ticked for both attempts.
        signIn.findViewById(R.id.cbTerms).performClick();
        signIn.findViewById(R.id.btnSignIn).performClick();
        String wrongPassword = app.getString(R.string.error_code_402);
        // A wrong password ends in the error_code_402 toast, and the assertion below confirms that
        // no screen was started.
        ServerRule.idleUntil(() -> wrongPassword.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, nextScreen(signIn));

        type(screen, R.id.etSignInPassword, PASSWORD);
        signIn.findViewById(R.id.btnSignIn).performClick();
        // a new user of a country with referrals goes to the referral screen
        assertEquals(ReferralEnterActivity.class.getName(), awaitNextScreen(signIn));
        assertFalse(TextUtils.isEmpty(UserSession.getInstance(app).getSessionToken()));
    }

    @Test
    public void forgotPasswordSendsTheEmailAndShowsTheReply() throws Exception {
        AccountTestData.registerUser(server);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tvForgotPassword).performClick();
        VerifyAccountDialog dialog = shown(VerifyAccountDialog.class);
        // Despite its name, passwordField takes the email in this dialog, and a tap on
        // ivEnablePassword submits it.
        dialog.passwordField.setText(EMAIL);
        dialog.findViewById(R.id.ivEnablePassword).performClick();
        ServerRule.idleUntil(() -> ("A new password has been sent to " + EMAIL).equals(ShadowToast.getTextOfLatestToast()));
        // A successful reset closes the dialog, and the server's outbox holds an email with the
        // new password.
        assertFalse(dialog.isShowing());
        assertTrue(AccountTestData.lastMessage(server, "email").startsWith("Your new password is "));
    }

    @Test
    public void facebookSignInAsksPhoneAndCodeThenSignsIn() throws Exception {
        AccountTestData.registerUser(server);
        deviceInIndia(app);
        // An account of type "com.facebook.auth.login" is what the login activity below can return
        // to the screen.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.facebook.auth.login"));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();

        signIn.findViewById(R.id.ivLoginFacebook).performClick();
        ShadowActivity.IntentForResult login = shadowOf(signIn).getNextStartedActivityForResult();
        DeviceAccountLoginActivity account = Robolectric.buildActivity(DeviceAccountLoginActivity.class, login.intent).setup().get();
        shadowOf(signIn).receiveResult(login.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        EditText email = signIn.findViewById(R.id.etSignInEmail);
        ServerRule.idleUntil(() -> EMAIL.equals(email.getText().toString()));
        // The email comes from the account and is locked, and the password field is hidden because
        // none is needed.
        assertFalse(email.isEnabled());
        assertEquals(View.GONE, signIn.findViewById(R.id.etSignInPassword).getVisibility());

        // unknown Facebook id: the server asks for the phone, preselected with the device's country
        signIn.findViewById(R.id.btnSignIn).performClick();
        // the country is looked up from the device's position while the dialog may already show
        ServerRule.idleUntil(() -> shown(VerifyNumberDialog.class) != null && ((TextView) shown(VerifyNumberDialog.class)
                .findViewById(R.id.tvCountryCode)).length() > 0);
        // The country shown comes from the device's position set by deviceInIndia, and it is read
        // only after the text is filled in.
        VerifyNumberDialog number = shown(VerifyNumberDialog.class);
        assertEquals("+91", ((TextView) number.findViewById(R.id.tvCountryCode)).getText().toString());
        // a pasted number keeps only its local part, whether it carries +1 or the chosen code
        EditText phone = number.findViewById(R.id.etContactNumber);
        // "+1" is removed from the pasted number, leaving "98765432".
        phone.setText("+198765432");
        assertEquals("98765432", phone.getText().toString());
        // The chosen code "+91" is removed as well, leaving "9876543".
        phone.setText("+919876543");
        assertEquals("9876543", phone.getText().toString());
        phone.setText(PHONE);
        number.findViewById(R.id.btnVerify).performClick();

        ServerRule.idleUntil(() -> shown(VerifyDetailDialog.class) != null);
        VerifyDetailDialog code = shown(VerifyDetailDialog.class);
        // The code entered is the one the server last sent by SMS, so verification succeeds and
        // sign-in moves on to the referral screen.
        code.smsField.setText(AccountTestData.lastCode(server));
        code.findViewById(R.id.btnVerify).performClick();
        assertEquals(ReferralEnterActivity.class.getName(), awaitNextScreen(signIn));
        assertFalse(TextUtils.isEmpty(UserSession.getInstance(app).getSessionToken()));
    }
}
