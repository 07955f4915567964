/*
 * Reports one play of a locally stored song to the server, or saves it in the offline_plays table
 * when that fails, and later uploads the saved rows in batches. Each instance belongs to one song:
 * report30Seconds sets a flag, then reportComplete sends or stores the play. reportSavedLocalPlays
 * reads every saved row in id order, sends up to 75 at a time and deletes each batch only after
 * the server accepts it, stopping at the first rejected batch.
 */
package com.quadetia.android.v1.player.reporter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.FaultCode;
import com.quadetia.android.lib.api.LoggedInUser;
import com.quadetia.android.lib.api.ReportLocalSongPlays;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.api.util.LocalPlay;
import com.quadetia.android.lib.player.reporter.Reporter;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.lib.database.DBOpenHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONException;

public class FileReporter implements Reporter {
  private static final Logger logger = Logger.getLogger(FileReporter.class.getName());
  
  /**
   * Largest number of saved plays sent in one upload request.
   */
  private static final int REPORT_LIMIT = 75;
  private static final String INSERT_SQL
    = "INSERT INTO offline_plays " +
    		"(songId, userId, isOver30Secs, isCompleted, isInTrial, offlinePlayAddedTimeMillis) " +
    		"VALUES (?, ?, ?, ?, ?, ?)";
  
  /**
   * Compiled on the first delete and shared by all batches of one upload; reportSavedLocalPlays
   * closes it and sets it back to null after its batch loop.
   */
  private static SQLiteStatement deleteStatement;
  
  private final long songId;
  /**
   * Set by report30Seconds and read in reportComplete; it stays false when the play ends before
   * that call.
   */
  private boolean isOver30Secs;
  
  public FileReporter(long songId) {
    this.songId = songId;
  }
  
  @Override
  public synchronized void report30Seconds(Context context) {
    this.isOver30Secs = true;
  }

  @Override
  public synchronized void reportComplete(Context context, boolean isComplete) {
    // Seconds since the epoch, cast to int; the same value is used whether the play is sent live
    // or stored.
    final int completeTime = (int) (System.currentTimeMillis() / 1000);
    final LoggedInUser loggedInUser = UserManager.getInstance().getLoggedInUser(context);
    
    boolean didReport = false;
    // When offline or disconnected no request is tried, so didReport stays false and the play is
    // stored below.
    if(!ApplicationState.getInstance().isOfflineOrDisconnected()) {
      // try to report the play here if user is not in offline mode
      final LocalPlay localPlay = new LocalPlay(this.songId,
                                                loggedInUser.getUserId(), 
                                                this.isOver30Secs, 
                                                isComplete,
                                                !loggedInUser.isPremium(),
                                                completeTime);
      final List<LocalPlay> localPlays = new ArrayList<LocalPlay>();
      localPlays.add(localPlay);
      
      try {
        final APIRequestHandler<Boolean> handler = new APIRequestHandler<Boolean>();
        final ReportLocalSongPlays apiRequest = new ReportLocalSongPlays(localPlays);
        // A thrown error is only logged and leaves didReport false, so the play falls through to
        // local storage instead of being dropped.
        didReport = handler.execute(context, apiRequest);
      } catch (Exception e) {
        logger.warning("caught " + e.getClass().getSimpleName() + " reporting local play: " + e.getMessage());
      }
    }

    if(didReport) {
      logger.fine("reported local streams live");
    } else {
      logger.warning("failed reporting local streams live");
      // store the offline play to this device
      try {
        final DBOpenHelper dbOpenHelper = new DBOpenHelper();
        final SQLiteDatabase db = dbOpenHelper.getDBConnection();
        // Booleans are stored as 1 or 0, and the in-trial column is 1 for any non-premium user,
        // matching the flag sent in a live report.
        final Object[] bindArgs = new Object[]{songId, 
                                               loggedInUser.getUserId(), 
                                               (this.isOver30Secs ? 1 : 0),
                                               (isComplete ? 1 : 0), 
                                               (!loggedInUser.isPremium() ? 1 : 0), 
                                               completeTime};
        db.execSQL(INSERT_SQL, bindArgs);
      } catch (Exception e) {
        logger.warning("caught " + e.getClass().getSimpleName() + " reporting local play: " + e.getMessage());
      }
    }
  }
  
