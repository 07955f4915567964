package com.quadetia.android.lib.player.reporter;

import android.content.Context;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.MarkSongComplete;
import com.quadetia.android.lib.api.Report30Seconds;
import com.quadetia.android.lib.api.StreamKey;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Reporter sending play reports back to Quadetia's stream servers.
 *
 */
public class StreamServerReporter implements Reporter {

    private static final Logger logger = Logger.getLogger(StreamServerReporter.class.getName());

    /**
     * Once set, this stays true, and reportComplete requires it.
     */
    private boolean is0ver30Secs;
    private final StreamKey streamKey;

    /**
     * Create a Stream Server reporter with a given {@link StreamKey}.
     *
     * @param streamKey - A non-null {@link StreamKey}
     */
    public StreamServerReporter(final StreamKey streamKey) {
        this.streamKey = streamKey;
    }

    /**
     * This method will report 30 seconds of songplay on the current StreamKey
     *
     * {@inheritDoc}
     */
    public synchronized void report30Seconds(final Context context) {
        // Set before the request is sent, so a 30-second report that fails still lets a later
        // complete report go out.
        is0ver30Secs = true;

        // attempt to report the 30 seconds on the APIRequestHandler.
        try {
            // Any exception from the request is logged and swallowed, so the caller never sees a
            // reporting failure.
            new APIRequestHandler<Void>().execute(context,
                    new Report30Seconds(streamKey.songId, streamKey.streamKey, streamKey.streamServerId));
            logger.log(Level.INFO, "reported 30 seconds played on stream server " + streamKey.ip);
        } catch (Exception e) {
            logger.log(Level.WARNING, "caught " + e.getClass().getSimpleName() + " reporting 30 seconds played: " + e.getMessage());
        }
    }

    /**
     * This method will report play complete only if the play met the requirements for at least 30 seconds online.
     *
     * {@inheritDoc}
     */
    public synchronized void reportComplete(final Context context, final boolean isCompleted) {
        // A play is marked complete only when it passed 30 seconds and the caller says it
        // finished. Skipped plays are never sent.
        if (is0ver30Secs && isCompleted) {
            try {
                final boolean didSaveCompleteOnline = (new APIRequestHandler<Boolean>()).execute(context,
                        new MarkSongComplete(streamKey.songId, streamKey.streamKey, streamKey.streamServerId));
                logger.log(Level.INFO, "reported complete online: " + didSaveCompleteOnline);
            } catch (Exception e) {
                logger.log(Level.WARNING, "caught " + e.getClass().getSimpleName() + " reporting complete: " + e.getMessage());
            }
        }
    }
}
