package com.mivorio.dev137436.app221868;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a_4.a(this.d_3, this.a_4.c);
            PreferenceManager preference_manager = this.a_4;
            PreferenceScreen oldScreen = preference_manager.c;
            // The old screen is detached only when a different screen replaces it.
            boolean preference_value_changed = (screen != oldScreen) ? true : false; 
            if (screen != oldScreen) {
                if (preference_manager.c != null) {
                	preference_manager.c.l();
                }

                preference_manager.c = screen;
            }

            if (preference_value_changed && screen != null) {
                this.b = true;
                // Binding is posted as a single message; if one is already queued, no duplicate is
                // sent.
                if (this.c_3 && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }
        }
        
        // Assumes the inflated screen contains a DEFAULT_PLAY_MODE list; if not, onResume fails on
        // a null field.
        playModePreference = (ListPreference)this.a_4.c.b("DEFAULT_PLAY_MODE");
    }    

    @Override
    public void onPause() {
        super.onPause();

        // The listener is registered only between resume and pause, so it never outlives the
        // visible fragment.
        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared_preferences != null) {
            shared_preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The summary is refreshed on resume, since changes made while paused are not heard.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences shared_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shared_preferences != null) {
            shared_preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
        // Only list preferences get their summary updated on a change; other keys are ignored.
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            preference.a(((ListPreference)preference).f());
        }
    }
}
