/*
 * Each handled intent is one poll of the server with getevent, after which the service schedules
 * its own next run through AlarmManager. A returned time that differs from the last one seen posts
 * a notification, updates the shared si event fields and, when the keyguard is not showing, brings
 * MainActivity forward. The alarm chain ends on a stop request, on a stored session id under five
 * characters, or on a server reply with enabled 0. It also ends when settings disable the service
 * and no activity is or just was visible, as tracked through si.activ.
 */
package com.jalreria.domovoi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

public class Pullservice extends IntentService {

	private final static String PATHl = "sdcard/mylog.txt";

	public Pullservice() {
		super("sibis");
	}

	public boolean isConnected(){
		ConnectivityManager cm =
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	private void setUpAlarm() {
		Context context = getApplicationContext();
		// Polls every 10 000 ms while online and every 30 000 ms offline, so with no network the
		// next run fires at now + 30 s.
		long timeInterval = isConnected() ? 10 * 1000 : 30 * 1000;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this,Pullservice.class);
		// The intent and request code 0 are the same on every call, so this PendingIntent matches
		// the earlier one and cancel drops any pending alarm; repeated calls replace the scheduled
		// poll instead of adding another.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		am.cancel(pi);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis()+timeInterval,pi);
			am.setAlarmClock(alarmClockInfo, pi);
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInterval, pi);
			} else {
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInterval, pi);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        boolean timecontinue=true;
		Log.d("sibis","http pull1, activ="+ si.activ + " lastact="+ si.lastactiv);
		// A pending stop request is consumed here: the flag is reset and neither a poll nor a new
		// alarm happens, which ends the alarm chain.
		if(si.stopservice == 1) {
			Log.d("sibis","service stopped");
			si.stopservice = 0;
		} else {
			if (si.mServer == null) {
				si.mSettings = getSharedPreferences("settings", MODE_PRIVATE);
				si.mServer = si.mSettings.getString("server", "");
				si.fcmtopic = si.mSettings.getString("fcmt", "");
				si.phpsessid = si.mSettings.getString("phpsessid", "");
				si.srvenabled = si.mSettings.getBoolean("srvenabled", true);
			}
			// Without a session id of at least five characters the run ends here and no alarm is
			// set.
			if (si.phpsessid.length() < 5) return;
			// httpget returns an empty object when no server is set or the request fails, so
			// has("ok") is then false and the run goes straight to the rescheduling check.
			JSONObject jo = new httpget().httpget("getevent");
			try {
                if(jo.has("ok")) {
                    si.isconnect = true;
                    if(jo.getInt("ok") == 1)   {
				        if(jo.has("time")) {
					        String t = jo.getString("time");
							// An event counts as new only when its time differs from the one kept
							// in memory, so repeated polls returning the same time notify once.
							if (!t.equals(si.srvlasttime)) {
								Log.d("sibis", "event time= "+t+" lasttime= "+si.srvlasttime);
								si.srvlasttime = t;
								sendNotif(t);
								si.event = 1;
								si.eventtime = t;
								si.eventtimeout = System.currentTimeMillis()+90*1000;
								KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
								// While the keyguard is up only the notification is shown;
								// otherwise MainActivity starts in a new task with activities
								// above it cleared.
								boolean locked = km.inKeyguardRestrictedInputMode();
								if(!locked) {
									Intent intent1=new Intent(this, MainActivity.class);
									intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent1);
								};
							}
				        };
                    } else if(jo.has("enabled") && jo.getInt("enabled") == 0) timecontinue = false;
                };
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.d("sibis","http pull end");
            // Reschedules only if the server did not disable the service and either settings
            // enable it, an activity is visible now, or one was visible on the previous run;
            // lastactiv therefore gives one extra poll after the last activity pauses.
            if(timecontinue &&
                    (si.srvenabled || si.activ || si.lastactiv))
                setUpAlarm();
			si.lastactiv = si.activ;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Vibration {1000, 1000, 1000} means wait 1 s, vibrate 1 s, pause 1 s; the sound comes from a
	 * raw resource addressed by an android.resource URI.
	 */
	private void sendNotif(String time1){
		Log.d("sibis","start notification");
		Context context = getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		Resources res = context.getResources();
		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.aaa)
			.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.pta2))
			.setTicker("Кто там")
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle("Гости")	// заголовок уведомления
			.setContentText("К вам пришли");	// текст уведомления

		Notification notification = builder.build();
		notification.vibrate= new long[] {1000, 1000, 1000};

		Uri ringURI = Uri.parse("android.resource://com.jalreria.domovoi/" + R.raw.tuk);
		notification.sound = ringURI;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed NOTIFY_ID makes a new event replace the previous event notification instead of
		// stacking.
		notificationManager.notify(si.NOTIFY_ID, notification);
	}

}
