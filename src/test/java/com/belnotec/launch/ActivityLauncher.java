/*
 * Runs the app from its launcher activity against a StubServer and prints the view tree of the
 * screen it ends on. launch sets HttpRequest's server setting to the server's base URL and finds
 * the launcher activity through the package manager. It then keeps starting whatever activity the
 * current one asks for until nothing new comes. Afterwards it dumps the visible views and writes a
 * PNG if launch.screenshot names a path. The server is stopped even when a step throws.
 */
package com.belnotec.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.network.HttpRequest;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * Run by LaunchMain, not by surefire (its name does not end in Test): starts the server
 * replacement, then the manifest's launcher activity, lets the main looper run while replies
 * arrive, follows each activity the app starts, and prints the last screen's views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLauncher {

    @Test
    public void launch() throws Exception {
        // launch.port falls back to 0 when it is unset or not a number.
        StubServer server = StubServer.start(Integer.getInteger("launch.port", 0));
        // This is set before the first activity is built.
        System.setProperty(HttpRequest.SERVER_SETTING, server.baseUrl());
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.belnotec");
            String name = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).activityInfo.name;
            Activity activity = start(Class.forName(name), intent);
            // quiet counts rounds in a row that start no new activity. 100 rounds with 20 ms
            // sleeps give replies about two seconds before the loop ends.
            for (int quiet = 0; quiet < 100; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component is consumed but not followed, so it counts as a
                // quiet round.
                if (next != null && next.getComponent() != null) {
                    // Only the newest activity is watched from here on, so intents that earlier
                    // activities start later are not read.
                    activity = start(Class.forName(next.getComponent().getClassName()), next);
                    quiet = 0;
                } else {
                    quiet++;
                    Thread.sleep(20);
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("final screen " + activity.getClass().getName());
            dump(activity, root, "  ");
            String png = System.getProperty("launch.screenshot", "");
            if (!png.isEmpty()) {
                screenshot(root, png);
                System.out.println("screenshot written to " + png);
            }
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Class<?> cls, Intent intent) {
        System.out.println("started " + cls.getName());
        // setup runs the create, start and resume steps. visible attaches the window, so views are
        // measured for dump and screenshot.
        return Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().visible().get();
    }

    private static void dump(Activity a, View v, String indent) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(a, v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(a, g.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Ids with no resource entry make getResourceEntryName throw, so their hex value is printed
     * instead.
     */
    private static String safeName(Activity a, int id) {
        try {
            return a.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toHexString(id);
        }
    }

    private static void screenshot(View root, String path) throws IOException {
        // The size comes from the last layout. A width or height of zero makes createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
