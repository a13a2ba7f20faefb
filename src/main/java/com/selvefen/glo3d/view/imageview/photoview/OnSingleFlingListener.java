package com.selvefen.glo3d.view.imageview.photoview;

import android.view.MotionEvent;

/**
 * The returned value reports whether the fling was consumed. The parameters follow
 * GestureDetector's onFling, with velocities in pixels per second.
 */
public interface OnSingleFlingListener {

	/**
	 * A callback to receive a fling event.
	 *
	 * The meanings of the parameters passed to this callback are the same as in
	 * {@link android.view.GestureDetector.OnGestureListener#onFling(MotionEvent, MotionEvent, float, float)}.
	 *
	 * @param e1 - The first down motion event that started the fling.
	 * @param e2 - The move motion event that triggered the current onFling.
	 * @param velocityX - The velocity of this fling measured in pixels per second along the x axis.
	 * @param velocityY - The velocity of this fling measured in pixels per second along the y axis.
	 *
	 * @return true if the event is consumed, else false
	 */
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

}
