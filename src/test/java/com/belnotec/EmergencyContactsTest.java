/*
 * Tests the emergency contacts screen against the test server, with a fake contacts provider
 * standing in for the phone's contact picker. A pick is answered with a data uri that
 * PhoneContacts resolves to one fixed row, and the screen sends that contact to the server.
 * serverContacts reads back what the server stores, so each check compares the list on screen with
 * the server's list. One test adds, toggles sharing on and deletes a contact; the other fills five
 * contacts directly and expects a sixth to be refused.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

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
 * Emergency contacts: picked from the phone's contacts, shared or not, deleted, and at most as many
 * as the server allows.
 */
@RunWith(RobolectricTestRunner.class)
public class EmergencyContactsTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's contacts app: every picked row is Asha Patel with her number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns one row whatever the selection, with a has-number flag of "1" and a number
         * ending in the uri's last path segment, so different picks give different numbers.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER});
            // For row 0 the number is "98765-43 210"; the screen is expected to show it as the
            // digits 9876543210.
            cursor.addRow(new Object[] {"Asha Patel", "1", "98765-43 21" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports every uri as a single phone data item.
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not used by these tests and change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Clicks add, checks that a PICK intent was started, and answers it with a uri under the
     * contacts authority, which the provider registered in each test resolves.
     */
    private static void pickContact(Activity activity, int row) {
        activity.findViewById(R.id.btnAddContact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/" + row)));
    }

    /**
     * Fixed layout so the rows exist as children; indices match adapter positions while the list
     * is at its top.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list.getChildAt(position);
    }

    /**
     * Lists the contacts the server holds for the user, using the id and token from sign-in.
     */
    private JSONArray serverContacts(JSONObject user) throws Exception {
        return TestAccounts.post(server, "get_emergency_contact_list", new JSONObject()
                .put("user_id", user.getString("user_id")).put("token", user.getString("token")))
                .getJSONArray("emergency_contact_data");
    }

    @Test
    public void contactIsAddedSharedOrNotAndDeleted() throws Exception {
        JSONObject user = ProfileScreensTest.signedIn(server, app, "contacts@example.com");
        // Registered under the contacts authority so the uri from pickContact reaches
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        EmergencyContactsActivity activity = Robolectric.setupActivity(EmergencyContactsActivity.class);
        RecyclerView list = activity.findViewById(R.id.rcvEmergencyContact);
        // The screen's own list load ends (its progress closes) before a contact is added to it.
        ServerRule.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        pickContact(activity, 0);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Asha Patel", ((TextView) row(list, 0).findViewById(R.id.tvContactName)).getText().toString());
        assertEquals("9876543210", ((TextView) row(list, 0).findViewById(R.id.tvContactNumber)).getText().toString());
        // A newly added contact is stored with ride sharing on, value 1.
        assertEquals(1, serverContacts(user).getJSONObject(0).getInt("is_always_share_ride_detail"));

        // Clicking the switch turns sharing off, and the test waits until the server holds 0.
        row(list, 0).findViewById(R.id.switchShareDetails).performClick();
        ServerRule.idleUntil(() -> {
            try {
                return serverContacts(user).getJSONObject(0).getInt("is_always_share_ride_detail") == 0;
            } catch (Exception e) {
                // Wraps checked failures so the lambda needs no throws clause.
                throw new AssertionError(e);
            }
        });

        // A new instance loads the list from the server again, so the unchecked switch shows the
        // stored value, not state left from the first screen.
        EmergencyContactsActivity reopened = Robolectric.setupActivity(EmergencyContactsActivity.class);
        RecyclerView again = reopened.findViewById(R.id.rcvEmergencyContact);
        ServerRule.idleUntil(() -> again.getAdapter().getItemCount() == 1);
        assertFalse(((SwitchCompat) row(again, 0).findViewById(R.id.switchShareDetails)).isChecked());

        row(again, 0).findViewById(R.id.ivDeleteContact).performClick();
        // The row leaves the list, and the server then holds no contacts.
        ServerRule.idleUntil(() -> again.getAdapter().getItemCount() == 0);
        assertEquals(0, serverContacts(user).length());
    }

    @Test
    public void aContactBeyondTheLimitIsRefused() throws Exception {
        JSONObject user = ProfileScreensTest.signedIn(server, app, "many-contacts@example.com");
        // Adds five contacts through the server directly, with numbers 9000000001 to 9000000005.
        for (int i = 1; i <= 5; i++) {
            TestAccounts.post(server, "add_emergency_contact", new JSONObject().put("user_id", user.getString("user_id"))
                    .put("token", user.getString("token")).put("name", "Contact " + i).put("phone", "900000000" + i));
        }
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        EmergencyContactsActivity activity = Robolectric.setupActivity(EmergencyContactsActivity.class);
        RecyclerView list = activity.findViewById(R.id.rcvEmergencyContact);
        ServerRule.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        // The max-contacts label stays hidden even with five contacts.
        assertEquals(View.GONE, activity.findViewById(R.id.tvMaxContacts).getVisibility());

        // Row 6 gives the number "98765-43 216", which is not one of the five already stored.
        pickContact(activity, 6);
        String limit = app.getString(R.string.error_code_421);
        // The refusal arrives as a toast with this string resource's text.
        ServerRule.idleUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(5, list.getAdapter().getItemCount());
        // Neither the list nor the server gains a sixth contact.
        assertEquals(5, serverContacts(user).length());
    }
}
