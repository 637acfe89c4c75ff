/*
 * Home screen: it starts frame animations, loads stored settings into si fields, and on each
 * resume either sends the user to OptionsActivity when no session id is stored or runs init1 to
 * ask the server for an address and a version number. init1's reply sets si.isconnect, shows the
 * address, retries once a second while disconnected and in front, or offers an update through
 * update and UpdateApp, which downloads an APK and opens the installer. A pending event in si
 * opens VideoActivity or ktotamActivity once the screen is on and unlocked. Button handlers open
 * feature screens only when si.isconnect is true, and the menu opens settings or stops both
 * services and finishes.
 */
package com.jalreria.domovoi;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    AnimationDrawable animation ;
    /**
     * Floor for the installed version in init1: a package versionCode of 12 is raised to 13 before
     * it is compared with the server's "ver".
     */
    static final Integer version = 13;
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Checks only the write-storage permission; when that is missing it requests all three
     * permissions together with request code 1. Called on every resume, so the prompt returns
     * until write access is granted.
     */
    public static void verifyPermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // This cast sits outside the try, so a background that is not an AnimationDrawable throws
        // from onCreate.
        animation = (AnimationDrawable) findViewById(R.id.ImageView).getBackground();
        animation.start();
        // Everything below shares one try, so an exception in any step skips the remaining steps,
        // including the settings load.
        try{
            ((AnimationDrawable) findViewById(R.id.ktotam).getBackground()).start();
            ((AnimationDrawable) findViewById(R.id.gosti).getBackground()).start();
            ((AnimationDrawable) findViewById(R.id.via).getBackground()).start();
            // Settings live in the private "settings" preferences file; missing keys read as empty
            // strings or false.
            si.mSettings = getSharedPreferences("settings", MODE_PRIVATE);
            si.fcmtopic = si.mSettings.getString("fcmt", "");
            si.mServer = si.mSettings.getString("server", "");
            si.phpsessid = si.mSettings.getString("phpsessid", "");
            si.srvenabled = si.mSettings.getBoolean("srvenabled", false);
            // A server value shorter than 2 characters, including the empty default, is replaced
            // in preferences; si.mServer keeps the old value until onResume reads it again.
            if (si.mServer.length()<2) {
                SharedPreferences.Editor editor = si.mSettings.edit();
                editor.putString("server", "203.0.113.34");
                editor.putBoolean("srvenabled", si.srvenabled);
                editor.apply();
            }
            // A session id longer than 5 characters clears si.stopservice, which lets onResume
            // start the services.
            if (si.phpsessid.length()>5)
                si.stopservice=0;
            // Topics of 3 or more characters are subscribed both with Firebase Cloud Messaging and
            // through hu_topic.hu_subscribe.
            if (si.fcmtopic.length()>2){
                FirebaseMessaging.getInstance().subscribeToTopic(si.fcmtopic);
                hu_topic.hu_subscribe(getApplicationContext(),si.fcmtopic);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Kept from onCreateOptionsMenu so the update code can add or remove item 902; it is null
     * until the menu is created, hence the null checks.
     */
    private Menu menu;
    public void onResume(){
        super.onResume();
        // A set si.closeapp is cleared and the activity finishes without doing any other resume
        // work.
        if (si.closeapp){
            si.closeapp=false;
            finish();
        }else {
            si.activ = true;
            verifyPermissions(this);
            // Settings are read again on each resume so changes made in OptionsActivity take
            // effect; here srvenabled defaults to true, while onCreate defaults it to false.
            si.mSettings = getSharedPreferences("settings", MODE_PRIVATE);
            si.mServer = si.mSettings.getString("server", "");
            si.fcmtopic = si.mSettings.getString("fcmt", "");
            si.skipversion = si.mSettings.getInt("skipversion", 0);
            si.srvenabled = si.mSettings.getBoolean("srvenabled", true);
            si.phpsessid = si.mSettings.getString("phpsessid", "");
            // A session id shorter than 5 characters opens OptionsActivity and skips the server
            // query.
            if (si.phpsessid.length() < 5) {
                Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
                startActivity(intent);
            } else {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    PowerManager pm = (PowerManager) getApplicationContext()
                            .getSystemService(Context.POWER_SERVICE);

                    boolean scr_lock = km.inKeyguardRestrictedInputMode();
                    boolean scr_onoff;
                    // isScreenOn is used below API level 20 (KITKAT_WATCH) and isInteractive from
                    // that level on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
                        scr_onoff = pm.isScreenOn();
                    else
                        scr_onoff = pm.isInteractive();
                    Log.d("sibis", "screen locked=" + scr_lock + " screenon=" + scr_onoff);
                    // A screen that is off counts as locked, so a pending event waits and the
                    // notification stays.
                    if (!scr_onoff) scr_lock = true;
                    if (!scr_lock) { // Приложение на экране и экран не заблокирован


                        // The event is acted on once and then cleared to 0; after si.eventtimeout
                        // has passed VideoActivity opens, and before that ktotamActivity opens,
                        // both with the event time and a title.
                        if (si.event == 1) { // Необработанное событие
                            boolean show_all = ((System.currentTimeMillis() > si.eventtimeout));
                            Log.i("sibis", "time= " + System.currentTimeMillis() + "  timeout " + si.eventtimeout + "  " + (show_all ? ktotamActivity.class.getName() : VideoActivity.class.getName()));
                            Intent intent = new Intent(MainActivity.this, (show_all ? VideoActivity.class : ktotamActivity.class));
                            intent.putExtra("time", si.eventtime);
                            intent.putExtra("title", "Гость " + si.eventtime);
                            startActivity(intent);
                            si.event = 0;
                        }
                        // The notification si.NOTIFY_ID is cancelled only when the user can see
                        // this unlocked screen.
                        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        mNotifyMgr.cancel(si.NOTIFY_ID);
                    }
                    // The server query runs whether or not the screen is locked, for example as
                    // "getadr&api=28" on API level 28.
                    new init1().execute("getadr&api=" + Build.VERSION.SDK_INT);
            }

            // Sibisservice runs only when srvenabled is true and stopservice is 0, and is stopped
            // explicitly otherwise; Pullservice is started under its own session check but never
            // stopped here.
            if (si.srvenabled && si.stopservice==0)
                startService(new Intent(this, Sibisservice.class));
            else
                stopService(new Intent(getApplicationContext(), Sibisservice.class));
            if (si.phpsessid.length()>5 && si.stopservice==0)
                startService(new Intent(this, Pullservice.class));

        }
    }
    protected void onPause() {
        // Clearing si.activ stops init1's retry loop from scheduling further attempts.
        si.activ = false;
        super.onPause();
    }

    /**
     * Does no network check itself: it returns the flag last set by init1 and shows a short toast
     * when it is false.
     */
    public boolean connected(){
        if (!si.isconnect) {
            Toast toast = Toast.makeText(this, "Нет связи. Проверь подключение к интернет", Toast.LENGTH_SHORT);
            toast.show();
        }
        return si.isconnect;
    }

    public void animclick(View v){
        if (animation.isRunning())
            animation.stop();
        else
            animation.start();
    }

    /**
     * Each click handler below follows the same pattern and opens its screen only while
     * connected() is true.
     */
    public void ktotamclick(View v){
        if (connected()) {
            Intent intent = new Intent(this, ktotamActivity.class);
            startActivity(intent);
        }
    }

    public void gosticlick(View v){
        if (connected()) {
            Intent intent = new Intent(this, GostiActivity.class);
            startActivity(intent);
        }
    }

    public void viaclick(View v){
        if (connected()) {
            Intent intent = new Intent(this, VaActivity.class);
            startActivity(intent);
        }
    }

    public void resursiclick(View v){
        if (connected()) {
            Intent intent = new Intent(this, ResursiActivity.class);
            startActivity(intent);
        }
    }

    public void suhoclick(View v){
        if (connected()) {
            Intent intent = new Intent(this, SuhoActivity.class);
            startActivity(intent);
        }
    }

    public void oplataclick(View v){
        if (connected()) {
            Intent intent = new Intent(this, OplataActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        // Item ids matter: 901 opens settings and 999 stops the app; 902 is added later only when
        // an update is available.
        menu.add(0, 901, 0, "Настройки");
        menu.add(0, 999, 0, "Остановить и закрыть");
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With srvenabled, a confirmation dialog comes first; otherwise the stop happens at once.
        // Both paths set stopservice to 1, which stops onResume from starting the services again,
        // then stop both services and finish.
        if (item.getItemId() == 999) {
            if (si.srvenabled){
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle("Остановка приложения");
                adb.setMessage("После остановки приложения вы не будете получать уведомления о приходе гостей");
                adb.setPositiveButton("Остановить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        si.stopservice=1;
                        stopService(new Intent(getApplicationContext(), Pullservice.class));
                        stopService(new Intent(getApplicationContext(), Sibisservice.class));
                        finish();
                    }
                });
                adb.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = adb.create();
                alert.show();
            }else{
                si.stopservice=1;
                stopService(new Intent(getApplicationContext(), Pullservice.class));
                stopService(new Intent(getApplicationContext(), Sibisservice.class));
                finish();
            }
        } else if (item.getItemId() == 901) {
            Intent intent = new Intent(this, OptionsActivity.class);
            startActivity(intent);
        }else if (item.getItemId() == 902) {
            ((TextView) this.findViewById(R.id.address)).setText("Загрузка обновления");
            // Manual download, offered only after the user declined the update prompt or skipped
            // that version.
            new UpdateApp().execute(si.geturl("sibis.apk?"));
        } else {
            // Any other id is shown as a toast with its number.
            Toast toast = Toast.makeText(this, Integer.toString(item.getItemId()), Toast.LENGTH_SHORT);
            toast.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * "Yes" starts the download; "No" stores newver as skipversion in preferences and in si, so
     * init1 stops prompting for that version, and adds menu item 902 for a later manual download.
     */
    public void update(Integer newver){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Доступно обновление");
        adb.setMessage("Загрузить новую версию приложения сейчас?");
        adb.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Toast toast = Toast.makeText(getApplicationContext(), "Загружается обновление...", Toast.LENGTH_LONG);
                toast.show();
                ((TextView) findViewById(R.id.address)).setText("Загрузка обновления");
                new UpdateApp().execute(si.geturl("sibis.apk?"));
            }
        });
        adb.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = si.mSettings.edit();
                editor.putInt("skipversion", newver);
                editor.apply();
                si.skipversion=newver;
                if (menu!=null)
                    if (menu.findItem(902)==null)
                        menu.add(0, 902, 0, "Загрузить обновления");
                dialog.cancel();
            }
        });
        AlertDialog alert = adb.create();
        alert.show();

    }

    /**
     * Downloads the APK from the given URL into the public Downloads folder as sibis.apk and opens
     * it with the package installer. Any failure is kept in error and shown in the address view by
     * onPostExecute; on success the empty error text clears the loading message.
     */
    public class UpdateApp extends AsyncTask<String,Void,Void> {
        protected String error="";
        @Override
        protected void onPreExecute() {
            // Removing item 902 keeps the download from being started a second time from the menu
            // while it runs.
            if (menu!=null) {
                if (menu.findItem(902)!=null)
                    menu.removeItem(902);
            }
        }
        @Override
        protected Void doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(false);
                c.connect();

                String PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "sibis.apk");
                // An earlier download is deleted so the new file starts empty.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = null;
                try {
                    is = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // The body is copied in chunks of up to 1024 bytes until read returns -1.
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                } finally {
                    fos.close();
                    if (is != null) is.close();
                    c.disconnect();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(outputFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                error="Update error! " +e.getMessage();
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            ((TextView) findViewById(R.id.address)).setText(error);

        }
    }

    /**
     * Results reach onPostExecute through fields: ret stays 0 for an empty reply, becomes 1 when
     * "ok" is 1 and -1 for any other "ok" value; adr keeps "---" unless the server sends one.
     */
    public class init1 extends AsyncTask<String, Integer, Integer> {
        String adr = "---";
        Integer ret = 0;
        Integer newver=0;

        @Override
        protected Integer doInBackground(String... req) {
            JSONObject jo = new httpget().httpget(req[0]);


            // An empty JSON object leaves ret at 0, which onPostExecute treats as no connection
            // and retries.
            if (jo.length() > 0) {
                try {
                    if (jo.has("ok")) {
                        if (jo.getInt("ok") == 1)
                            ret = 1;
                        else
                            ret = -1;
                        // ret is set before "adr" is read, so a reply {"ok":1} with no "adr"
                        // throws here but still counts as connected, showing "---"; the throw also
                        // skips reading "ver", leaving newver at 0.
                        adr = jo.getString("adr");
                    }
                    if (jo.has("ver")) {
                        newver=jo.getInt("ver");
                    }
                } catch (Exception e) {

                }
            }

            // The return value is not used; onPostExecute reads ret, adr and newver instead.
            return 0;
        }

        protected void onPostExecute(Integer result) {
            if (ret < 1)
                si.isconnect = false;
            // A reply whose "ok" is not 1 opens OptionsActivity instead of showing an address.
            if (ret == -1) {
                Intent intent = new Intent(MainActivity.this, OptionsActivity.class);
                startActivity(intent);
            } else {
                if (ret == 1)
                    si.isconnect = true;
                ((TextView) findViewById(R.id.address)).setText((si.isconnect ? adr : "Нет связи с сервером"));
                // The retry runs a new init1 after 1 second, because a task instance can run only
                // once; it keeps repeating while the reply fails and si.activ is true.
                if (!si.isconnect && si.activ) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new init1().execute("getadr&api=" + Build.VERSION.SDK_INT);
                        }
                    }, 1000);
                }else {
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int verCode = pInfo.versionCode;
                        if (verCode<version) verCode=version;
                        // Example: installed version 13 and server version 14 with skipversion 0
                        // opens the update prompt; with skipversion 14 the prompt is skipped,
                        // Pullservice starts and menu item 902 is added.
                        if (newver!=si.skipversion && newver>verCode){
                            update(newver);
                        }
                        else {
                            if (si.phpsessid.length()>5)
                                MainActivity.this.startService(new Intent(MainActivity.this, Pullservice.class));
                            if (newver>verCode){
                                if (menu!=null)
                                    if (menu.findItem(902)==null)
                                        menu.add(0, 902, 0, "Загрузить обновления");
                            }
                        }
                    }catch (Exception e){};
                }
            }
        }
    }

}
