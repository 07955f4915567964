package com.quadetia.android.v1.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.quadetia.android.lib.model.Song;
import com.quadetia.android.v1.radio.RadioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;

/**
 * Play queue that notifies observers after changes. While shuffle is on, currentIndex points into
 * shuffledSongs; otherwise it points into queueSongs.
 */
public class Queue extends Observable {

    /**
     * Songs already played in this shuffle pass. reshuffleUnplayed keeps them ahead of the
     * unplayed ones.
     */
    private final Set<QueueSong> shuffleHistory;
    /**
     * The same songs as queueSongs in play order while shuffle is on. Emptied when shuffle is
     * turned off or the queue is cleared.
     */
    private final List<QueueSong> shuffledSongs;
    private final List<QueueSong> queueSongs;

    /**
     * -1 means no song is selected yet. getItemAtCurrentIndex moves it to 0 on first read.
     */
    private int currentIndex = -1;
    private boolean isShuffleOn;
    private boolean isLooping;

    /**
     * Cached by recalcHasNextPrev, so any change to size, index or looping must call it.
     */
    private boolean hasNextSong;
    private boolean hasPreviousSong;

    /**
     * While set, skipNext and skipPrev pass over songs that are not offlined.
     */
    private boolean isOfflineOrDisconnected;

    /**
     * Makes unregisterReceivers unregister at most once.
     */
    private boolean isReceiverRegistered;

    public Queue(Context ctx) {
        queueSongs = new ArrayList<QueueSong>();
        shuffledSongs = new ArrayList<QueueSong>();
        shuffleHistory = new HashSet<QueueSong>();
        registerReceivers(ctx);
    }

    private Queue(Context context, final int currentIndex,
            final List<QueueSong> queueSongs, final boolean isShuffleOn,
            final List<QueueSong> shuffledSongs,
            final Set<QueueSong> shuffleHistory) {
        // An index past the end of the restored songs falls back to the first song
        this.currentIndex = currentIndex >= queueSongs.size() ? 0 : currentIndex;
        this.queueSongs = queueSongs;
        this.isShuffleOn = isShuffleOn;
        this.shuffledSongs = shuffledSongs;
        this.shuffleHistory = shuffleHistory;
        // The flags are not saved, so they are recomputed from the restored state.
        recalcHasNextPrev();
        registerReceivers(context);
    }

    private void registerReceivers(Context context) {
        final IntentFilter f = new IntentFilter();
        f.addAction("com.quadetia.android.action.LibChanged");
        // Lets the queue notify observers when a song it holds changes in the library.
        context.registerReceiver(myMusicReceiver, f);
        isReceiverRegistered = true;
    }

    void save(Context context, QueueSaver saver, RadioManager radioManager) throws Exception {
        final List<QueueSong> queueSongs;
        final int currentIndex;
        final boolean isShuffleOn;
        final List<QueueSong> shuffledSongs;
        final Set<QueueSong> shuffleHistory;
        // Only the field values are read under the lock; the save itself runs without holding it.
        synchronized (this) {
            queueSongs = this.queueSongs;
            currentIndex = this.currentIndex;
            isShuffleOn = this.isShuffleOn;
            shuffledSongs = this.shuffledSongs;
            shuffleHistory = this.shuffleHistory;
        }
        saver.save(context, queueSongs, currentIndex, isShuffleOn, shuffledSongs, shuffleHistory, radioManager);
    }

    static Queue restore(Context context, QueueRestorer loader, RadioManager radioManager)
            throws Exception {
        // restore must run before any getter is read.
        loader.restore(context, radioManager);
        return new Queue(context, loader.getCurrentIndex(), loader.getSongs(),
                loader.isShuffleOn(), loader.getShuffledSongs(), loader.getShuffleHistory());
    }

    public void unregisterReceivers(Context context) {
        // A null context or a second call does nothing.
        if (isReceiverRegistered && context != null) {
            context.unregisterReceiver(myMusicReceiver);
            isReceiverRegistered = false;
        }
    }

    public synchronized void setLooping(boolean isLooping) {
        this.isLooping = isLooping;
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
    }

    synchronized boolean isLooping() {
        return this.isLooping;
    }

