/*
 * Base of the app's Robolectric tests. Before each test it makes sure an IntercomServer runs on a
 * free local port, reading stubs/server.properties. It then writes the "settings" preferences to
 * point at that server with its own session, and resets the si fields that an earlier test may
 * have changed. Subclasses start MainActivity with startMain, poll for results of background work
 * with waitFor, and take the activities the app launched with started.
 */
package com.jalreria.domovoi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.IntercomServer;

/** Runs the app against the server stand-in from stubs/, started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static and created only when null, so later tests reuse the server that the first test
     * started on port 0, meaning any free port.
     */
    static IntercomServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = new IntercomServer(0, new File("stubs/server.properties"));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings(address(), session(), "", false);
        si.mServer = null;
        si.event = 0;
        si.eventtimeout = 0;
        si.stopservice = 0;
        si.srvlasttime = "";
        si.isconnect = true;
        si.closeapp = false;
    }

    static String address() {
        return "127.0.0.1:" + server.port();
    }

    static String session() {
        return server.data.getProperty("phpsessid");
    }

    void settings(String address, String session, String fcmt, boolean srvenabled) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("server", address)
                .putString("phpsessid", session).putString("fcmt", fcmt).putBoolean("srvenabled", srvenabled).commit();
    }

    /**
     * Polls every 20 ms for up to 15 s. Each round idles the main looper so that posted UI work
     * runs. The test fails with "timed out" if the condition never holds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    ActivityController<MainActivity> startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The activity that the app started last, by the intent that it started it with. */
    <T extends android.app.Activity> T started(Class<T> type) {
        // Takes the next intent from the queue of started activities, so calls must follow the
        // order in which the app started them.
        Intent intent = shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
