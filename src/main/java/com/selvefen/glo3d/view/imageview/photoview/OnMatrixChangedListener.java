package com.selvefen.glo3d.view.imageview.photoview;

import android.graphics.RectF;

/**
 * Receives the Drawable's bounds each time its display Matrix changes.
 */
public interface OnMatrixChangedListener {
	/**
	 * Callback for when the Matrix displaying the Drawable has changed.
	 *
	 * @param rect - Rectangle displaying the Drawable's new bounds.
	 */
    void onMatrixChanged(RectF rect);
}
