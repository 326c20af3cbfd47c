package com.belnotec.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app outside the test suite: boots Robolectric's sandbox through JUnit's runner and
 * runs the app from its launcher activity against the server replacement (see ActivityLauncher).
 *
 *   mvn -B test-compile exec:exec@launch [-Dlaunch.screenshot=target/app.png]
 */
public final class LaunchMain {
    private LaunchMain() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ActivityLauncher.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
