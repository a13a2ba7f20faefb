package com.selvefen.glo3d.view.imageview.photoview;

/**
 * Receives each scale change together with its focus point.
 */
public interface OnScaleChangedListener {
	/**
	 * Callback for when the scale changes
	 */
	void onScaleChange(float scaleFactor, float focusX, float focusY);
}
