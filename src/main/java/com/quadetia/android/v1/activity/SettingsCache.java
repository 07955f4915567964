/*
 * Settings screen for two caches: the song cache run by CachingDataSource and the image cache run
 * by DrawableManager. onCreate inflates the preference XML and wires listeners that push each
 * toggle and size limit straight to the cache that owns it. onResume asks both caches for their
 * sizes, and the size callbacks post summary and button updates to the UI thread. Clearing runs a
 * confirm dialog, then a managed progress dialog from showDialog, which the matching cleared
 * callback dismisses before showing an error dialog on failure.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;

import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.lib.player.callbacks.OnSongCacheClearedCallback;
import com.quadetia.android.lib.player.callbacks.OnSongCacheSizeDeterminedCallback;
import com.quadetia.android.lib.player.datasource.CachingDataSource;
import com.quadetia.android.lib.util.StringUtil;
import com.quadetia.android.lib.util.XperiaDeviceClassification;
import com.quadetia.android.lib.util.image.DrawableManager;
import com.quadetia.android.lib.util.image.OnArtCacheClearedCallback;
import com.quadetia.android.lib.util.image.OnArtCacheSizeDeterminedCallback;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.lib.database.DBOpenHelper;
import com.quadetia.android.v1.view.ArtCachePreference;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.v1.view.SongCachePreference;

import java.util.logging.Logger;

public class SettingsCache extends TrackedPreferenceActivity 
  implements OnSongCacheClearedCallback, OnSongCacheSizeDeterminedCallback,
  OnArtCacheClearedCallback, OnArtCacheSizeDeterminedCallback {
  /**
   * Shared tracker. onStart attaches it and adds the page type, and onStop removes that value and
   * detaches, so the two must stay paired.
   */
  private final GutsTracker guts = GutsTracker.getInstance(ApplicationState.getInstance());
  public static final String OFFLINE_ACTION = "offline_action";
  public static final String OFFLINE_EXTRA = "offline_extra";
  private Preference clearSongCache;
  private Preference clearArtCache;
  private CheckBoxPreference songCacheEnabled;
  private CheckBoxPreference artCacheEnabled;
  private SongCachePreference songCacheSizePref;
  private ArtCachePreference artCacheSizePref;
  private SharedPreferences prefs;
  /**
   * Ids passed to showDialog and dismissDialog. onCreateDialog builds a dialog only for ids that
   * have a branch there.
   */
  private static final int CLEAR_CACHE_DIALOG = 1;
  private static final int ENABLE_VERBOSE_DIALOG = 2;
  private static final int CHECKING_FOR_UPDATE_DIALOG = 3;
  private static final int ERROR_CLEARING_CACHE_DIALOG = 5;
  private static final int UPDATE_CHECK_FAILED_DIALOG = 6;
  /**
   * Static, so it points at the most recently created instance. It is used as the owner of the
   * confirm and progress dialogs and to dismiss the progress dialog from the cleared callbacks.
   */
  private static Activity CURRENT_ACTIVITY;
  
  private static final Logger logger = Logger.getLogger(SettingsCache.class.getName());
  
  protected void onCreate(Bundle savedInstanceState) {
    CURRENT_ACTIVITY = this;
    
    super.onCreate(savedInstanceState);
    
    // Must run before any findPreference call below, since the lookups only find keys declared in
    // this XML.
    addPreferencesFromResource(R.xml.cache_preferences);
    
    // Private preferences file named by a string resource. Here it is only written by the Xperia
    // override.
    prefs = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
    
    /***************
     * Song Cache *
     **************/
    
    songCacheEnabled = (CheckBoxPreference) findPreference(getString(R.string.prefs_is_song_cache_enabled));
    
    // Returning true lets the checkbox store the new value. The same value is also pushed to
    // CachingDataSource with a fresh DBOpenHelper.
    songCacheEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        CachingDataSource.setCacheEnabled(getApplicationContext(), (Boolean) newValue, new DBOpenHelper());
        return true;
      }
    });
    
    // On Xperia devices the song cache is forced off: false is committed to prefs, and the
    // checkbox is unchecked and can't be selected or changed.
    if (XperiaDeviceClassification.isXperiaDevice()) {
      prefs.edit().putBoolean(getString(R.string.prefs_is_song_cache_enabled), false).commit();
      songCacheEnabled.setEnabled(false);
      songCacheEnabled.setSelectable(false);
      songCacheEnabled.setChecked(false);
    }
    
    songCacheSizePref = (SongCachePreference) findPreference("song_cache_size_pref");

    songCacheSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        // newValue must be a Long byte count from SongCachePreference, or the cast throws
        // ClassCastException.
        long cacheSize = (Long) newValue;
        CachingDataSource.setCacheMaxBytes(getApplicationContext(), (Long) newValue, new DBOpenHelper());
        logger.info("Song cache size pref updated to " + cacheSize + " bytes");
        
        return true; 
      }
    });
    
    clearSongCache = (Preference) findPreference("clear_song_cache");

    // The click only opens the confirm dialog. Returning true marks the click as handled.
    clearSongCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        onClearSongCachePreferenceClicked();
        return true;
      }
    });
    
    /**************
     * Art Cache *
     *************/
    
    artCacheEnabled = (CheckBoxPreference) findPreference(getString(R.string.prefs_is_art_cache_enabled));
    
    // Pushes the toggle to DrawableManager's SD cache flag. Unlike the song toggle, it needs no
    // database helper.
    artCacheEnabled.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        DrawableManager.getInstance(ApplicationState.getInstance()).setSdCacheEnabled(getApplicationContext(), (Boolean) newValue);
        return true;
      }
    });
    
    artCacheSizePref = (ArtCachePreference) findPreference("art_cache_size_pref");
    
    artCacheSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Same Long contract as the song size; the byte limit goes to DrawableManager.
        long cacheSize = (Long) newValue;
        DrawableManager.getInstance(ApplicationState.getInstance()).setCacheMaxBytes(getApplicationContext(), (Long) newValue);
        logger.info("Art cache size pref updated to " + cacheSize + " bytes");
        
        return true; 
      }
    });
    
    clearArtCache = (Preference) findPreference("clear_art_cache");

    clearArtCache.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        onClearArtCachePreferenceClicked();
        return true;
      }
    });
  }
  
  /**
   * Checks to make sure that the device has the storage necessary to enable / cache the album art
   * @return isMediaMounted
   */
  private boolean isMediaMounted() {
    // True only for the exact MEDIA_MOUNTED state. A read-only mount reports a different state, so
    // it counts as not mounted.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
  
  @Override
  public void onStart() {
    super.onStart();
    guts.attach(this);
    guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "settings"));
  }
  
  @Override
  public void onStop() {
    super.onStop();
    guts.removeContextValue(getString(R.string.guts_current_page_type));
    guts.detach(this);
  }
  
  public void onResume() {
    super.onResume();
    
    // Sizes come back through this activity's size callbacks rather than as return values, so the
    // summaries update when those callbacks fire.
    CachingDataSource.getBytesInCache(this, this, new DBOpenHelper());
    DrawableManager.getInstance(ApplicationState.getInstance()).getBytesInCache(this);
    
    // Re-read on every resume, so the checkboxes match what the cache owners report rather than
    // only the stored preference.
    songCacheEnabled.setChecked(CachingDataSource.isCacheEnabled(getApplicationContext(), new DBOpenHelper()));
    artCacheEnabled.setChecked(DrawableManager.getInstance(ApplicationState.getInstance()).isSdCacheEnabled());
    
    // Without writable external storage the art cache cannot be toggled or cleared. The art cache
    // size callback enables the clear button again only while storage is mounted.
    if (!isMediaMounted()) {
      artCacheEnabled.setEnabled(false);
      clearArtCache.setEnabled(false);
    }
  }
  
  protected void onPause() {
    super.onPause();
  }
  
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }
  
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  
  /**
   * Runs for a managed dialog id. For an id with no branch below, it returns null.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    if (id == CLEAR_CACHE_DIALOG) {
      // Not cancelable and indeterminate. It stays up until a cleared callback calls dismissDialog
      // with the same id.
      FixedProgressDialog progress = new FixedProgressDialog(CURRENT_ACTIVITY);
      progress.setCancelable(false);
      progress.setIndeterminate(true);
      progress.setMessage(getString(R.string.settings_clearing_cache));
      
      dialog = progress;
    } 

    else if (id == UPDATE_CHECK_FAILED_DIALOG) {
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.update_check_failed_title)
      .setMessage(R.string.update_check_failed_message)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setCancelable(false)
      .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          /* Do nothing */
        }
      })
      .create();
    }
    
    else if (id == ERROR_CLEARING_CACHE_DIALOG) {
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.clearing_cache_failed_title)
      .setMessage(R.string.clearing_cache_failed_message)
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setCancelable(false)
      .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      })
      .create();
    }
    
    return dialog;
  } 
  
  private void updateClearSongCacheSummary(final long bytesInCache) {
    runOnUiThread(new Runnable() {
      public void run() {
        // Runs on the UI thread because the size callbacks may arrive off it. For example, a size
        // of 0 shows the formatted zero and disables the clear button, since there is nothing to
        // remove.
        clearSongCache.setSummary(getString(R.string.settings_clear_song_cache_summary, StringUtil.formatBytes(bytesInCache)));
        clearSongCache.setEnabled(bytesInCache > 0);
      }
    });
  }
  
  private void updateClearArtCacheSummary(final long bytesInCache) {
      runOnUiThread(new Runnable() {
        public void run() {
          clearArtCache.setSummary(getString(R.string.settings_clear_art_cache_summary, StringUtil.formatBytes(bytesInCache)));
          // Also requires mounted storage, matching the check in onResume, so a size report can't
          // re-enable the button while storage is missing.
          clearArtCache.setEnabled(bytesInCache > 0 && isMediaMounted());
        }
      });
    }
  
  private void onClearSongCachePreferenceClicked() {
    // Built fresh on each click and not managed by showDialog, so it is not restored by the dialog
    // id mechanism.
    AlertDialog.Builder dialog = new AlertDialog.Builder(CURRENT_ACTIVITY)
      .setMessage(getString(R.string.settings_clear_song_cache_confirm))
      .setPositiveButton(getString(android.R.string.ok), 
        new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int id) { 
            // The progress dialog is shown before clearCache starts, so it exists when
            // onSongCacheCleared dismisses it.
            showDialog(CLEAR_CACHE_DIALOG);
            CachingDataSource.clearCache(getApplicationContext(), SettingsCache.this, new DBOpenHelper()); 
          }
        })
      .setNegativeButton(getString(android.R.string.cancel), 
        new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int id) { 
            //Do nothing
          }
        });
      
      dialog.show();
  }
  
  private void onClearArtCachePreferenceClicked() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(CURRENT_ACTIVITY)
      .setMessage(getString(R.string.settings_clear_art_cache_confirm))
      .setPositiveButton(getString(android.R.string.ok), 
        new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int id) { 
            showDialog(CLEAR_CACHE_DIALOG);
            // Passes this activity as the callback, so onArtCacheCleared receives the result.
            DrawableManager.getInstance(ApplicationState.getInstance()).clearCache(SettingsCache.this);
          }
        })
      .setNegativeButton(getString(android.R.string.cancel), 
        new DialogInterface.OnClickListener() { 
          public void onClick(DialogInterface dialog, int id) { 
            //Do nothing
          }
        });
      
    dialog.show();
  }
  
  @Override
  public void onSongCacheSizeDetermined(final long bytesInCache) {
    // Logged at fine level only; the summary update below does the visible work.
    logger.fine("Settings: song cache size determined!: " + bytesInCache);
    updateClearSongCacheSummary(bytesInCache);
  }
  
  @Override
  public void onSongCacheCleared(boolean wasSuccessful, final long bytesFreed) {
    // This closes the progress dialog opened in the confirm handler. The summary is then updated
    // with the bytes that remain, asked of the cache, whether or not the clear succeeded.
    CURRENT_ACTIVITY.dismissDialog(CLEAR_CACHE_DIALOG);
    
    // Asks the cache again rather than using bytesFreed. The summary therefore shows what remains,
    // even after a partial failure.
    CachingDataSource.getBytesInCache(this, this, new DBOpenHelper());
    
    // Shown after the progress dialog is dismissed, so the two dialogs never overlap.
    if (!wasSuccessful) { 
      showDialog(ERROR_CLEARING_CACHE_DIALOG);
    }
  }
  
  private int dayDiffFromCurrent(int time) {
    // Converts the current time to whole seconds since the epoch as an int, the same unit expected
    // for time.
    int currentTime = (int) (System.currentTimeMillis() / 1000L);
    int result = time - currentTime;
    // Rounds up to whole days. For example, a time 90000 seconds ahead gives 90000 / 86400 = 1.04,
    // which becomes 2. A time now or in the past gives 0.
    return (result > 0) ? (int)Math.ceil(result / 86400.0) : 0;
  }

  
  @Override
  public void onArtCacheSizeDetermined(final long bytesInCache) {
    logger.fine("Settings: art cache size determined!: " + bytesInCache);
    // Routes to the art summary, which applies the extra storage check.
    updateClearArtCacheSummary(bytesInCache);
  }

  @Override
  public void onArtCacheCleared(boolean wasSuccessful, final long bytesInCache) {
    // Unlike the song path, this uses the bytesInCache passed in for the summary instead of asking
    // the cache again.
    CURRENT_ACTIVITY.dismissDialog(CLEAR_CACHE_DIALOG);
    
    updateClearArtCacheSummary(bytesInCache);
    
    // Shown only on failure, after the progress dialog has been dismissed.
    if (!wasSuccessful) { 
      showDialog(ERROR_CLEARING_CACHE_DIALOG);
    }
  }
}
