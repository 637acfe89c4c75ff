/*
 * Holds process-wide static state shared between the app's components, such as server address,
 * session id, activity flag and event timeout, plus a helper that builds server request URLs.
 */
package com.jalreria.domovoi;

import android.content.SharedPreferences;

class si{
    static SharedPreferences mSettings;
    static Boolean activ=false;
    static Boolean lastactiv=true;
    static Boolean isconnect=true;
    static Boolean closeapp=false;
    static int event=0;
    static int stopservice=0;
    static String srvlasttime="";
    static String mServer;
    static String fcmtopic;
    static String phpsessid;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis().
     */
    static long eventtimeout;
    static String eventtime;
    static Boolean srvenabled;
    static Integer skipversion;
    final static int NOTIFY_ID=64582;

    static String geturl(String link){
        return "http://"+mServer + "/"+link+"&PHPSESSID="+phpsessid;
    }
}
