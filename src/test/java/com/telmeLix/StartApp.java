package com.telmeLix;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the app under Robolectric outside the test suite: runs {@link AppLaunch}, which opens the
 * manifest's launcher, prints what the screen shows and saves a screenshot.
 * Run with: mvn -q test-compile exec:java
 */
public class StartApp {
    public static void main(String[] args) {
        // Running AppLaunch through JUnitCore lets the Robolectric runner build the app
        // environment.
        Result result = new JUnitCore().run(AppLaunch.class);
        if (!result.wasSuccessful()) {
            // Each failure's stack trace goes to stderr.
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        }
        // Robolectric's main thread keeps the JVM alive, so leave explicitly.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
