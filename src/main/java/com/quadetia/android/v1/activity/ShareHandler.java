/*
 * Turns a song, playlist or album passed in the launching intent into a text share. It builds an
 * ACTION_SEND message with a web link, wraps it in a chooser, starts ShareActivity with that
 * chooser's extras, and closes itself when that returns. A song needs a server token, fetched
 * through APIRequestHandler on a background task unless it is already in the static LRU cache.
 * Playlists also go through a background task, while albums and cached songs are built directly in
 * onCreate. Both tasks show a progress dialog for at least one second and report back through
 * CURRENT_ACTIVITY, which onCreate points at the newest instance.
 */
package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.GetTokenForSongId;
import com.quadetia.android.lib.logging.guts.GutsTracker;
import com.quadetia.android.lib.logging.guts.ValuePair;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.model.Album;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;
import com.quadetia.android.lib.util.FixedProgressDialog;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.collections4.map.LRUMap;
import org.json.JSONException;

/**
 * Performs a lightweight get token for song task before sharing an item.
 */
public class ShareHandler extends TrackedActivity {
    /**
     * Set in onCreate to the latest instance; the tasks' onPostExecute calls go through it, so
     * results land on whichever instance is current when the task finishes.
     */
    private static Activity CURRENT_ACTIVITY;
    private static final String TAG = "ShareHandler";

    /**
     * Request code for every share launch; onActivityResult ignores it and finishes on any result.
     */
    private static final int REQUEST_SHARE = 1;

    private static final int PREPARING_SHARE_DIALOG_ID = 0;
    private static final int SHARE_FAILED_DIALOG_ID = 1;

    /**
     * Longest URL-encoded name kept in a link; longer ones become a single "+".
     */
    private static final int CAP_LENGTH = 40;

    /**
     * Static so a new instance can cancel a task left running by an earlier one before starting
     * its own.
     */
    protected static PreparePlaylistShareTask preparePlaylistShareTask;
    protected static PrepareShareTask prepareShareTask;

    /**
     * Caches song share tokens in memory
     */
    private static LRUMap cachedShares;
    
    /**
     * Finishes this screen when the app broadcasts its logged-out action; registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CURRENT_ACTIVITY = this;
        super.onCreate(savedInstanceState);
        // Created once per process; later instances reuse the same cache.
        if(cachedShares == null){
            cachedShares = new LRUMap(10);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        if(savedInstanceState != null){
            // Recreated instance: the share already ran, and its result still arrives here.
        }else if(intent.hasExtra("songExtra")){
            Song song = (Song) intent.getParcelableExtra("songExtra");
            // A cache hit needs no network, so the intent is built on the main thread without a
            // progress dialog; an exception here is only printed and nothing is launched.
            if(isShareCached(song.songId)){
                try {
                    Intent shareIntent = createSongShareIntent(song);
                    startActivityForResult(shareIntent, REQUEST_SHARE);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FaultCode e) {
                    e.printStackTrace();
                }
            }else{
                // Any earlier song task is cancelled so only one runs at a time.
                if(ShareHandler.prepareShareTask != null) ShareHandler.prepareShareTask.cancel(true);
                ShareHandler.prepareShareTask = new PrepareShareTask();
                ShareHandler.prepareShareTask.execute(song);
            }
        }else if(intent.hasExtra("playlist_parcel")){
            if(ShareHandler.preparePlaylistShareTask != null) ShareHandler.preparePlaylistShareTask.cancel(true);
            ShareHandler.preparePlaylistShareTask = new PreparePlaylistShareTask();
            ShareHandler.preparePlaylistShareTask.execute((Playlist) intent.getParcelableExtra("playlist_parcel"));
        }else if(intent.hasExtra("album_extra")){
            Intent albumShareIntent = createAlbumShareIntent((Album)intent.getParcelableExtra("album_extra"));
            startActivityForResult(albumShareIntent, REQUEST_SHARE);
        }else{
            // An intent with none of the three recognised extras is rejected.
            throw new IllegalArgumentException("don't know how to handle share");
        }

        // Clears the launching intent once its extra has been dispatched, so getIntent no longer
        // returns it afterwards.
        setIntent(null);
        registerReceiver(logoutReceiver, new IntentFilter("com.quadetia.android.action.LOGGED_OUT"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(logoutReceiver);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog: the tasks open it with showDialog and drop it with removeDialog, so it
        // is rebuilt fresh each time.
        if(id == PREPARING_SHARE_DIALOG_ID){
            final FixedProgressDialog pDialog = new FixedProgressDialog (this);
            pDialog.setMessage(getString(R.string.preparing_share));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(true);
            // Cancelling the progress dialog cancels the share task and closes the activity.
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(ShareHandler.prepareShareTask != null) ShareHandler.prepareShareTask.cancel(true);
                    if(ShareHandler.preparePlaylistShareTask != null) ShareHandler.preparePlaylistShareTask.cancel(true);
                    Toast.makeText(ShareHandler.this, R.string.preparing_share_canceled, Toast.LENGTH_SHORT).show(); 
                    ShareHandler.this.finish();
                }
            });
            return pDialog;
        }else if(id == SHARE_FAILED_DIALOG_ID){
            return new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(false)
            .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ShareHandler.this.finish();
                }
            })
            .setTitle(getString(R.string.share_failed_title))
            .setMessage(getString(R.string.share_failed_message))
            .create();
        }else{
            // Unknown ids yield no dialog.
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share chain's result, whatever its code, means the user is done, so the activity
        // closes.
        finish();
    }

    /**
     * Builds a song share intent off the main thread, since a cache miss means a token request to
     * the server.
     */
    private class PrepareShareTask extends AsyncTask<Song, Void, Intent>  {

