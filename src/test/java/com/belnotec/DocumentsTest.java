/*
 * Drives the document screen against the test server and checks what it shows and what the server
 * stores. Rows are found by laying out the RecyclerView and taken from its children, taps are sent
 * as touch events, and pictures come from a JPEG registered with the content resolver for a
 * gallery result. atServer reads the stored documents back through the same user id and session
 * token the app holds. The first test walks a full upload, including a time-zone check that
 * restores the shared parser's zone in a finally block; the second checks that leaving early logs
 * the user out.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.PhotoSourceDialog;
import app.network.ResponseParser;
import app.util.UserSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimeZone;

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
 * The rider's documents: the list the server asks for, and one uploaded with its picture, number
 * and expiry date.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Shared with the sign-in helpers and TestAccounts.post, so every request in a test reaches
     * the same server data.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Measures and lays out the list in a fixed 1000 by 3000 box so its rows exist as children;
     * the position is a child index, which matches the adapter position while the list is scrolled
     * to its top.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(position);
    }

    /** A finger tap on a row, as the list's touch listener sees it. */
    private static void tap(RecyclerView list, int position) {
        View child = row(list, position);
        // The centre of the row in the list's own coordinates, where the list's touch listener
        // looks for a child.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN then UP 50 ms later at the same point, which the list reads as a single tap rather
        // than a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap a second after the one before, so the list does not see a double tap. */
    private static void laterTap(RecyclerView list, int position) {
        // Moves the main looper's clock on one second, so the next tap gets fresh event times.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(list, position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The signed-in user's document of that name, as the server holds it. */
    private JSONObject atServer(String name) {
        try {
            // Each call asks the server again, so the result reflects any upload made since the
            // last call.
            JSONArray documents = TestAccounts.post(server, "getuserdocument", new JSONObject()
                    .put("user_id", UserSession.getInstance(app).getUserId())
                    .put("token", UserSession.getInstance(app).getSessionToken())).getJSONArray("userdocument");
            for (int i = 0; i < documents.length(); i++) {
                if (name.equals(documents.getJSONObject(i).optString("name"))) {
                    return documents.getJSONObject(i);
                }
            }
            // An AssertionError is an Error, not an Exception, so this one passes through the
            // catch below unwrapped.
            throw new AssertionError("no document " + name);
        } catch (Exception e) {
            // Wraps checked JSON and request failures so callers, including lambdas, need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Picks a picture from the gallery for the open upload dialog. */
    private void pickPicture(DocumentActivity activity, Dialog upload) {
        // Tapping the image opens the photo source dialog, and its gallery choice starts a
        // GET_CONTENT activity that is checked before a result is sent back.
        upload.findViewById(R.id.ivDocumentImage).performClick();
        PhotoSourceDialog source = (PhotoSourceDialog) ShadowDialog.getLatestDialog();
        source.findViewById(R.id.ivGallery).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 by 30 bitmap compressed as JPEG at quality 90 gives real image bytes for the
        // activity to decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Registered before the result is delivered, so the activity finds data when it opens the
        // returned uri.
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void documentIsUploadedWithPictureNumberAndExpiry() throws Exception {
        ProfileScreensTest.signedIn(server, app, "documents@example.com");
        // Granted up front so that picking a picture does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(app, DocumentActivity.class).putExtra("is_click_inside_drawer", true)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcvDocumentList);
        // The server offers two documents for this rider, which the list shows in this order.
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("ID proof", text(row(list, 0), R.id.tvDocumentTittle));
        assertEquals("Address proof", text(row(list, 1), R.id.tvDocumentTittle));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.tvOption).getVisibility());

        // a picture picked for one document and cancelled is not sent with another
        tap(list, 1);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        pickPicture(activity, cancelled);
        cancelled.findViewById(R.id.btnDialogDocumentCancel).performClick();

        // Row 0 opens a fresh upload dialog, separate from the one cancelled on row 1.
        tap(list, 0);
        Dialog upload = ShadowDialog.getLatestDialog();
        assertEquals("ID proof", text(upload.getWindow().getDecorView(), R.id.tvDocumentTitle));
        ((EditText) upload.findViewById(R.id.etDocumentNumber)).setText("ID-778899");

        upload.findViewById(R.id.etExpireDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 0 is January and the field should read 2030-01-15.
        picker.getDatePicker().updateDate(2030, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback run before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2030-01-15", text(upload.getWindow().getDecorView(), R.id.etExpireDate));
        upload.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        // The picture chosen in the cancelled dialog does not count here, so submit is refused
        // with the select-image message.
        assertEquals(app.getString(R.string.msg_plz_select_document_image), ShadowToast.getTextOfLatestToast());

        pickPicture(activity, upload);
        upload.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        // The row shows the stored expiry once the upload has finished and the list has reloaded.
        ServerRule.idleUntil(() -> text(row(list, 0), R.id.tvExpireDate).endsWith("2030-01-15"));
        assertEquals(app.getString(R.string.text_id_number) + " ID-778899", text(row(list, 0), R.id.tvIdNumber));
        // The session records the upload status as 1 once a document has been uploaded.
        assertEquals(1, UserSession.getInstance(app).getDocumentUploadStatus());

        // sent again with its date unchanged, on a device west of UTC, the date stays the same
        ResponseParser.getInstance().dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        try {
            // Waits a second first so the two taps on row 0 are not taken as a double tap.
            laterTap(list, 0);
            Dialog again = ShadowDialog.getLatestDialog();
            ((EditText) again.findViewById(R.id.etDocumentNumber)).setText("ID-778800");
            pickPicture(activity, again);
            again.findViewById(R.id.btnDialogDocumentSubmit).performClick();
            ServerRule.idleUntil(() -> text(row(list, 0), R.id.tvIdNumber).endsWith("ID-778800"));
            assertTrue(text(row(list, 0), R.id.tvExpireDate).endsWith("2030-01-15"));
        } finally {
            ResponseParser.getInstance().dateFormat.setTimeZone(TimeZone.getDefault());
        }

        // a document without a date is sent without the date of the one before
        laterTap(list, 1);
        Dialog addressProof = ShadowDialog.getLatestDialog();
        pickPicture(activity, addressProof);
        addressProof.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        // Waits until the server marks the address proof uploaded before reading its fields.
        ServerRule.idleUntil(() -> atServer("Address proof").optInt("is_uploaded") == 1);
        // An empty expiry at the server shows that the 2030-01-15 from the ID proof was not
        // carried over.
        assertEquals("", atServer("Address proof").optString("expired_date"));

        activity.findViewById(R.id.btnSubmitDocument).performClick();
        // With the drawer flag true, finishing the documents opens the drawer screen.
        assertEquals(MainDrawerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backBeforeTheDocumentsAreDoneLogsOut() throws Exception {
        ProfileScreensTest.signedIn(server, app, "documents-later@example.com");
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(app, DocumentActivity.class).putExtra("is_click_inside_drawer", false)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcvDocumentList);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        activity.findViewById(R.id.btnSubmitDocument).performClick();
        // Submit is refused while both documents are still missing.
        assertEquals(app.getString(R.string.msg_upload_all_document), ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // The back press asks for confirmation; tapping yes starts the logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivYes).performClick();
        ServerRule.idleUntil(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After logout the session holds no token, and the start screen is the next activity.
        assertNull(UserSession.getInstance(app).getSessionToken());
    }
}
