/*
 * Shows a live MJPEG stream from the server and, for a limited time, a button that asks the server
 * to open the door. Shared state lives in the static fields of si: eventtimeout decides whether
 * the button is offered, event is cleared once streaming starts, and activ marks the screen as in
 * the foreground. If the intent title starts with 'Г', a sound is played once it has loaded.
 * onPause releases the sound and the stream and finishes the activity, so each visit builds a
 * fresh instance.
 */
package com.jalreria.domovoi;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

public class ktotamActivity extends AppCompatActivity{
    private MjpegView mjpegView;
    private SoundPool soundPool;
    public int okopen=0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_ktotam);

        // charAt(0) throws if a title extra is present but empty.
        if (getIntent().hasExtra("title") && getIntent().getStringExtra("title").charAt(0)=='Г'){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                soundPool = new SoundPool.Builder().setMaxStreams(1).build();
            }else
            {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }
            soundPool.load(this, R.raw.tuk, 1);
            // Playback happens in the load callback because a sample cannot play before loading
            // ends; it plays once at full volume, with no loop and at normal rate.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(sampleId, 1, 1, 1, 0, 1f);
                }
            });
        }else {
            soundPool = null;
        }

        // The button is shown only when eventtimeout lies less than 90 s in the future, compared
        // in epoch milliseconds. A timeout 60 s ahead shows it; one 120 s ahead, or one already
        // passed, hides it.
        boolean openenable=(System.currentTimeMillis()<si.eventtimeout && System.currentTimeMillis()+90000>si.eventtimeout);
        findViewById(R.id.opendoor).setVisibility(openenable?View.VISIBLE:View.INVISIBLE);
        if (openenable){
            Handler handler = new Handler();
            // The button is hidden again after 50 s, whatever time remains until eventtimeout.
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.opendoor).setVisibility(View.INVISIBLE);
                }
            }, 50000);
        }
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean phoneLocked = myKM.inKeyguardRestrictedInputMode();


        mjpegView = findViewById(R.id.mjpegView);
        // On a locked screen no source is set and si.event keeps its value.
        if (!phoneLocked){
            mjpegView.setDisplayMode(4);
            mjpegView.showFps(false);
            mjpegView.setSource(si.geturl("getonline.php?"));
            Log.d("sibis","Mjpeg start");
            si.event=0;
        }
    }

    public void onResume() {
        super.onResume();
        si.activ=true;
    }

    public void onPause(){
        si.activ=false;
        super.onPause();
        if (soundPool!=null) {
            soundPool.release();
            soundPool=null;
        }
        mjpegView.stopPlayback();
        finish();
    }

    public void opendoorClick(View v){
        Log.d("---------","Open");

        new Thread(new Runnable() {
            public void run() {
                // The request and response parsing run off the UI thread. A reply with "ok" equal
                // to 1 sets okopen, and any parsing exception is ignored.
                JSONObject jo=new httpget().httpget("opendoor");
            try{
                if (jo.has("ok") && jo.getInt("ok")==1){
                    okopen=1;
                }
            } catch (Exception e){
            }

            // Toasts must be created on the UI thread, so the result is posted back to it.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    if(okopen==1){
                        Toast toast = Toast.makeText(getApplicationContext(), "Дверь открыта", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });

            }
        }).start();
    }
}
