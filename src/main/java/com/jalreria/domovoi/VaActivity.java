/*
 * Shows the dates returned by the getvadat request in a grid, and tapping an item opens
 * Va2Activity for that date. The request starts in onCreate, its answer reaches filllv on the UI
 * thread, and an ok 0 answer is shown as a toast.
 */
package com.jalreria.domovoi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class VaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_va);
        // Unlike Va2Activity, the request is sent on every creation, including recreation from
        // saved state.
        new init3().execute("getvadat");
    }

    public void filllv(JSONObject jo) {
        try {
            if(jo.has("ok")) {
                if(jo.getInt("ok") == 1) {
                    JSONArray ja = jo.getJSONArray("dat");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.list_item_1, R.id.textView1d, ja.length() > 0 ? ja.join(",").replaceAll("\"","").split(",") : new String[0]);
                GridView lv = findViewById(R.id.grid);
                lv.setAdapter(adapter);
                };
            };
        } catch (Exception e) {
            e.printStackTrace();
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

    /**
     * Reads the date from the textView1d child of the given view and passes it as the "date" extra
     * that Va2Activity reads; a view without that child is ignored.
     */
    public void va1click(View view) {
        TextView tv = view.findViewById(R.id.textView1d);
        if(tv!=null) {
            String d = tv.getText().toString();
            Intent intent3 = new Intent(this, Va2Activity.class);
            intent3.putExtra("date",d);
            startActivity(intent3);
        }
    }

    public class init3 extends AsyncTask<String, Void, JSONObject> {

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