        private long startTime;
        /**
         * Set in doInBackground and read in onPostExecute; any non-null value means failure.
         */
        private Exception exception;

        @Override
        public synchronized void onPreExecute() {
            showDialog(PREPARING_SHARE_DIALOG_ID);
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public synchronized Intent doInBackground(Song... args) {
            Intent result = null;
            try {
                Song song = args[0];
                result = createSongShareIntent(song);
            } catch (Exception e) {
                this.exception = e;
            }
            // Pads the work to at least 1000 ms so the progress dialog does not flash. For
            // example, a 300 ms token fetch sleeps 700 ms, while a 1500 ms fetch gives max(0,
            // -500) = 0 and no sleep.
            int duration = 1000;
            int elapsed = (int) (System.currentTimeMillis() - this.startTime);
            int remaining = Math.max(0, duration - elapsed);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, which cancel(true) can set, and returns
                    // whatever result was already built.
                    Thread.currentThread().interrupt();
                }
            }
            return result;
        }

        @Override
        public synchronized void onPostExecute(Intent result) {
            // Goes through CURRENT_ACTIVITY rather than the outer instance so a recreated activity
            // gets the dialog change and the launch.
            CURRENT_ACTIVITY.removeDialog(PREPARING_SHARE_DIALOG_ID);
            if (this.exception != null || result == null) {
                CURRENT_ACTIVITY.showDialog(SHARE_FAILED_DIALOG_ID);
            } else {
                CURRENT_ACTIVITY.startActivityForResult(result, REQUEST_SHARE);
            }
        }
    }

    /**
     * Same flow as PrepareShareTask, but for a playlist; playlist links need no server token, only
     * the id and name.
     */
    private class PreparePlaylistShareTask extends AsyncTask<Playlist, Void, Intent>  {

        private long startTime;
        private Exception exception;

        @Override
        public synchronized void onPreExecute() {
            showDialog(PREPARING_SHARE_DIALOG_ID);
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public synchronized Intent doInBackground(Playlist... args) {
            Intent result = null;
            try {
                Playlist pl = args[0];
                result = createPlaylistShareIntent(pl.getPlaylistId(), pl.getPlaylistName());
            } catch (Exception e) {
                this.exception = e;
            }
            // Same one-second minimum as the song task.
            int duration = 1000;
            int elapsed = (int) (System.currentTimeMillis() - this.startTime);
            int remaining = Math.max(0, duration - elapsed);
            if (remaining > 0) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return result;
        }

        @Override
        public synchronized void onPostExecute(Intent result) {
            CURRENT_ACTIVITY.removeDialog(PREPARING_SHARE_DIALOG_ID);
            if (this.exception != null || result == null) {
                CURRENT_ACTIVITY.showDialog(SHARE_FAILED_DIALOG_ID);
            } else {
                CURRENT_ACTIVITY.startActivityForResult(result, REQUEST_SHARE);
            }
        }
    }

    /**
     * Static synchronized, so it takes the same ShareHandler class lock as the cache blocks in
     * createSongShareIntent.
     */
    private static synchronized boolean isShareCached(Object songId){
        return cachedShares.containsKey(songId);
    }

    /**
     * Reads the token from the cache or, on a miss, fetches it with GetTokenForSongId; request
     * errors propagate as the declared exceptions. The lock is released during the request, so two
     * concurrent misses for one song each fetch, and the later put wins.
     */
    private Intent createSongShareIntent(Song song) throws JSONException, IOException, FaultCode{
        String tsVal = null;
        boolean cached;
        synchronized(ShareHandler.class){
            cached = cachedShares.containsKey(song.songId);
            if(cached) tsVal = (String) cachedShares.get(song.songId);
        }
        if(!cached){
            APIRequestHandler<String> requestHandler = new APIRequestHandler<String>();
            GetTokenForSongId tokenRequest = new GetTokenForSongId(song.songId);
            tsVal = requestHandler.execute(getApplicationContext(), tokenRequest);
            synchronized(ShareHandler.class){
                cachedShares.put(song.songId, tsVal);
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        String link = "http://quadetia.com/s/" + cleanNameForURL(song.songName, true) + "/" + tsVal + "?src=5";
        // Two texts travel with the send intent: "extra_complete_text" holds the full formatted
        // message with song, artist and link, and EXTRA_TEXT holds the bare link.
        shareIntent.putExtra(
                "extra_complete_text", 
                getString(R.string.twitter_song_share_text, song.songName, song.artistName, link)
        );
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        // The share event is tracked when the intent is built, before the user picks a target or
        // backs out.
        GutsTracker.getInstance(this).optTrackEvent(getString(R.string.guts_share_performed), new ValuePair("type", "song"), new ValuePair("id", song.songId));

        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
        // The chooser is not started directly: its extras, including the wrapped send intent and
        // the title, are copied onto an intent for ShareActivity.
        Intent finalIntent = new Intent(ShareHandler.this, ShareActivity.class);
        finalIntent.putExtras(chooserIntent);
        return finalIntent;
    }

    private Intent createPlaylistShareIntent(long plId, String plName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        // Playlist links carry no src parameter, unlike song and album links.
        String link = "http://quadetia.com/playlist/" + cleanNameForURL(plName, true) + "/" + plId;
        shareIntent.putExtra(
                "extra_complete_text", 
                getString(R.string.twitter_playlist_share_text, plName, link)
        );
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        GutsTracker.getInstance(this).optTrackEvent(getString(R.string.guts_share_performed), new ValuePair("type", "playlist"), new ValuePair("id", plId));

        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
        Intent finalIntent = new Intent(ShareHandler.this, ShareActivity.class);
        finalIntent.putExtras(chooserIntent);
        return finalIntent;
    }

    private Intent createAlbumShareIntent(Album album) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("text/plain");
        // Album links use the "#/album/" path followed by the encoded name and the album id.
        String link = "http://quadetia.com/#/album/" + cleanNameForURL(album.getAlbumName(), true) + "/" + album.getAlbumId() + "?src=5";
        shareIntent.putExtra(
                "extra_complete_text",
                getString(R.string.twitter_album_share_text, album.getAlbumName(), album.getArtistName(), link)
        );
        shareIntent.putExtra(Intent.EXTRA_TEXT, link);

        GutsTracker.getInstance(this).optTrackEvent(getString(R.string.guts_share_performed), new ValuePair("type", "album"), new ValuePair("id", album.getAlbumId()));

        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
        Intent finalIntent = new Intent(ShareHandler.this, ShareActivity.class);
        finalIntent.putExtras(chooserIntent);
        return finalIntent;
    }

    private static String cleanNameForURL(String name, boolean capWords){
        // A name equal to the text "null" yields an empty segment, which leaves a double slash in
        // the link.
        if(name.equals("null")) return "";
        // Single-argument URLEncoder.encode turns spaces into "+" and percent-escapes other unsafe
        // characters.
        String url = URLEncoder.encode(name);
        // Over CAP_LENGTH the whole name is replaced, not truncated: an encoded name of 41
        // characters becomes "+", while one of 40 is kept. Every caller here passes true.
        if(capWords && url.length() > CAP_LENGTH){
            url = "+";
        }
        return url;
    }
}
