package com.selvefen.glo3d.activity.scan;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the device orientation in quarters, only when it changes: 0 upright, 1 with its right
 * side at the top (sensor 270), 2 upside down, 3 with its left side at the top (sensor 90). Each
 * quarter is the 90 degrees centred on it, so 44 degrees is still 0 and 46 is 3.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {

    private int mLast = -1;

    public SimpleOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        int quarter = ((orientation + 45) / 90) % 4;
        int simple = quarter == 0 ? 0 : quarter == 1 ? 3 : quarter == 2 ? 2 : 1;
        if (simple != mLast) {
            mLast = simple;
            onSimpleOrientationChanged(simple);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
