package com.jalreria.domovoi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings screen: optFragment on the "settings" file. MainActivity reads the values on resume.
 */
public class OptionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new optFragment()).commit();
    }
}
