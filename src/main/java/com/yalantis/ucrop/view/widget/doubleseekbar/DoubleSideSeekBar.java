// Stand-in for the copied uCrop fork's DoubleSideSeekBar; the implementation is com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar.
package com.yalantis.ucrop.view.widget.doubleseekbar;

import android.content.Context;
import android.util.AttributeSet;

public class DoubleSideSeekBar extends com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar {

    /**
     * A listener typed with this class; it may only be set on bars of this class.
     */
    public interface OnSeekBarChangeListener extends com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar.OnSeekBarChangeListener {
        /**
         * Implementers write these three typed methods. The defaults below satisfy the parent
         * interface by downcasting the bar and forwarding the call.
         */
        void onStartTracking(DoubleSideSeekBar seekBar);

        void onOnSeekBarValueChange(DoubleSideSeekBar seekBar, double value);

        void onStopTracking(DoubleSideSeekBar seekBar);

        /**
         * Each default passes its arguments through unchanged apart from the cast, so the typed
         * method sees the same bar and, for value changes, the same value.
         */
        @Override
        default void onStartTracking(com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar seekBar) {
            onStartTracking((DoubleSideSeekBar) seekBar);
        }

        @Override
        default void onOnSeekBarValueChange(com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar seekBar, double value) {
            onOnSeekBarValueChange((DoubleSideSeekBar) seekBar, value);
        }

        @Override
        default void onStopTracking(com.selvefen.glo3d.view.doubleseekbar.DoubleSideSeekBar seekBar) {
            onStopTracking((DoubleSideSeekBar) seekBar);
        }
    }

    public DoubleSideSeekBar(Context context) {
        super(context);
    }

    public DoubleSideSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
