/*
 * Walks from MainActivity's buttons into each screen and checks what it shows against the local
 * server. It covers the live camera and door button, the guest list, the archive by date then
 * time, the recorded-video controls and auto-close, the meter table and the two text screens, plus
 * the toast for a refused answer. Times from the video stream are compared through plus, which
 * adds seconds in the server's time format. tapFrame finds the frameFragment that a screen adds
 * and returns the VideoActivity intent that a tap starts.
 */
package com.jalreria.domovoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TableLayout;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {

    /**
     * Parses and formats with the same pattern that the server stamps on X-Time, so results
     * compare as strings; for example, 23:59:59 plus 1 rolls over to 00:00:00 of the next day.
     */
    static String plus(String time, int seconds) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(time, f).plusSeconds(seconds).format(f);
    }

    /** Taps the list of the frameFragment that the activity shows, and returns the VideoActivity intent. */
    Intent tapFrame(AppCompatActivity a, int position) throws Exception {
        // Waits because the fragment may appear only after background loading.
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        frameFragment f = (frameFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The position is passed as both position and id; frameFragment reads only the position.
        f.getListView().performItemClick(null, position, position);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void liveCameraPlaysAndOpensTheDoor() throws Exception {
        // Sets an event deadline a minute ahead before the tap.
        si.eventtimeout = System.currentTimeMillis() + 60000;
        startMain().get().findViewById(R.id.ktotam).performClick();
        ktotamActivity k = started(ktotamActivity.class);
        MjpegView v = k.findViewById(R.id.mjpegView);
        assertTrue(v.URL.contains("/getonline.php?"));
        // Two different X-Time values show that the stream keeps delivering frames, not just one.
        waitFor(() -> v.xtime != null);
        String first = v.xtime;
        waitFor(() -> !first.equals(v.xtime));
        assertTrue(v.mRun);
        assertEquals(View.VISIBLE, k.findViewById(R.id.opendoor).getVisibility());
        k.findViewById(R.id.opendoor).performClick();
        waitFor(() -> "Дверь открыта".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void guestTapPlaysItsTime() throws Exception {
        startMain().get().findViewById(R.id.gosti).performClick();
        ActivityController<GostiActivity> c = Robolectric.buildActivity(GostiActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Intent video = tapFrame(c.get(), 0);
        assertEquals("2026-12-15 18:42:10", video.getStringExtra("time"));
        assertEquals("Гость 2026-12-15 18:42:10", video.getStringExtra("title"));
        // Recreated (a rotation), it reloads the list in place of the restored one, not on top of it.
        c.recreate();
        AtomicBoolean reloaded = new AtomicBoolean();
        AsyncTask.execute(() -> reloaded.set(true)); // runs after the reload on the same serial executor
        waitFor(reloaded::get);
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void archiveDateThenTimePlaysIt() throws Exception {
        startMain().get().findViewById(R.id.via).performClick();
        VaActivity va = started(VaActivity.class);
        GridView grid = va.findViewById(R.id.grid);
        waitFor(() -> grid.getAdapter() != null);
        // Tapping the first date cell opens Va2Activity, whose list of times is then tapped.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent video = tapFrame(started(Va2Activity.class), 0);
        assertEquals("2026-12-15 18:42:10", video.getStringExtra("time"));
    }

    @Test
    public void recordedVideoControls() throws Exception {
        String t0 = "2026-12-15 18:42:10";
        startMain();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("time", t0).putExtra("title", "Гость " + t0)).setup().get();
        MjpegView v = video.findViewById(R.id.mjpegView);
        // Waiting for t0 plus one second shows that playback has moved past the start.
        waitFor(() -> plus(t0, 1).equals(v.xtime));
        video.findViewById(R.id.pauseButton).performClick();
        // Pause stops the view at once: mRun is already false when the click returns.
        assertFalse(v.mRun);
        String paused = v.xtime;
        video.findViewById(R.id.backButton).performClick();
        // Back and next each show a frame while paused: back lands two seconds before the paused
        // time, and next returns to it.
        waitFor(() -> !v.mRun && plus(paused, -2).equals(v.xtime));
        video.findViewById(R.id.nextButton).performClick();
        waitFor(() -> !v.mRun && paused.equals(v.xtime));
        video.findViewById(R.id.playButton).performClick();
        waitFor(() -> plus(paused, 1).equals(v.xtime));
        video.findViewById(R.id.pauseButton).performClick();
        String fast = v.xtime;
        video.findViewById(R.id.ffButton).performClick();
        // Fast forward asks for speed 4 with the session last, and consecutive frames then differ
        // by four seconds.
        assertTrue(v.URL.endsWith("&speed=4&PHPSESSID=" + session()));
        waitFor(() -> plus(fast, 4).equals(v.xtime));
        // This video, whose buttons were pressed, must stay open past 20 s, unlike the untouched
        // one in the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(video.isFinishing());
    }

    @Test
    public void guestVideoClosesAfter20sUntouched() {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(app, VideoActivity.class).putExtra("time", "2026-12-15 18:42:10").putExtra("title", "Гость")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(video.isFinishing());
    }

    @Test
    public void meterRowsReplaceTheLoadingRow() throws Exception {
        startMain().get().findViewById(R.id.resursi).performClick();
        ResursiActivity r = started(ResursiActivity.class);
        waitFor(() -> r.findViewById(R.id.res_loading) == null);
        TableLayout t = r.findViewById(R.id.tabLayout);
        // Expects one extra row plus three meter rows, with the loading row gone.
        assertEquals(1 + 3, t.getChildCount());
        t.getChildAt(0).performClick();
        // Tapping the first row shows the footnote toast.
        assertEquals("* расход с начала месяца", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suhoShowsTheServersText() throws Exception {
        startMain().get().findViewById(R.id.suho).performClick();
        SuhoActivity s = started(SuhoActivity.class);
        waitFor(() -> text(s, R.id.title).equals(server.data.getProperty("suho")));
    }

    @Test
    public void paymentShowsTheServersText() throws Exception {
        startMain().get().findViewById(R.id.oplata).performClick();
        OplataActivity o = started(OplataActivity.class);
        waitFor(() -> text(o, R.id.title).equals(server.data.getProperty("oplata")));
    }

    @Test
    public void refusedAnswerToastsItsText() throws Exception {
        MainActivity main = startMain().get();
        // Changing the session after start makes the next request get the server's refusal, whose
        // text must be toasted.
        si.phpsessid = "wrong-session";
        main.findViewById(R.id.suho).performClick();
        started(SuhoActivity.class);
        waitFor(() -> server.data.getProperty("refused").equals(ShadowToast.getTextOfLatestToast()));
    }
}
