/*
 * Tests RegisterActivity's form, phone verification and profile photo against the local server.
 * openRegister places the device in India, turns SMS verification on and waits for "+91", so every
 * test starts from that country code. fill and refusal check local validation by reading the
 * newest toast after a tap on the done button. Valid forms go to VerifyDetailDialog and, once the
 * code is accepted, to ReferralEnterActivity. tapRow and findButton stand in for touches on a
 * dialog list row and on a button known only by its label.
 */
package com.belnotec;

import static com.belnotec.AccountTestData.PASSWORD;
import static com.belnotec.SignInActivityTest.awaitNextScreen;
import static com.belnotec.SignInActivityTest.deviceInIndia;
import static com.belnotec.SignInActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.CountryCodeDialog;
import app.dialogs.PhotoSourceDialog;
import app.dialogs.VerifyDetailDialog;
import app.util.UserSession;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.signin.DeviceAccountSignInActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The register screen of a device in Ahmedabad, once the country list has come in. */
    private RegisterActivity openRegister() {
        // The location is set before the screen is built so that it can derive the country from
        // the device's position.
        deviceInIndia(app);
        // the server's settings (read at start-up) ask for an SMS code
        UserSession.getInstance(app).setSmsVerification(true);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView code = register.findViewById(R.id.tvCountryCode);
        // "+91" appears only once the country list has arrived from the server, so the screen is
        // returned only after that.
        ServerRule.idleUntil(() -> "+91".equals(code.getText().toString()));
        return register;
    }

    /**
     * Every call overwrites all five fields, so a value from an earlier refusal case cannot carry
     * over; the last name is always "Shah".
     */
    private static void fill(Activity screen, String firstName, String email, String password, String phone) {
        ((EditText) screen.findViewById(R.id.etFirstName)).setText(firstName);
        ((EditText) screen.findViewById(R.id.etLastName)).setText("Shah");
        ((EditText) screen.findViewById(R.id.etRegisterEmailId)).setText(email);
        ((EditText) screen.findViewById(R.id.etRegisterPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etContactNumber)).setText(phone);
    }

    private static String refusal(Activity screen) {
        // Resetting first means any toast found afterwards came from this tap and not from an
        // earlier attempt.
        ShadowToast.reset();
        screen.findViewById(R.id.btnRegisterDone).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /** A tap on the row at that adapter position. */
    private static void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a position that isn't laid out, so callers wait for
        // the row to exist first.
        View row = list.getLayoutManager().findViewByPosition(position);
        // The tap lands at the row's centre in list coordinates; a row at top 0 and 100 px high
        // gives y = 50.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point 50 ms apart form a tap that the list's
        // touch handling passes to the row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void registerWithPickedCountryAndVerifiedPhoneOpensReferral() throws Exception {
        RegisterActivity register = openRegister();
        register.findViewById(R.id.tvCountryCode).performClick();
        CountryCodeDialog picker = shown(CountryCodeDialog.class);
        ((EditText) picker.findViewById(R.id.etCountrySearch)).setText("united k");
        RecyclerView list = picker.findViewById(R.id.rcvCountryCode);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        tapRow(list, 0);
        assertEquals("+44", ((TextView) register.findViewById(R.id.tvCountryCode)).getText().toString());

        // Each refusal case breaks one field of an otherwise valid set: an empty first name, the
        // three-letter password "abc", then an eight-digit number.
        fill(register, "", "ravi.shah@mail.example", PASSWORD, "7911123456");
        assertEquals(app.getString(R.string.msg_enter_name), refusal(register));
        fill(register, "Ravi", "ravi.shah@mail.example", "abc", "7911123456");
        assertEquals(app.getString(R.string.msg_enter_valid_password), refusal(register));
        fill(register, "Ravi", "ravi.shah@mail.example", PASSWORD, "79111234");
        assertEquals(app.getString(R.string.msg_enter_valid_number), refusal(register));

        fill(register, "Ravi", "ravi.shah@mail.example", PASSWORD, "7911123456");
        register.findViewById(R.id.btnRegisterDone).performClick();
        // The verification dialog appears only after the server replies to the registration.
        ServerRule.idleUntil(() -> shown(VerifyDetailDialog.class) != null);
        VerifyDetailDialog verify = shown(VerifyDetailDialog.class);
        // with only the SMS setting on, the dialog asks for the code sent by SMS
        assertEquals(View.VISIBLE, verify.smsField.getVisibility());
        assertEquals(View.GONE, verify.emailField.getVisibility());
        // lastCode returns the code the server last sent; appending "0" makes a wrong code, which
        // must bring the msg_otp_wrong toast instead of registering.
        String code = AccountTestData.lastCode(server);
        verify.smsField.setText(code + "0");
        ShadowToast.reset();
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(app.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        verify.smsField.setText(code);
        verify.findViewById(R.id.btnVerify).performClick();
        assertEquals(ReferralEnterActivity.class.getName(), awaitNextScreen(register));
        // The saved dialing code is the picked "+44", not the "+91" that came from the device's
        // position.
        assertEquals("+44", UserSession.getInstance(app).getCountryPhoneCode());
    }

    @Test
    public void googleAccountFillsTheForm() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ravi.shah@gmail.example", "com.google"));
        RegisterActivity register = openRegister();
        register.findViewById(R.id.llGoogleSignIn).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(register).getNextStartedActivityForResult();
        // The sign-in intent the screen started is run in an activity that Robolectric builds, and
        // its result is handed back through receiveResult as the system would.
        DeviceAccountSignInActivity account = Robolectric.buildActivity(DeviceAccountSignInActivity.class, signIn.intent).setup().get();
        shadowOf(register).receiveResult(signIn.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());

        assertEquals("Ravi Shah", ((EditText) register.findViewById(R.id.etFirstName)).getText().toString());
        EditText email = register.findViewById(R.id.etRegisterEmailId);
        assertEquals("ravi.shah@gmail.example", email.getText().toString());
        // With the identity taken from the account, the email field is locked and the password
        // field is hidden.
        assertFalse(email.isEnabled());
        assertEquals(View.GONE, register.findViewById(R.id.etRegisterPassword).getVisibility());
    }

    @Test
    public void typedPhoneKeepsALocalNumberStartingWithTheDialingCodeAndDropsATypedDialingCode() {
        EditText phone = openRegister().findViewById(R.id.etContactNumber);
        // Appending one character at a time passes each keystroke through the field's input
        // handling; a local number that merely starts with the digits 91 is kept whole.
        for (char key : "9123456789".toCharArray()) {
            phone.append(String.valueOf(key));
        }
        assertEquals("9123456789", phone.getText().toString());
        phone.setText("");
        for (char key : "+919876543210".toCharArray()) {
            phone.append(String.valueOf(key));
        }
        // A typed "+91" prefix is dropped, leaving the ten local digits.
        assertEquals("9876543210", phone.getText().toString());
        // Setting the whole text is filtered too: "+191234567" loses "+1" and keeps "91234567",
        // even though it now starts with 91.
        phone.setText("+191234567");
        assertEquals("91234567", phone.getText().toString());
    }

    @Test
    public void smsRetrievedPutsTheCodeInTheVerificationFieldAndRegisters() throws Exception {
        RegisterActivity register = openRegister();
        fill(register, "Ravi", "ravi.shah@mail.example", PASSWORD, "9876501234");
        register.findViewById(R.id.btnRegisterDone).performClick();
        ServerRule.idleUntil(() -> shown(VerifyDetailDialog.class) != null);

        // The broadcast carries the server's last SMS text with a success status, as the
        // platform's SMS retriever would deliver it.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, AccountTestData.lastMessage(server, "sms")));
        // A condition that is already true makes idleUntil idle the main looper exactly once,
        // which delivers the broadcast.
        ServerRule.idleUntil(() -> true);
        assertEquals(AccountTestData.lastCode(server), shown(VerifyDetailDialog.class).smsField.getText().toString());
        shown(VerifyDetailDialog.class).findViewById(R.id.btnVerify).performClick();
        assertEquals(ReferralEnterActivity.class.getName(), awaitNextScreen(register));
    }

    @Test
    public void profilePhotoFromGalleryIsCroppedAndShown() throws Exception {
        // Both permissions are granted up front so the photo source dialog can open the gallery
        // without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        RegisterActivity register = openRegister();
        ImageView photo = register.findViewById(R.id.ivProfilePicture);
        photo.performClick();
        shown(PhotoSourceDialog.class).findViewById(R.id.ivGallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());

        // A real 300 x 200 PNG is written to the cache directory so that the cropper has a file it
        // can decode.
        File picture = new File(app.getCacheDir(), "holiday.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(register).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(register).getNextStartedActivityForResult();
        // The crop intent is run in a real CropImageActivity, and the button labelled "Crop" is
        // found by its text in the activity's view tree.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        findButton(cropper.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(register).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // the cropper's output (a JPEG of the picked PNG) is what the screen shows
        ServerRule.idleUntil(() -> {
            // The polling stops when the image view holds a bitmap whose Robolectric description
            // mentions JPEG, showing that the decoded image came from the cropper's output.
            Drawable shownPicture = photo.getDrawable();
            return shownPicture instanceof BitmapDrawable
                    && shadowOf(((BitmapDrawable) shownPicture).getBitmap()).getDescription().contains("JPEG");
        });
    }

    /**
     * Searches depth first in child order and returns the first Button whose text matches exactly,
     * or null when none does.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
