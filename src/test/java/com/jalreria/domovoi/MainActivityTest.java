/*
 * Drives MainActivity against the local server. It covers the address shown after start, settings
 * changed in OptionsActivity and picked up on resume, and the stop-and-close menu item. It also
 * covers the update offer for a newer server version, push topic subscription, the permission
 * request, retry after a failed connection, and the jump to options on a bad session. Results of
 * background work are awaited with waitFor, and dialogs are answered through clickDialog.
 */
package com.jalreria.domovoi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v7.app.AlertDialog;
import android.view.Menu;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.push.HmsMessaging;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    /**
     * Presses a button of the most recent dialog, then runs the posted main-thread work so its
     * effects are visible to the next assertion.
     */
    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheAddress() throws Exception {
        MainActivity main = startMain().get();
        assertTrue(((AnimationDrawable) main.findViewById(R.id.ktotam).getBackground()).isRunning());
        waitFor(() -> text(main, R.id.address).equals(server.data.getProperty("adr")));
        assertEquals(2131165184, R.raw.tuk);
    }

    @Test
    public void settingsChangedInOptionsAreUsedOnResume() throws Exception {
        settings("127.0.0.1:1", session(), "", false);
        ActivityController<MainActivity> c = startMain();
        // Nothing is expected to listen on local port 1, so the address field shows the
        // no-connection text.
        waitFor(() -> text(c.get(), R.id.address).equals("Нет связи с сервером"));
        shadowOf(c.get()).clickMenuItem(901);
        OptionsActivity options = started(OptionsActivity.class);
        optFragment f = (optFragment) options.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(4, f.getPreferenceScreen().getPreferenceCount());
        ((EditTextPreference) f.findPreference("server")).setText(address());
        // Pausing and resuming is enough for MainActivity to use the new "server" value; no
        // restart is needed.
        c.pause().resume();
        waitFor(() -> text(c.get(), R.id.address).equals(server.data.getProperty("adr")));
    }

    @Test
    public void stopAndCloseConfirmsAndStopsBothServices() {
        settings(address(), session(), "", true);
        MainActivity main = startMain().get();
        shadowOf(main).clickMenuItem(999);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // The services must be stopped in this order: Pullservice first, then Sibisservice.
        assertEquals(Pullservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Sibisservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersTheUpdate() throws Exception {
        // Raises the server's version so that the app sees a newer one; the finally block puts
        // back 13, since the server is shared by all tests.
        server.data.setProperty("ver", "14");
        try {
            MainActivity yes = startMain().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sibis.apk");
            assertArrayEquals(Files.readAllBytes(new File("stubs/sibis.apk").toPath()), Files.readAllBytes(apk.toPath()));

            // Cleared so that the wait below sees the new activity's dialog, not the one already
            // answered.
            ShadowDialog.reset();
            MainActivity no = startMain().get();
            Menu menu = new RoboMenu(no);
            no.onCreateOptionsMenu(menu);
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            clickDialog(DialogInterface.BUTTON_NEGATIVE);
            // Declining stores the offered version as skipversion, and menu item 902 is still
            // added.
            assertEquals(14, app.getSharedPreferences("settings", 0).getInt("skipversion", 0));
            assertNotNull(menu.findItem(902));
        } finally {
            server.data.setProperty("ver", "13");
        }
    }

    @Test
    public void pushTopicIsSubscribedOnStart() {
        settings(address(), session(), "house7", false);
        startMain();
        assertTrue(FirebaseMessaging.getInstance().topics.contains("house7"));
        assertTrue(HmsMessaging.getInstance(app).topics.contains("house7"));
    }

    @Test
    public void permissionsAreAskedUntilGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startMain().get();
        // Expects request code 1 with the phone-state permission among those asked; once storage
        // permission is granted, no request is made.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertNull(shadowOf(startMain().get()).getLastRequestedPermission());
    }

    @Test
    public void noServerOrNoJsonShowsNoConnectionAndRetries() throws Exception {
        // A non-JSON reply from this server value and an unreachable port 1 must both give an
        // empty httpget result and the no-connection text.
        settings(address() + "/sibis.apk?", session(), "", false);
        MainActivity main = startMain().get();
        waitFor(() -> text(main, R.id.address).equals("Нет связи с сервером"));
        assertEquals(0, new httpget().httpget("getadr").length());
        si.mServer = "127.0.0.1:1";
        assertEquals(0, new httpget().httpget("getadr").length());
        si.mServer = address();
        // Advancing the clock one second runs the app's retry, which now uses a working
        // si.mServer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(main, R.id.address).equals(server.data.getProperty("adr")));
    }

    @Test
    public void shortOrRefusedSessionOpensOptions() throws Exception {
        // A session this short opens options at once, while a wrong session of normal length does
        // so only after the server refuses it, hence the wait.
        settings(address(), "abc", "", false);
        startMain();
        started(OptionsActivity.class);
        settings(address(), "wrong-session", "", false);
        startMain();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        started(OptionsActivity.class);
    }
}
