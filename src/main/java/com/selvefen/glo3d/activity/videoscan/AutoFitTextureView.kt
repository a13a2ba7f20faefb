package com.selvefen.glo3d.activity.videoscan

import android.app.Activity
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.widget.RelativeLayout

/**
 * Resizes itself so its width equals a given display width and its height keeps the preview's
 * long-to-short side ratio. It can also turn the camera buffer to the display rotation and report
 * single taps and pinches.
 */
class AutoFitTextureView @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : TextureView(context, attrs, defStyle) {
	
	private var ratioWidth = 0
	private var ratioHeight = 0
	
	companion object {
		
		/**
		 * Height is displayWidth times the longer side over the shorter side, so 1920x1080 at
		 * width 1080 gives 1080x1920. Integer division truncates.
		 */
		fun getNewSize(displayWidth: Int, width: Int, height: Int): Size =
			if (width > height) {
				Size(displayWidth, width * displayWidth / height)
			}
			else {
				Size(displayWidth, height * displayWidth / width)
			}
		
	}
	
	fun setAspectRatio(displayWidth: Int, width: Int, height: Int) {
		if (width < 0 || height < 0) {
			throw IllegalArgumentException("Size can't be negative")
		}
		when {
			width > height -> {
				updateTextureViewSize(displayWidth, width * displayWidth / height)
			}
			else -> {
				updateTextureViewSize(displayWidth, height * displayWidth / width)
			}
		}
	}
	
	private fun updateTextureViewSize(viewWidth: Int, viewHeight: Int) {
		// Replaces any existing layout params with RelativeLayout ones.
		layoutParams = RelativeLayout.LayoutParams(viewWidth, viewHeight)
	}
	
	fun interface OnSingleTapListener {
		fun onSingleTap(e: MotionEvent)
	}
	
	/**
	 * Receives the pinch zoom gathered so far: 1 is no zoom, 2 is twice as close. It never drops
	 * below 1.
	 */
	fun interface OnPinchListener {
		fun onPinch(scale: Float)
	}
	
	private var singleTapListener: OnSingleTapListener? = null
	private var pinchListener: OnPinchListener? = null
	private var pinchScale = 1f
	
	private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
		override fun onSingleTapUp(e: MotionEvent): Boolean {
			singleTapListener?.onSingleTap(e)
			return singleTapListener != null
		}
	})
	
	private val pinchDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
		override fun onScale(detector: ScaleGestureDetector): Boolean {
			pinchScale = (pinchScale * detector.scaleFactor).coerceAtLeast(1f)
			pinchListener?.onPinch(pinchScale)
			return true
		}
	})
	
	fun setOnSingleTapListener(listener: OnSingleTapListener?) {
		singleTapListener = listener
	}
	
	fun setOnPinchListener(listener: OnPinchListener?) {
		pinchListener = listener
	}
	
	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (singleTapListener == null && pinchListener == null) return super.onTouchEvent(event)
		pinchDetector.onTouchEvent(event)
		// A lifted second finger is not a tap.
		if (!pinchDetector.isInProgress) tapDetector.onTouchEvent(event)
		return true
	}
	
	/**
	 * Maps the camera buffer (previewSize, in sensor orientation) onto a view of the given size
	 * for the current display rotation. In landscape the buffer is scaled to fill the view and
	 * turned back by a quarter; upside down it is turned by half. Does nothing without an
	 * activity or a preview size.
	 */
	fun configureTransform(activity: Activity?, previewSize: Size?, viewWidth: Int, viewHeight: Int) {
		if (activity == null || previewSize == null) return
		val rotation = activity.windowManager.defaultDisplay.rotation
		val matrix = Matrix()
		val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
		val centerX = viewRect.centerX()
		val centerY = viewRect.centerY()
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
			val scale = maxOf(viewHeight.toFloat() / previewSize.height, viewWidth.toFloat() / previewSize.width)
			matrix.postScale(scale, scale, centerX, centerY)
			// ROTATION_90 gives -90 degrees, ROTATION_270 gives 90.
			matrix.postRotate(90f * (rotation - 2), centerX, centerY)
		} else if (rotation == Surface.ROTATION_180) {
			matrix.postRotate(180f, centerX, centerY)
		}
		setTransform(matrix)
	}
}
