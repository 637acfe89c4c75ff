/*
 * Lists the recorded times for the date passed in the "date" extra. A background getvatime request
 * with that date returns a times array, which filllv turns into full "date time" strings and
 * passes, with a title, to a frameFragment placed over the content area.
 */
package com.jalreria.domovoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class Va2Activity extends AppCompatActivity {
    String dat;
    String[] times;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dat = getIntent().getStringExtra("date");
        setTitle(getString(R.string.title_activity_va)+" "+dat);
        if (savedInstanceState == null) {
            new init4()
                    .execute("getvatime&date=" + dat);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        si.activ=true;
    }

    @Override
    protected void onPause() {
        si.activ=false;
        super.onPause();
    }

    public void filllv(JSONObject jo) {
        try {
            if(jo.has("ok")) {
                if(jo.getInt("ok") == 1) {
                    JSONArray ja = jo.getJSONArray("times");
                    // The trailing space lets dat prefix every entry. With dat "D" and times t1
                    // and t2, join(",D ") yields "t1",D "t2" with the quotes; stripping quotes and
                    // adding the leading prefix gives D t1,D t2, which splits into "D t1" and "D
                    // t2".
                    dat+=" ";
                    if (ja.length()>0) times= (dat+ja.join(","+dat).replaceAll("\"","")).split(",");
                    else times = new String[0];
                    frameFragment frame = new frameFragment();
                    Bundle arguments = new Bundle();
                    arguments.putStringArray("times",times);
                    arguments.putString("title",getString(R.string.title_activity_va));
                    frame.setArguments(arguments);
                    // No layout is set, so the fragment goes into android.R.id.content;
                    // commitAllowingStateLoss lets a result that arrives after state was saved
                    // still add it instead of throwing.
                    getSupportFragmentManager().beginTransaction().add(android.R.id.content, frame).commitAllowingStateLoss();
                };
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class init4 extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... req) {
            return new httpget().httpget(req[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                if (result.has("ok")) {
                    if (result.getInt("ok") == 0) {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                result.getString("text"), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } catch (Exception e) {
                ;
            }
            filllv(result);
            super.onPostExecute(result);
        }
    }
}
