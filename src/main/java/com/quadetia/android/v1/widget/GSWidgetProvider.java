package com.quadetia.android.v1.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quadetia.android.lib.player.State;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.activity.LoginActivity;
import com.quadetia.android.v1.queue.QueueService;

/**
 * The home-screen widget: shows the playing song and sends the player's control broadcasts.
 * QueueService and WidgetUpdateReceiver hand it each change through notifyChange.
 */
public class GSWidgetProvider extends AppWidgetProvider {

    private static GSWidgetProvider instance;

    public static synchronized GSWidgetProvider getInstance() {
        if (instance == null) {
            instance = new GSWidgetProvider();
        }
        return instance;
    }

    protected int getLayout() {
        return R.layout.widget;
    }

    /**
     * Asks QueueService for the playing song; until it answers, the widget shows its controls.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        final Intent i = new Intent(context, QueueService.class);
        i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
        i.putExtra("command", QueueService.CMDWIDGET_UPDATE);
        context.startService(i);
    }

    /**
     * Shows what the intent carries: the song of a now-playing intent, the player's state.
     */
    public void notifyChange(Context context, Intent intent) {
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        final int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
        if (ids.length == 0) {
            return;
        }
        final RemoteViews views = buildViews(context);
        if (intent.hasExtra("songName")) {
            views.setTextViewText(R.id.widget_song_name, intent.getStringExtra("songName"));
            views.setTextViewText(R.id.widget_artist_name, intent.getStringExtra("artistName"));
        }
        final State state = intent.getParcelableExtra("state");
        views.setTextViewText(R.id.widget_play,
                context.getString(state == State.PLAYING ? R.string.pause : R.string.play));
        // A state change alone keeps the song the widget shows.
        manager.partiallyUpdateAppWidget(ids, views);
    }

    private RemoteViews buildViews(Context context) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());
        views.setOnClickPendingIntent(R.id.widget_play, control(context, "com.quadetia.android.action.TOGGLE_PAUSE"));
        views.setOnClickPendingIntent(R.id.widget_next, control(context, "com.quadetia.android.action.SKIP_NEXT"));
        views.setOnClickPendingIntent(R.id.widget_previous, control(context, "com.quadetia.android.action.SKIP_PREV"));
        views.setOnClickPendingIntent(R.id.widget_favorite, control(context, "com.quadetia.action.TOGGLE_FAVORITE"));
        views.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getActivity(context, 0,
                new Intent(context, LoginActivity.class), 0));
        return views;
    }

    private static PendingIntent control(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                0);
    }
}
