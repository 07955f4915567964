package com.quadetia.android.v1.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

/**
 * The main settings screen (R.xml.preferences): the upgrade (card or promo code), playback
 * quality, offline mode, updates and Bluetooth, and the cache, logging, scrobbling and car-kit
 * screens.
 */
public class Settings extends TrackedPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(getString(R.string.prefs_offline_mode_is_enabled)).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                ((ApplicationState) getApplication()).switchOffline((Boolean) newValue);
                return true;
            }
        });
    }
}