    synchronized void setOfflineOrDisconnected(boolean isOfflineOrDisconnected) {
        this.isOfflineOrDisconnected = isOfflineOrDisconnected;
    }

    public synchronized boolean hasNextSong() {
        return this.hasNextSong;
    }

    public synchronized boolean hasPreviousSong() {
        return this.hasPreviousSong;
    }

    /**
     * Rewinds to the first position. In shuffle mode it also starts a new pass with a fresh order
     * and an empty history.
     */
    private synchronized int moveToBeginningForRepeat() {
        if (isShuffleOn) {
            shuffleHistory.clear();
            Collections.shuffle(shuffledSongs);
        }
        return 0;
    }

    synchronized void navigateToBeginningForRepeat() {
        currentIndex = moveToBeginningForRepeat();
        setChanged();
        notifyObservers();
    }

    /**
     * Advances to the next playable song, wrapping when looping. Returns false at the end without
     * looping, or when a full loop finds nothing playable.
     */
    public synchronized boolean skipNext() {
        boolean skipped = true;
        int nextIndex = currentIndex;
        final int size = size();
        while (true) {
            ++nextIndex;
            if (nextIndex >= size) {
                // size > 0 keeps an empty looping queue from wrapping to index 0.
                if (isLooping && size > 0) {
                    nextIndex = moveToBeginningForRepeat();
                } else {
                    skipped = false;
                    break;
                }
            }
            if (isOfflineOrDisconnected
                    && !queueSongs.get(nextIndex).getSong().isOfflined()) {
                // Back at the starting position, so nothing else is playable. Example: size 3,
                // current 1, offline, none offlined: 2 and 0 are skipped, then 1 ends the loop.
                if (nextIndex == currentIndex) {
                    skipped = false;
                    break;
                }
                continue;
            }
            break;
        }
        if (skipped) {
            currentIndex = nextIndex;
            setChanged();
            notifyObservers();
            recalcHasNextPrev();
        }
        Log.d("Queue", "skipNext returning " + skipped);
        return skipped;
    }

    /**
     * Mirror of skipNext going backwards. Wrapping goes to the last index and does not reshuffle.
     */
    public synchronized boolean skipPrev() {
        boolean skipped = true;
        int prevIndex = currentIndex;
        final int size = size();
        while (true) {
            --prevIndex;
            if (prevIndex < 0) {
                if (isLooping && size > 0) {
                    prevIndex = size - 1;
                } else {
                    skipped = false;
                    break;
                }
            }
            if (isOfflineOrDisconnected
                    && !queueSongs.get(prevIndex).getSong().isOfflined()) {
                if (prevIndex == currentIndex) {
                    skipped = false;
                    break;
                }
                continue;
            }
            break;
        }
        if (skipped) {
            currentIndex = prevIndex;
            setChanged();
            notifyObservers();
            recalcHasNextPrev();
        }
        return skipped;
    }

    /**
     * Maps the current position to the unshuffled queue. Example: queue [A, B, C], shuffled [C, A,
     * B], currentIndex 0 gives 2.
     */
    public synchronized int getShuffleAdjustedCurrentIndex() {
        return isShuffleOn && shuffledSongs.size() > 0 ? queueSongs
                .indexOf(shuffledSongs.get(currentIndex)) : currentIndex;
    }

    /**
     * Builds a new random order in which the current song keeps its position and is marked played.
     * Example: [A, B, C, D] at 1 may become [D, B, A, C], still at 1. An empty queue only sets the
     * flag.
     */
    public synchronized void turnOnShuffle() {
        isShuffleOn = true;
        if (queueSongs.size() > 0) {
            shuffledSongs.clear();
            shuffleHistory.clear();
            final List<QueueSong> candidates = new ArrayList<QueueSong>(queueSongs);
            if (currentIndex > -1) {
                final QueueSong currentSong = candidates.remove(currentIndex);
                shuffleHistory.add(currentSong);
                Collections.shuffle(candidates);
                candidates.add(currentIndex, currentSong);
            } else {
                Collections.shuffle(candidates);
            }
            shuffledSongs.addAll(candidates);
        }
    }

