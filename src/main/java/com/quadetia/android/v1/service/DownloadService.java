/*
 * Keeps songs on external storage for offline playback, driven by intents that ask to download or
 * remove a song or playlist, resync files after a first run or media mount, or mark files
 * unavailable on eject. Download requests become DownloadTask objects in taskQueue, and one worker
 * thread in run() takes them one at a time, streams each over HTTP into a <songId>.part file and
 * renames it to <songId>.dat when complete. The static maps cacheStates and playlistStates hold
 * per-song and per-playlist state for other components, while the offline_songs table and a
 * gzipped JSON file, songs.jgz, mirror which files exist so the database can be rebuilt from disk.
 * Static accessors expose private state and helpers to the tasks, handlers, callbacks and receiver
 * built around the service. onCreate must finish before any download, because it sets
 * offlineDirectory and starts the worker.
 */
package com.quadetia.android.v1.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.OfflineActivity;
import com.quadetia.android.v1.model.Playlist;
import com.quadetia.android.lib.model.Song;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FaultCodeException;
import unnamed.ApiClient;
import unnamed.StreamKey;
import unnamed.DatabaseProvider;
import unnamed.CacheWriter;
import unnamed.Bitrate;
import unnamed.FileCache;
import unnamed.NotificationHandler;
import unnamed.IdleHandler;
import unnamed.ConnectivityReceiver;
import unnamed.OfflineFileFilter;
import unnamed.CacheState;
import unnamed.DownloadTask;
import unnamed.DownloadBinder;
import unnamed.StreamKeyTask;
import unnamed.PlaylistDownloadCallback;
import unnamed.FirstRunTask;
import unnamed.DownloadCallback;
import unnamed.SyncFilesTask;
import unnamed.EncodedFileOutputStream;

/**
 * Runs as its own Runnable: workerThread is built with this, so run() is the download loop on a
 * separate thread, while the intent handling below runs on the service's main thread.
 */
public class DownloadService extends ForegroundService implements Runnable {
   
   public static final Logger logger = Logger.getLogger(DownloadService.class.getName());
   
   /**
    * Keyed by song id (a long autoboxed to Long) with CacheState values; single calls are
    * synchronized, but iterating it needs a lock on the map itself, as the eject branch in
    * handleCommand takes.
    */
   public static final Map cacheStates = Collections.synchronizedMap(new HashMap()); 
   /**
    * Keyed by Long playlist id; removePlaylist drops an entry once its songs are partly or fully
    * removed.
    */
   public static final Map playlistStates = Collections.synchronizedMap(new HashMap());
   
   /*
    * Used to check whether sdcard is available and its contents.
    * Also used to get to the song files themselves for local playback.
    */
   private static File offlineDirectory;
   
   /*
    * Whether the network is available, kept up to date by the connectivity receiver.
    */
   private static volatile boolean networkAvailable;
   
   /**
    * Registered for connectivity broadcasts in onCreate and unregistered in onDestroy.
    */
   private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
   
   /*
    * Used to wait for connectivity notifications from the receiver after a socket error.
    */
   private final Object connectivityLock = new Object();
   
   /*
    * The queue of streams to download, used by the worker thread.
    */
   private final LinkedList taskQueue = new LinkedList();
   
   /*
    * Published so clients can show download status.
    */
   public static ProgressBar foregroundProgressBar;
   public static ProgressBar backgroundProgressBar;
    
   /**
    * Static and filled once, under a lock, in onCreate; later instances reuse it to inflate the
    * shared progress bars.
    */
   private static LayoutInflater inflater;
        
   /**
    * Gets empty message 0 when a download starts; its pending messages are removed once a task
    * ends without being requeued.
    */
   private final Handler notificationHandler = new NotificationHandler(this);
   
   /**
    * Gets a message 60 s after the queue empties; every incoming command clears it first, so only
    * a full minute with no new command lets it fire.
    */
   private final Handler idleHandler = new IdleHandler(this);
   
   public static boolean isNetworkAvailable() {
      return networkAvailable;
   }
   
   /**
    * Returns the value it stored, so a caller can set and test the flag in one expression.
    */
   public static boolean setNetworkAvailable(boolean available) {
      networkAvailable = available;
      return available;
   }
   
   private static volatile boolean sdCardMounted;
   
   public static boolean isSdCardMounted() {
      return sdCardMounted;
   }
   
   /**
    * Reads the same flag as isSdCardMounted.
    */
   public static boolean isSdCardAvailable() {
      return sdCardMounted;
   }
   
   /*
    * Get a File object for the given songId if it exists, null otherwise.
    */
   public static File getOfflineSongFile(long songId) {
      // Builds the path offlineDirectory/<songId>.dat (song 42 gives "42.dat") and returns it only
      // when the card is mounted and the file exists; a .part file is never returned, so a
      // half-downloaded song reads as absent.
      File f = null;
      if (sdCardMounted) {
         StringBuffer sbFilePath = new StringBuffer();
         sbFilePath.append(songId);
         sbFilePath.append(".dat");
         File offlineSongFile = new File(offlineDirectory, sbFilePath.toString());
         if (offlineSongFile.exists()) f = offlineSongFile;
      }
      return f;
   }

   /*
    * The download currently being executed.
    */
   private volatile DownloadTask currentTask;
   
   /**
    * Rebuilt in run() for each download that is not a retry; handlers read it through
    * getNotification.
    */
   private Notification notification;
   
   /**
    * Last whole percent reported; onProgress fires only when the integer percent changes, not on
    * every buffer.
    */
   private int lastPercent;
   
   /**
    * True only on the first onCreate after install, because onCreate writes the preference back to
    * false at once.
    */
   private boolean firstRun;
   
