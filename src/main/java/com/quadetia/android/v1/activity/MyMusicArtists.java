/*
 * Shows the user's artists in a list backed by a cursor from MyMusic.cursorController. The list is
 * bound either when a MY_MUSIC_CURSOR_READY broadcast arrives, or in onResume when no such
 * broadcast is pending and a cursor already exists. A MY_MUSIC_REFRESHING broadcast clears the
 * list until the next ready broadcast. A handler message sent with a one-second delay records a
 * loading-screen event in guts, and binding the list cancels it. Both receivers live between
 * onResume and onPause, and tapping a row opens ArtistInfoActivity.
 */
package com.quadetia.android.v1.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Artist;
import com.quadetia.android.v1.model.ArtistFactory;
import com.quadetia.android.v1.view.ArtistView;

public class MyMusicArtists extends GSListActivity {
   
   /**
    * Sent with a 1000 ms delay in onStart and on refresh, and removed on bind and in onStop, so it
    * fires only when the list has not loaded within a second.
    */
   private static final int GUTS_LOADING_SCREEN_MESSAGE = 16;
   private View emptyView;


   /**
    * Read from the application state in onCreate, then kept current by onConnectionEstablished and
    * onConnectionLost.
    */
   private boolean isOffline;
   /**
    * The first visible row saved in onPause and reapplied only on the broadcast path, not in
    * onResume's direct bind.
    */
   private int listPosition;
   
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
         // Drops the sticky ready broadcast so the next registration in onResume returns null and
         // binds from the existing cursor instead of replaying this stale signal.
         removeStickyBroadcast(intent);
         final Cursor cursor = MyMusic.cursorController.getArtistsCursor();
         //assume it can't be null and that the thread is correctly changing the cursor
         if (getListAdapter() != null) {
            ((ArtistCursorAdapter) getListAdapter()).changeCursor(cursor);   
         } else { //first time
            // Reached on the first delivery, or after a refresh has set the adapter to null.
            setListAdapter(new ArtistCursorAdapter(MyMusicArtists.this, cursor, isOffline));
         }
         getListView().setSelection(listPosition);
         // The list is bound, so the pending loading-screen event must not fire.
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
         // Re-arms the one-second loading event, drops the adapter so old rows disappear, and
         // hides the empty view so it does not claim "no artists" while reloading.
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
      // Kept hidden until a bind shows whether the list is really empty.
      emptyView.setVisibility(View.INVISIBLE);
      isOffline = ((ApplicationState) getApplication()).isOfflineOrDisconnected();
   }

   @Override
   public void onStart() {
      super.onStart();
      guts.attach(this);
      guts.addContextValue(new ValuePair(getString(R.string.guts_current_page_type), "myMusicArtists"));
      // Armed on every start. onStop cancels it if no bind has already done so.
      gutsHandler.sendEmptyMessageDelayed(GUTS_LOADING_SCREEN_MESSAGE, 1000);
   }

   
   @Override
   protected void setupViews() {
      emptyView = findViewById(R.id.empty_view);
      getListView().setOnItemClickListener(new ArtistViewOnClickListener(this));
      registerForContextMenu(getListView());
   }

   @Override
   public void onResume() {
      super.onResume();
      final Intent intent = registerReceiver(myMusicSyncedReceiver, new IntentFilter(
               "com.quadetia.android.action.MY_MUSIC_CURSOR_READY"));
      // registerReceiver returns a pending sticky ready intent and delivers it to the receiver, so
      // this direct bind runs only when nothing is pending and a cursor already exists.
      if (intent == null && MyMusic.cursorController.getArtistsCursor() != null) {
         final Cursor cursor = MyMusic.cursorController.getArtistsCursor();
         if (getListAdapter() != null) {
            ((ArtistCursorAdapter) getListAdapter()).changeCursor(cursor);
         } else {
            setListAdapter(new ArtistCursorAdapter(this, cursor, isOffline));
         }
         gutsHandler.removeMessages(GUTS_LOADING_SCREEN_MESSAGE);
         if (getListAdapter().isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
         } else {
            emptyView.setVisibility(View.INVISIBLE);
         }
      }
      
      // Registered after the sticky check and not removed as sticky, so only refreshes that arrive
      // while the page is resumed clear the list.
      registerReceiver(myMusicRefreshReceiver, new IntentFilter("com.quadetia.android.action.MY_MUSIC_REFRESHING")); 
   }
   
   @Override
   public void onPause() {
      super.onPause();
      unregisterReceiver(myMusicSyncedReceiver);
      unregisterReceiver(myMusicRefreshReceiver);
      
      // Captured after the receivers are gone so a later ready broadcast can restore the scroll
      // position.
      listPosition = getListView().getFirstVisiblePosition();
   }
   
   @Override
   public void onStop() {
      super.onStop();
      // Cancelled before detaching guts so no event is tracked for a page that is no longer shown.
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

   private class ArtistViewOnClickListener implements AdapterView.OnItemClickListener {
      private Context context;
      private Intent intent;

      public ArtistViewOnClickListener(Context context) {
         this.context = context;
      }

      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Relies on every row being an ArtistView created by newView.
         final Artist artist = ((ArtistView) view).getArtist();
         intent = new Intent(context, ArtistInfoActivity.class);
         intent.putExtra("artistId", artist.getArtistId());
         intent.putExtra("artistName", artist.getArtistName());
         context.startActivity(intent);
      }

   }

   public class ArtistCursorAdapter extends CursorAdapter implements SectionIndexer {

      /**
       * Each character is one section for AlphabetIndexer: a space, then '#', then A to Z.
       */
      private String alphabet = " #ABCDEFGHIJKLMNOPQRSTUVWXYZ";
      private AlphabetIndexer indexer;

      
      public ArtistCursorAdapter(Context context, Cursor c, boolean isOffline) {
         super(context, c);
         // column 2 holds the artist name
         indexer = new AlphabetIndexer(c, 2, alphabet);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         ((ArtistView) view).convert(new ArtistFactory().build(cursor));
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         // Builds a fresh view from the current row. bindView reuses recycled views by converting
         // them to the new row's artist.
         return new ArtistView(context, new ArtistFactory().build(cursor));
      }

      @Override
      public void changeCursor(Cursor cursor) {
         super.changeCursor(cursor);
         // Keeps the indexer on the same cursor as the adapter, otherwise section lookups would
         // read the replaced cursor.
         indexer.setCursor(cursor);
      }

      public int getPositionForSection(int section) {
         // Section lookups all go through the AlphabetIndexer, which lets the list jump to rows by
         // letter.
         return indexer.getPositionForSection(section);
      }

      public int getSectionForPosition(int position) {
         return indexer.getSectionForPosition(position);
      }
      
      public Object[] getSections() {
         return indexer.getSections();
      }

   }
}
