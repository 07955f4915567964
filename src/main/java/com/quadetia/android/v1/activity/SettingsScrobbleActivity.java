/*
 * Builds the scrobbling settings screen from a preference resource and wires one checkbox per
 * scrobbler client, plus a favorites checkbox tied to the Last.fm one. A checkbox gets a change
 * listener only when its client is installed; each listener passes the new value to
 * ScrobblerManager and records an analytics event. When both clients are installed, toggling one
 * enables, or disables and unchecks, the other. The static activity reference is set on creation
 * and cleared on destroy only if it still points at this instance.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;

import com.quadetia.android.lib.analytics.EasyTracker;
import com.quadetia.android.lib.scrobbler.LastFmScrobbler;
import com.quadetia.android.lib.scrobbler.ScrobblerManager;
import com.quadetia.android.lib.scrobbler.SimpleLastFmScrobbler;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

public class SettingsScrobbleActivity extends TrackedPreferenceActivity {

	/**
	 * A reference to the current activity, cleared when that activity is destroyed.
	 */
	private static Activity CURRENT_ACTIVITY;

	// Application data
	private ApplicationState application;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Static and set in onCreate; cleared in onDestroy.
		CURRENT_ACTIVITY = this;
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.scrobble_preferences);

		application = (ApplicationState) getApplication();
		
		CheckBoxPreference lastFmScrobblePref = (CheckBoxPreference) findPreference("lastFmScrobbleEnabled");
		CheckBoxPreference favoritePref = (CheckBoxPreference) findPreference("lastFmScrobbleFavoriteEnabled");

		// Dependents of the scrobble preference are disabled while it is unchecked.
		lastFmScrobblePref.setDisableDependentsState(false);
		// The favorite preference depends on the Last.fm scrobble preference.
		favoritePref.setDependency("lastFmScrobbleEnabled");
		
		// Without the Last.fm client no listeners are attached to either Last.fm preference, and
		// the else branch forces both off.
		if (LastFmScrobbler.isInstalled(application)) {
			/* Enable or Disable Scrobbling to Treeview */
			lastFmScrobblePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference pref, final Object objValue) {
					if (SimpleLastFmScrobbler.isInstalled(application)) {
						CheckBoxPreference simpleLastFmScrobblePref = (CheckBoxPreference) findPreference("simpleLastFmScrobbleEnabled");
						CheckBoxPreference lastFmScrobblePref = (CheckBoxPreference) findPreference("lastFmScrobbleEnabled");
						// The listener runs before the checkbox stores its new value, so
						// isChecked() still gives the old state. Checking this box (old state
						// unchecked) disables and unchecks the simple preference. Unchecking it
						// enables that preference again, so the two scrobblers are never checked
						// together.
						if (!lastFmScrobblePref.isChecked()) {
							simpleLastFmScrobblePref.setEnabled(false);
							simpleLastFmScrobblePref.setChecked(false);
						} else {
							simpleLastFmScrobblePref.setEnabled(true);
						}
					}
					
					final Boolean newValue = (Boolean) objValue;
					ScrobblerManager.getInstance(SettingsScrobbleActivity.this).setEnabledLastFm(SettingsScrobbleActivity.this, newValue);
					
					// Set the analytics for toggling
					final EasyTracker tracker = EasyTracker.getTracker();
					// The event value is 1 when scrobbling is turned on and 0 when it is turned
					// off.
					tracker.trackEvent("Settings", "Clicked", "Last.fm Scrobble Toggle", newValue ? 1 : 0);
					
					// Returning true lets the checkbox accept and persist the new value.
					return true;
				}
			});
			favoritePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference pref, final Object objValue) {
					ScrobblerManager.getInstance(SettingsScrobbleActivity.this).setFavoritesEnabledLastFm(SettingsScrobbleActivity.this, (Boolean) objValue);
					return true;
				}
			});
		} else {
			// The summary tells the user why the option is unavailable; both preferences stay off
			// and cannot be changed.
			lastFmScrobblePref.setEnabled(false);
			lastFmScrobblePref.setChecked(false);
			lastFmScrobblePref.setSummary(R.string.settings_last_fm_scrobble_enabled_summary_no_lfm);

			favoritePref.setEnabled(false);
			favoritePref.setChecked(false);
			favoritePref.setSummary(R.string.settings_last_fm_scrobble_enabled_summary_no_lfm);
		}
		
		CheckBoxPreference simpleLastFmScrobblePref = (CheckBoxPreference) findPreference("simpleLastFmScrobbleEnabled");
		if (SimpleLastFmScrobbler.isInstalled(application)) {
			simpleLastFmScrobblePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(final Preference pref, final Object objValue) {
					if (LastFmScrobbler.isInstalled(application)) {
						CheckBoxPreference simpleLastFmScrobblePref = (CheckBoxPreference) findPreference("simpleLastFmScrobbleEnabled");
						CheckBoxPreference lastFmScrobblePref = (CheckBoxPreference) findPreference("lastFmScrobbleEnabled");
						CheckBoxPreference favoritePref = (CheckBoxPreference) findPreference("lastFmScrobbleFavoriteEnabled");
						
						// Same old-state reading as the Last.fm listener: checking the simple box
						// disables and unchecks Last.fm scrobbling and also unchecks favorites,
						// while unchecking it enables the Last.fm box again.
						if (!simpleLastFmScrobblePref.isChecked()) {
							lastFmScrobblePref.setEnabled(false);
							lastFmScrobblePref.setChecked(false);
							favoritePref.setChecked(false);
						} else {
							lastFmScrobblePref.setEnabled(true);
						}
					} 
					
					final Boolean newValue = (Boolean) objValue;
					ScrobblerManager.getInstance(SettingsScrobbleActivity.this).setEnabledSimpleLastFm(SettingsScrobbleActivity.this, newValue);
					
					// Set the analytics for toggling
					final EasyTracker tracker = EasyTracker.getTracker();
					tracker.trackEvent("Settings", "Clicked", "Simple Last.fm Scrobble Toggle", newValue ? 1 : 0);
					
					return true;
				}
			});
		} else {
			simpleLastFmScrobblePref.setEnabled(false);
			simpleLastFmScrobblePref.setChecked(false);
			simpleLastFmScrobblePref.setSummary(R.string.settings_simple_last_fm_scrobble_enabled_summary_no_lfm);
		}
	}

	@Override
	protected void onDestroy() {
		// The identity check keeps the reference if a newer instance's onCreate has already
		// replaced it before this instance is destroyed.
		if (CURRENT_ACTIVITY == this) {
			CURRENT_ACTIVITY = null;
		}
		super.onDestroy();
	}
}
