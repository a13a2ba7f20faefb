package com.selvefen.glo3d.activity.videoscan

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.TextureView
import android.widget.RelativeLayout

/**
 * Resizes itself so its width equals a given display width and its height keeps the preview's
 * long-to-short side ratio.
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
}