   /** The size of the buffer to use for downloads. */
   private final int bufferSize = 4096;
   
    /** If the current task was requeued because of a transient error. */
   private boolean taskRequeued;
   
    /** The download worker runnable, in its own thread. */
   private final Thread workerThread = new Thread(this);
   
   /** Wake lock held while there are downloads to do. */
   private PowerManager.WakeLock wakeLock;
   
   /**
    * Set true by each start command and false in onDestroy; when false, an interrupt during a
    * download also ends the worker loop instead of only cancelling that song.
    */
   private boolean keepRunning;
   
   /*
    * Static access to the service's state and helpers for its callbacks, handlers and tasks.
    */
   public static Notification getNotification(DownloadService service) {
      return service.notification;
   }
   
   /**
    * These static forwarders let helpers outside the class call private methods, such as the file
    * sync and metadata routines, on a given service instance.
    */
   public static void restoreSongsMetadataFor(DownloadService service, File[] onDisk) {
      service.restoreSongsMetadata(onDisk);
   }
   
   public static void syncFilesystemAndDbFor(DownloadService service, File[] onDisk, int startId, boolean notifyClients, boolean resumeParts) {
      service.syncFilesystemAndDb(onDisk, startId, notifyClients, resumeParts);
   }
   
   public static Handler getNotificationHandler(DownloadService service) {
      return service.notificationHandler;
   }
   
   public static void writeSongsMetadataFor(DownloadService service) {
      service.writeSongsMetadata();
   }
   
   public static Object getConnectivityLock(DownloadService service) {
      return service.connectivityLock;
   }
   
   public static LinkedList getTaskQueue(DownloadService service) {
      return service.taskQueue;
   }
   
   /**
    * File.listFiles returns null when the directory can't be listed, and syncFilesystemAndDb and
    * restoreSongsMetadata treat a null array as "no files".
    */
   public static File[] listOfflineFiles(DownloadService service) {
      return offlineDirectory.listFiles(new OfflineFileFilter(service));
   }
   
   public static void broadcastPlaylistStateChangeFor(DownloadService service) {
      service.broadcastPlaylistStateChange();
   }
   
   /**
    * Broadcasts "cacheStateChangeAction" with the songStateChange flag;
    * broadcastPlaylistStateChange sends the same action with a playlist flag instead.
    */
   public static void broadcastSongStateChange(DownloadService service) {
      Intent bi = new Intent("cacheStateChangeAction");
      bi.putExtra("songStateChange", true);
      service.sendBroadcast(bi);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
      
      // Takes the service out of the foreground at start; run() puts it back only while a download
      // runs.
      stopForegroundCompat(R.string.foreground_download_notification_title);
      
      String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
   
      // When the storage path is empty, sdCardMounted keeps whatever value the static field
      // already held.
      if (!"".equals(externalStorage)) {
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            sdCardMounted = true;
         } else {
            sdCardMounted = false;
         }
      } 
      
      // Set whether or not the card is mounted, so later paths such as getOfflineSongFile and
      // run() always resolve against it.
      offlineDirectory = new File(externalStorage+"/Quadetia/.offline");
      
      if (sdCardMounted) {
         if (!offlineDirectory.exists()) offlineDirectory.mkdirs(); // create dir if need be
      }
      
      // inflater is static and shared across instances, so it is assigned at most once.
      synchronized (this) {
         if (DownloadService.inflater == null) {
            DownloadService.inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
         }
      }
      
      ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
      NetworkInfo info = cm.getActiveNetworkInfo();
      // With no active network the flag keeps its previous value; the connectivity receiver
      // updates it afterwards.
      if (info != null) networkAvailable = info.isAvailable();
      
      IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(connectivityReceiver, intentFilter);
      
      // Both bars use a maximum of 100, so a whole-percent value can be set on them directly.
      foregroundProgressBar = (ProgressBar) inflater.inflate(R.layout.savedsongsprogressbar, null);
      foregroundProgressBar.setMax(100);
      
      backgroundProgressBar = (ProgressBar) inflater.inflate(R.layout.savedsongsprogressbar, null);
      backgroundProgressBar.setMax(100);
      
      SharedPreferences preferences = getSharedPreferences(getString(R.string.prefs_settings_file), MODE_PRIVATE);
      firstRun = preferences.getBoolean("downloadServiceFirstRun", true);
      // Clears the first-run flag right away, so only the first start after install routes
      // "statFiles" to FirstRunTask.
      if (firstRun) preferences.edit().putBoolean("downloadServiceFirstRun", false).commit();
      
      if (!ApiClient.getInstance().isInitialized()) {
         try {
            // stopSelf on failure only asks the system to stop the service; onCreate still goes on
            // and starts the worker.
            ApiClient.getInstance().initialize(this);
         } catch (IllegalStateException e) {
            logger.warning("QueueService start attempt without prior API initialization");
            stopSelf();
         }
      }
      
