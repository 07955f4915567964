package com.quadetia.android.lib.queue;

import com.quadetia.android.lib.player.PlayableSong;

import java.util.ArrayList;

import net.jcip.annotations.GuardedBy;

/**
 * Wrapper class around the desired implementation of a Queue.
 * The default implementation is based around an ArrayList.
 *
 */
public class SongQueue {

    /**
     * Every access goes through synchronized methods on this instance, and the list itself is
     * never exposed.
     */
    @GuardedBy("this") private final ArrayList<PlayableSong> queue = new ArrayList<PlayableSong>();

    /**
     * Append a song to the current queue.
     *
     * @param {link PlayableSong} song
     * @return Whether the queue was modified
     */
    public synchronized boolean appendSong(PlayableSong song) {
        // Duplicates are allowed, and ArrayList.add always returns true.
        return queue.add(song);
    }

    /**
     * Insert a song into the queue at a given position.
     *
     * @param {link PlayableSong} song
     * @param position - The position to insert into
     * @return Whether the queue was modified
     */
    public synchronized boolean insertSong(PlayableSong song, int position) {
        // Position must be in the range 0 to size(), where size() appends. Any other value throws
        // IndexOutOfBoundsException. Later songs shift one place right.
        queue.add(position, song);
        return true;
    }

    /**
     * Remove a song at a specific postion in the queue.
     *
     * @param position - The position in the queue to remove from
     * @return The song that was removed
     */
    public synchronized PlayableSong removeSong(int position) {
        // Throws IndexOutOfBoundsException when position is outside 0 to size()-1. Later songs
        // shift one place left.
        return queue.remove(position);
    }

    /**
     * Remove a specific song from the queue.
     *
     * @param {link PlayableSong} song
     * @return Whether the queue was modified
     */
    public synchronized boolean removeSong(PlayableSong song) {
        // Removes only the first equal occurrence and leaves any duplicates in place.
        return queue.remove(song);
    }

    /**
     * Get the song at a given index in the queue.
     *
     * @param {int} Index to retrieve Song at.
     * @return The song at the given position
     */
    public synchronized PlayableSong getSongAtIndex(int index) {
        // Throws on an out-of-range index, unlike getFirst and getLast, which return null when the
        // queue is empty.
        return queue.get(index);
    }

    /**
     * Gets the first song in the queue.
     *
     * @return The first song in the Queue.
     */
    public synchronized PlayableSong getFirst() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /**
     * Gets the last song in the queue.
     *
     * @return The last song in the Queue.
     */
    public synchronized PlayableSong getLast() {
        return queue.isEmpty() ? null : queue.get(queue.size() - 1);
    }

    /**
     * Returns true if this queue contains the specified song.
     *
     * @param song
     * @return Whether the song is in the queue
     */
    public synchronized boolean contains(PlayableSong song) {
        return this.queue.contains(song);
    }

    /**
     * Searches this song queue for the specified song.
     *
     * @param song
     * @return The index of the song, or -1 if it is not in the queue
     */
    public synchronized int indexOf(PlayableSong song) {
        // Returns the index of the first equal occurrence when the song appears more than once.
        return this.queue.indexOf(song);
    }

    /**
     * Return the number of items in the queue.
     *
     * @return The number of songs in the queue
     */
    public synchronized int size() {
        return queue.size();
    }
}
