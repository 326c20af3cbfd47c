/*
 * Shows the signed-in user's list of required documents and lets them upload a picture, and where
 * asked an expiry date and a unique code, for each one. The list is fetched on start, and a tap on
 * a row opens an upload dialog. Image choice runs through permission checks, a camera-or-gallery
 * picker and activity results, and ends with the picture stored in picturePath and encodedPicture.
 * Every server reply comes back through onResponse, which sends it by request code to a handler
 * that updates the tapped row, kept in selectedIndex, or the stored upload status. The back key
 * either returns to the drawer or offers to log out.
 */
package com.belnotec;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DocumentAdapter;

import app.dialogs.ConfirmDialog;
import app.dialogs.EnableDisableDialog;
import app.dialogs.PhotoSourceDialog;

import app.model.RideInfo;

import app.network.HttpRequest;

import app.util.ActivityTracker;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageFileTask;
import app.util.ImageLoader;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.belnotec.components.MyAppTitleFontTextView;
import com.belnotec.components.MyFontButton;
import com.belnotec.components.MyFontEdittextView;

import com.soundcloud.android.crop.Crop;

import app.listener.RecyclerClickListener;
import app.listener.RecyclerTouchListener;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends BaseActivity {

    /**
     * Kept as a field so the anonymous callbacks can dismiss the same instance that was shown.
     */
    private ConfirmDialog logoutDialog;
    /**
     * Read from the launching intent and used only by onBackPressed to pick between going back and
     * the logout prompt.
     */
    private boolean isFromDrawer;
    private RecyclerView documentList;
    /**
     * One list is shared with documentAdapter and filled in place by parseUserDocuments, so
     * changes are shown by notifying the adapter rather than by swapping the list.
     */
    private ArrayList<RideInfo> documents;
    private DocumentAdapter documentAdapter;
    private MyFontButton submitButton;
    /**
     * The upload dialog now open, if any. The image and date callbacks check it so that results
     * arriving with no dialog open are dropped.
     */
    private Dialog dialog;
    private ImageView documentImage;
    private MyAppTitleFontTextView documentTitleView;
    private MyFontEdittextView uniqueCodeField,expireDateField;
    /**
     * expireDate holds the date in the server format from isoDateFormat, not the display text, and
     * encodedPicture is what gets sent as pictureData.
     */
    private String expireDate,encodedPicture;
    private PhotoSourceDialog imagePickerDialog;
    /**
     * The URI of the camera output file or of the gallery item. It is saved in the instance state
     * so that it survives the activity being recreated while the camera app is in front.
     */
    private Uri picUri;
    public ActivityTracker fileHelper;
    /**
     * An empty value means no image has been chosen yet, which blocks submit. It is reset when
     * each dialog opens and when an upload reply arrives.
     */
    private String picturePath = "";
    private EnableDisableDialog permissionDialog;
    /**
     * Set on each row tap and read by handleUploadResponse, which writes the server's reply into
     * that row.
     */
    private int selectedIndex = 0;
    private TextInputLayout uniqueCodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        initToolbar();
        setTitle(getResources().getString(R.string.text_Document));
        submitButton = findViewById(R.id.btnSubmitDocument);
        submitButton.setOnClickListener(this);
        fileHelper = new ActivityTracker(this);
        // The list and adapter must exist before the fetch, because the reply handler fills
        // documents and notifies documentAdapter.
        setupRecyclerView();
        fetchDocuments();
        if (getIntent() != null) {
            // Bundle.getBoolean gives false when the key is absent, which leads the back key to
            // the logout prompt.
            isFromDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
        }
    }

    /**
     * Builds the upload dialog for one row. isPrepaid shows the expiry date field and isShared
     * shows the unique code field, and submit checks only the fields that are shown.
     */
    private void showDocumentDialog(final int position) {

        // A second tap while a dialog is open is ignored, so the view fields below keep pointing
        // at that one dialog.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        final RideInfo document = documents.get(position);

        dialog = new Dialog(this);
        // A new dialog starts without the image and date of an earlier one.
        picturePath = "";
        expireDate = null;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_document_upload);
        // These fields are replaced with the new dialog's views, so later callbacks such as
        // loadCroppedBitmap, processSelectedImage and the date picker write into this dialog.
        documentImage = (ImageView) dialog.findViewById(R.id.ivDocumentImage);
        uniqueCodeField = (MyFontEdittextView) dialog.findViewById(R.id.etDocumentNumber);
        expireDateField = (MyFontEdittextView) dialog.findViewById(R.id.etExpireDate);
        uniqueCodeLayout = (TextInputLayout) dialog.findViewById(R.id.tilDocumentNumber);
        documentTitleView = (MyAppTitleFontTextView) dialog.findViewById(R.id.tvDocumentTitle);
        documentTitleView.setText(document.getVehiclePlate());
        // The current picture is loaded from the URL held in getDriverPhone at 200 by 200,
        // centre-cropped, with the ellipse drawable shown while loading and on failure.
        ImageLoader.with(this).load(document.getDriverPhone()).apply(new RequestOptions()
                .override(200, 200).error(R.drawable.ellipse)
                .placeholder(R.drawable.ellipse).centerCrop()).into(documentImage);

        if (document.isPrepaid()){
            expireDateField.setVisibility(View.VISIBLE);
            expireDateField.setText(document.getPickupNote());
            // expireDate starts from the stored value so an unchanged date still passes the check
            // and is sent, in the server format that the picker also gives.
            expireDate = document.getPickupNote();
            try {
                expireDate = responseParser.isoDateFormat.format(responseParser.dateFormat.parse(expireDate));
            } catch (ParseException e) {
                // no stored date: expireDate stays empty until one is picked
            }
        }

        if (document.isShared()){
            uniqueCodeLayout.setVisibility(View.VISIBLE);
            // The code field is filled with the stored value. For a document that is not shared,
            // the field stays hidden and empty, and its empty text is what gets sent.
            uniqueCodeField.setText(document.getDropoffNote());
        }

        dialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order: date, then code, then image. For example, a prepaid
                // document with a date but no picture gets the select-image toast.
                if (TextUtils.isEmpty(expireDate) && document.isPrepaid()){
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date), DocumentActivity.this);
                }else if (TextUtils.isEmpty(uniqueCodeField.getText().toString().trim()) && document.isShared()){
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_unique_code), DocumentActivity.this);
                }else if (!TextUtils.isEmpty(picturePath)) {
                    // The dialog is dismissed before the upload, so the upload's progress dialog
                    // is the only one on screen. getDriverName is sent as the document_id.
                    dialog.dismiss();
                    // The code is sent untrimmed, although the emptiness check above trims it.
                    uploadDocument(expireDate,uniqueCodeField.getText().toString(),document.getDriverName());
                } else {
                    AppUtils.showToast(getResources().getString(R.string.msg_plz_select_document_image), DocumentActivity.this);
                }
            }
        });

        // Cancel leaves picturePath as it is, and the next dialog clears it when it opens.
        dialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        documentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        expireDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        WindowManager.LayoutParams layoutParams =  dialog.getWindow().getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        // Not cancelable, so the back key cannot close it and only its two buttons do.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Coming from the drawer, this is a normal back step with a slide-out animation.
        if (isFromDrawer) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            showLogoutDialog();
        }
    }

    /**
     * Yes calls the inherited logout, whose reply comes back through onResponse as code 8, and No
     * only closes the prompt.
     */
    protected void showLogoutDialog() {
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure),
                getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                logoutDialog.dismiss();
            }

            @Override
            public void onPositive() {
                logoutDialog.dismiss();
                logout(DocumentActivity.this);
            }
        };
        logoutDialog.show();
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // Empty responses only hide the progress dialog and are dropped before any handler runs.
        // Codes 8, 52 and 53 match the logout, fetch and upload requests.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        // Every handler removes the progress dialog on each of its own paths. Codes not listed
        // here are ignored.
        switch (requestCode) {
            case 8:
                AppLogger.log("LOG_OUT", response);
                handleLogoutResponse(response);
                break;
            case 52:
                AppLogger.log("GET_USER_DOCUMENT", response);
                handleDocumentsResponse(response);
                break;
            case 53:
                AppLogger.log("UPLOAD_USER_DOCUMENT", response);
                handleUploadResponse(response);
                break;
        }
    }
    @Override
    public void onLocationStateChanged(boolean enabled) {
        if (enabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmitDocument:
                // The stored status becomes 1 either from an upload reply's is_document_uploaded
                // or when the fetched list is empty. Any other value keeps the user here with a
                // toast.
                if(prefs.getDocumentUploadStatus() == 1)
                    openMainDrawer();
                else
                    AppUtils.showToast(getResources().getString(R.string.msg_upload_all_document), DocumentActivity.this);
                break;
        }
    }

    @Override
    protected void onResume() {
        // The admin-approval and connectivity listeners are registered again on each resume.
        super.onResume();
        setAdminApprovedListener(this);
        setConnectivityListener(this);
    }

    /**
     * Offered when a permission was refused with no rationale to show. Settings opens the app's
     * settings with code 3, and returning from there calls pickImage, which checks again.
     */
    private void showSettingsPermissionDialog(final int requestCode) {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps),
                    getResources().getString(R.string.text_settings)) {

                @Override
                public void onEnable() {
                    dismissPermissionDialog();
                    startActivityForResult(getAppSettingsIntent(), requestCode);
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                    // Exit closes every activity in this task.
                    finishAffinity();
                }
            };
            permissionDialog.show();
        }
    }

    /**
     * Loads the cropped image from its URI, previews it if the dialog is open, and stores a
     * Base64-style string from encodeBitmap in picturePath.
     */
    private void loadCroppedBitmap(Uri data) {
        try {
            // If this read throws, picturePath keeps its earlier value, because it is changed only
            // after the read succeeds.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data);
            // The file path
            picturePath = null;

            if (dialog != null && dialog.isShowing()) {
                ImageLoader.with(this).load(data).apply(new RequestOptions()
                        .override(200, 200).error(R.drawable.ellipse)).into(documentImage);
            }
            // Encoded string of the image
            String encodedBitmap = AppUtils.encodeBitmap(bitmap);
            picturePath = encodedBitmap;
            AppLogger.log("RegisterActivity", encodedBitmap);
        } catch (IOException e) {
            AppLogger.logException("RegisterActivity", e);
        }
    }

    private void processSelectedImage() {
        // Reached after a camera result (code 5) or a gallery result (code 4). With no dialog
        // showing, the chosen image is dropped.
        if (dialog != null && dialog.isShowing()) {
            // The path is set here, before the background task finishes, so the submit check sees
            // an image at once and encodedPicture can be built from it straight away; onFileReady
            // later replaces picturePath and encodedPicture with the task's result.
            File picked = ActivityTracker.getFileFromUri(this, getContentResolver(), picUri);
            // If the URI cannot be turned into a file, nothing changes, and submit still reports
            // that no image was chosen.
            if (picked == null) return;
            picturePath = picked.getPath();
            // The result is checked against the dialog captured here rather than the field.
            // Reading the field could let a task started for an earlier dialog write into a newer
            // one.
            final Dialog pickedFor = dialog;
            new ImageFileTask(this)
                    .setListener(new ImageFileTask.OnFileReadyListener() {
                        @Override
                        public void onFileReady(String path) {
                            // Like a late pick, a result arriving after its dialog closed is ignored.
                            if (!pickedFor.isShowing()) return;
                            picturePath = path;
                            encodedPicture = AppUtils.encodeFile(path);
                            // The preview is loaded from picUri, not from the path the task
                            // returned.
                            ImageLoader.with(DocumentActivity.this).load(picUri).into(documentImage);
                        }
                    }).execute(picturePath);
            encodedPicture = AppUtils.encodeFile(picturePath);
        }
    }

    /**
     * Creates an empty file for the camera app to write into and starts capture with code 5. The
     * picture arrives at picUri, so the result intent's data is not needed.
     */
    private void openCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = fileHelper.createImageFile();
        // From Android N onward, a file URI may not be passed to another app, so a content URI is
        // made through a FileProvider whose authority is the package name, and the camera is given
        // read and write access to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            picUri = FileProvider.getUriForFile(this, getPackageName(), file);
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            picUri = Uri.fromFile(file);
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
        startActivityForResult(captureIntent, 5);
    }

    /**
     * Builds the upload request and sends it with code 53, which handleUploadResponse receives.
     * accumulate on a new object puts each key once. For a document that is not prepaid,
     * expiredDate is whatever the dialog left, normally null.
     */
    private void uploadDocument(String expiredDate, String uniqueCode,String documentId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("pictureData", encodedPicture);
            jsonObject.accumulate("document_id", documentId);
            jsonObject.accumulate("token", prefs.getSessionToken());
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("unique_code", uniqueCode);
            jsonObject.accumulate("expired_date", expiredDate);
        } catch (JSONException e) {
            AppLogger.logException("DOCUMENT_ACTIVITY", e);
        }

        AppUtils.showProgressDialog(DocumentActivity.this, getResources().
                        getString(R.string.msg_waiting_for_upload_document),
                false, null);
        // The request is created after the progress dialog is shown, so a quick reply can remove
        // it.
        new HttpRequest(DocumentActivity.this,
                "https://api.example/uploaduserdocument",
                jsonObject, 53, this, "POST");

    }

    /**
     * Asks for any image type. The result comes back with code 4, and its URI is in the result
     * intent's data.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, 4);
    }

    /**
     * The field is cleared after dismissing, so the null checks in the two show methods build a
     * fresh dialog next time.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * On success it shows the server message, goes home and then clears the session token.
     * Otherwise it shows the toast for error_code. A JSON error still removes the progress dialog.
     */
    private void handleLogoutResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                AppUtils.removeProgressDialog();
                AppUtils.showToast(jsonObject.getString("message"), this);
                openHome();
                prefs.setSessionToken(null);
            } else {
                AppUtils.removeProgressDialog();
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("MainDrawerActivity", e);
        }
    }

    private void handleUploadResponse(String response) {
        // Cleared first, whatever the reply, so the next dialog starts without the uploaded image.
        picturePath = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            // When success is false, only the progress dialog is removed and the row stays as it
            // was.
            if (jsonObject.getBoolean("success")) {
                // The returned picture path is joined to the server base address, so the row's
                // image loads from the new upload.
                documents.get(selectedIndex).setDriverPhone("https://api.example/"+jsonObject.getString("document_picture"));
                documents.get(selectedIndex).setCapacity(jsonObject.getInt("is_uploaded"));
                // optString gives an empty string for a missing key, so a missing date or code
                // clears the row's stored value.
                if (!TextUtils.isEmpty(jsonObject.optString("expired_date"))) {
                    // This changes the shared isoDateFormat of responseParser, so later formatting
                    // in showDocumentDialog and showDatePicker also uses UTC.
                    responseParser.isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    documents.get(selectedIndex).setPickupNote(responseParser.dateFormat.format(responseParser.isoDateFormat.parse(jsonObject.getString("expired_date"))));
                }else{
                    documents.get(selectedIndex).setPickupNote("");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("unique_code"))) {
                    documents.get(selectedIndex).setDropoffNote(jsonObject.getString("unique_code"));
                }else{
                    documents.get(selectedIndex).setDropoffNote("");
                }
                documentAdapter.notifyDataSetChanged();
                // Saves the server's overall upload flag, which the submit button checks before
                // opening the drawer.
                prefs.setDocumentUploadStatus(jsonObject.getInt("is_document_uploaded"));
            }
            AppUtils.removeProgressDialog();
        } catch (JSONException | ParseException e) {
            AppUtils.removeProgressDialog();
            AppLogger.logException("DOCUMENT_ACTIVITY", e);
        }
    }

    /**
     * Requests the document list with code 52. If building the JSON fails, neither the request nor
     * the progress dialog is made.
     */
    private void fetchDocuments() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("user_id", prefs.getUserId());
            jsonObject.accumulate("token", prefs.getSessionToken());
            new HttpRequest(DocumentActivity.this, "https://api.example/getuserdocument", jsonObject,
                    52,
                    this, "POST");
            AppUtils.showProgressDialog(DocumentActivity.this, getResources().
                            getString(R.string.msg_waiting_for_get_documents),
                    false, null);
        } catch (JSONException e) {
            AppLogger.logException("DOCUMENT_ACTIVITY", e);
        }
    }

    private void handleDocumentsResponse(String response) {
        // parseUserDocuments fills documents in place and returns whether parsing succeeded. On
        // failure the list and screen are left as they were.
        if (responseParser.parseUserDocuments(response, documents)) {
            // An empty list means nothing has to be uploaded, so the status is saved as 1 and the
            // drawer opens directly.
            if (documents.size() == 0) {
                prefs.setDocumentUploadStatus(1);
                openMainDrawer();
            } else {
                documentAdapter.notifyDataSetChanged();
            }
        }
        AppUtils.removeProgressDialog();
    }

    private void handlePermissionResult(int[] grantResults) {
        // Index 0 is CAMERA and 1 is READ_EXTERNAL_STORAGE, matching the order of every request
        // array here; both must be granted to open the picker.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            pickImage();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(3);
            }
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(3);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request was interrupted, is ignored, and only request code
        // 3 is handled.
        if (grantResults.length > 0) {
            if (requestCode == 3) {
                handlePermissionResult(grantResults);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before the base class saves its own state and read back in onRestoreInstanceState
        // under the same key.
        outState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        picUri = savedInstanceState.getParcelable("picUri");
    }

    private void handleGalleryResult(Intent data) {
        // A null intent, as when the gallery was left without a choice, is ignored. The result
        // code is not checked here.
        if (data != null) {
            picUri = data.getData();
            processSelectedImage();
        }
    }

    /**
     * A successful crop loads the image, a crop error shows its message, and any other result
     * code, such as a cancel, does nothing.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            AppLogger.log("RegisterActivity", "Handle crop");
            Uri resultUri = Crop.getOutput(data);
            loadCroppedBitmap(resultUri);
        } else if (resultCode == Crop.RESULT_ERROR) {
            final Throwable error = Crop.getError(data);
            Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Code 3 comes back from the app settings screen, and pickImage checks the permission
            // again rather than trusting the result code.
            case 3:
                pickImage();
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // Only an OK result is used, because a cancelled capture leaves the file at
                    // picUri empty.
                    processSelectedImage();
                }
                break;
            case 4:
                handleGalleryResult(data);
                break;
            // Both crop codes are handled the same way.
            case Crop.REQUEST_CROP:
            case 203:
                handleCropResult(resultCode, data);
                break;
        }
    }

    private void setupRecyclerView() {
        documents = new ArrayList<>();
        documentList = (RecyclerView) findViewById(R.id.rcvDocumentList);
        documentList.setLayoutManager(new LinearLayoutManager(this));
        documentAdapter = new DocumentAdapter(this, documents);
        documentList.setAdapter(documentAdapter);
        documentList.addOnItemTouchListener(new RecyclerTouchListener(this, documentList, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The index is recorded before the dialog opens, so the upload reply is written to
                // this row. Long presses do nothing.
                selectedIndex = position;
                showDocumentDialog(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Explains why the camera is needed. onEnable asks again for both permissions with code 3, so
     * the answer returns through handlePermissionResult. onDisable only closes this dialog.
     */
    private void showCameraPermissionDialog() {
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new EnableDisableDialog(this,
                    getResources().getString(R.string.msg_reason_for_camera_permission),
                    getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {

                @Override
                public void onEnable() {
                    ActivityCompat.requestPermissions(DocumentActivity.this,
                            new String[]{android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            3);
                    dismissPermissionDialog();
                }

                @Override
                public void onDisable() {
                    dismissPermissionDialog();
                }

            };
            permissionDialog.show();
        }
    }

    private void showDatePicker(){
        // The picker starts at today. c keeps the current time of day, so only its year, month and
        // day are changed below.
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                // The chosen date is read by the positive button below.
            }
        }, mYear, mMonth, mDay);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                // The date is read straight from the DatePicker. The same Calendar gives the field
                // its display text through dateFormat and gives expireDate its server text through
                // isoDateFormat.
                if (dialog != null && datePickerDialog.isShowing()) {
                    c.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                    c.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                    c.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
                    expireDateField.setText(responseParser.dateFormat.format(c.getTime()));
                    expireDate = responseParser.isoDateFormat.format(c.getTime());
                }
            }

        });
        datePickerDialog.show();
    }

    protected void pickImage() {
        // The request is made when the camera permission is not held; once it is granted the
        // source picker opens.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Only CAMERA is checked, but both permissions are asked for together with code 3.
            // Once they are granted, handlePermissionResult calls this method again and the source
            // picker opens.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            // Each choice dismisses the source dialog before it starts the gallery (code 4) or the
            // camera (code 5).
            imagePickerDialog = new PhotoSourceDialog(this) {
                @Override
                public void onGallerySelected() {
                    imagePickerDialog.dismiss();
                    openGallery();
                }

                @Override
                public void onCameraSelected() {
                    imagePickerDialog.dismiss();
                    openCamera();
                }
            };
            imagePickerDialog.show();
        }
    }
}
