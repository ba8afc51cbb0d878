/*
 * Activity that places PodcastPreferencesFragment in its layout, uses the toolbar as action bar
 * with an up button that closes the screen, and reports its stop to AdHelper. Its static
 * getDefaultPlayMode reads the stored default play mode from the default shared preferences.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    public static PlayerMode getDefaultPlayMode( Context context ) {
        PlayerMode default_play_mode = PlayerMode.STREAM;

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (shared_preferences != null) {
            // Falls back to STREAM when the key is absent; a stored value must be a PlayerMode
            // constant name, since valueOf throws for any other string.
            default_play_mode = PlayerMode.valueOf(shared_preferences.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }
        return default_play_mode;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // The fragment goes into the podcast_pref_content container of the layout set just before,
        // so setContentView must come first.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            // The last call sets the title from the preferences string.
            action_bar.show();
            action_bar.setDisplayShowHomeEnabled(false);
            action_bar.setDisplayHomeAsUpEnabled(true);
            action_bar.setHomeButtonEnabled(true);
            action_bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The up arrow closes this screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }
}
