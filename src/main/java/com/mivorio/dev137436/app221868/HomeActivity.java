/*
 * Builds its list from one string array. On a tap it reads the class name at the same position in
 * a second array, then either runs one of two market helpers or starts that class as an activity.
 * The options menu holds one item, which leads to PodcastPreferences.
 */
package com.mivorio.dev137436.app221868;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// The launcher: lists the app's screens by title and opens the one tapped.
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ListView list = (ListView) findViewById(R.id.home_list);
        // home_titles and home_classes must keep the same order and length, because a title with
        // no matching entry in home_classes makes onItemClick throw.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = getResources().getStringArray(R.array.home_classes)[position];
        // These two names are run through runIntent on a new instance instead of being started as
        // activities.
        if (name.equals(Market207302.class.getName())) {
            new Market207302().runIntent(this);
        } else if (name.equals(Market54340.class.getName())) {
            new Market54340().runIntent(this);
        } else {
            startActivity(new Intent().setClassName(this, name));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only one item is added and onOptionsItemSelected checks no id, so any item selected
        // opens PodcastPreferences.
        menu.add(R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;
    }
}
