/*
 * Shows a table of meter readings fetched from the server. onCreate starts a background request
 * whose result comes back on the UI thread, where an ok 0 answer shows the server's text in a
 * toast and filllv then turns each string in the res array into one table row. Each string holds
 * pipe-separated fields: a type that picks icon and unit, a label drawn over the icon, a text
 * broken into lines, a reading, a second amount with its unit and a cost.
 */
package com.jalreria.domovoi;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResursiActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resursi);
		new init0().execute("getres=");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pullservice reads si.activ to keep polling while this screen is visible.
		si.activ=true;
	}

	@Override
	protected void onPause() {
		si.activ=false;
		super.onPause();
	}

	public void showtooltip(View view){
		Toast.makeText(this,"* расход с начала месяца",Toast.LENGTH_SHORT).show();
	}

	public void filllv(JSONObject jo) {
		TableLayout t = findViewById(R.id.tabLayout);
		// The loading placeholder is removed first, so it disappears even when the answer is an
		// error or cannot be parsed.
		t.removeView(findViewById(R.id.res_loading));
		try {
			if(jo.has("ok")) {
				if(jo.getInt("ok") == 1) {
					JSONArray ja = jo.getJSONArray("res");
					// Each element is taken as the string it holds, commas and escapes included.
					String[] counters = new String[ja.length()];
					for(int i=0;i<ja.length();i++) counters[i] = ja.getString(i);
					// One LayoutParams instance with 2 px side margins is shared by every cell of
					// every row.
					TableRow.LayoutParams llp = new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.MATCH_PARENT);
					llp.setMargins(2, 0, 2, 0);
					for(int i=0;i< ja.length();i++) {
						TableRow row = new TableRow(this);
						row.setGravity(Gravity.CENTER_HORIZONTAL);
						row.setBackgroundColor(Color.BLACK);
						row.setPadding(0, 2, 0, 2);

						// split takes a regex, so the pipe is escaped. For "2|7|a b|15|3|40" the
						// fields are type 2, label 7, text "a b", reading 15, amount 3 and cost
						// 40; a string with fewer than six fields throws, the catch below ends the
						// loop and rows already added stay.
						String ccc[] = counters[i].split("\\|");

						ImageView ti = new ImageView(this);
						// Types 1 to 4 choose an icon; any other number sets resource 0, leaving
						// the image empty, and a non-numeric type throws.
						int tip = Integer.parseInt(ccc[0]);
						ti.setImageResource(tip==1?R.drawable.counter1:
								tip==2?R.drawable.counter2:
								tip==3?R.drawable.counter3:
								tip==4?R.drawable.counter4:0);
						RelativeLayout l1 = new RelativeLayout(this);
						l1.setBackgroundColor(Color.WHITE);
						l1.setLayoutParams(llp);
						l1.addView(ti);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						ti.setLayoutParams(params);
						row.addView(l1);

						TextView nom1 = new TextView(this);
						nom1.setText(ccc[1]);
						RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						nom1.setLayoutParams(params1);
						// The label goes into the same RelativeLayout as the icon, both centred,
						// so it is drawn on top of the icon.
						l1.addView(nom1);

						TextView vr = new TextView(this);
						// Spaces become line breaks, so "a b" shows on two lines.
						vr.setText(ccc[2].replaceAll(" ","\n"));
						vr.setBackgroundColor(Color.WHITE);
						vr.setLayoutParams(llp);
						vr.setGravity(Gravity.CENTER);
						row.addView(vr);

						TextView pok = new TextView(this);
						// Type 1 gets the first unit; every other type, unknown ones included,
						// gets the second.
						pok.setText(ccc[3]+"\n"+(tip==1?"кВт/ч":"куб.м."));
						pok.setBackgroundColor(Color.WHITE);
						pok.setLayoutParams(llp);
						pok.setGravity(Gravity.CENTER);
						row.addView(pok);

						TextView nom = new TextView(this);
						nom.setText(ccc[4]+"\n"+(tip==1?"кВт/ч":"куб.м.")+"\n--------\n"+ccc[5]+" руб.");
						nom.setBackgroundColor(Color.WHITE);
						nom.setLayoutParams(llp);
						nom.setGravity(Gravity.CENTER);
						row.addView(nom);

						t.addView(row);
					};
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
			// filllv runs for every result, errors included, so the placeholder is removed either
			// way.
			filllv(result);
			super.onPostExecute(result);
		}
	}
}
