/*
 * Sends one GET to andr.php on the configured server and parses the body as JSON. It returns an
 * empty object when no server is set, the status is not 200 or anything fails, so callers test
 * has("ok").
 */
package com.jalreria.domovoi;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class httpget {
	public HttpURLConnection conn;

	public JSONObject httpget(String req) {
		JSONObject jo = new JSONObject();
		if(si.mServer==null) return(jo);
		try {
			String ansver = "";
			// For req "getevent" the path is andr.php?getevent&v= followed by the app version.
			String lnk = si.geturl("andr.php?" + (req.length()>0 ? req : "") + "&v="+MainActivity.version);
			Log.i("sibis", lnk);
			conn = (HttpURLConnection) new URL(lnk).openConnection();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) ansver += line;
					Log.i("sibis", ansver);
					jo = new JSONObject(ansver);
				} finally {
					conn.disconnect();
				}

			} else conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (jo);
	}
}
