package com.selvefen.glo3d.activity.scan;

import android.widget.SeekBar;

/**
 * Seek bar listener for callers that only need progress changes; start and stop of a touch are
 * ignored unless overridden.
 */
public abstract class OnSeekBarChange implements SeekBar.OnSeekBarChangeListener {

    @Override
    public abstract void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
