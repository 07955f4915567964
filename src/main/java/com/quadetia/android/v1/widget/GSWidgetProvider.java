/*
 * Builds the widget's RemoteViews from the last song and player state it was handed. The Play
 * button shows "pause" only while the state is PLAYING. Favorite, play, next and previous send
 * broadcasts restricted to this package, and the icon opens LoginActivity. onUpdate draws the
 * views at once and asks QueueService for an update. notifyChange stores what an intent carries
 * and redraws every widget placed for this class. Subclasses change only the layout.
 */
package com.quadetia.android.v1.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.queue.QueueService;

/**
 * The home-screen widget: shows the playing song and sends the player's control broadcasts.
 * QueueService and WidgetUpdateReceiver hand it each change through notifyChange.
 */
public class GSWidgetProvider extends AppWidgetProvider {

    /**
     * Lazily created and shared, so the song and state that notifyChange stores persist between
     * calls on it.
     */
    private static GSWidgetProvider instance;

    /** The song and the player's state last handed in. */
    private LibSong song;
    private State state;

    public static synchronized GSWidgetProvider getInstance() {
        if (instance == null) {
            instance = new GSWidgetProvider();
        }
        return instance;
    }

    /**
     * Overridden by the square and large providers; buildViews uses it for every redraw.
     */
    protected int getLayout() {
        return R.layout.widget;
    }

    /**
     * Asks QueueService for the playing song; until it answers, the widget shows its controls.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Draws with whatever song and state this instance holds, which may be none, before
        // QueueService replies.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        final Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        // The command extra tells QueueService to send back the current widget data.
        i.putExtra("command", QueueService.CMDWIDGET_UPDATE);
        context.startService(i);
    }

    /**
     * Shows what the intent carries: the song of a now-playing intent, the player's state. A state
     * change alone keeps the song the widget shows.
     */
    public void notifyChange(Context context, Intent intent) {
        if (intent.hasExtra("songExtra")) {
            song = intent.getParcelableExtra("songExtra");
        }
        if (intent.hasExtra("state")) {
            state = intent.getParcelableExtra("state");
        }
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getClass keeps each subclass's redraw to the widgets placed for that subclass.
        final int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        // If none are placed, nothing is built.
        if (ids.length > 0) {
            manager.updateAppWidget(ids, buildViews(context));
        }
    }

    private RemoteViews buildViews(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        // Without a song, the name labels and the favorite click keep the layout's defaults.
        if (song != null) {
            views.setTextViewText(R.id.widget_song_name, song.getSongName());
            views.setTextViewText(R.id.widget_artist_name, song.getArtistName());
            // Request code 0 and the same action match an existing PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its song extra with this song.
            views.setOnClickPendingIntent(R.id.widget_favorite, PendingIntent.getBroadcast(context, 0,
                    new Intent("com.quadetia.action.TOGGLE_FAVORITE").setPackage(context.getPackageName())
                            .putExtra("songExtra", song), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A null state, before any is handed in, shows "play".
        views.setTextViewText(R.id.widget_play,
                context.getString(state == State.PLAYING ? R.string.pause : R.string.play));
        views.setOnClickPendingIntent(R.id.widget_play, control(context, "com.quadetia.android.action.TOGGLE_PAUSE"));
        views.setOnClickPendingIntent(R.id.widget_next, control(context, "com.quadetia.android.action.SKIP_NEXT"));
        views.setOnClickPendingIntent(R.id.widget_previous, control(context, "com.quadetia.android.action.SKIP_PREV"));
        views.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getActivity(context, 0,
                new Intent(context, LoginActivity.class), 0));
        return views;
    }

    /**
     * Each action makes its own PendingIntent, and setPackage keeps the broadcast within this app.
     */
    private static PendingIntent control(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                0);
    }
}
