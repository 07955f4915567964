/*
 * Declares saving a whole queue in one call: songs, current index, shuffle flag, shuffled order
 * and shuffle history, with any failure thrown as Exception.
 */
package com.quadetia.android.v1.queue;

import android.content.Context;

import com.quadetia.android.v1.radio.RadioManager;

import java.util.List;
import java.util.Set;

interface QueueSaver {

    void save(Context context, List<QueueSong> songs, int currentIndex, boolean isShuffleOn,
            List<QueueSong> shuffledSongs, Set<QueueSong> shuffleHistory, RadioManager radioManager)
                    throws Exception;
}
