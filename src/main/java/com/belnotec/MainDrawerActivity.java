/*
 * Runs the main screen: a navigation drawer whose row clicks open other activities once the drawer
 * has closed, and a content frame that holds the map, trip, invoice or feedback fragment chosen
 * from trip status responses. Server calls go through HttpRequest with a numeric code, and
 * responses addressed to this activity come back through onResponse, which hands them by code to
 * the handlers that pick the fragment. While polling runs, a background scheduler posts an empty
 * message every five seconds, and statusHandler answers it on the main thread with a status
 * request whose listener is the trip or map fragment. Location permission is checked in onStart,
 * updates stop in onStop, and each location is passed on to whichever TripCallbacks was registered
 * last. The prefs, bookingState, responseParser, toolbar and toolbarButton fields are inherited
 * and shared with those fragments.
 */
package com.belnotec;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AutocompleteAdapter;
import app.adapter.DrawerAdapter;
import app.dialogs.ConfirmDialog;
import app.dialogs.DriverDetailDialog;
import app.dialogs.EnableDisableDialog;
import app.listener.RecyclerClickListener;
import app.listener.RecyclerTouchListener;
import app.network.ResponseListener;
import app.map.FeedbackFragment;
import app.map.InvoiceFragment;
import app.map.MapFragment;
import app.map.TripFragment;
import app.model.BookingState;
import app.network.HttpRequest;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDrawerActivity extends BaseActivity implements LocationHelper.LocationCallback {

    /**
     * Decides which fragment receives the polled trip status: true sends it to the fragment tagged
     * tripFragment, false to the one tagged MapFragment.
     */
    public boolean isTripActive;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private RecyclerView drawerList;
    public AutocompleteAdapter placesSearch;
    private DrawerAdapter drawerAdapter;
    private FrameLayout containerFrame;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Drawer position recorded by a row click and read by onDrawerClosed. The value 22 is written
     * when the drawer opens and matches no row.
     */
    private int selectedMenuItem;
    public DriverDetailDialog cancelDialog;
    public Location lastLocation;
    public LocationHelper locationHelper;
    private ConfirmDialog logoutDialog;
    /**
     * Built in onCreate with the no-argument Handler, so it is bound to the main thread's looper
     * and the scheduler thread's messages are handled on the UI thread.
     */
    private Handler statusHandler;
    private EnableDisableDialog permissionDialog;
    private ScheduledExecutorService statusScheduler;
    /**
     * Guards startStatusPolling and stopStatusPolling, so only one scheduler exists at a time and
     * stopping twice does nothing.
     */
    public boolean scheduleRunning;
    /**
     * Receives each location from onLocationChanged. While it is null, updates are dropped.
     */
    private TripCallbacks locationCallback;
    /**
     * One-shot timer from startProviderWaitTimer. It is cancelled when a new one starts and in
     * onDestroy.
     */
    private CountDownTimer providerWaitTimer;
    /**
     * Kept so that a later run of initDrawer can remove it before adding a new one.
     */
    private RecyclerTouchListener drawerTouchListener;

    static {
        // Allows vector drawables from resources to be used through the compat wrappers. This runs
        // once, when the class loads.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        // Keeps the display on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // initDrawer passes the toolbar field to the drawer toggle, so initToolbar runs first.
        initToolbar();
        initDrawer();
        initStatusHandler();
        // The helper reports location state and new locations back to this activity, which is
        // registered as its callback on the next line.
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);
        containerFrame = findViewById(R.id.contain_frame);
        // Places is set up only when a non-empty API key is stored. Otherwise no autocomplete
        // session token is put into the shared BookingState.
        if (prefs.getGoogleApiKey() != null && !TextUtils.isEmpty(prefs.getGoogleApiKey())) {
            Places.initialize(this, prefs.getGoogleApiKey());
            BookingState bookingState = BookingState.getInstance();
            bookingState.setAutocompleteToken(AutocompleteSessionToken.newInstance());
        }
    }

    private void initStatusHandler() {
        // Each message from the scheduler makes one status request. The fragment found by tag is
        // the listener, so the response goes to that fragment rather than to onResponse here.
        statusHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppLogger.log("MainDrawerActivity", "Check Trip Status");
                FragmentManager fragmentManager = getSupportFragmentManager();
                MapFragment mapFragment = (MapFragment) fragmentManager.findFragmentByTag("MapFragment");
                TripFragment tripFragment = (TripFragment) fragmentManager.findFragmentByTag("tripFragment");
                if (isTripActive) {
                    requestTripStatus(tripFragment);
                } else {
                    requestTripStatus(mapFragment);
                }
            }
        };
    }

    @Override
    public void onLocationStateChanged(boolean isLocationEnabled) {
        // Disabling location shows the GPS dialog, and enabling it again dismisses that dialog.
        if (isLocationEnabled) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onClick(View view) {

    }

    public void setDrawerIndicatorColor() {
        // Context.getColor(int) exists only from API 23 (M); older versions read the color through
        // Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawerToggle.getDrawerArrowDrawable().setColor(getColor(R.color.color_app_green));
        } else {
            drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.color_app_green));
        }
    }

    /**
     * Implemented by a fragment that wants live locations, and registered through
     * setLocationCallback.
     */
    public interface TripCallbacks {
        void onLocationChanged(Location location);
    }

    /**
     * Builds the drawer list and its toggle. It can run more than once, because the old touch
     * listener and the old toggle are detached before new ones are attached.
     */
    public void initDrawer() {
        drawerAdapter = new DrawerAdapter(this);
        drawerList = findViewById(R.id.listViewDrawer);
        layoutManager = new LinearLayoutManager(this);
        drawerList.setLayoutManager(layoutManager);
        drawerList.setAdapter(drawerAdapter);
        // Without this removal, every rerun would add another touch listener to the same list.
        if (drawerTouchListener != null) {
            drawerList.removeOnItemTouchListener(drawerTouchListener);
        }
        drawerTouchListener = new RecyclerTouchListener(this, drawerList, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The click only records the position. The switch in the toggle's onDrawerClosed
                // acts on it.
                selectedMenuItem = position;
                // Closing the drawer fires onDrawerClosed, which opens the screen for the recorded
                // position.
                drawerLayout.closeDrawer(Gravity.LEFT);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        drawerList.addOnItemTouchListener(drawerTouchListener);

        drawerLayout = findViewById(R.id.DrawerLayout);
        // initDrawer is rerun by setupMainLayout and resetContentLayout, so a toggle from an
        // earlier run may exist here. It is removed before the field is overwritten.
        if (drawerToggle != null) {
            drawerLayout.removeDrawerListener(drawerToggle);
        }

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // 22 matches no menu entry, so opening the drawer clears the selection
                selectedMenuItem = 22;
                // Rebinds every drawer row from the adapter's current data each time the drawer
                // opens.
                drawerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Positions 0 to 12 are the drawer rows, and 0 and 1 both open the profile. Any
                // other value, such as the 22 set on opening, does nothing.
                switch (selectedMenuItem) {
                    case 0:
                    case 1:
                        startProfileActivity();
                        break;
                    case 2:
                        openPaymentActivity();
                        break;
                    case 3:
                        startBookingActivity();
                        break;
                    case 4:
                        startTripHistoryActivity();
                        break;
                    case 5:
                        startDocumentActivity(true);
                        break;
                    case 6:
                        startReferralActivity();
                        break;
                    case 7:
                        startNotificationActivity();
                        break;
                    case 8:
                        startSettingsActivity();
                        break;
                    case 9:
                        startDispatcherHistoryActivity();
                        break;
                    case 10:
                        startEmergencyContactsActivity();
                        break;
                    case 11:
                        startContactUsActivity();
                        break;
                    case 12:
                        showLogoutConfirmation();
                        break;
                }
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Sets the toolbar indicator to match the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void startDocumentActivity(boolean isBackEnabled) {
        Intent intent = new Intent(this, DocumentActivity.class);
        // Both callers choose the extra: true when the user comes from the drawer, and false from
        // onConnected when documents still need uploading.
        intent.putExtra("is_click_inside_drawer", isBackEnabled);
        startActivity(intent);
        // Every start method here uses the same slide-in-from-right transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startEmergencyContactsActivity() {
        Intent intent = new Intent(this, EmergencyContactsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startTripHistoryActivity() {
        Intent tripHistory = new Intent(this, TripHistoryActivity.class);
        startActivity(tripHistory);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void startBookingActivity() {
        Intent intent = new Intent(this, BookingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startContactUsActivity() {
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startReferralActivity() {
        Intent intent = new Intent(this, ReferralDisplayActivtiy.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void startNotificationActivity() {
        Intent notifications = new Intent(this, NotificaticationActivity.class);
        startActivity(notifications);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void startDispatcherHistoryActivity() {
        Intent dispatcher = new Intent(this, DispatcherHistoryActivity.class);
        startActivity(dispatcher);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    private void startProfileActivity() {
        Intent profile = new Intent(this, ProfileActivity.class);
        startActivity(profile);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    public void openPaymentActivity() {
        Intent intent = new Intent(this, PaymentActivity.class);
        // Unlike startDocumentActivity, this always marks the launch as coming from the drawer.
        intent.putExtra("is_click_inside_drawer", true);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void showLogoutConfirmation() {
        // Yes dismisses the dialog and sends the logout request, whose reply arrives in onResponse
        // under code 8. No only dismisses it.
        logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure), getString(R.string.text_yes), getString(R.string.text_no)) {
            @Override
            public void onNegative() {
                logoutDialog.dismiss();
            }

            @Override
            public void onPositive() {
                logoutDialog.dismiss();
                requestLogout();
            }
        };
        logoutDialog.show();
    }

    /**
     * Returns true when no fragment has the tag, or when one is found but is not added to the
     * activity.
     */
    private boolean isFragmentAbsent(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment tripFragment = manager.findFragmentByTag(tag);
        return tripFragment == null || !tripFragment.isAdded();
    }

    public void showFeedbackFragment() {
        // Each of these show methods adds its fragment only when the tag is not found, so repeated
        // status responses do not create it again.
        if (getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null) {
            FeedbackFragment fragment = new FeedbackFragment();
            replaceFragment(fragment, false, true, "FeedbackFragment");
        }
    }

    public void showInvoiceFragment() {
        if (getSupportFragmentManager().findFragmentByTag("InvoiceFragment") == null) {
            InvoiceFragment fragment = new InvoiceFragment();
            replaceFragment(fragment, false, true, "InvoiceFragment");
        }
    }

    public void showTripFragment() {
        if (getSupportFragmentManager().findFragmentByTag("tripFragment") == null) {
            TripFragment fragment = new TripFragment();
            replaceFragment(fragment, false, true, "tripFragment");
        }
    }

    public void showMapFragment() {
        // Only this method also treats a found but detached fragment as absent. It builds its own
        // transaction with custom animations and commits it asynchronously.
        if (isFragmentAbsent("MapFragment")) {
            MapFragment fragment = new MapFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left, R.anim.fade_in_out, R.anim.slide_out_right);
            transaction.replace(R.id.contain_frame, fragment, "MapFragment");
            transaction.commit();
        }
    }

    /**
     * Back mode swaps the navigation icon for left_arrow and sends its click to
     * MapFragment.showRequestLayout(false). Passing false removes that listener again.
     */
    public void setToolbarBackEnabled(boolean isBackEnabled) {
        if (isBackEnabled) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            // Back mode turns off the drawer indicator and shows the left_arrow icon as the
            // home-as-up button.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
            drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag("MapFragment");
                    mapFragment.showRequestLayout(false);
                }
            });
        } else {
            // The listener is cleared before the drawer indicator returns, so a later tap opens
            // the drawer instead of calling MapFragment.
            drawerToggle.setToolbarNavigationClickListener(null);
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    /** Takes the toolbar out of back mode and hides the action button a trip screen set. */
    public void resetToolbar() {
        setToolbarBackEnabled(false);
        toolbarButton.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        // Shows the drawer indicator again but leaves the navigation click listener as it is.
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /** The listener for the toolbar's action button. */
    public void setToolbarListener(View.OnClickListener listener) {
        toolbarButton.setOnClickListener(listener);
    }

    public void setToolbarLogoVisible(boolean visible) {
        // Passing false clears the logo instead of hiding it.
        toolbar.setLogo(visible ? ContextCompat.getDrawable(this, R.drawable.ic_stat_belnotec) : null);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back only closes an open drawer or shows the exit dialog. It never pops fragments or
        // finishes the activity directly.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            showExitDialog(this);
        }
    }

    @Override
    public void onAdminApproved() {
        super.onAdminApproved();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity and admin-approval listeners are registered again on every resume.
        setConnectivityListener(this);
        setAdminApprovedListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart refreshes the drawer rows and checks location permission, which starts location
        // updates. onStop stops those updates again.
        drawerAdapter.notifyDataSetChanged();
        requestLocationPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2 is the location permission request code
        if (requestCode == 2) {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // Either location permission is enough to start updates. Otherwise both are requested with
        // code 2, and the answer arrives in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationHelper.startLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as from an interrupted request, is ignored.
        if (grantResults.length > 0) {
            // 2: location, 4: phone call
            switch (requestCode) {
                case 2:
                    onLocationPermissionResult(grantResults);
                    break;
                case 4:
                    onCallPermissionResult(grantResults);
                    break;
            }
        }
    }

    private void onLocationPermissionResult(int[] grantResults) {
        // Given the request order, grantResults[0] is ACCESS_FINE_LOCATION and grantResults[1] is
        // ACCESS_COARSE_LOCATION. A grant of either one is enough to start updates.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            locationHelper.startLocationUpdates();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // If either permission has no rationale to show, the settings dialog appears. The
            // retry dialog appears only when both have one.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                dismissPermissionDialog();
                showSettingsPermissionDialog(2);
            } else {
                showLocationPermissionDialog();
            }
        }
    }

    private void onCallPermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The number dialed is the reference code followed by the provider's phone, both read
            // from the shared booking state.
            dialPhone(bookingState.getReferenceCode() + bookingState.getProviderPhone());
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // With a rationale available, the user can retry the request. Otherwise only the app
            // settings screen, opened with code 4, can grant the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showCallPermissionDialog();
            } else {
                dismissPermissionDialog();
                showSettingsPermissionDialog(4);
            }
        }
    }

    private void showCallPermissionDialog() {
        // Each permission dialog method returns early while any permission dialog is showing, so
        // the one already on screen stays and the new one is not built.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_call_permission), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onDisable() {
                dismissPermissionDialog();
            }

            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(MainDrawerActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 4);
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    private void showLocationPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_reason_for_permission_location), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
            @Override
            public void onDisable() {
                dismissPermissionDialog();
                // Declining location closes this activity and the activities below it in the task
                // through finishAffinity.
                finishAffinity();
            }

            @Override
            public void onEnable() {
                ActivityCompat.requestPermissions(MainDrawerActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    private void showSettingsPermissionDialog(final int requestType) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        permissionDialog = new EnableDisableDialog(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
            @Override
            public void onDisable() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onEnable() {
                dismissPermissionDialog();
                // The request code goes with the settings screen so that onActivityResult knows
                // which permission to check on return.
                startActivityForResult(getAppSettingsIntent(), requestType);
            }
        };
        permissionDialog.show();
    }

    private void dismissPermissionDialog() {
        // Clears the field only when the dialog is showing. A dialog that was built but is not
        // showing stays referenced.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the poll here can wait on the calling thread until the scheduler ends (see
        // stopStatusPolling).
        stopStatusPolling();
        locationHelper.stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled before teardown so that its onFinish cannot send a status request
        // after the activity is destroyed.
        if (providerWaitTimer != null) {
            providerWaitTimer.cancel();
            providerWaitTimer = null;
        }
        super.onDestroy();
    }

    public void updatePlacesSearch(String countryCode) {
        // Does nothing until onConnected has created placesSearch.
        if (placesSearch != null) {
            if (locationHelper.getLastLocation() != null) {
                LatLng currentCityBound = new LatLng(locationHelper.getLastLocation().getLatitude(), locationHelper.getLastLocation().getLongitude());
                // Both corners are the last known location, so the bounds are a single point. For
                // example, 12.97, 77.59 becomes both the southwest and northeast corner.
                RectangularBounds bounds = RectangularBounds.newInstance(currentCityBound, currentCityBound);
                placesSearch.setBounds(bounds);
            }
            // The country filter is applied even when no location is known yet.
            placesSearch.setCountry2(countryCode);
        }
    }

    @Override
    public void onNavigationClick() {
    }

    @Override
    public void onAdminNotApproved() {
        super.onAdminNotApproved();
    }

    public void setupMainLayout() {
        initToolbar();
        initDrawer();
        // Lays out the content frame below the toolbar, with the drawer and toolbar rebuilt and
        // back mode switched off.
        settingsHelper.clearAll();
        setToolbarBackEnabled(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.appToolbar);
        containerFrame.setLayoutParams(params);
    }

    public void resetContentLayout() {
        initDrawer();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // An anchor id of 0 removes the BELOW rule, so the frame fills the parent from the top,
        // under the toolbar.
        params.addRule(RelativeLayout.BELOW, 0);
        containerFrame.setLayoutParams(params);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Chooses the first screen. With upload status 1 and a stored trip id, a status request
        // comes back here and handleTripStatus picks the fragment. Without a trip id, the map is
        // shown. Any other upload status opens the documents screen without back navigation.
        locationHelper.requestLocation();
        lastLocation = locationHelper.getLastLocation();
        // placesSearch is created here, which is what lets updatePlacesSearch take effect.
        placesSearch = new AutocompleteAdapter(this);
        if (prefs.getDocumentUploadStatus() == 1) {
            if (!TextUtils.isEmpty(prefs.getTripId())) {
                requestTripStatus(this);
            } else {
                showMapFragment();
            }
        } else {
            startDocumentActivity(false);
        }

    }


    @Override
    public void onConnectionSuspended(int i) {
        AppLogger.log("MainDrawerActivity", "Google Client Suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        AppLogger.log("MainDrawerActivity", connectionResult.getErrorMessage());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Locations are passed on only while a fragment has registered through
        // setLocationCallback.
        if (locationCallback != null) {
            locationCallback.onLocationChanged(location);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isNetworkOn) {
        if (isNetworkOn) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onResponse(String response, int responseCode) {
        // For an empty response, only a logout reply (code 8) hides the progress dialog. Other
        // codes are dropped silently.
        if (TextUtils.isEmpty(response)) {
            if (responseCode == 8) AppUtils.removeProgressDialog();
            return;
        }
        // request codes: 17 trip status, 21 provider info, 8 logout
        switch (responseCode) {
            case 17:
                AppLogger.log("USER_GET_TRIP_STATUS", response);
                handleTripStatus(response);
                break;
            case 21:
                AppLogger.log("GET_PROVIDER_INFO", response);
                handleProviderInfo(response);
                break;
            case 8:
                AppLogger.log("LOGOUT", response);
                handleLogoutResponse(response);
                break;
        }
    }

    /**
     * The first message is sent right away, then each following one five seconds after the
     * previous run ends. Each run only posts an empty message, and the real request is made on the
     * main thread.
     */
    public void startStatusPolling() {
        if (!scheduleRunning) {
            statusScheduler = Executors.newSingleThreadScheduledExecutor();
            statusScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Message msg = statusHandler.obtainMessage();
                    statusHandler.sendMessage(msg);
                }
            }, 0L, 5L, TimeUnit.SECONDS);
            AppLogger.log("MainDrawerActivity", "Schedule Start");
            scheduleRunning = true;
        }
    }

    public void stopStatusPolling() {
        if (scheduleRunning) {
            AppLogger.log("MainDrawerActivity", "Schedule Stop");
            // Shutdown stops new runs. If the thread has not ended within 60 seconds, shutdownNow
            // interrupts it and waits up to 60 seconds more.
            statusScheduler.shutdown();
            try {
                if (!statusScheduler.awaitTermination(60L, TimeUnit.SECONDS)) {
                    statusScheduler.shutdownNow();
                    if (!statusScheduler.awaitTermination(60L, TimeUnit.SECONDS)) {
                        AppLogger.log("MainDrawerActivity", "Pool did not terminate");
                    }
                }
            } catch (InterruptedException ie) {
                AppLogger.logException("MainDrawerActivity", ie);
                statusScheduler.shutdownNow();
                // Sets the interrupt flag again so code further up the calling thread can still
                // see the interruption.
                Thread.currentThread().interrupt();
            }
            scheduleRunning = false;
        }
    }

    private void handleTripStatus(String response) {
        // Trip status 1 with booking step 1 shows the invoice, and status 1 with any other step
        // shows the trip screen. A failed parse or any other status falls back to the map. For
        // example, status 1 with step 2 gives TripFragment.
        if (responseParser.parseTripStatus(response) && bookingState.getTripStatus() == 1) {
            if (bookingState.getBookingStep() == 1) {
                showInvoiceFragment();
            } else {
                showTripFragment();
            }
        } else {
            showMapFragment();
        }
    }

    private void handleProviderInfo(String response) {
        // Unlike the trip status handler, a failed parse here changes nothing on screen.
        if (responseParser.parseProviderInfo(response)) {
            if (bookingState.getTripStatus() == 1) {
                if (bookingState.getBookingStep() == 1) {
                    showInvoiceFragment();
                } else {
                    showTripFragment();
                }
            } else {
                showMapFragment();
            }
        }
    }

    private void handleLogoutResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // On success, polling stops before the device and session tokens are cleared and the
            // home screen opens.
            if (jsonObject.getBoolean("success")) {
                stopStatusPolling();
                AppUtils.removeProgressDialog();
                prefs.putDeviceToken(null);
                prefs.setSessionToken(null);
                AppUtils.showToast(jsonObject.getString("message"), this);
                openHome();
            } else {
                AppUtils.removeProgressDialog();
                // On failure, the server's error_code is shown through showErrorToast, and the
                // session is kept.
                AppUtils.showErrorToast(jsonObject.getString("error_code"), this);
            }
        } catch (JSONException je) {
            // Malformed JSON only hides the progress dialog and logs the error, so the user stays
            // logged in.
            AppUtils.removeProgressDialog();
            AppLogger.logException("MainDrawerActivity", je);
        }
    }

    private void requestLogout() {
        JSONObject params = new JSONObject();
        try {
            // On a new object, accumulate behaves like put. A JSON error is only logged, and the
            // request below is still sent.
            params.accumulate("user_id", prefs.getUserId());
            params.accumulate("token", prefs.getSessionToken());
        } catch (JSONException je) {
            AppLogger.logException("MainDrawerActivity", je);
        }
        // This activity is the listener, so the reply comes to onResponse with code 8.
        new HttpRequest(this, "https://api.example/logout", params, 8, this, "POST");
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_log_out), false, null);
    }

    /**
     * The caller chooses which listener receives the code 17 reply. On a JSON error no request is
     * sent.
     */
    public void requestTripStatus(ResponseListener listener) {
        JSONObject userParams = new JSONObject();
        try {
            userParams.accumulate("user_id", prefs.getUserId());
            userParams.accumulate("token", prefs.getSessionToken());
            new HttpRequest(this, "https://api.example/usergettripstatus", userParams, 17, listener, "POST");
        } catch (JSONException je) {
            AppLogger.logException("MainDrawerActivity", je);
        }
    }

    public void requestProviderInfo(ResponseListener listener) {
        JSONObject params = new JSONObject();
        try {
            // A missing provider id, or the literal string "null", means no request is sent and
            // the listener never hears back.
            if (bookingState.getProviderId() != null && !(bookingState.getProviderId().equals("null"))) {
                params.accumulate("provider_id", bookingState.getProviderId());
                new HttpRequest(this, "https://api.example/get_provider_info", params, 21, listener, "POST");
            }
        } catch (JSONException e) {
            AppLogger.logException("tripFragment", e);
        }
    }

    public void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL opens the dialer with the number filled in. The user still has to place the
        // call.
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }

    public void showCancelTripDialog(final ResponseListener listener) {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            return;
        }
        // The dialog shows the provider's name, picture and currency from the shared booking
        // state. Cancelling from it sends an empty reason.
        cancelDialog = new DriverDetailDialog(this, bookingState.getProviderFirstName(), bookingState.getCurrencyCode(), bookingState.getProviderPicture()) {
            @Override
            public void onCancelTrip() {
                requestCancelTrip(listener, "");
            }
        };
        cancelDialog.show();
    }

    public void requestCancelTrip(ResponseListener listener, String cancelReason) {
        JSONObject cancelParams = new JSONObject();
        try {
            cancelParams.accumulate("trip_id", prefs.getTripId());
            cancelParams.accumulate("user_id", prefs.getUserId());
            cancelParams.accumulate("token", prefs.getSessionToken());
            cancelParams.accumulate("cancel_reason", cancelReason);
            // The reply uses code 15 and goes to the given listener. The progress dialog opened
            // next stays up until something removes it.
            new HttpRequest(this, "https://api.example/canceltrip", cancelParams, 15, listener, "POST");
            AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null);
        } catch (JSONException e) {
            AppLogger.logException("MapFragment", e);
        }
    }

    public void dismissCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    public void setLocationCallback(TripCallbacks locationCallback) {
        // Replaces any earlier registration. Passing null stops the forwarding.
        this.locationCallback = locationCallback;
    }

    public void hideKeyboard() {
        // Uses the focused view's window token, so nothing happens when no view has focus.
        View focused = getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * While a request waits for a driver, asks the trip status again once the user's response
     * timeout has passed, so the listener learns whether the request ended without a driver.
     */
    public void startProviderWaitTimer(final ResponseListener listener) {
        // Cancelling the old timer keeps only one wait running, so only the latest listener gets
        // the request.
        if (providerWaitTimer != null) {
            providerWaitTimer.cancel();
        }
        // The stored timeout is in seconds. For example, 30 gives 30000 ms with empty one-second
        // ticks, followed by one status request on finish. The 1000L keeps the multiplication in
        // long.
        providerWaitTimer = new CountDownTimer(prefs.getUserResponseTimeout() * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                requestTripStatus(listener);
            }
        }.start();
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state, so it hides the keyboard if it is already
        // showing.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

}
