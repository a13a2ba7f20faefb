package com.selvefen.glo3d.activity.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image laid over the camera preview, sized by the same rule as the preview's
 * {@link com.selvefen.glo3d.activity.videoscan.AutoFitTextureView}: as wide as the display and as
 * tall as the preview's long-to-short side ratio gives, so the two match.
 */
public class AutoFitTextureImageView extends AppCompatImageView {

    public AutoFitTextureImageView(Context context) {
        super(context);
    }

    public AutoFitTextureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * For example display width 1080 with a 1920x1080 preview, in either order, gives 1080x1920.
     */
    public void setAspectRatio(int displayWidth, int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Size must be positive");
        int longer = Math.max(width, height);
        int shorter = Math.min(width, height);
        // Replaces any existing layout params with RelativeLayout ones, as the preview does.
        setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, longer * displayWidth / shorter));
    }
}