    /**
     * Translates the shuffled position back to the unshuffled one before the order is cleared.
     */
    public synchronized void turnOffShuffle() {
        isShuffleOn = false;
        if (shuffledSongs.size() > 0) {
            currentIndex = queueSongs.indexOf(shuffledSongs
                    .get(currentIndex));
            shuffledSongs.clear();
            shuffleHistory.clear();
        }
    }

    /**
     * Played songs stay first, in the set's iteration order, followed by the unplayed songs in a
     * new random order.
     */
    private synchronized void reshuffleUnplayed() {
        final List<QueueSong> candidates = new ArrayList<QueueSong>(queueSongs);
        candidates.removeAll(shuffleHistory);
        Collections.shuffle(candidates);
        shuffledSongs.clear();
        shuffledSongs.addAll(shuffleHistory);
        shuffledSongs.addAll(candidates);
    }

    public synchronized boolean isShuffleOn() {
        return isShuffleOn;
    }

    /**
     * Returns the internal list itself. Changes made through it skip observer notification and
     * flag updates.
     */
    public synchronized List<QueueSong> getItems() {
        return queueSongs;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized int indexOf(QueueSong qs) {
        return queueSongs.indexOf(qs);
    }

    /**
     * Makes the song at the given queue index the current one.
     *
     * @param index position in the unshuffled queue
     * @return false if the index is out of range
     */
    public synchronized boolean moveToIndex(int index) {
        boolean samePassed = false;
        if (index >= 0 && index < size()) {
            // In shuffle mode currentIndex follows the shuffled order, so the queue index is
            // translated.
            currentIndex = isShuffleOn ? shuffledSongs.indexOf(queueSongs
                    .get(index)) : index;
            recalcHasNextPrev();
            setChanged();
            notifyObservers();
            samePassed = true;
        }
        return samePassed;
    }

    public synchronized int size() {
        return queueSongs.size();
    }

    public synchronized QueueSong getItemAtIndex(int position) {
        return queueSongs.get(position);
    }

    public synchronized void remove(int position) {
        final QueueSong removedSong = queueSongs.remove(position);
        // size() is the size after removal. Example: size 3, current 2, remove(2) moves current to
        // 1. Removing an earlier song shifts the current one down.
        if (position < currentIndex || (position == currentIndex && position == size())) {
            --currentIndex;
        }
        if (isShuffleOn) {
            shuffledSongs.remove(removedSong);
            shuffleHistory.remove(removedSong);
        }
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
    }

    public synchronized void remove(QueueSong queueSong) {
        // An absent song gives -1, which List.remove rejects with IndexOutOfBoundsException.
        final int index = queueSongs.indexOf(queueSong);
        remove(index);
    }

    /**
     * Clearing also turns shuffle off. An already empty queue is left alone and observers are not
     * notified.
     */
    public synchronized void clear() {
        if (queueSongs.size() > 0) {
            queueSongs.clear();
            if (isShuffleOn) {
                isShuffleOn = false;
                shuffledSongs.clear();
                shuffleHistory.clear();
            }
            currentIndex = -1;
            hasPreviousSong = hasNextSong = false;
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Inserts right after the current song and returns its unshuffled index. In shuffle mode it
     * also goes right after the current shuffled position, so it plays next.
     */
    public synchronized int addAtNextIndex(QueueSong newItem) {
        final int addedAtIndex;
        if (isShuffleOn) {
            shuffledSongs.add(currentIndex + 1, newItem);
            if (currentIndex > -1) {
                addedAtIndex = queueSongs
                        .indexOf(shuffledSongs
                                .get(currentIndex)) + 1;
            } else {
                // With no current song, it goes second if the queue has songs and first otherwise.
                addedAtIndex = queueSongs.size() > 0 ? 1 : 0;
            }
        } else {
            addedAtIndex = currentIndex + 1;
        }
        queueSongs.add(addedAtIndex, newItem);
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
        return addedAtIndex;
    }

    /**
     * Needs a current song, because get throws when currentIndex is -1. The current song is looked
     * up again afterwards, so the same song stays current.
     */
    public synchronized QueueSong moveItemAtIndex(int from, int to) {
        final QueueSong currentSong = queueSongs.get(currentIndex);
        final QueueSong moved = queueSongs.remove(from);
        if (to > queueSongs.size()) {
            /*
             * A target past the end appends the item
             */
            queueSongs.add(moved);
        } else {
            queueSongs.add(to, moved);
        }
        if (currentSong != null) {
            currentIndex = queueSongs.indexOf(currentSong);
        }
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
        return moved;
    }

    /**
     * Always returns the last unshuffled index. In shuffle mode, all unplayed songs, the new one
     * included, are reshuffled.
     */
    public synchronized int addLast(QueueSong newItem) {
        queueSongs.add(newItem);
        if (isShuffleOn) {
            reshuffleUnplayed();
        }
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
        return queueSongs.size() - 1;
    }

    /**
     * Inserts the list right after the current song. Returns currentIndex + 1 in whichever order
     * is active.
     */
    public synchronized int addAllAtNextIndex(List<QueueSong> addNext) {
        // An empty list in shuffle mode falls through to the else branch, which adds nothing.
        if (isShuffleOn && addNext.size() > 0) {
            queueSongs.addAll(queueSongs.indexOf(shuffledSongs
                    .get(currentIndex)) + 1, addNext);
            reshuffleUnplayed();
            QueueSong firstInList = addNext.get(0);
            // After the reshuffle, the first new song is moved to right after the current position
            // so it plays next.
            shuffledSongs.remove(firstInList);
            shuffledSongs.add(currentIndex + 1, firstInList);
        } else {
            queueSongs.addAll(currentIndex + 1, addNext);
        }
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
        return currentIndex + 1;
    }

    public synchronized void addAllLast(List<QueueSong> addLast) {
        queueSongs.addAll(addLast);
        if (isShuffleOn) {
            reshuffleUnplayed();
        }
        recalcHasNextPrev();
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the song at the current index, starting at the first song if
     * none is selected yet. In shuffle mode the song is recorded as played.
     *
     * @return the current song, or null if the queue is empty
     */
    public synchronized QueueSong getItemAtCurrentIndex() {
        QueueSong currentSong = null;
        if (queueSongs.size() > 0) {
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            if (isShuffleOn) {
                currentSong = shuffledSongs.get(currentIndex);
                // Marking it played keeps it at the front when unplayed songs are reshuffled.
                shuffleHistory.add(currentSong);
            } else {
                currentSong = queueSongs.get(currentIndex);
            }
        }
        return currentSong;
    }

    /**
     * Returns null at the end. It does not wrap when looping and does not check offline state.
     */
    public synchronized QueueSong peekNextItem() {
        QueueSong nextSong = null;
        int nextIndex = currentIndex + 1;
        if (queueSongs.size() > nextIndex) {
            if (isShuffleOn) {
                nextSong = shuffledSongs.get(nextIndex);
            } else {
                nextSong = queueSongs.get(nextIndex);
            }
        }
        return nextSong;
    }

    /**
     * Recalculates the values of {@link #hasNextSong} and
     * {@link #hasPreviousSong} based on current queue size, index, and repeat
     * state.
     */
    private synchronized void recalcHasNextPrev() {
        final int size = queueSongs.size();
        if (size == 0) {
            hasNextSong = false;
            hasPreviousSong = false;
        } else if (isLooping) {
            hasNextSong = true;
            hasPreviousSong = true;
        } else {
            // Example: size 3, current 2 gives false; current -1 gives true.
            hasNextSong = currentIndex + 1 < size;
            hasPreviousSong = true;
        }
    }

    private final BroadcastReceiver myMusicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMyMusic(intent);
        }
    };

    /**
     * Notifies observers only when the changed song's songId matches a song in the queue.
     */
    private synchronized void updateMyMusic(final Intent intent) {
        boolean changes = false;
        final Song changed = (Song) intent.getParcelableExtra("songExtra");
        for (QueueSong song : queueSongs) {
            Song s = song.getSong();
            if (s.songId == changed.songId) {
                changes = true;
                break;
            }
        }
        if (changes) {
            setChanged();
            notifyObservers();
        }
    }
}
