/*
 * Screen that fetches one text from the server with the query held in request and shows it in the
 * title view; an ok 0 answer is shown as a toast instead.
 */
package com.jalreria.domovoi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class SuhoActivity extends AppCompatActivity {
	// OplataActivity shows its own request on this screen.
	String request = "getsuho";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suho);
		// The request is sent only on a fresh start, not when the activity is recreated from saved
		// state.
		if (savedInstanceState == null) {
			new init0().execute(request);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets Pullservice see that a screen is visible.
		si.activ=true;
	}

	@Override
	protected void onPause() {
		si.activ=false;
		super.onPause();
	}

	public void filllv(JSONObject jo) {
		try {
			if (jo.has("ok")) {
				if (jo.getInt("ok") == 1) {
					// Only an ok 1 answer that has text changes the title; anything else leaves
					// the layout's own text.
					if(jo.has("text"))	((TextView)findViewById(R.id.title)).setText(jo.getString("text"));
				};
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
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
