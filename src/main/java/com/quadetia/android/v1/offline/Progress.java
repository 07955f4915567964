package com.quadetia.android.v1.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ProgressBar;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.util.MathUtil;

/**
 * Holds a 0 to 100 percentage and mirrors it to a ProgressBar. The bar is updated only when the
 * value moves more than updateDelta from the last posted value, or reaches 100.
 */
public class Progress {

    /** Used to inflate the progress bar layouts */
    private static LayoutInflater INFLATER;

    /** The lowest possible progress percentage represented as a float */
    private static final float LOWEST_PERCENT = 0.0f;

    /** The highest possible progress percentage represented as a float */
    private static final float HIGHEST_PERCENT = 100.0f;

    /** Percent of completion represented as a floating point number */
    private float progressPercent = 0.0f;

    /**
     * Percent at the last posted update, starting at 0.
     */
    private float deltaOrigin = 0.0f;

    /** A ProgressBar whose progress bar reflects this object */
    private ProgressBar progressBar;

    /**
     * Bound to the main looper, so setProgress runs on the UI thread whichever thread calls
     * setProgressPercent.
     */
    private Handler handler;

    /**
     * Threshold in percentage points; a change must be strictly greater than this to be posted.
     */
    private float updateDelta = 1.0f;

    /**
     * Creates a new {@link Progress}
     *
     * @param context The context used to obtain the layout inflater for
     * the {@link ProgressBar}.
     */
    public Progress(final Context context) {

        // Static: the first context's inflater is reused by every later instance.
        if (INFLATER == null) {
            INFLATER =
                    (LayoutInflater)context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(final Message msg) {
                // msg.what carries the whole percent, 0 to 100, matching the bar's max.
                progressBar.setProgress(msg.what);
            }

        };

        // load layout
        progressBar =
                (ProgressBar)INFLATER.inflate(R.layout.cache_progress_bar,
                        null);

        // set max value
        progressBar.setMax((int) HIGHEST_PERCENT);
    }

    /**
     * Gets the value held in this {@link Progress} as a primitive float.
     * 
     * @return A float value which represents the percentage of completion.
     */
    public synchronized float getFloatProgress() {
        return progressPercent;
    }

    /**
     * Gets the value held in this {@link Progress} as a primitive int.
     * 
     * @return An int value which represents the percentage of completion.
     */
    public synchronized int getIntProgress() {
        // Floored, so 99.9 shows as 99 and the bar reaches 100 only at full completion.
        return (int)Math.floor(getFloatProgress());
    }

    /**
     * Gets a {@link ProgressBar} view which represents the value held in this
     * progress object.
     * 
     * @return A {@link ProgressBar} View which represents the value held in
     *         this {@link Progress} object.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Sets the percent of progress made.
     * 
     * @param newPercent
     *            A percent, represented as a float value
     * @return true if the given newPercent value exceeds the update
     *         threshold compared to the last progress set; false otherwise.
     */
    public synchronized boolean setProgressPercent(final float newPercent) {
        // The stored value changes on every call, even when the bar does not.
        progressPercent =
                MathUtil.clamp(newPercent, LOWEST_PERCENT, HIGHEST_PERCENT);

        boolean deltaExceeded = false;

        // Example with updateDelta 1: from origin 0, 0.8 posts nothing. 1.2 posts 1 and moves the
        // origin to 1.2. A later 2.1 differs by 0.9, so it posts nothing.
        if (calculateDelta(progressPercent)) {
            deltaExceeded = true;
            handler.sendEmptyMessage(getIntProgress());
        }
        return deltaExceeded;
    }

    /**
     * Sets the percent of progress made.
     * 
     * @param current
     *            The current progress. Should be between 0 and the max progress.
     * @param maxProgress
     *            The max number for progress. Should be greater than 0.
     * @return true if the given newPercent value exceeds the update
     *         threshold compared to the last progress set; false otherwise.
     */
    public synchronized boolean setProgressPercent(final float current,
            final float maxProgress) {

        float currentProgress =
                MathUtil.clamp(current, LOWEST_PERCENT, Float.MAX_VALUE);
        // A floor of 1 avoids dividing by zero. Example: 512 of 2048 gives 25.0. A current above
        // max ends up as 100 after the next call.
        float maxProg =
                MathUtil.clamp(maxProgress, (float)1, Float.MAX_VALUE);

        float newPercent = (currentProgress / maxProg) * HIGHEST_PERCENT;
        return setProgressPercent(newPercent);
    }

    /**
     * Sets the percent of progress made.
     * 
     * @param current
     *            The current progress. Should be between 0 and the max progress.
     * @param maxProgress
     *            The max number for progress. Should be greater than 0.
     * @return true if the given newPercent value exceeds the update
     *         threshold compared to the last progress set; false otherwise.
     */
    public synchronized boolean setProgressPercent(final int current,
            final int maxProgress) {

        int currentProgress =
                MathUtil.clamp(current, 0, Integer.MAX_VALUE);
        int maxProg =
                MathUtil.clamp(maxProgress, 1, Integer.MAX_VALUE);

        // Casting before dividing matters: int division would give 0 for every current below max.
        // Example: 3 of 4 gives 75.0.
        float newPercent = ((float)currentProgress / (float)maxProg) * HIGHEST_PERCENT;
        return setProgressPercent(newPercent);
    }

    /**
     * Compares the delta between the passed in value and the currently held
     * progress value; if the comparison exceeds the update delta then the
     * delta origin will be updated accordingly.
     * 
     * @param progress
     *            The new value to compare.
     * @return true if the delta was exceeded; false other wise.
     */
    private boolean calculateDelta(final float progress) {
        boolean deltaExceeded = false;

        // Uses the absolute difference, so a drop, such as back to 0, also posts. With a delta of
        // 0, any change posts but a repeat does not.
        if (Math.abs(progress - deltaOrigin) > updateDelta
                || (progress == HIGHEST_PERCENT && deltaOrigin != HIGHEST_PERCENT)) {
            deltaExceeded = true;
            deltaOrigin = progress;
        }
        return deltaExceeded;
    }

    /**
     * Sets the threshold for an update event.
     * 
     * @param newDelta
     *            The new threshold for an update event.
     */
    public void setUpdateDelta(final float newDelta) {
        // Negative values count by size, so -5 becomes 5. At 100 only reaching completion is posted,
        // since two percents differ by at most 100.
        updateDelta = MathUtil.clamp(Math.abs(newDelta), 0.0f, 100.0f);
    }

}
