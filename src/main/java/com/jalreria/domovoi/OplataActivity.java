package com.jalreria.domovoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class OplataActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same single-text screen as SuhoActivity.
		setContentView(R.layout.activity_suho);
		if (savedInstanceState == null) new init0().execute("getoplata");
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

	public class init0 extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... req) {
			return new httpget().httpget(req[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result.has("ok")) {
					if (result.getInt("ok") == 0)
						Toast.makeText(getApplicationContext(), result.getString("text"), Toast.LENGTH_LONG).show();
					else if (result.getInt("ok") == 1 && result.has("text"))
						((TextView) findViewById(R.id.title)).setText(result.getString("text"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
