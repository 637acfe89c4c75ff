/*
 * Started service that, on each start command, makes sure a background thread runs and, when
 * srvenabled is true, puts itself in the foreground with a notification that opens MainActivity.
 * The thread only loads the stored settings into the shared si fields if they are still empty,
 * then sleeps five seconds and ends. isrun is true from the first start command until onDestroy.
 */
package com.jalreria.domovoi;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.net.Socket;

public class Sibisservice extends Service {
	private Thread mpull = null;
	public boolean isrun;
	private Notification notification;
	private final static String PATHl = "sdcard/mylog.txt";

	@Override
	public void onCreate() {
		Log.i("sibis", "s-Service: onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("sibis", "s-service onStartCommand");
		isrun = true;
		// A new thread is made only when none exists or the last one has finished; a thread still
		// running is kept and not started twice, since start is called only in state NEW.
		if(mpull == null || mpull.getState() == Thread.State.TERMINATED) 		mpull = new pull();
		Log.d("sibis", "s-state " + mpull.getState());
		if(mpull.getState()==Thread.State.NEW) mpull.start();
        // srvenabled is a Boolean that stays null until settings are read; the stored value
        // defaults to true.
        if(si.srvenabled==null) si.srvenabled = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("srvenabled", true);
        if(si.srvenabled) {
			Context context = getApplicationContext();
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.aaa)
				.setContentIntent(contentIntent)
				.setContentTitle(getString(R.string.app_name));
			notification = builder.build();
			// Using the same id on every start keeps one ongoing notification rather than several.
			startForeground(64583, notification);

		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isrun = false;
		Log.d("sibis", "s-service onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private class pull extends Thread {
		Socket mySock;
		String lasttime = "";

		@Override
		public void run(){
			if(si.mServer==null) {
				si.mSettings = getSharedPreferences("settings", MODE_PRIVATE);
				si.mServer = si.mSettings.getString("server", "");
				si.phpsessid = si.mSettings.getString("phpsessid", "");
				si.fcmtopic = si.mSettings.getString("fcmt", "");
				si.srvenabled = si.mSettings.getBoolean("srvenabled", true);
			}
			Log.d("sibis", "s-service pull");
			try {
				// After the sleep run returns, so the thread reaches TERMINATED and the next start
				// command creates a fresh one; an interrupt just ends it early.
				sleep(5000);
			} catch (Exception e) {
				;
			}
		}
	}

}
