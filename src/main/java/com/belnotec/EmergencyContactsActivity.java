/*
 * Lists the user's emergency contacts and lets them add, delete or switch ride-detail sharing,
 * with every change sent to the server. onCreate builds the list and sends the list request. The
 * add button opens the system contact picker, and its result becomes an add request. The adapter's
 * delete and toggle callbacks send delete and update requests. All four replies come through
 * onResponse, which routes by request code to a handler that edits the shared contacts list and
 * refreshes the adapter. selectedPosition carries the row index from a callback to the delete or
 * update handler.
 */
package com.belnotec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.EmergencyContactAdapter;

import app.dialogs.EnableDisableDialog;

import app.model.Place2;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;

import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontTextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyContactsActivity extends BaseActivity {

    /**
     * Each Place2 reuses its fields: name holds the server _id, address the contact's name, phone
     * the number and price level the 0/1 sharing flag (see handleAddResponse). The same list
     * instance is given to the adapter, so it is edited in place.
     */
    private ArrayList<Place2> contacts;
    private MyFontButton addContactButton;
    private RecyclerView contactsList;
    private EmergencyContactAdapter adapter;
    /**
     * Index of the row last deleted or toggled. The reply carries no index, so it must still point
     * at that row when the reply arrives.
     */
    private int selectedPosition;
    /**
     * Single slot for both permission dialogs. Each show method returns early while it is showing,
     * and dismissDialog clears it.
     */
    private EnableDisableDialog dialog;
    private MyFontTextView maxContactsText;

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean isEnabled) {
        if (isEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    /**
     * Responses are routed by the request code given to HttpRequest: 45 is the list, 42 add, 43
     * update and 44 delete. An empty response only hides the progress dialog and is dropped
     * before any handler runs.
     */
    @Override
    public void onResponse(String response, int type) {
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        switch (type) {
            case 45:
                AppLogger.log("GET_EMERGENCY_CONTACT_LIST", response);
                handleListResponse(response);
                break;
            case 42:
                AppLogger.log("ADD_EMERGENCY_CONTACT", response);
                handleAddResponse(response);
                break;
            case 43:
                AppLogger.log("UPDATE_EMERGENCY_CONTACT", response);
                handleUpdateResponse(response);
                break;
            case 44:
                AppLogger.log("DELETE_EMERGENCY_CONTACT", response);
                handleDeleteResponse(response);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectivityChanged(boolean state) {
        if (state) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    /**
     * Request code 10 is the contact pick. Request code 5 comes back from the app settings screen
     * and reopens the picker whatever the result. Request code 10 runs only when the result is
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK || requestCode == 5) {
            switch (requestCode) {
                case 10:
                    Uri uri = data.getData();
                    // The columns read below are Phone columns, which match the picker limiting
                    // its type to phone items in startContactPicker.
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor.getCount() > 0) {
                        // Each row with a number sends its own add request. A row without a number
                        // shows a toast instead.
                        while (cursor.moveToNext()) {
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            // HAS_PHONE_NUMBER is read as a string such as "1" or "0", so it is
                            // parsed before the check.
                            int hasPhone = Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)));
                            if (hasPhone > 0) {
                                String contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // Each pass removes every dash and space, so "555-123 4567"
                                // becomes "5551234567".
                                for (int i = 0; i < contactNumber.length(); i++) {
                                    contactNumber = contactNumber.replace("-", "").replace(" ", "");
                                }
                                addContact(contactName, contactNumber);
                            } else {
                                AppUtils.showToast(getResources().getString(R.string.msg_selected_contact_is_empty), this);
                            }
                        }
                    }
                    cursor.close();
                    break;
                case 5:
                    openContactPicker();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Only the add button registers this activity as its click listener, so any click here opens
     * the picker.
     */
    @Override
    public void onClick(View v) {
        openContactPicker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergency_contacts);
        initToolbar();
        setTitle(getResources().getString(R.string.text_emergency_contact));
        addContactButton = (MyFontButton) findViewById(R.id.btnAddContact);
        maxContactsText = (MyFontTextView) findViewById(R.id.tvMaxContacts);
        addContactButton.setOnClickListener(this);
        // The adapter must exist before the list request, because the list reply fills contacts
        // and notifies the adapter.
        setupRecyclerView();
        // Call to get emergency contact;
        fetchContactList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers empty arrays, and that case is ignored.
        if (grantResults.length > 0) {
            switch (requestCode) {
                case 5:
                    handlePermissionResult(grantResults);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /**
     * Sends the picked contact with sharing on (1). The row is added locally only after
     * handleAddResponse gets a successful reply, and that handler also removes the progress dialog
     * shown here.
     */
    private void addContact(String name, String number) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("phone", number);
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("is_always_share_ride_detail", 1);
            new HttpRequest(this, "https://api.example/add_emergency_contact", jsonObject, 42, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    /**
     * The picked contact returns to onActivityResult under request code 10.
     */
    private void openContactPicker() {
        startContactPicker(10);
    }

    /**
     * Dismisses and clears the field only while the dialog is showing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * id is the server _id kept in the Place2 name field. Unlike the other builders, the request
     * goes out after the catch, so it is sent even when building the JSON throws.
     */
    private void sendDeleteRequest(String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("emergency_contact_detail_id", id);
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("user_id", prefs.getUserId());
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
        new HttpRequest(this, "https://api.example/delete_emergency_contact", jsonObject, 44, this, "POST");
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
    }

    private void handleAddResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success the returned record is appended as a new Place2 at the end of the list.
            // On failure the error code drives an error toast.
            if (jsonObject.getBoolean("success")) {
                JSONObject contactData = jsonObject.getJSONObject("emergency_contact_data");
                Place2 contact = new Place2();
                // Mapping: _id goes to name, name to address and the flag to price level; delete
                // and update read the fields back this way.
                contact.setName(contactData.getString("_id"));
                contact.setPhone(contactData.getString("phone"));
                contact.setAddress(contactData.getString("name"));
                contact.setPriceLevel(contactData.getInt("is_always_share_ride_detail"));
                contacts.add(contact);
                updateMaxContactsVisibility(contacts);
                adapter.notifyDataSetChanged();
                AppUtils.removeProgressDialog();
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    private void handleDeleteResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                // Removes the row recorded by onDeleteContact.
                contacts.remove(selectedPosition);
                adapter.notifyDataSetChanged();
                updateMaxContactsVisibility(contacts);
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    /**
     * The reply arrives under code 45 and goes to handleListResponse.
     */
    private void fetchContactList() {
        // Fetch contact list;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://api.example/get_emergency_contact_list", jsonObject, 45, this, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_loading), false, null);
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    private void handleListResponse(String response) {
        // responseParser fills the shared contacts list. The adapter and hint are refreshed only
        // when it returns true, but the progress dialog is removed either way.
        if (responseParser.parseEmergencyContacts(response, contacts)) {
            adapter.notifyDataSetChanged();
            updateMaxContactsVisibility(contacts);
        }
        AppUtils.removeProgressDialog();
    }

    private void startContactPicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // With the type set to phone items, the returned Uri points at a phone row that has number
        // columns.
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, requestCode);
    }

    private void handleUpdateResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                JSONObject contactData = jsonObject.getJSONObject("emergency_contact_data");
                // Only the sharing flag of the row at selectedPosition is changed; the adapter is
                // not notified here.
                Place2 contact = contacts.get(selectedPosition);
                contact.setPriceLevel(contactData.getInt("is_always_share_ride_detail"));
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    /**
     * When granted, the picker opens. When denied, the rationale dialog is shown if the system
     * allows a rationale; otherwise a dialog leads to the app settings under code 5.
     */
    private void handlePermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startContactPicker(10);
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showContactsPermissionDialog();
            } else {
                showSettingsPermissionDialog(5);
            }
        }
    }

    private void setupRecyclerView() {
        contacts = new ArrayList<>();
        contacts.clear();
        adapter = new EmergencyContactAdapter(this, contacts) {
            @Override
            public void onDeleteContact(int position) {
                selectedPosition = position;
                // Deletes by the server id kept in the name field.
                sendDeleteRequest(contacts.get(position).getName());
            }

            @Override
            public void onShareToggled(int position, boolean isShared) {
                selectedPosition = position;
                // Passes address (the contact's name), phone, name (the server id) and the new
                // flag. These match sendUpdateRequest's name, phone, contactId order.
                if (isShared) {
                    sendUpdateRequest(contacts.get(position).getAddress(), contacts.get(position).getPhone(), contacts.get(position).getName(), 1);
                } else {
                    sendUpdateRequest(contacts.get(position).getAddress(), contacts.get(position).getPhone(), contacts.get(position).getName(), 0);
                }
            }
        };
        contactsList = (RecyclerView) findViewById(R.id.rcvEmergencyContact);
        contactsList.setLayoutManager(new LinearLayoutManager(this));
        contactsList.setAdapter(adapter);
    }

    private void showContactsPermissionDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_contacts), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onDisable() {
                dismissDialog();
                openMainDrawer();
            }

            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(EmergencyContactsActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 5);
                dismissDialog();
            }
        };
        dialog.show();
    }

    private void showSettingsPermissionDialog(int requestCode) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Exit closes the whole task with finishAffinity. Settings opens the app settings, and the
        // return reaches onActivityResult with this request code, which reopens the picker.
        dialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
            @Override
            public void onDisable() {
                dismissDialog();
                finishAffinity();
            }

            @Override
            public void onEnable() {
                dismissDialog();
                startActivityForResult(getAppSettingsIntent(), requestCode);
            }
        };
        dialog.show();
    }

    /**
     * No progress dialog is shown for this request, but handleUpdateResponse still calls
     * removeProgressDialog.
     */
    private void sendUpdateRequest(String name, String phone, String contactId, int isEmergency) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("phone", phone);
            jsonObject.accumulate("name", name);
            jsonObject.accumulate("emergency_contact_detail_id", contactId);
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            // isEmergency is 1 or 0 from onShareToggled and becomes the new sharing flag. The
            // reply arrives under code 43.
            jsonObject.accumulate("is_always_share_ride_detail", isEmergency);
            new HttpRequest(this, "https://api.example/update_emergency_contact", jsonObject, 43, this, "POST");
        } catch (JSONException e) {
            AppLogger.logException("EmergencyContact", e);
        }
    }

    private void updateMaxContactsVisibility(ArrayList<Place2> contacts) {
        // For example, 4 contacts show the hint, and 5 or more hide it.
        maxContactsText.setVisibility(contacts.size() >= 5 ? View.GONE : View.VISIBLE);
    }
}
