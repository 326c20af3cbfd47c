package com.belnotec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
