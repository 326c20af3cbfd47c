/*
 * Acts as the launch gate. It waits for location and network, fetches server settings into prefs
 * and may offer an app update. It then requests app keys and routes to the main drawer when a
 * session token is saved, or to home otherwise. Replies come back through onResponse keyed by tag,
 * 40 for settings and 39 for keys. Restoring location or connectivity sends the settings request
 * again, and a dynamic link on the launch intent can save a referral code alongside this flow.
 */
package com.belnotec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.dialogs.ConfirmDialog;

import app.network.HttpRequest;

import app.util.AppLogger;
import app.util.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class SplashScreenActivity extends BaseActivity {

	/**
	 * Reads the dynamic link from the launch intent. When the link holds the app's base address,
	 * that prefix is stripped and the remainder, such as a code after the path, is saved as the
	 * referral code. With no link the text is empty, so nothing is saved.
	 */
	private void handleDeepLink() {
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(getIntent())
				.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Uri deepLink = null;
						if (pendingDynamicLinkData != null) {
							deepLink = pendingDynamicLinkData.getLink();

						}
						AppLogger.log("DevLog", "deepLink:"
								+ deepLink);
						String deepLinkUrl = deepLink != null?deepLink.toString() :"";
						String refferal = "";
						if (deepLinkUrl.contains("https://app.example/")) {
							refferal = deepLinkUrl.replace(
									"https://app.example/", "");

						}
						AppLogger.log("DevLog", "reffral:"
								+ refferal);
						if (!TextUtils.isEmpty(refferal)) {
							prefs.setSavedReferralCode(refferal);
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.w("DevLog", "getDynamicLink:onFailure", e);
					}
				});
	}

	@Override
	public void onNavigationClick() {
	}

	@Override
	public void onLocationStateChanged(boolean isEnable) {
		// Location returning restarts from the settings request, because checkStartupConditions
		// stops before fetching while location is off.
		if (isEnable) {
			dismissGpsDialog();
			fetchSettings();
		} else {
			showGpsDialog();
		}
	}

	@Override
	public void onAdminApproved() {
		super.onAdminApproved();
	}

	@Override
	public void onResponse(String response, int tag) {
		// An empty body is dropped without navigating, so the splash stays on screen.
		if (TextUtils.isEmpty(response))
			return;
		switch (tag) {
		case 40:
			AppLogger.log("GET_SETTING_DETAIL", response);
			handleSettingsResponse(response);
			break;
		case 39:
			AppLogger.log("GET_APP_KEYS", response);
			// Navigation happens only when parseSettings succeeds.
			if (responseParser.parseSettings(response)) {
				if (!TextUtils.isEmpty(prefs.getSessionToken())) {
					openMainDrawer();
				} else {
					openHome();
				}

			}
			break;
		default:
			break;
		}
	}

	public void handleSettingsResponse(String response) {

		try {
			JSONObject settingObject = new JSONObject(response);
			// getBoolean throws when success or userEmailVerification is missing, so the catch
			// only logs and the flow stops there. The opt calls fall back to false, 0 or an empty
			// string instead.
			if (settingObject.getBoolean("success")) {

				prefs.setEmailVerification(settingObject
						.getBoolean("userEmailVerification"));
				prefs.setSmsVerification(settingObject.optBoolean("userSms"));
				prefs.setContactUsEmail(settingObject.optString("contactUsEmail"));
				prefs.setScheduledRequestPreStartMinute(settingObject.optInt("scheduledRequestPreStartMinute"));
				prefs.setUserResponseTimeout(settingObject.optInt("user_response_timeout"));
				prefs.setUserPath(settingObject.optBoolean("userPath"));

				// get admin details like contact number,whatsapp and email
				if (settingObject.has("admin_phone")) {
					prefs.setAdminPhone(settingObject.optString("admin_phone"));
				}

				// Unlike admin_phone, which keeps its stored value when the key is absent, these
				// admin fields are always overwritten, with an empty string if missing.
				prefs.setAdminEmail(settingObject.optString("admin_email"));

				prefs.setAdminWhatsappNumber(settingObject
						.optString("admin_whatsapp_number"));

				prefs.setAdminWhatsappNumber2(settingObject
						.optString("admin_whatsapp_number2"));

				String versionCode = settingObject
						.optString("android_user_app_version_code");

				// The update prompt replaces the keys request, so the flow continues only from the
				// dialog's negative button.
				if (isNewerVersion(versionCode)) {
					// Read only when an update is offered. A missing flag throws, so neither the
					// dialog nor the keys request follows.
					boolean isForceUpdate = settingObject
							.getBoolean("android_user_app_force_update");
					showUpdateDialog(isForceUpdate);
				} else {
					fetchAppKeys(this);
				}

			} else {
				AppUtils.showErrorToast(
						settingObject.getString("error_code"),
						this);
			}
		} catch (JSONException e) {

			AppLogger.logException(
					SplashScreenActivity.class.getName(),
					e);
		}
	}

	// True when the server version is higher or has a different number of parts.
	private boolean isNewerVersion(String versionCode) {
		// Compares parts left to right. Server 1.2.3 against app 1.2.0 returns true at the third
		// part. Server 1.1.9 against app 1.2.0 breaks at the second part with false. Server 1.2
		// against app 1.2.0 is true because the part counts differ.
		String[] vals1 = versionCode.split("\\.");
		String[] vals2 = getAppVersion().split("\\.");
		int i = 0;

		if (vals1.length == vals2.length) {
			while (i < vals1.length) {
				if (Double.valueOf(vals1[i]) > Double.valueOf(vals2[i])) {

					return true;
				} else if (!Integer.valueOf(vals1[i]).equals(Integer.valueOf(vals2[i]))) {

					break;
				}

				i++;
			}
		} else {

			return true;
		}

		return false;
	}

	@Override
	public void onConnectivityChanged(boolean isOnline) {
		// Coming back online resends the settings request even if it was already answered.
		if (isOnline) {
			dismissInternetDialog();
			fetchSettings();
		} else {
			showInternetDialog();
		}
	}

	private void fetchSettings() {

		JSONObject obj = new JSONObject();

		new HttpRequest(this,
				"https://app.example/getsettingdetail", obj,
				40, this, "POST");
	}

	@Override
	public void onAdminNotApproved() {
		super.onAdminNotApproved();
	}

	@Override
	public void onClick(View view) {

	}

	/**
	 * On a forced update the negative button reads exit and closes the whole task. Otherwise it
	 * skips the update and continues with the keys request.
	 */
	private void showUpdateDialog(final boolean isForceUpdate) {
		String noText = getResources().getString(
				isForceUpdate ? R.string.text_exit_caps
						: R.string.text_not_now);

		new ConfirmDialog(this, getResources().getString(
				R.string.text_update_app), getResources().getString(
				R.string.meg_update_app), getResources().getString(
				R.string.text_update), noText) {

			@Override
			public void onNegative() {
				dismiss();
				if (isForceUpdate)
					finishAffinity();
				else
					fetchAppKeys(SplashScreenActivity.this);
			}

			@Override
			public void onPositive() {
				String appPackageName = getPackageName();
				// Tries the store app through the market scheme first and opens the web store page
				// when no activity handles it. The task closes either way.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ appPackageName)));
				}
				dismiss();
				finishAffinity();
			}
		}.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		setContentView(R.layout.activity_splash_screen);
		// Startup checks run before FirebaseApp.initializeApp and the deep link lookup. Location
		// is tested first, so with both location and network off only the location dialog appears.
		checkStartupConditions();
		FirebaseApp.initializeApp(this);
		handleDeepLink();
	}

	private void checkStartupConditions() {
		if (!AppUtils.isLocationEnabled(this)) {
			showGpsDialog();
		} else if (!AppUtils.isInternetAvailable(this)) {
			showInternetDialog();
		} else {
			dismissGpsDialog();
			dismissInternetDialog();
			fetchSettings();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registered on each resume so connectivity and admin approval callbacks reach this
		// screen.
		setAdminApprovedListener(this);
		setConnectivityListener(this);
	}
}
