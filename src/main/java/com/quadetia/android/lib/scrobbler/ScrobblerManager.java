/*
 * Maps player state transitions onto calls to every registered scrobbler. A single lazily created
 * instance owns one LastFmScrobbler and one SimpleLastFmScrobbler, both built from the first
 * context given to getInstance. scrobble() decides which event a transition means, and each
 * fan-out method forwards it to both in list order. Enable and favorite settings go straight to
 * the matching scrobbler, which persists them itself.
 */
package com.quadetia.android.lib.scrobbler;

import android.content.Context;

import com.quadetia.android.lib.model.LibSong;
import com.quadetia.android.lib.player.AsyncPlayer;
import com.quadetia.android.lib.player.State;

import java.util.ArrayList;

/**
 * Manager for various scrobblers
 *
 */
public class ScrobblerManager {

    /**
     * Created on the first getInstance call; later calls return this same object whatever context
     * they pass.
     */
    private static ScrobblerManager instance;

    private LastFmScrobbler lastFmScrobbler;
    private SimpleLastFmScrobbler simpleLastFmScrobbler;

    /**
     * Fan-out order: the last.fm scrobbler first, then the simple one.
     */
    private ArrayList<Scrobbler> scrobblers;

    private ScrobblerManager(Context context) {
        scrobblers = new ArrayList<Scrobbler>();
        lastFmScrobbler = new LastFmScrobbler(context);
        simpleLastFmScrobbler = new SimpleLastFmScrobbler(context);

        scrobblers.add(lastFmScrobbler);
        scrobblers.add(simpleLastFmScrobbler);
    }

    public static ScrobblerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScrobblerManager(context);
        }
        return instance;
    }

    public void setEnabledLastFm(Context context, boolean enable) {
        lastFmScrobbler.setEnabled(context, enable);
    }

    public void setFavoritesEnabledLastFm(Context context, boolean enable) {
        lastFmScrobbler.setFavoritesEnabled(context, enable);
    }

    public void setEnabledSimpleLastFm(Context context, boolean enable) {
        simpleLastFmScrobbler.setEnabled(context, enable);
    }

    public void scrobble(Context context, State newState, State oldState, AsyncPlayer player, LibSong currentSong) {
        // A null song means nothing is playing, so every scrobbler gets an exit whatever the
        // states are.
        if (currentSong == null) {
            exitScrobble(context);
            return;
        }

        switch (newState) {
            case PLAYING:
                // PAUSED to PLAYING is a resume carrying the player position in ms. BUFFERING to
                // PLAYING sends nothing, so a stall mid-song does not restart the scrobble. Any
                // other previous state, e.g. COMPLETE to PLAYING, starts a new scrobble with the
                // song's duration in ms.
                if (oldState == State.PAUSED) {
                    resumeScrobble(context, currentSong, player.getCurrentPosition());
                } else if (oldState != State.BUFFERING) {
                    startScrobble(context, currentSong, player.getDuration());

                    // Favorites are sent only on a fresh start, never on a resume.
                    if (currentSong.isFavorite()) {
                        favoriteScrobble(context);
                    }
                }
                break;
            case PAUSED:
                pauseScrobble(context, currentSong);
                break;
            // Fall through ERROR case intentional to complete the scrobble
            case COMPLETE:
            case ERROR:
                completeScrobble(context, currentSong);
                break;
            // Any other new state sends nothing to the scrobblers.
            default:
                break;
        }
    }

    private void startScrobble(Context context, LibSong currentSong, int currentDuration) {
        for (Scrobbler s : scrobblers) {
            s.startScrobble(context, currentSong, currentDuration);
        }
    }

    private void pauseScrobble(Context context, LibSong currentSong) {
        for (Scrobbler s : scrobblers) {
            s.pauseScrobble(context, currentSong);
        }
    }

    private void resumeScrobble(Context context, LibSong currentSong, int currentPosition) {
        for (Scrobbler s : scrobblers) {
            s.resumeScrobble(context, currentSong, currentPosition);
        }
    }

    /**
     * Unlike start, pause and resume, the complete, favorite and exit fan-outs are public and can
     * be called outside scrobble.
     */
    public void completeScrobble(Context context, LibSong currentSong) {
        for (Scrobbler s : scrobblers) {
            s.completeScrobble(context, currentSong);
        }
    }

    public void favoriteScrobble(Context context) {
        for (Scrobbler s : scrobblers) {
            s.favoriteScrobble(context);
        }
    }

    public void exitScrobble(Context context) {
        for (Scrobbler s : scrobblers) {
            s.exitScrobble(context);
        }
    }
}
