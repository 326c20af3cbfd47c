package com.belnotec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the admin's approval or decline of the user, sent by FcmMessagingService, to the screen
 * that registered last through BaseActivity.setAdminApprovedListener.
 */
public class AdminApprovedReceiver extends BroadcastReceiver {
    public static final String ACTION_APPROVED = "oohaa.client.CLIENT_APPROVED";
    public static final String ACTION_DECLINED = "oohaa.client.CLIENT_DECLINE";

    /**
     * One listener for all instances; while it is null, broadcasts are dropped.
     */
    public static AdminApprovedListener adminApprovedListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (adminApprovedListener == null) {
            return;
        }
        if (ACTION_APPROVED.equals(intent.getAction())) {
            adminApprovedListener.onAdminApproved();
        } else if (ACTION_DECLINED.equals(intent.getAction())) {
            adminApprovedListener.onAdminNotApproved();
        }
    }

    public interface AdminApprovedListener {
        void onAdminApproved();

        void onAdminNotApproved();
    }
}
