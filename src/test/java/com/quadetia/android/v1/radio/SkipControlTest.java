package com.quadetia.android.v1.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Test;

import com.quadetia.android.v1.AppTestCase;

public class SkipControlTest extends AppTestCase {

    /**
     * Six skips count within a sliding hour: one older than the hour drops out, and a refused skip
     * is not kept.
     */
    @Test
    public void sixSkipsWithinTheHourThenTheNextIsRefused() {
        final long now = System.currentTimeMillis();
        final LinkedList<Long> times = new LinkedList<Long>();
        times.add(now - 3600000L - 1000);
        for (int i = 0; i < 5; i++) {
            times.add(now - 60000);
        }
        final SkipControl control = new SkipControl(times);

        assertTrue(control.addSkip());
        assertFalse(control.addSkip());
        assertFalse(control.canSkip());
        assertEquals(6, times.size());
    }
}
