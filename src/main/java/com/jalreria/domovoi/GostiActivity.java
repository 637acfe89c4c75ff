/*
 * Fetches a list from the server for the "getgosti" request and shows it in a frameFragment that
 * fills the whole activity. The init2 task runs httpget off the UI thread; its onPostExecute shows
 * the server's "text" as a long toast when "ok" is 0 and then always passes the reply to filllv.
 * filllv builds the fragment only when "ok" is 1. onResume and onPause keep si.activ true only
 * while this screen is resumed.
 */
package com.jalreria.domovoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.jalreria.domovoi.util.ImageFetcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class GostiActivity extends AppCompatActivity {
    private ImageFetcher mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new init2().execute("getgosti");
    }

    public void onResume(){
        super.onResume();
        si.activ=true;
    }
    protected void onPause(){
        si.activ=false;
        super.onPause();
    }
    /**
     * One string per element of the "gosti" array, refilled by each successful filllv call and
     * handed to the fragment under the "times" key.
     */
    String[] times;

    public void filllv(JSONObject jo){
        frameFragment frag;
        try {
            if (jo.has("ok")){
                if (jo.getInt("ok")==1){
                    JSONArray ja = jo.getJSONArray("gosti");
                    times = new String[ja.length()];
                    // getString turns each array element into a string, so non-string elements
                    // arrive as text.
                    for (int i = 0; i < ja.length(); i++) times[i] = ja.getString(i);
                    frag= new frameFragment();
                    Bundle args = new Bundle();
                    args.putStringArray("times", times);
                    args.putString("title", "Гость %s");
                    frag.setArguments(args);

                    // No layout is set in onCreate, so replacing android.R.id.content makes the
                    // fragment the entire screen.
                    this.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(android.R.id.content, frag)
                            .commitAllowingStateLoss();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public class init2 extends AsyncTask<String,Void,JSONObject> {
        @Override
        protected JSONObject doInBackground(String... req){
            return new httpget().httpget(req[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result){
            try {
                if (result.has("ok")){
                    if (result.getInt("ok")==0){
                        Toast toast = Toast.makeText(getApplicationContext(), result.getString("text"), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }catch (Exception e){};
            filllv(result);
            super.onPostExecute(result);
        }
    }
}
