/*
 * Plays an MJPEG stream from getmjpg.php starting at the time in the "time" extra, with controls
 * for pause, play, 2-second steps and a four-times speed toggle. Each control except pause builds
 * a new URL from the first 19 characters of the view's xtime, the time of the shown frame. Leaving
 * the screen stops playback and finishes the activity.
 */
package com.jalreria.domovoi;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends AppCompatActivity {
	private MjpegView mv;
	private String vtime;
	/**
	 * Set by every control so the delayed close does nothing once the user has acted.
	 */
	private boolean cancelclose = false;
	private int speed = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		vtime = getIntent().getStringExtra("time");
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			;
		}
		try {
			String URL = si.geturl("getmjpg.php?time=" + URLEncoder.encode(vtime, "utf-8"));
			mv = findViewById(R.id.mjpegView);
			mv.setSource(URL);
			mv.setDisplayMode(4);
			mv.showFps(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// auto-close after 20 s unless the user interacts
		if(title.charAt(0)=='Г') {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!cancelclose) finish();
				}
			}, 20000);
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		si.activ = true;
	}

	@Override
	public void onPause() {
		si.activ = false;
		super.onPause();
		try {
			mv.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Finishing on every pause means the activity is never resumed with a stopped stream.
		finish();
	}

	public void pauseClick(View v) {
		cancelclose=true;
		if(mv.mRun) {
			mv.stopPlayback();
			speed=1;
		};
	}
	public void playClick(View v) {
		cancelclose=true;
		if(!mv.mRun) {
			try {
				// The first 19 characters fit the yyyy-MM-dd HH:mm:ss pattern used below. When
				// already playing at speed 4, play returns to normal speed through ffClick.
				vtime=mv.xtime.substring(0,19);
				mv.setSource(si.geturl("getmjpg.php?time="+URLEncoder.encode(vtime, "utf-8")));
				speed=1;
			}	catch (Exception e){;}
		} else if (speed!=1) ffClick(v);
	}

	public void backnextClick(View v) {
		cancelclose=true;
		try {
			vtime = mv.xtime.substring(0, 19);
			SimpleDateFormat formatter=new SimpleDateFormat();
			formatter.applyPattern("yyyy-MM-dd HH:mm:ss");
			Date xtime = formatter.parse(vtime);
			// The back button moves 2000 ms earlier and any other view 2000 ms later, so 12:00:00
			// becomes 11:59:58 or 12:00:02.
			xtime.setTime(xtime.getTime()+(v.getId()==R.id.backButton?-2000:2000));
			vtime=formatter.format(xtime);
			mv.URL = si.geturl("getmjpg.php?time="+URLEncoder.encode(vtime, "utf-8"));
			if(mv.mRun) mv.donewURL = true;
			else {
				mv.doPause = true;
				mv.startPlayback();
			};
			speed=1;
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}

	public void ffClick(View v) {
		cancelclose=true;
		try {
			// speed toggles between 1 and 4, and only a value above 1 adds the speed parameter.
			if (speed == 1)	speed = 4;
			else speed = 1;
			vtime=mv.xtime.substring(0,19);
			mv.URL = si.geturl("getmjpg.php?time="+URLEncoder.encode(vtime, "utf-8")+(speed>1?"&speed="+speed:""));
			// A running stream is told to switch to the new URL; a stopped one is started on it.
			if(mv.mRun) mv.donewURL = true;
			else mv.startPlayback();
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
