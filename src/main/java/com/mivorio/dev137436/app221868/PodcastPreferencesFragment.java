/*
 * Preference screen built from the podcast_preferences XML that keeps each list preference's
 * summary equal to its chosen entry. The change listener is registered in onResume and removed in
 * onPause, so summaries follow changes only while the fragment is resumed.
 */
package com.mivorio.dev137436.app221868;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        
        // Looked up once so onResume can show its current entry as the summary.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }    

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared_preferences != null) {
            shared_preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the summary before the listener is attached, since the listener fires only on later
        // changes.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared_preferences != null) {
            shared_preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        Preference preference = findPreference(key);
        // A key with no preference on this screen gives null and fails the instanceof test, so it
        // is skipped.
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference)preference).getEntry());
        }
    }
}
