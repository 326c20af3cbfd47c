/*
 * Shows the notifications for the user's country in a vertical list. onCreate first builds the
 * RecyclerView and its adapter around one shared ArrayList, then posts a request tagged with
 * request code 55. The reply comes back through onResponse, which passes code 55 to a handler; the
 * response parser fills that same list and the adapter is told to redraw. The progress dialog
 * shown when the request is sent is hidden on an empty reply and after a code-55 reply is handled.
 */
package com.belnotec;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NotificationAdapter;

import app.model.ServiceItem;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificaticationActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ArrayList<ServiceItem> notifications;
    private NotificationAdapter adapter;

    @Override
    public void onClick(View v) {
    }

    /**
     * Posts {"type":"user","country":<stored country>} and shows a non-cancelable progress dialog.
     * The code 55 is what onResponse uses to route the reply back to handleNotificationResponse.
     */
    private void requestNotifications() {
        JSONObject jobject = new JSONObject();
        try {
            jobject.accumulate("type", "user");
            jobject.accumulate("country", prefs.getCountry());
            new HttpRequest(this, "https://api.example/get_notification_list", jobject, 55, this, "POST");
            AppUtils.showProgressDialog(this, "", false, null);

        } catch (JSONException e) {
            AppLogger.logException("NOTIFICATION_ACTIVITY", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificatication);
        initToolbar();
        setTitle(getResources().getString(R.string.text_notification));
        // setupRecyclerView runs before the request so that the list and adapter, which the reply
        // handler writes to, already exist when a reply is handled.
        setupRecyclerView();
        requestNotifications();
        ServiceItem item = new ServiceItem();
    }

    private void setupRecyclerView() {
        notifications = new ArrayList<>();
        recyclerView = findViewById(R.id.rcvNotificationList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter(this, notifications);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onLocationStateChanged(boolean isOn) {
        if (isOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    public void onResponse(String response, int requestCode) {
        // An empty reply only hides the dialog, so the list stays as it was.
        if (TextUtils.isEmpty(response)) {
            AppUtils.removeProgressDialog();
            return;
        }
        switch (requestCode) {

            case 55:
                AppLogger.log("GET_NOTIFICATION_LIST", response);
                handleNotificationResponse(response);

        }
    }

    private void handleNotificationResponse(String response) {
        // parseMessages writes into the same list the adapter was built with, so a data-changed
        // notice is enough to show the new items. The adapter is refreshed only when parsing
        // reports success, but the dialog is removed either way.
        if (responseParser.parseMessages(response, notifications)) {
            adapter.notifyDataSetChanged();
        }
        AppUtils.removeProgressDialog();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-left and slide-right pair as the screen closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
