package com.jalreria.domovoi;

/**
 * The same single-text screen as SuhoActivity, filled by "getoplata".
 */
public class OplataActivity extends SuhoActivity {

	public OplataActivity() {
		request = "getoplata";
	}
}
