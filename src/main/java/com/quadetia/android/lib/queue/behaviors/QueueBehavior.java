package com.quadetia.android.lib.queue.behaviors;

import com.quadetia.android.lib.queue.SongQueue;

import net.jcip.annotations.GuardedBy;

/**
 * Base class for any {@link SongQueue} behavior
 *
 */
public abstract class QueueBehavior {

    /**
     * Defines the state of a behavior
     *
     */
    public enum State {
        IDLE,
        RUNNING
    }

    /**
     * Every behavior starts IDLE. start() and stop() only flip this flag, and subclasses extend
     * them with their own work.
     */
    @GuardedBy("this")
    private State state = State.IDLE;

    /**
     * Returns the current state of this behavior.
     *
     * @return The state of this behavior
     */
    public synchronized State getState() {
        return state;
    }

    /**
     * Starts any necessary operations.
     */
    public synchronized void start() {
        this.state = State.RUNNING;
    }

    /**
     * Stops any operations for the behavior.
     */
    public synchronized void stop() {
        // Calling stop() while already IDLE just writes IDLE again.
        this.state = State.IDLE;
    }

    /**
     * Sets the active queue from where to grab the songs.
     *
     * @param queue The currently active {@link SongQueue}
     */
    public abstract void setActiveQueue(SongQueue queue);
}
