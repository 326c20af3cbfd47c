/*
 * Tests of profile editing in ProfileActivity under Robolectric, with ServerRule serving the
 * backend. Each test signs in through ProfileScreensTest.signedIn. It switches the screen into
 * edit mode with the toolbar icon, types into fields, and saves by pressing that icon again and
 * giving the current password in VerifyAccountDialog. Results are checked both in UserSession and
 * by logging in again through "userslogin" to read what the server stored. The phone test takes
 * its SMS code from the server's /debug/outbox list.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.PhotoSourceDialog;
import app.dialogs.VerifyAccountDialog;
import app.dialogs.VerifyDetailDialog;
import app.util.UserSession;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Editing the profile: fields and photo, the password, and the phone number with its SMS code.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The profile screen in edit mode, once the country list has set the phone length. */
    private ProfileActivity editProfile() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        // The screen opens with a dialog up; the toolbar click waits until it has closed. The same
        // icon enters edit mode here and saves in saveWithPassword.
        ServerRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(activity.findViewById(R.id.etProfileFirstName).isEnabled());
        return activity;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Saves: the check icon, then the current password in the dialog that asks for it. */
    private static void saveWithPassword(ProfileActivity activity, String password) {
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        VerifyAccountDialog dialog = (VerifyAccountDialog) ShadowDialog.getLatestDialog();
        // Sets the dialog's passwordField directly; ivEnablePassword is the control that submits
        // it.
        dialog.passwordField.setText(password);
        dialog.findViewById(R.id.ivEnablePassword).performClick();
    }

    /**
     * Depth-first search in child order that returns the first Button whose text exactly equals
     * the label, or null if none matches.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(label)) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private JSONObject login(String password) throws Exception {
        // Always logs in with the account the tests create; callers read success, first_name,
        // picture or phone from the answer.
        return TestAccounts.post(server, "userslogin", new JSONObject().put("email", "profile@example.com")
                .put("password", password).put("login_by", "manual").put("device_type", "android"));
    }

    @Test
    public void nameBioAddressAndPhotoAreSaved() throws Exception {
        ProfileScreensTest.signedIn(server, app, "profile@example.com");
        // Permissions are granted up front so choosing a photo starts the picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ProfileActivity activity = editProfile();
        assertEquals("Test", ((TextView) activity.findViewById(R.id.etProfileFirstName)).getText().toString());

        activity.findViewById(R.id.ivProfileImage).performClick();
        ((PhotoSourceDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ivGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // A 60 by 40 JPEG is registered for this content URI, so the app reads real image bytes
        // when it opens the gallery result.
        Uri picture = Uri.parse("content://media/external/images/media/3");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // Accepting the gallery picture starts the crop screen. It is built from that intent,
        // "Crop" is pressed, and its result code and intent are handed back to the profile.
        Intent cropping = shadowOf(activity).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        button(crop.getWindow().getDecorView(), "Crop").performClick();
        shadowOf(activity).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        type(activity, R.id.etProfileFirstName, "Asha");
        type(activity, R.id.etProfileBio, "Likes trains");
        type(activity, R.id.etProfileAddress, "Relief Road");
        saveWithPassword(activity, "secret1");
        // The profile screen finishes once the save has gone through, which is what the wait
        // tests.
        ServerRule.idleUntil(activity::isFinishing);

        UserSession prefs = UserSession.getInstance(app);
        assertEquals("Asha", prefs.getFirstName());
        assertEquals("Likes trains", prefs.getBio());
        assertEquals("Relief Road", prefs.getAddress());
        JSONObject stored = login("secret1");
        assertEquals("Asha", stored.getString("first_name"));
        // The server stores the uploaded photo under a name ending in "_profile.jpg".
        assertTrue(stored.getString("picture").endsWith("_profile.jpg"));
        // A new profile screen must load and show the stored picture.
        ImageView shown = Robolectric.setupActivity(ProfileActivity.class).findViewById(R.id.ivProfileImage);
        ServerRule.idleUntil(() -> TripFragmentTest.showsLoadedPicture(shown));
    }

    @Test
    public void passwordChangeNeedsTheRightCurrentPassword() throws Exception {
        ProfileScreensTest.signedIn(server, app, "profile@example.com");
        ProfileActivity activity = editProfile();
        type(activity, R.id.etNewPassword, "Better22");
        type(activity, R.id.etConfirmPassword, "Better23");
        // Mismatched new passwords are refused with a toast on the device, before any password
        // dialog appears.
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        assertEquals(app.getString(R.string.msg_incorrect_confirm_password), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.etConfirmPassword, "Better22");
        saveWithPassword(activity, "not-my-password");
        String wrong = app.getString(R.string.error_code_402);
        // A wrong current password gives the error_code_402 toast, and the screen stays open for
        // another try.
        ServerRule.idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        saveWithPassword(activity, "secret1");
        ServerRule.idleUntil(activity::isFinishing);
        // After the save, only the new password logs in.
        assertTrue(login("Better22").getBoolean("success"));
        assertFalse(login("secret1").getBoolean("success"));
    }

    @Test
    public void newPhoneIsSavedAfterItsSmsCode() throws Exception {
        ProfileScreensTest.signedIn(server, app, "profile@example.com");
        // With SMS verification on, a changed phone number must be confirmed by code before the
        // password step.
        UserSession.getInstance(app).setSmsVerification(true);
        ProfileActivity activity = editProfile();
        type(activity, R.id.etProfileContactNumber, "9812345678");
        activity.findViewById(R.id.ivToolbarIcon).performClick();
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof VerifyDetailDialog);

        VerifyDetailDialog codeDialog = (VerifyDetailDialog) ShadowDialog.getLatestDialog();
        // "000000x" is seven characters and is refused at once with the wrong-code toast.
        codeDialog.smsField.setText("000000x");
        codeDialog.findViewById(R.id.btnVerify).performClick();
        assertEquals(app.getString(R.string.msg_otp_wrong), ShadowToast.getTextOfLatestToast());
        // The code is looked up for the typed number with "+91" in front.
        codeDialog.smsField.setText(sentCode("+919812345678"));
        codeDialog.findViewById(R.id.btnVerify).performClick();

        VerifyAccountDialog password = (VerifyAccountDialog) ShadowDialog.getLatestDialog();
        password.passwordField.setText("secret1");
        password.findViewById(R.id.ivEnablePassword).performClick();
        ServerRule.idleUntil(activity::isFinishing);
        assertEquals("9812345678", UserSession.getInstance(app).getContactNumber());
        assertEquals("9812345678", login("secret1").getString("phone"));
        // the name field holds the first name alone, so saving leaves it as it was
        assertEquals("Test", login("secret1").getString("first_name"));
    }

    /** The code in the last SMS the server sent to that number. */
    private String sentCode(String to) throws Exception {
        try (InputStream in = new URL(server.server.baseUrl() + "/debug/outbox").openStream()) {
            JSONArray sent = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
            // Walks the outbox from the end, so the newest message to that number wins; the code
            // is its last six characters, for example text ending "123456" gives "123456". If no
            // message matches, an AssertionError is thrown.
            for (int i = sent.length() - 1; i >= 0; i--) {
                JSONObject message = sent.getJSONObject(i);
                if (message.getString("to").equals(to)) {
                    String text = message.getString("text");
                    return text.substring(text.length() - 6);
                }
            }
        }
        throw new AssertionError("no SMS to " + to);
    }
}
