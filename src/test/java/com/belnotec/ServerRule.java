package com.belnotec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.network.HttpRequest;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import server.StubServer;

/**
 * Starts a fresh server replacement on this machine for each test and points the app's host
 * setting at it.
 */
public class ServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() {
        server = StubServer.start(0);
        System.setProperty(HttpRequest.SERVER_SETTING, server.baseUrl());
    }

    @Override
    protected void after() {
        System.clearProperty(HttpRequest.SERVER_SETTING);
        server.stop();
    }

    /** Lays a list out at the screen's width and as tall as its rows (up to 4000 px), as a drawn frame would. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    /**
     * Runs the main looper until the condition holds, while replies arrive from the server.
     */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
