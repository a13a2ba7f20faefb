package com.selvefen.glo3d.view.imageview.photoview;

/**
 * Package-private: only photoview classes can implement it. Delivers drag deltas, fling start and
 * velocity, and scale factor with focus.
 */
interface OnGestureListener {
	/**
	 * This method is called when a pointer is being dragged.
	 * 
	 * @param dx The change of x coordinate.
	 * @param dy The change of y coordinate.
	 */
    void onDrag(float dx, float dy);

	/**
	 * This method is called when a pointer is being flung.
	 * 
	 * @see OnSingleFlingListener
	 * @param startX The x coordinate where the fling start.
	 * @param startY The y coordinate where the fling start.
	 * @param velocityX The fling speed of x axis.
	 * @param velocityY The fling speed of y axis.
	 */
    void onFling(float startX, float startY, float velocityX, float velocityY);

	/**
	 * This method is called when PhotoView or its subclasses is being scaled.
	 * 
	 * @param scaleFactor The scale factor.
	 * @param focusX The x coordinate of the focus.
	 * @param focusY The y coordinate of the focus.
	 */
    void onScale(float scaleFactor, float focusX, float focusY);

}
