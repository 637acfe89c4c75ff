/*
 * Shows the preference screen defined in R.xml.option, reading and writing its values in the
 * SharedPreferences file named "settings" rather than the default one.
 */
package com.jalreria.domovoi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

public class optFragment extends PreferenceFragment {

    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The file name must be set before addPreferencesFromResource, or the preferences bind
            // to the default file.
            getPreferenceManager().setSharedPreferencesName("settings");
        } catch (Exception e) {
            e.printStackTrace();
        }
        addPreferencesFromResource(R.xml.option);
    }
}
