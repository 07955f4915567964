/*
 * Shows the user's songs in a list backed by a cursor from MyMusic.cursorController, bound on a
 * MY_MUSIC_CURSOR_READY broadcast or directly in onResume when a cursor exists and no broadcast is
 * pending. Alphabet sections are switched on only when songs are sorted by title. On the broadcast
 * path the sort order comes from an intent extra, and on the direct path from a saved preference.
 * A MY_MUSIC_REFRESHING broadcast clears the list. A one-second delayed handler message records a
 * loading-screen event in guts unless a bind cancels it first.
 */
package com.quadetia.android.v1.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.adapter.SongCursorAdapter;
import com.quadetia.android.v1.controller.MyMusicController;
import com.quadetia.android.v1.listener.SongViewOnClickListener;

public class MyMusicSongs extends GSListActivity {

   /**
    * Sent with a 1000 ms delay on start and on refresh, and removed on bind or stop.
    */
   private static final int GUTS_LOADING_SCREEN_MESSAGE = 16;
   private View emptyView;
   
   /**
    * Set in onCreate and updated by the connection callbacks. Each new SongCursorAdapter receives
    * the value current when it is created.
    */
   private boolean isOffline;

   private final Handler gutsHandler = new Handler(){
      @Override
      public void handleMessage(Message msg) {
         switch(msg.what) {
         case GUTS_LOADING_SCREEN_MESSAGE:
            guts.optTrackEvent(getString(R.string.guts_loading_screen_visible));
            break;
         default:
            break;
         }
      }
   };
   
   private BroadcastReceiver myMusicSyncedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Clears the sticky broadcast so onResume's registration returns null and binds from the
         // existing cursor.
         removeStickyBroadcast(intent);
         final Cursor cursor = MyMusic.cursorController.getSongsCursor();
         //assume it can't be null and that the thread is correctly changing the cursor
         boolean indexer = false;
         // Alphabet sections are enabled only for SORT_SONG_TITLE, which a missing extra also counts as.
         if (intent.getIntExtra("extra_song_order_by", MyMusicController.SORT_SONG_TITLE) == MyMusicController.SORT_SONG_TITLE) {
        	indexer = true;
         }
         // An existing adapter gets both the new cursor and the indexer flag, because the sort
         // order may have changed between loads.
         if (getListAdapter() != null) {
            ((SongCursorAdapter) getListAdapter()).changeCursor(cursor);   
            ((SongCursorAdapter) getListAdapter()).setIndexerEnabled(indexer);
         } else { //nothing is set -- first time
            setListAdapter(new SongCursorAdapter(MyMusicSongs.this, cursor, isOffline, indexer));
         }
         // The list is bound, so the loading-screen event is no longer due.
         gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
         if (getListAdapter().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
         } else {
            emptyView.setVisibility(View.INVISIBLE);
         }
      }
   };
   
   
   private BroadcastReceiver myMusicRefreshReceiver = new BroadcastReceiver(){

      @Override
      public void onReceive(Context context, Intent intent) {
         // Re-arms the loading event, removes the adapter so stale rows vanish, and hides the
         // empty view during the reload.
         gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
         setListAdapter(null);
         emptyView.setVisibility(View.INVISIBLE);
      }
      
   };
   
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.my_music_songs);
      setupViews();
      // Hidden until a bind shows whether there are any songs.
      emptyView.setVisibility(View.INVISIBLE);
      isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
   }

   @Override
   protected void setupViews() {
      emptyView = findViewById(R.id.empty_view);
      // Taps on rows are handled by SongViewOnClickListener.
      getListView().setOnItemClickListener(new SongViewOnClickListener(this));
      registerForContextMenu(getListView());
   }

   @Override
   public void onStart() {
      super.onStart();
      guts.attach(this);
      guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "myMusicSongs"));
      // Paired with the removal in onStop and the removals on bind.
      gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
   }

   @Override
   public void onResume() {
      super.onResume();
      final Intent intent = registerReceiver(myMusicSyncedReceiver, new IntentFilter(
               "com.quadetia.android.action.MY_MUSIC_CURSOR_READY"));
      // A non-null result means a pending ready broadcast has already been delivered to the
      // receiver, which binds the list itself.
      if (intent == null && MyMusic.cursorController.getSongsCursor() != null) {
         final Cursor cursor = MyMusic.cursorController.getSongsCursor();
         // Private preferences file named by a string resource. It holds the sort order the songs
         // page last used.
         final SharedPreferences preferences = getSharedPreferences(getString(R.string.prefs_name), MODE_PRIVATE);
         boolean indexer = false;
         // Same rule as the broadcast path, but the sort order comes from the saved preference,
         // which defaults to SORT_SONG_TITLE.
         if (preferences.getInt(getString(R.string.prefs_myMusic_songs_sort), MyMusicController.SORT_SONG_TITLE) == MyMusicController.SORT_SONG_TITLE) {
        	 indexer = true;
         }
         if (getListAdapter() != null) {   
            ((SongCursorAdapter) getListAdapter()).changeCursor(cursor);
            ((SongCursorAdapter) getListAdapter()).setIndexerEnabled(indexer);
        } else { //first time
            setListAdapter(new SongCursorAdapter(this, cursor, isOffline, indexer));
         }
         gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
         if (getListAdapter().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
         } else {
            emptyView.setVisibility(View.INVISIBLE);
         }
      }
      // Registered after the sticky check, so only refreshes that arrive while the page is resumed
      // clear the list.
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.quadetia.android.action.MY_MUSIC_REFRESHING");
      registerReceiver(myMusicRefreshReceiver, filter);
}
   
   @Override
   public void onPause() {
      super.onPause();
      unregisterReceiver(myMusicSyncedReceiver);
      // Must mirror the registrations in onResume, because unregistering a receiver that is not
      // registered throws IllegalArgumentException.
      unregisterReceiver(myMusicRefreshReceiver);
   }
   
   @Override
   public void onStop() {
      super.onStop();
      // Cancelled before guts is detached so no loading event is tracked after the page stops.
      gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
      guts.removeContextValue(getString(R.string.guts_current_page_type));
      guts.detach(this);
   }

   @Override
   public void onConnectionEstablished() {
      isOffline = false;
   }

   @Override
   public void onConnectionLost() {
      isOffline = true;
   }
   
   
}
