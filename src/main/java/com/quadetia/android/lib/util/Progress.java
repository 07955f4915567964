package com.quadetia.android.lib.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

/**
 * A ProgressBar wrapper.
 * <p>
 * To be used for monitoring stream buffers, HTTP download progress, and any other operation that
 * requires an indication for its progress.
 */
public class Progress {

    private static final float LOWEST_PERCENT  = 0f;
    private static final float HIGHEST_PERCENT = 100f;
    /**
     * Shared by all instances and created at most once, under the class lock.
     */
    private static LayoutInflater INFLATER;

    private ProgressBar progressBar;
    private Handler handler;
    private float progressPercent   = 0f;
    private float deltaOrigin       = 0f;
    private float updateDelta       = 1f;

    public Progress(final Context context) {
        synchronized(Progress.class) {
            // A single inflater is shared by all instances of this class.
            if(INFLATER == null) {
                INFLATER = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            progressBar.setMax(100);
            throw new UnsupportedOperationException(this.getClass().getSimpleName()
                + ": Does not have a view! See FIXME on line 47.");
        }
    }
    /**
     * Get the floating progress value.
     *
     * @return the progress value.
     */
    synchronized public float getFloatProgress() {
        return progressPercent;
    }

    /**
     * Get the integer progress value.
     *
     * @return the progress value.
     */
    synchronized public int getIntProgress() {
        // Truncates toward zero within the 0..100 range, e.g. 99.9 gives 99.
        return (int)Math.floor(progressPercent);
    }

    /**
     * Get the progress bar for this Progress.
     *
     * @return the progress bar object.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Replace the old progress percent with the input.
     *
     * @param newPercent - The float by which the current progress percent is replaced.
     * @return true if the update delta is passed, false otherwise.
     */
    synchronized public boolean setProgressPercent(final float newPercent) {
        // Out-of-range input is clamped, e.g. 150 becomes 100 and -3 becomes 0.
        progressPercent = MathUtil.clamp(newPercent, LOWEST_PERCENT, HIGHEST_PERCENT);
        // The handler only gets a message, carrying the integer percent, once the change exceeds
        // updateDelta.
        if(calculateDelta(progressPercent)) {
            handler.sendEmptyMessage(getIntProgress());
            return true;
        }
        return false;
    }

    /**
     * Replace the old progress percent with the result of dividing two values.  (Inputs are
     * floats.)
     *
     * @param value - The value to divide.
     * @param maximumValue - The value to divide by.
     * @return true if the update delta is passed, false otherwise.
     */
    synchronized public boolean setProgressPercent(final float value, final float maximumValue) {
        final float safeValue  = MathUtil.clamp(value, LOWEST_PERCENT, Float.MAX_VALUE);
        // A maximum below 1 is raised to 1, so there is no division by zero. For example, value 50
        // with max 0 gives 5000, later clamped to 100.
        final float safeMaxVal = MathUtil.clamp(maximumValue, 1f, Float.MAX_VALUE);
        final float newPercent = (safeValue / safeMaxVal) * 100f;
        return setProgressPercent(newPercent);
    }

    /**
     * Replace the old progress percent with the result of dividing two values.  (Inputs are
     * integers.)
     *
     * @param value - The value to divide.
     * @param maximumValue - The value to divide by.
     * @return true if the update delta is passed, false otherwise.
     */
    synchronized public boolean setProgressPercent(final int value, final int maximumValue) {
        // The ints are held as floats before dividing, so 1 of 3 gives 33.33 rather than 0.
        final float safeValue  = MathUtil.clamp(value, 0, Integer.MAX_VALUE);
        final float safeMaxVal = MathUtil.clamp(maximumValue, 1, Integer.MAX_VALUE);
        final float newPercent = (safeValue / safeMaxVal) * 100f;
        return setProgressPercent(newPercent);
    }

    /**
     * Strictly greater than. With origin 0 and delta 1, a new value of 1.0 does not report, but
     * 1.5 does and becomes the new origin.
     */
    private boolean calculateDelta(final float newPercent) {
        if(Math.abs(newPercent - deltaOrigin) > updateDelta) {
            deltaOrigin = newPercent;
            return true;
        }
        return false;
    }

    /**
     * Set the amount of percentage difference between updates.
     */
    public void setUpdateDelta(final float newDelta) {
        // The sign is dropped and the value clamped, so -5 becomes 5. With a delta of 0, any
        // change at all is reported.
        updateDelta = MathUtil.clamp(Math.abs(newDelta), 0f, 100f);
    }
}
