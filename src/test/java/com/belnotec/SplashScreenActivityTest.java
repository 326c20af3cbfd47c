/*
 * Drives the splash screen under Robolectric and checks where it sends the user: the welcome
 * screen without a session, the main drawer with a stored token, an update dialog for an older
 * version name, an error toast when the settings reply fails, and a blocking dialog while location
 * or connectivity is off. Each test builds the activity with setup(), then waits through
 * ServerRule.idleUntil for the next started activity, a dialog or a toast, because the splash
 * decides only after server replies arrive. nextScreen and awaitNextScreen read the class name of
 * the next started intent from the activity's shadow.
 */
package com.belnotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import app.dialogs.ConfirmDialog;
import app.dialogs.EnableDisableDialog;
import app.network.HttpRequest;
import app.util.UserSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * The rule's server is what the splash talks to in every test except
     * failedSettingsShowTheServersError, which points HttpRequest.SERVER_SETTING at its own
     * StubServer.
     */
    @Rule
    public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so a second
     * call sees the following intent or null.
     */
    private static String nextScreen(SplashScreenActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String awaitNextScreen(SplashScreenActivity splash) {
        // A one-slot array lets the lambda hand out the class name it found, since a captured
        // local must be effectively final; assigning inside the condition keeps the consumed
        // intent instead of losing it.
        String[] found = new String[1];
        ServerRule.idleUntil(() -> (found[0] = nextScreen(splash)) != null);
        return found[0];
    }

    @Test
    public void startWithoutSessionOpensWelcomeScreen() {
        // With no session token stored, the splash must open MainActivity and also have stored the
        // Google key from the settings reply, here "local-google-key".
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitNextScreen(splash));
        assertEquals("local-google-key", UserSession.getInstance(app).getGoogleApiKey());
    }

    @Test
    public void startWithStoredSessionOpensMainDrawer() {
        // The token is stored before the activity is built, because the splash reads it while
        // starting.
        UserSession.getInstance(app).setSessionToken("stored-token");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(MainDrawerActivity.class.getName(), awaitNextScreen(splash));
    }

    @Test
    public void olderAppVersionShowsUpdateDialog() {
        // The version name is lowered before setup() so the splash sees an older app and shows a
        // ConfirmDialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ServerRule.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // not forced: "not now" goes on to the app keys and the welcome screen
        ShadowDialog.getLatestDialog().findViewById(R.id.ivNo).performClick();
        assertEquals(MainActivity.class.getName(), awaitNextScreen(splash));
    }

    @Test
    public void failedSettingsShowTheServersError() throws Exception {
        // Copies every file of stubs/server/data into a temporary folder and overwrites
        // settings.json with an empty object, so a second StubServer serves the usual data but
        // empty settings; the test expects that to surface as error code 500.
        Path data = Files.createTempDirectory("stubdata");
        for (File f : Paths.get("stubs/server/data").toFile().listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        Files.write(data.resolve("settings.json"), "{}".getBytes());
        System.setProperty("stubserver.data", data.toString());
        StubServer broken = StubServer.start(0);
        System.setProperty(HttpRequest.SERVER_SETTING, broken.baseUrl());
        try {
            SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
            ServerRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.error_code_unknown, "500"), ShadowToast.getTextOfLatestToast());
            // After the failure no screen may have been started.
            assertEquals(null, nextScreen(splash));
        } finally {
            // The finally block removes the data property and stops the second server even when an
            // assertion fails.
            System.clearProperty("stubserver.data");
            broken.stop();
        }
    }

    @Test
    public void gpsOffShowsDialogUntilItIsTurnedOn() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so the EnableDisableDialog is already showing right after
        // setup(), with no wait.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof EnableDisableDialog && dialog.isShowing());

        // Turning GPS alone back on and broadcasting PROVIDERS_CHANGED_ACTION must be enough for
        // the splash to close the dialog and go on to the welcome screen.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(MainActivity.class.getName(), awaitNextScreen(splash));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void internetOffShowsDialogUntilItIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; a null active network is how the
        // shadow reports being offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog instanceof EnableDisableDialog && dialog.isShowing());

        // Restoring the network and broadcasting CONNECTIVITY_ACTION lets the splash carry on, and
        // the dialog must then be closed.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(MainActivity.class.getName(), awaitNextScreen(controller.get()));
        assertFalse(dialog.isShowing());
    }
}
