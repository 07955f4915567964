/*
 * Declares how a saved queue is read back: restore may throw, and getters expose songs, current
 * index, shuffle flag, shuffled order and shuffle history.
 */
package com.quadetia.android.v1.queue;

import android.content.Context;

import com.quadetia.android.v1.radio.RadioManager;

import java.util.List;
import java.util.Set;

interface QueueRestorer {

    void restore(Context context, RadioManager radioManager) throws Exception;

    List<QueueSong> getSongs();

    Set<QueueSong> getShuffleHistory();

    int getCurrentIndex();

    boolean isShuffleOn();

    List<QueueSong> getShuffledSongs();
}