  /**
   * Exceptions from the query or from a request pass to the caller; batches deleted before that
   * stay deleted and the unsent rows remain for the next call.
   */
  public static synchronized void reportSavedLocalPlays(Context context) throws FaultCode, JSONException, IOException, SQLException {
    final DBOpenHelper dbOpenHelper = new DBOpenHelper();
    final SQLiteDatabase db = dbOpenHelper.getDBConnection();
    
    final ArrayList<LocalPlay> reports = new ArrayList<LocalPlay>();
    Cursor c = null;
    int rowCount = 0;
    try {
      c = db.rawQuery(
          "SELECT id, songId, userId, isOver30Secs, " +
          "isCompleted, isInTrial, offlinePlayAddedTimeMillis " +
          "FROM offline_plays ORDER BY id ASC", null);
      if(c.moveToFirst()) {
        do {
          // Columns are read by position in SELECT order, and the integer flags become booleans by
          // comparing with 1.
          reports.add(new LocalPlay(c.getInt(0), c.getLong(1), c.getLong(2), 
                                    (c.getInt(3) == 1), (c.getInt(4) == 1), (c.getInt(5) == 1),
                                    c.getInt(6)));
        } while(c.moveToNext());
      }
      rowCount = reports.size();
    } finally {
      if(c != null) {
        c.close();
      }
    }
    
    if(rowCount > 0) {
      final ArrayList<LocalPlay> batch = new ArrayList<LocalPlay>(REPORT_LIMIT);
      
      // With 160 saved rows, requests go out at i = 74 and i = 149 with 75 plays each, and at i =
      // 159 with the last 10.
      for(int i=0; i<rowCount; i++) {
        batch.add(reports.get(i));
        
        // a full batch, or the last one
        boolean shouldReport = batch.size() == REPORT_LIMIT || i == rowCount - 1;
        
        if(shouldReport) {
          logger.fine("reporting " + batch.size() + " offline plays...");
          final APIRequestHandler<Boolean> handler = new APIRequestHandler<Boolean>();
          final ReportLocalSongPlays apiRequest = new ReportLocalSongPlays(batch);
          // A rejected batch ends the upload without deleting anything from it; an accepted one
          // removes the oldest batch.size() rows, which are exactly that batch because rows are
          // read and deleted in the same id order and offset 0 always starts from the oldest row
          // left.
          if(!handler.execute(context, apiRequest)) {
            break;
          }
  
          // only delete the rawData from the db after it has successfully reported; the batch
          // is the oldest rows left
          deleteRowsBetween(db, 0, batch.size());
          // Emptying the list lets the next batch build up from the row just reached.
          batch.clear();
        }
      }
      
      // clear the delete statement
      if(deleteStatement != null) {
        deleteStatement.close();
      }
      deleteStatement = null;
    }
  }
  
  /**
   * SQLite's "LIMIT a, b" form skips a rows and takes b rows. Here offset is bound to the skip and
   * limit to the count, both in id order. Android's SQLite takes no LIMIT on a DELETE itself, so
   * the rows are picked by a subquery.
   */
  private static synchronized void deleteRowsBetween(SQLiteDatabase db, int offset, int limit) {
    // The statement is compiled once per upload and its bindings cleared after each run, so every
    // batch binds fresh offset and limit values.
    if(deleteStatement == null) {
      deleteStatement = db.compileStatement(
          "DELETE FROM offline_plays WHERE id IN (SELECT id FROM offline_plays ORDER BY id ASC LIMIT ?, ?)");
    }
    
    deleteStatement.bindLong(1, offset);
    deleteStatement.bindLong(2, limit);
    deleteStatement.execute();
    deleteStatement.clearBindings();
    
    logger.fine("deleted offline plays records " + offset + " to " + limit);
  }
}
