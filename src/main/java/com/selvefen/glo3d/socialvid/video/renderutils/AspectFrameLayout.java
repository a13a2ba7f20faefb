package com.selvefen.glo3d.socialvid.video.renderutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that keeps a width/height ratio: it takes the largest size of that ratio that fits
 * the space offered. Until a ratio is set it measures like a FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {

    private double mTargetAspect = -1.0; // width / height

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param aspectRatio width divided by height, e.g. 0.5625 for a 9:16 portrait frame
     */
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio < 0) {
            throw new IllegalArgumentException("aspect ratio must be >= 0: " + aspectRatio);
        }
        if (mTargetAspect != aspectRatio) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            int initialWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
            int initialHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

            if (initialWidth > 0 && initialHeight > 0) {
                double viewAspect = (double) initialWidth / initialHeight;
                if (viewAspect > mTargetAspect) {
                    // Too wide for the ratio: keep the height, narrow the width.
                    initialWidth = (int) (initialHeight * mTargetAspect);
                } else if (viewAspect < mTargetAspect) {
                    // Too tall: keep the width, lower the height.
                    initialHeight = (int) (initialWidth / mTargetAspect);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth + horizPadding,
                        MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight + vertPadding,
                        MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
