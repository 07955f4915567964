package com.quadetia.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quadetia.android.v1.AppTestCase;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The spacing of DBController's database-changed broadcasts. */
public class RateLimitHandlerTest extends AppTestCase {

    /**
     * A post made at the time of a slot that has already run gets the next slot; one made while
     * that slot waits is run in it.
     */
    @Test
    public void aPostAfterItsSlotRanGetsTheNextOne() {
        final RateLimitHandler handler = new RateLimitHandler(Looper.getMainLooper());
        final AtomicInteger runs = new AtomicInteger();
        final Runnable changed = runs::incrementAndGet;
        handler.postRateLimited(changed, 30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());

        handler.postRateLimited(changed, 30);
        handler.postRateLimited(changed, 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals(2, runs.get());
    }
}
