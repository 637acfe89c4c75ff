/*
 * Builds its list only from its arguments, which the caller must set: "times" for the rows, and
 * "title", a format that takes the tapped time as its one argument.
 */
package com.jalreria.domovoi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the "times" argument; a tap plays that time in VideoActivity, titled by the "title"
 * format with the time.
 */
public class frameFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getArguments().getStringArray("times")));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String time = (String) l.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("time", time);
        // Extra format arguments are ignored, so a title with no placeholder is used as it stands.
        intent.putExtra("title", String.format(getArguments().getString("title"), time));
        startActivity(intent);
    }
}
