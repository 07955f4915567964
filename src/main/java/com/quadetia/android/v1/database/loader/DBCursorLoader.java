package com.quadetia.android.v1.database.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.quadetia.android.v1.database.writer.DBWriteResult;
import com.quadetia.android.v1.util.Searchable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

/** Base loader that queries the database on a background thread and delivers result cursors to the caller.
 * <p>It observes a given set of tables and reloads when a database change broadcast names one of them.
 * Subclasses define their own queries in {@link #loadInBackground()}.
 */
public abstract class DBCursorLoader extends AsyncTaskLoader<Cursor> implements Searchable{

    private static final Logger logger = Logger.getLogger(DBCursorLoader.class.getName());

    /**
     * The last cursor handed to the client, kept so a restart can deliver it again without a new
     * query.
     */
    private Cursor currentResult = null;
    private final ArrayList<DBWriteResult.Tables> trackedTables = new ArrayList<DBWriteResult.Tables>();

    /**
     * Written on the caller's thread and read by loadInBackground on a worker thread, so both
     * accessors synchronize on this loader.
     */
    @GuardedBy("this")
    private String constraint = "";

    /** Constructs a new DBLoader.
     *
     * @param context The Context to use for querying.
     * @param observedTables The tables that we should observe for changes.
     */
    protected DBCursorLoader(final Context context,
            final DBWriteResult.Tables... observedTables) {
        super(context);
        trackedTables.addAll(Arrays.asList(observedTables));
    }

    @Override
    public synchronized void setSearchConstraint(final String newConstraint) {
        if (newConstraint == null){
            constraint = "";
        } else{
            constraint = newConstraint.trim();
        }
    }

    protected synchronized String getSearchConstraint(){
        return constraint;
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            if (cursor != null) {
                logger.fine("DBCursorLoader: Loader has recently been reset; discarding stale results.");
            }
            return;
        }

        // A null or closed cursor is neither cached nor delivered, so the client keeps its
        // previous cursor.
        final Cursor oldCursor = currentResult;
        if (cursor != null && !cursor.isClosed()){
            currentResult = cursor;
        } else return;

        // While stopped, the cursor is only cached, and onStartLoading delivers it later.
        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        // Deliver the cached cursor at once. Query again only if a change was flagged while
        // stopped or there is no usable cursor.
        if (currentResult != null && !currentResult.isClosed()) {
            deliverResult(currentResult);
        }

        // Registered on every start, and only onReset unregisters it.
        final IntentFilter filter = new IntentFilter("com.quadetia.android.v1.database.DatabaseChanged");
        getContext().registerReceiver(broadcastReceiver, filter);

        if (takeContentChanged() || currentResult == null || currentResult.isClosed()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancel any running load before dropping the cached cursor.
        onStopLoading();

        if (currentResult != null && !currentResult.isClosed()) {
            currentResult.close();
        }
        currentResult = null;

        // Stop monitoring for changes.
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a reset before any start.
            getContext().unregisterReceiver(broadcastReceiver);
        } catch(IllegalArgumentException e){
            logger.log(Level.WARNING, "DBCursorLoader: Unexpected caught an IllegalArgumentException while resetting; ignoring. (Is the broadcast receiver not registered correctly?)", e);
        }

    }

    /** onCanceled() will be called if the task was canceled
     * before it could return.
     */
    @Override public void onCanceled(Cursor cursor) {
        super.onCanceled(cursor);
        if ((cursor != null) && !cursor.isClosed()) {
            cursor.close();
        }

    }

    /* Reloads when a database change broadcast names one of the tracked tables. */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Changed tables arrive as intent extras keyed by enum name, such as "MY_MUSIC", and
            // one match is enough. onContentChanged reloads now if started, and otherwise flags
            // the change for the next start.
            for (final DBWriteResult.Tables t: trackedTables){
                if (intent.hasExtra(t.name())){
                    onContentChanged();
                    break;
                }
            }
        }
    };
}
