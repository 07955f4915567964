package com.quadetia.android.v1.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadetia.android.lib.util.StringUtil;

/**
 * A cache's size limit: a dialog with a slider from the cache's minimum size up to its maximum,
 * in steps of the minimum, and the chosen size above it. OK hands the chosen number of bytes, a
 * Long, to the preference's change listener, which applies and stores it.
 */
public abstract class CacheSizePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    private TextView size;
    private SeekBar slider;

    public CacheSizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The smallest size the cache takes, in bytes; also the slider's step. */
    protected abstract long minimumBytes();

    protected abstract long maximumBytes();

    protected abstract long currentBytes();

    @Override
    protected View onCreateDialogView() {
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        size = new TextView(getContext());
        slider = new SeekBar(getContext());
        slider.setMax((int) (maximumBytes() / minimumBytes()) - 1);
        slider.setProgress((int) (currentBytes() / minimumBytes()) - 1);
        slider.setOnSeekBarChangeListener(this);
        onProgressChanged(slider, slider.getProgress(), false);
        layout.addView(size);
        layout.addView(slider);
        return layout;
    }

    private long chosenBytes() {
        return (slider.getProgress() + 1) * minimumBytes();
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        size.setText(StringUtil.formatBytes(chosenBytes()));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            callChangeListener(Long.valueOf(chosenBytes()));
        }
    }
}
