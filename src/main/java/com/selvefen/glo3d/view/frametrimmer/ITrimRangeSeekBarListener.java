/*
 * Callbacks a TrimRangeSeekBar fires for a thumb, passing the thumb's index (0 starts at the left
 * end, 1 at the right) and its value on a 0–100 scale.
 */
package com.selvefen.glo3d.view.frametrimmer;

public interface ITrimRangeSeekBarListener {
    void onCreate(TrimRangeSeekBar seekBar, int index, float value);

    void onSeek(TrimRangeSeekBar seekBar, int index, float value);

    void onSeekStart(TrimRangeSeekBar seekBar, int index, float value);

    void onSeekStop(TrimRangeSeekBar seekBar, int index, float value);
}