      // A Thread can be started only once, so each service instance runs exactly one worker.
      workerThread.start();
        
   }

   @Override
   public void onDestroy() {
      // keepRunning is cleared before the interrupt so that, if the worker is mid-download, its
      // read loop sets the interrupt flag again and run() exits instead of taking the next task.
      keepRunning = false;
      unregisterReceiver(connectivityReceiver);
      workerThread.interrupt();
      releaseWakeLock(wakeLock);
      super.onDestroy();
   }
   
   @Override
   public void onStart(Intent intent, int startId) { 
      keepRunning = true;
      handleCommand(intent, startId);
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // 1 is START_STICKY, so the system may restart the service with a null intent, which
      // handleCommand ignores.
      int result = 1; //START_STICKY
      keepRunning = true;
      handleCommand(intent, startId);
      return result;
   }

   private final IBinder binder = new DownloadBinder(this);
   
   @Override
   public IBinder onBind (Intent intent) {
      return binder;
   }
   
   @Override
   public boolean onUnbind (Intent intent) { 
      // Returning false means onRebind is not called when clients bind again.
      return false;
   }
   
   private void handleCommand (Intent intent, int startId) {
      if (intent != null) {
         boolean handled = false;
         // Any command cancels the pending idle message, restarting the 60 s idle countdown from
         // the next time the queue empties.
         idleHandler.removeCallbacksAndMessages(null);
         String action = intent.getAction();
         String command = intent.getStringExtra("command");
         logger.finest("handleCommand "+action+" / "+command+" startId "+startId);
         if (intent.hasExtra("songExtra")) {
            Song s = intent.getParcelableExtra("songExtra");
            if (s != null) {
               if ("download".equals(command)) {
                  // WAITING is the state of an untimed wait such as taskQueue.wait() on an empty
                  // queue, so it picks the "begin download" toast; any other state means a
                  // download is running and the song is only queued.
                  if (workerThread.getState() == Thread.State.WAITING) {
                     Toast.makeText(this, R.string.offline_song_begin_download, Toast.LENGTH_SHORT).show();
                  } else {
                     Toast.makeText(this, R.string.offline_song_download_queue, Toast.LENGTH_SHORT).show();
                  }
                  enqueueSong(s);
                  handled = true;
               } else if ("remove".equals(command)) {
                  // Read before removeSong, which clears the song's cacheStates entry, so the
                  // toast can tell a cancelled download from removing a saved song.
                  boolean isDownloading = cacheStates.get(s.songId) == CacheState.CACHING || cacheStates.get(s.songId) == CacheState.ENQUEUED;
                  if (removeSong(s)) {
                     if (isDownloading) {
                        Toast.makeText(this, R.string.offline_song_download_canceled, Toast.LENGTH_SHORT).show();
                     } else {
                        Toast.makeText(this, R.string.offline_song_removed, Toast.LENGTH_SHORT).show();
                     }
                     sendBroadcast(new Intent("com.quadetia.android.action.OFFLINE_SONGS_CHANGED"));
                  } else {
                     Toast.makeText(this, R.string.offline_song_remove_fail, Toast.LENGTH_SHORT).show();
                  }
                  handled = false;
               }
            }  
         } else if (intent.hasExtra("playlist_parcel")) {
            Playlist p = intent.getParcelableExtra("playlist_parcel");
            if (p != null) {
               if ("download".equals(command)) {
                  if (workerThread.getState() == Thread.State.WAITING) {
                     Toast.makeText(this, R.string.offline_playlist_begin_download, Toast.LENGTH_SHORT).show();
                  } else {
                     Toast.makeText(this, R.string.offline_playlist_download_queue, Toast.LENGTH_SHORT).show();
                  }
                  enqueuePlaylist(p);
                  handled = true;
               } else if ("remove".equals(command)) {
                  if (removePlaylist(p)) {
                     Toast.makeText(this, R.string.offline_playlist_removed, Toast.LENGTH_SHORT).show();
                  } else {
                     Toast.makeText(this, R.string.offline_playlist_remove_fail, Toast.LENGTH_SHORT).show();
                  }
                  sendBroadcast(new Intent("com.quadetia.android.action.OFFLINE_SONGS_CHANGED"));
               }
            }
         } else if ("statFiles".equals(command)) {
            // FirstRunTask runs only on the first start after install; later starts run
            // SyncFilesTask with the start id, a false flag and the verify-existing preference,
            // which defaults to true.
            if (firstRun) {
               FirstRunTask t = new FirstRunTask(this);
               t.execute(Integer.valueOf(startId));
            } else {
               boolean verify = PreferenceManager.getDefaultSharedPreferences(DownloadService.this).getBoolean(getString(R.string.downloadServiceVerifyExisting), true);
               SyncFilesTask t = new SyncFilesTask(this);
               t.execute(startId, false, verify);
            }
            handled = true;
         } else if ("notifyMediaMount".equals(command)) {
            // A newly mounted card is marked available and a SyncFilesTask runs to bring the
            // database in line with the files.
            sdCardMounted = true;
            SyncFilesTask t = new SyncFilesTask(this);
            t.execute(startId, true, false);
            handled = true;
         } else if ("notifyMediaEject".equals(command)) {
            sdCardMounted = false;
            // bring list encoding states in line with what they can really be
            synchronized (cacheStates) {
               Iterator it = cacheStates.entrySet().iterator();
               while (it.hasNext()) {
                  Map.Entry pairs = (Map.Entry) it.next();
                  if (pairs.getValue() == CacheState.CACHED) {
                     cacheStates.put(pairs.getKey(), CacheState.EJECTED);
                  }
               }
            }
            sendBroadcast(new Intent("com.quadetia.android.action.OFFLINE_SONGS_CHANGED"));
         }
         // Only a command left unhandled while keepRunning is false stops the service for this
         // start id.
         if (!keepRunning && !handled) {
            logger.finest("!keepRunning, stopping self for startId "+startId);
            stopSelfResult(startId);
         }
      } 
   }
   
   /**
    * A .part file means the song is mid-download or left partial. When that song is the one being
    * downloaded, the worker is interrupted so its read loop stops at the next buffer. The .dat
    * file is tried only when no .part file was
    * deleted.
    */
   private boolean removeSong (Song song) {
      boolean alreadyDeleted = false;
      
      File cacheFile = new File(offlineDirectory, song.songId+".part");
      if (cacheFile.exists()) {
         DownloadTask running = currentTask;
         // Interrupts only a song in progress; when the worker is WAITING on the empty queue an
         // interrupt would make run() return and end the worker for good.
         if (running != null && running.songId.longValue() == song.songId && workerThread.getState() != Thread.State.WAITING) workerThread.interrupt();
         alreadyDeleted = cacheFile.delete();
      }
      if (!alreadyDeleted) {
         cacheFile = new File(offlineDirectory, song.songId+".dat");
         if (cacheFile.exists()) alreadyDeleted = cacheFile.delete();
      }
      cacheStates.remove(song.songId);
      boolean removedFromQueue = false;
      // Only the first queued task with this song id is removed; a running task is not in the
      // queue, so the interrupt above handles it.
      synchronized (taskQueue) {
         int size = taskQueue.size();
         for (int i = 0; i < size; i++) {
            DownloadTask t = (DownloadTask) taskQueue.get(i);
            if (t.songId.longValue() == song.songId) {
               removedFromQueue = taskQueue.remove(i) != null;
               break;
            }
         }
      }
      
      try {
         // The row goes even when no file was deleted, and an SQL error is printed without failing
         // the removal.
         DatabaseProvider.getDatabase().execSQL("DELETE FROM offline_songs WHERE songId = ?", new Long[] {song.songId});
      } catch (SQLiteException e) {
         e.printStackTrace();
      }
      
      // SyncService is started only when a file was actually deleted, not for songs that were
      // merely queued.
      if (alreadyDeleted) {
         Intent removeSongIntent = new Intent(this, SyncService.class);
         removeSongIntent.putExtra("syncServiceCommand", "offlinePlaylistsSync");
         removeSongIntent.putExtra("songExtra", song);
         startService(removeSongIntent);
      }
      
      return alreadyDeleted || removedFromQueue;
   }
   
   /**
    * Returns true only when every song was removed; an empty playlist counts as fully removed.
    */
   private boolean removePlaylist (Playlist p) {
      boolean anySuccess = false;
      boolean success = true;
      
      Iterator it = p.getSongs().iterator();
      while (it.hasNext()) {
         if (!removeSong((Song) it.next())) {
            success = false;
         } else {
            anySuccess = true;
         }
      }
      // offlineStatus becomes 0 when all songs went and 1 when only some did; when none were
      // removed the row and playlistStates are left untouched.
      if (success) {
         // playlist is all gone, remove metadata
         DatabaseProvider.getDatabase().execSQL("UPDATE playlists SET offlineStatus = ? WHERE playlistId = ?", new Object[] {0, Long.valueOf(p.getPlaylistId())});
         playlistStates.remove(Long.valueOf(p.getPlaylistId()));
      } else if (anySuccess) {
         DatabaseProvider.getDatabase().execSQL("UPDATE playlists SET offlineStatus = ? WHERE playlistId = ?", new Object[] {1, Long.valueOf(p.getPlaylistId())});
         playlistStates.remove(Long.valueOf(p.getPlaylistId()));
      }
      broadcastPlaylistStateChange();
      return success;
   }
   
   /**
    * All tasks share one PlaylistDownloadCallback that holds the playlist id and its song count,
    * and each task carries the playlist id.
    */
   private void enqueuePlaylist (Playlist p) {
      int total = p.getSongCount();
      PlaylistDownloadCallback c = new PlaylistDownloadCallback(this, new Long(p.getPlaylistId()), total);
      Iterator it = p.getSongs().iterator();
      while (it.hasNext()) {
         DownloadTask task = new DownloadTask((Song) it.next(), c, p.getPlaylistId());
         enqueueTask(task);
      }
   }
       
   private void enqueueSong(Song song) {
      DownloadCallback c = new DownloadCallback(this);   
      // A single-song task carries playlist id 0, with a plain DownloadCallback.
      DownloadTask task = new DownloadTask(song, c, 0L);
      enqueueTask(task);
   }
   
   private void enqueueTask (DownloadTask task) {
      synchronized (taskQueue) {
         // contains() relies on DownloadTask.equals, so a task equal to one already queued is
         // dropped and leaves the queue, state and database untouched.
         if (!taskQueue.contains(task)) {
            taskQueue.add(task);
            DownloadCallback c = task.callback;
            cacheStates.put(task.songId, CacheState.ENQUEUED);
            SQLiteDatabase db = null;
            try {
               db = DatabaseProvider.getDatabase();
               CacheWriter cw = new CacheWriter(db);
               // Song metadata and the offline_songs row are written in one transaction; without
               // setTransactionSuccessful, endTransaction in the finally block rolls both back,
               // but the task stays queued and marked ENQUEUED.
               db.beginTransaction();
               cw.bind(task.song.songId, task.song.songName, true, task.song.flags, task.song.artistId, task.song.artistName, task.song.albumId, task.song.albumName, task.song.coverArtFilename);
               cw.insert();
               cw.update();
               cw.close();
               // OR IGNORE leaves any row that conflicts with the new one in place instead of
               // failing.
               db.execSQL("INSERT OR IGNORE INTO offline_songs (_id, songId, offlineAddedTimeMillis) VALUES (NULL, ?, ?)", new Object[] {Long.valueOf(task.song.songId), Long.valueOf(System.currentTimeMillis())});
               db.setTransactionSuccessful();
            } catch (SQLiteException e) {
               logger.warning(e.getMessage());
            } finally {
               if (db != null) db.endTransaction();
            }
            broadcastSongStateChange(c.service);
            // notify() must be called while holding the queue's lock; when the card is not mounted
            // the task waits in the queue until a later enqueue wakes the worker.
            if (sdCardMounted) taskQueue.notify();
         }
      }
   }
  
   /**
    * Synchronized on the service, like writeSongsMetadata and restoreSongsMetadata, so these
    * rewrites of the table and songs.jgz never overlap.
    */
   private synchronized void syncFilesystemAndDb (File[] onDisk, int startId, boolean notifyClients, boolean resumeParts) {
      logger.finest("syncFilesystemAndDb resumePartFiles? "+resumeParts);
      boolean offlinePlaylistsChanged = false;
      SQLiteDatabase db = DatabaseProvider.getDatabase();
      // A null listing is treated as no files, so every offline_songs row is deleted.
      if (onDisk == null) {
         db.execSQL("DELETE FROM offline_songs");
         offlinePlaylistsChanged = true;
      } else {
         HashSet dbStaleIds = new HashSet();
         for (int i = 0; i < onDisk.length; i++) {
            File f = onDisk[i];
            String name = f.getName();
            // The id is the part of the name before the last dot, so "123.part" gives 123; a name
            // whose part before the dot isn't a number throws NumberFormatException.
            long fileSongId = Long.parseLong(name.substring(0, name.lastIndexOf(".")));
            // Despite its name, this set collects the ids of every .part and .dat file on disk;
            // rows missing from it are the stale ones deleted below.
            dbStaleIds.add(fileSongId);
            String ext = name.substring(name.lastIndexOf("."), name.length());
            if (ext.equals(".part") && resumeParts) {
               Cursor cursor = DatabaseProvider.getDatabase().rawQuery("SELECT songs.songName, artists.artistName FROM songs JOIN artists USING (artistId) WHERE songId = ?", new String[] {Long.toString(fileSongId)});
               if (cursor.moveToFirst()) {
                  
                  String songName = cursor.getString(0);
                  String artistName = cursor.getString(1);
                  // Only the song and artist names come from the database; the other fields are
                  // filled with 0, empty strings and fixed values just to queue the download.
                  Song resumeSong = new Song(fileSongId, songName, 0L, artistName, 0L, "", "", true, 0);
                  enqueueSong(resumeSong);
               } else {
                  logger.warning("resumable .part file metadata not found in database");
               }
               
               cursor.close();
            } else if (ext.equals(".dat")) {
               cacheStates.put(fileSongId, CacheState.CACHED);
               logger.finest("added songId "+fileSongId+" to downloads list");
            }
         }
         
         // Deletes each offline_songs row whose song has neither a .part nor a .dat file, reusing
         // one compiled statement.
         Cursor cursor = db.rawQuery("SELECT songId FROM offline_songs", null);
         if (cursor.moveToFirst()) {
            SQLiteStatement delete = db.compileStatement("DELETE FROM offline_songs WHERE songId = ?");
            do {
               long cursorSongId = cursor.getLong(0);
               if (!dbStaleIds.contains(cursorSongId)) {
                  offlinePlaylistsChanged = true;
                  delete.bindLong(1, cursorSongId);
                  delete.execute();
                  delete.clearBindings();
               }
            } while (cursor.moveToNext());
            delete.close();
         }
         cursor.close();
      }
      
      if (offlinePlaylistsChanged) {
         // songs.jgz and the broadcast are refreshed only when rows were deleted; newly found .dat
         // files change cacheStates but not the file.
         writeSongsMetadata();
         if (notifyClients) sendBroadcast(new Intent("com.quadetia.android.action.OFFLINE_SONGS_CHANGED"));   
      }
      
      // Ends this start request; the service stops only if startId is the latest one it received.
      stopSelfResult(startId);
   }
   
   @Override
   public void run() {
      final FileCache fileCache = FileCache.getInstance();
      
      while (!Thread.currentThread().isInterrupted()) {
         synchronized (taskQueue) {
            // A while loop, not an if, so a wakeup with the queue still empty goes back to
            // waiting.
            while (taskQueue.isEmpty()) {
               try {
                  taskQueue.wait();
               } catch (InterruptedException e) {
                  // Interrupting the worker while it is idle ends it; removeSong avoids that case.
                  Thread.currentThread().interrupt();
                  return;
               }
            }
            
            if (Thread.currentThread().isInterrupted()) return;
            
            // Takes the head of the queue, so a task put back with addFirst after a socket error
            // is retried before any other.
            currentTask = (DownloadTask) taskQueue.remove();
         }
         
         wakeLock = acquireWakeLock("downloadServiceWakeTag", wakeLock);
         
         // Result codes: 0 done, 1 failed, 2 interrupted; it starts at 2, so a download cut off by
         // an interrupt keeps that value.
         int loadResult = 2;
         
         File offlineSongFile = new File(offlineDirectory, currentTask.songId+".dat");
         // An existing .dat file finishes the task at once without any network use.
         if (offlineSongFile.exists()) {
            currentTask.callback.onCompleted(currentTask);
            logger.warning("file for songId "+currentTask.songId+" already exists");
            loadResult = 0;
         } else {
            // A high-bitrate copy already in FileCache is moved into the offline directory instead
            // of downloading again.
            File serverCacheFile = fileCache.getFile(currentTask.songId.longValue(), Bitrate.HIGH);
            if (serverCacheFile != null) {
               serverCacheFile.renameTo(offlineSongFile);
               currentTask.callback.onCompleted(currentTask);
               logger.info("file for songId "+currentTask.songId+" already in server cache, moving!");
               loadResult = 0;
            } else {
               File offlinePartFile = null;
               BufferedOutputStream bufferedFileOutputStream = null;
               long totalBytesDownloaded = 0;
               boolean maybeOk = false;
               try {
                  offlinePartFile = new File(offlineDirectory, currentTask.songId+".part");
                  // A writable .part file resumes from its length: a 1,000,000-byte file sets
                  // totalBytesDownloaded to 1,000,000 and later asks for "bytes=1000000-".
                  if (offlinePartFile.exists()) {
                     if (offlinePartFile.canWrite()) {
                        maybeOk = true;
                        totalBytesDownloaded = offlinePartFile.length();
                     }
                  } else {
                     try {
                        offlinePartFile.createNewFile();
                        maybeOk = true;
                     } catch (Exception ex2) {
                        ex2.printStackTrace();
                     }
                  }
                  bufferedFileOutputStream = new BufferedOutputStream (new EncodedFileOutputStream(offlinePartFile, (byte) 37));
               } catch (Exception ex) {
                  ex.printStackTrace();
                  maybeOk = false;
               }
               // With no usable .part file the task fails; taskRequeued is cleared so onFailed
               // still fires below.
               if (!maybeOk) {
                  loadResult = 1;
                  taskRequeued = false;
                  logger.warning("file not OK");
                  try {
                     if (bufferedFileOutputStream != null) bufferedFileOutputStream.close();
                  } catch (IOException e) {}
               } else {
                  // A retry after a socket error keeps the existing notification and foreground
                  // state; only a fresh task builds a new one, titled "resume" when bytes were
                  // already saved.
                  if (!taskRequeued) {
                     int title;
                     int desc;
                     if (totalBytesDownloaded > 0) {
                        title = R.string.foreground_download_resume_notification_title;
                        desc = R.string.foreground_download_resume_notification_description;
                     } else {
                        title = R.string.foreground_download_notification_title;
                        desc = R.string.foreground_download_notification_description;
                     }
                     CharSequence titleCharSequence = getString(title, currentTask.song.songName, currentTask.song.artistName);
                     CharSequence descCharSequence = getString(desc, currentTask.song.songName, currentTask.song.artistName);
                     this.notification = new Notification(R.drawable.stat_notify_album, titleCharSequence, 0);
                     PendingIntent contentIntent = PendingIntent.getActivity(this,0, new Intent(this, OfflineActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                     notification.setLatestEventInfo(this, titleCharSequence, descCharSequence, contentIntent);
                     notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                     startForegroundCompat(R.string.foreground_download_notification_title, notification);
                  }
                  taskRequeued = false;
                  notificationHandler.sendEmptyMessage(0);
                  HttpURLConnection httpConnection = null;
                  BufferedInputStream bufferedInputStream = null;
                  currentTask.callback.onStarted(currentTask);
                  boolean downloadInterrupted = false;
                  try {
                     StreamKey streamKey = ApiClient.getInstance().getStreamKey(this, currentTask.songId, Bitrate.HIGH, false);
                     URL url = new URL (streamKey.url);
                     httpConnection = (HttpURLConnection) url.openConnection();
                     httpConnection.setInstanceFollowRedirects(true);
                     // The Range header asks for just the bytes after those already saved, so the
                     // content length that follows covers only the remaining part.
                     if (totalBytesDownloaded > 0) httpConnection.setRequestProperty("Range", String.format("bytes=%d-", totalBytesDownloaded));
                     httpConnection.setConnectTimeout(60000);
                     httpConnection.setReadTimeout(30000);
                     httpConnection.connect();
                     httpConnection.getInputStream();
                     bufferedInputStream = new BufferedInputStream(httpConnection.getInputStream());
                     byte[] buffer = new byte [bufferSize];
                     int bytesRead = 0;
                     int fileLength = httpConnection.getContentLength();
                     // Progress is measured against the whole song: 1,000,000 bytes saved plus a
                     // 3,000,000-byte response gives 4,000,000, and after 1,000,000 more bytes f
                     // is 2,000,000 / 4,000,000 * 100 = 50, so onProgress(50).
                     long totalLength = fileLength + totalBytesDownloaded;
                     new StreamKeyTask(this).execute(streamKey);
                     outer: while (true) {
                        bytesRead = bufferedInputStream.read(buffer, 0, bufferSize);
                        if (bytesRead == -1) break;
                        Thread.currentThread();
                        // Thread.interrupted() clears the interrupt flag as it tests it. An
                        // interrupt here (as from removeSong) cancels only the current download,
                        // and the outer loop in run() goes on to the next task unless the service
                        // is being destroyed.
                        if (Thread.interrupted()) {
                           logger.finest("download interrupted!");
                           if (!keepRunning) Thread.currentThread().interrupt();
                           downloadInterrupted = true;
                           break outer;
                        }
                        bufferedFileOutputStream.write(buffer, 0, bytesRead);
                        totalBytesDownloaded += bytesRead;
                        
                        float f = ((float) totalBytesDownloaded / (float) totalLength) * 100;
                        
                        if ((int) f != lastPercent) {
                           lastPercent = (int) f;
                           currentTask.callback.onProgress(lastPercent);
                        }
                     }
                     // The stream is closed before the rename so buffered bytes reach the .part
                     // file before it becomes a .dat.
                     if (!downloadInterrupted) {
                        bufferedFileOutputStream.close();
                        bufferedFileOutputStream = null;
                        offlinePartFile.renameTo(offlineSongFile);
                        loadResult = 0;
                        // check for low-res version of this song in server cache, clear it out if so
                        File f = fileCache.getFile(currentTask.songId.longValue(), Bitrate.LOW);
                        if (f != null) {
                           logger.info("low-bitrate vesion in cache, now that we have high, delete low");
                           f.delete();
                        }
                        currentTask.callback.onCompleted(currentTask);
                     } else {
                        loadResult = 2;
                     }
                  } catch (MalformedURLException e) {
                     logger.warning("returned malformed URL for stream server: "+e.getMessage());
                     loadResult = 1;
                  } catch (SocketException e) {
                     logger.warning("Socket Exception reading input stream. isNetworkUp? "+networkAvailable);
                     synchronized (connectivityLock) {
                        logger.finest("waiting on connectivity lock");
                        try {
                           connectivityLock.wait(30000);
                        } catch (InterruptedException e1) {
                           // Sets the interrupt flag again so the outer loop ends after this task.
                           Thread.currentThread().interrupt();
                        }
                        logger.finest("connectivity lock awoke! continuing. isNetworkUp? "+networkAvailable);
                     }
                     // otherwise we lost connectivity for 30s or something else
                     if (networkAvailable) {
                        taskRequeued = true;
                        synchronized (taskQueue) {
                           logger.finest("adding task back to task list");
                           taskQueue.addFirst(currentTask);
                         }
                     }
                     loadResult = 1;
                  } catch (IOException e) {
                     logger.warning("IOException: "+e.getMessage());
                     loadResult = 1;
                  } catch (JSONException e) {
                     logger.warning("JSONException getting stream key: "+e.getMessage());
                     loadResult = 1;
                  } catch (FaultCodeException e) {
                     logger.warning("FaultCode caught getting stream key: "+e.faultCode);
                     loadResult = 1;
                  } finally {
                     try {   
                        if (httpConnection != null) httpConnection.disconnect();
                        if (bufferedInputStream != null) bufferedInputStream.close();
                     } catch (IOException e) {}
                     try {
                        if (bufferedFileOutputStream != null) bufferedFileOutputStream.flush();
                        if (bufferedFileOutputStream != null) bufferedFileOutputStream.close();
                     } catch (IOException e) {}
                  }
               }
            }
         }
         // Dispatches the result: 2 goes to onInterrupted, 1 goes to onFailed unless the task was
         // requeued, and 0 has already called onCompleted.
         if (loadResult != 0) {
            if (loadResult == 2) {
               currentTask.callback.onInterrupted(currentTask);
            } else {
               if (!taskRequeued) {
                  currentTask.callback.onFailed(currentTask);
               }
            }
         }
         // The foreground notification is kept across a requeue so a retry does not flash it off
         // and on.
         if (!taskRequeued) {
            notificationHandler.removeCallbacksAndMessages(null);
            stopForegroundCompat(R.string.foreground_download_notification_title);
            getNotificationManager().cancel(R.string.foreground_download_notification_title);
         }
         synchronized (taskQueue) {
            // The wake lock is released only when nothing is left to do; the idle handler then
            // gets its message after 60 s unless a command cancels it first.
            if (taskQueue.isEmpty()) {
               releaseWakeLock(wakeLock);
               idleHandler.sendEmptyMessageDelayed(0, 60000);
            }
         }
      }
   }
   
   
   /**
    * Call to get an Cursor for offline songs.
    * @param sortOrderIndex 0 for most recently added first, 1 by artist name, 2 by song name; anything else leaves the order unspecified.
    */
   public static Cursor getOfflineSongsCursor (int sortOrderIndex) {
      // Any index other than 0, 1 or 2 leaves the clause empty, so rows come back in no set order.
      String orderClause = "";
      switch (sortOrderIndex) {
      case 0:
         orderClause = "ORDER BY cs.offlineAddedTimeMillis DESC";
         break;
      case 1:
         orderClause = "ORDER BY ar.artistName COLLATE NOCASE ASC";
         break;
      case 2:
         orderClause  = "ORDER BY s.songName COLLATE NOCASE ASC";
         break;
      }
      // Every row carries a constant isOffline of 1 and the _id of its offline_songs row; the
      // caller owns the returned cursor and must close it.
      String query = "SELECT " +
         "s.songId, s.songName, ar.artistId, ar.artistName, al.albumId, al.albumName,\n" +
         "al.coverArtFilename, s.isLowBitrateAvailable, s.flags, cs.offlineAddedTimeMillis, 1 isOffline, _id\n" +
         "FROM offline_songs cs\n" +
         "JOIN songs s ON s.songId = cs.songId\n" +
         "JOIN artists ar ON ar.artistId = s.artistID\n" +
         "JOIN albums al ON al.albumId = s.albumID\n" +
         orderClause;
      
      return DatabaseProvider.getDatabase().rawQuery(query, null);
   }
   
   /**
    * Writes one JSON object per offline song, from Song.toJson plus offlineAddedTimeMillis, as a
    * UTF-8 gzipped array in songs.jgz, replacing the previous contents; an empty table writes
    * nothing and leaves the old file.
    */
   private synchronized void writeSongsMetadata () {
      String query = "SELECT s.songId, s.songName, ar.artistId, ar.artistName,\n" +
      "al.albumId, al.albumName, al.coverArtFilename, s.isLowBitrateAvailable,\n" + 
      "s.flags, os.offlineAddedTimeMillis FROM offline_songs os\n" +
      "JOIN songs s ON s.songId = OS.songId\n" +
      "JOIN artists ar ON ar.artistId = s.artistId\n" + 
      "JOIN albums al ON al.albumId = s.albumId\n";
      Cursor cursor = DatabaseProvider.getDatabase().rawQuery(query, null);
      if (cursor.moveToFirst()) {
         JSONArray arr = new JSONArray(); 
         try {
            do {
               JSONObject o = new Song(cursor).toJson();
               o.put("offlineAddedTimeMillis", cursor.getLong(cursor.getColumnIndexOrThrow("offlineAddedTimeMillis")));
               arr.put(o);
            } while (cursor.moveToNext());
         } catch (JSONException e) {
            logger.severe("JSONException serializing song: "+e.getMessage());
         }
         File f = new File(offlineDirectory + "/songs.jgz");
         FileOutputStream fileOut = null;
         OutputStreamWriter writer = null;
         try {
            if (!f.exists()) f.createNewFile();
            fileOut = new FileOutputStream(f);
            GZIPOutputStream out = new GZIPOutputStream (fileOut);
            writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(arr.toString());
            // Closing the writer also closes the gzip stream and fileOut behind it; the second
            // closes in the finally block only matter when an exception skips this line.
            writer.close();
            logger.info("offline songs metadata saved to disk");
         } catch (FileNotFoundException e) {
            logger.warning("FileNotFoundException writing offling songs metadata to disk: "+e.getMessage());
         } catch (IOException e) {
            logger.warning("IOException writing offling songs metadata to disk: "+e.getMessage());
         } catch (IllegalArgumentException e) {
            logger.warning("Exception building song from Cursor"+e.getMessage());
         } finally {
            try {
               if (writer != null) writer.close();
            } catch (IOException e) {}
            try {
               if (fileOut != null) fileOut.close();
            } catch (IOException e) {}
         }
      }
      cursor.close();
   }
   
   /**
    * Reverses writeSongsMetadata: entries in songs.jgz whose song has a file on disk are written
    * back into the song tables and offline_songs in one transaction.
    */
   private synchronized void restoreSongsMetadata (File[] onDisk) {
      if (onDisk == null) {
         logger.info("onDisk null, not restoring metadata");
         return;
      }
      
      
      File f = new File(offlineDirectory + "/songs.jgz");
      
      // A missing or unreadable file leaves the database as it is.
      if (!f.exists() || !f.canRead()) return;
      
      SQLiteDatabase db = null;
      FileInputStream fileIn = null;
      InputStreamReader reader = null;
      try {
         fileIn = new FileInputStream(f);
         GZIPInputStream in = new GZIPInputStream (fileIn);
         reader = new InputStreamReader(in, "UTF-8");
         char[] buffer = new char[4096];
         StringBuffer sb = new StringBuffer();
         int length = 0;
         while ((length = reader.read(buffer, 0, 4096)) != -1) {
            // A short read copies only the length characters just read, so characters left in the
            // buffer from an earlier read are not appended.
            if (length != 4096) {
               char[] trimmedBuffer = new char [length];
               System.arraycopy(buffer, 0, trimmedBuffer, 0, length);
               sb.append(trimmedBuffer);
            } else {
               sb.append(buffer);
            }
         }
         JSONArray arr = new JSONArray(sb.toString());
         HashMap map = new HashMap();
         int l = arr.length();
         for (int i = 0; i < l; i++) {
            JSONObject o = arr.getJSONObject(i);
            map.put(o.getLong("songId"), o);
         }
         db = DatabaseProvider.getDatabase();
         CacheWriter cw = new CacheWriter(db);
         SQLiteStatement restoreOffline = db.compileStatement("INSERT INTO offline_songs(songId, offlineAddedTimeMillis) VALUES (?, ?)");
         db.beginTransaction();
         for (int i = 0, l1 = onDisk.length; i < l1; i++) {
            File onDiskFile = onDisk[i];
            String onDiskFileName = onDiskFile.getName();
            Long songId = Long.valueOf(onDiskFileName.substring(0, onDiskFileName.lastIndexOf(".")));
            // remove() rather than get(), so a song with both a .part and a .dat file, such as
            // 7.part and 7.dat, is restored once.
            JSONObject songData = (JSONObject) map.remove(songId);
            if (songData != null) {
               cw.bind(
                  songId.longValue(),
                  songData.getString("songName"),
                  songData.getBoolean("isLowBitrateAvailable"),
                  songData.getInt("flags"),
                  songData.getLong("artistId"),
                  songData.getString("artistName"),
                  songData.getLong("albumId"),
                  songData.getString("albumName"),
                  songData.getString("coverArtFilename")
               );   
               cw.insert();
               cw.update();
               restoreOffline.bindLong(1, songId);
               restoreOffline.bindLong(2, songData.getLong("offlineAddedTimeMillis"));
               restoreOffline.execute();
               restoreOffline.clearBindings();
            }
         }
         restoreOffline.close();
         cw.close();
         // The transaction is marked successful only after every file is processed; any JSON, I/O
         // or SQLite exception rolls back all restored rows.
         db.setTransactionSuccessful();
      } catch (IOException e) {
         logger.warning("IOException reading offling songs metadata from disk: "+e.getMessage());
      } catch (JSONException e) {
         logger.warning("JSONException reading offling songs metadata from disk: "+e.getMessage());
      } catch (SQLiteException e) {
         logger.warning("SQLiteException reading offling songs metadata from disk: "+e.getMessage());
      } finally {
         // inTransaction is checked because an exception can occur before beginTransaction is
         // reached.
         if (db != null && db.inTransaction()) db.endTransaction();
         try {
            if (reader != null) reader.close();
         } catch (IOException e) {}
         try {
            if (fileIn != null) fileIn.close();
         } catch (IOException e) {}
      }
   } 
   
   /**
    * Sends the same action as broadcastSongStateChange, flagged as a playlist change.
    */
   private void broadcastPlaylistStateChange () {
      Intent bi = new Intent("cacheStateChangeAction");
      bi.putExtra("playlistStateChange", true);
      sendBroadcast(bi);
   }
}
