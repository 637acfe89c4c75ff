/*
 * Checks the background services that MainActivity starts. A doorbell ring seen by Pullservice
 * gives one notification, an alarm and a jump to the live view. A refused session schedules no
 * further alarm, and Sibisservice runs in the foreground. startedService skips started-service
 * intents until it finds the wanted class, then builds that service from the intent.
 */
package com.jalreria.domovoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ServicesTest extends AppTest {

    /** The service that MainActivity started, created from the intent that it started it with. */
    <T extends Service> T startedService(Class<T> type) {
        Intent intent;
        // Throws if the wanted service was never started, since the queue then returns null.
        do intent = shadowOf(app).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildService(type, intent).create().get();
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void ringNotifiesOnceAndOpensTheLiveView() throws Exception {
        ActivityController<MainActivity> main = startMain();
        Pullservice pull = startedService(Pullservice.class);
        server.ring();
        // onHandleIntent is called directly, so one poll runs synchronously on the test thread.
        pull.onHandleIntent(null);
        assertNotNull(shadowOf(notifications()).getNotification(64582));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        // On resume, MainActivity opens ktotamActivity titled with the event time stored in
        // si.eventtime.
        assertEquals("Гость " + si.eventtime, started(ktotamActivity.class).getIntent().getStringExtra("title"));

        notifications().cancelAll();
        // A second poll of the same ring must neither notify again nor open the app, even after
        // the first notification was cancelled.
        pull.onHandleIntent(null);
        assertNull(shadowOf(notifications()).getNotification(64582));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedSessionStopsThePolling() {
        settings(address(), "wrong-session", "", true);
        Robolectric.buildService(Pullservice.class).create().get().onHandleIntent(null);
        // No alarm means polling was not rescheduled.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void keepAliveServiceIsInTheForeground() {
        settings(address(), session(), "", true);
        startMain();
        Sibisservice s = startedService(Sibisservice.class);
        s.onStartCommand(null, 0, 1);
        assertEquals(64583, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Домовой", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }
}
