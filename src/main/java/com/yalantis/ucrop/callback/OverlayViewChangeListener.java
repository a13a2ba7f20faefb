// Stand-in for the copied uCrop fork's OverlayViewChangeListener: the crop frame moved or resized.
package com.yalantis.ucrop.callback;

import android.graphics.RectF;

public interface OverlayViewChangeListener {
    void onCropRectUpdated(RectF cropRect);
}
