/*
 * Shows a bitmap as a movable, resizable watermark whose size and position are kept in the pack as
 * ratios of the container. setupWatermark decodes the pack's content into a bitmap and lets
 * initNewWatermark fill in any scales still at their unset values. It then converts the scales
 * back into pixel layout params for the whole view and reports the size, position and content to
 * the listener. The scales are written into the pack itself, so a later call with the same pack
 * reuses them instead of recomputing defaults.
 */
package com.selvefen.glo3d.view.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.selvefen.glo3d.datapack.WatermarkPack;
import com.selvefen.glo3d.utils.SaveManager;

public class ImageWatermarkView extends WatermarkView<AppCompatImageView> {

    public ImageWatermarkView(Context context) {
        super(context);
    }

    public ImageWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageWatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageWatermarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void addWatermarkView() {
        vWatermark = new AppCompatImageView(mContext);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        param.addRule(CENTER_IN_PARENT);
        vWatermark.setLayoutParams(param);
        // Added at child index 0, so it is drawn beneath the control buttons the base constructor
        // inflated.
        addView(vWatermark, 0);
    }

    @Override
    public void setupWatermark(WatermarkPack data, int w, int h) {
        setVisibility(View.VISIBLE);
        containerWidth = w;
        containerHeight = h;

        Bitmap bitmap = new SaveManager(mContext).getBitmapFromInt(data.content);
        vWatermark.setImageBitmap(bitmap);

        int integerWidth = bitmap.getWidth();
        int integerHeight = bitmap.getHeight();

        // Must run before the divisions below, because size scales still at 0 would give infinite
        // quotients.
        initNewWatermark(data, integerWidth, integerHeight, w, h);


        // Each scale is container size over watermark size, so dividing recovers pixels: w 900
        // with widthScale 3 gives width 300.
        int width = (int) (w / data.widthScale);
        int height = (int) (h / data.heightScale);
        int leftMargin = (int) (w / data.leftMarginScale);
        int topMargin = (int) (h / data.topMarginScale);


        layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        layGroup.setLayoutParams(layoutParams);
        layGroup.invalidate();

        if (mListener != null) {
            mListener.onWatermarkSizeChange(layoutParams.width, layoutParams.height, w, h);
            mListener.onWatermarkPositionChange(layoutParams.leftMargin, layoutParams.topMargin, w, h);
            mListener.onWatermarkMetadataChange(data.content, data.color);
        }
    }

    /**
     * Call at first used, no watermark on screen.
     * Initialize new watermark using properties or some default values.
     */
    private void initNewWatermark(WatermarkPack data, int integerWidth, int integerHeight, int watermarkContainerWidth, int watermarkContainerHeight) {
        // Both size scales at 0 mark a pack that has never been sized.
        if (data.widthScale == 0 && data.heightScale == 0) {
            //init size of new watermark: a third of the container width, keeping the bitmap's aspect ratio
            int width = watermarkContainerWidth / (int) DEFAULT_W_SCALE;
            // Example: a 900x1600 container and a 400x200 bitmap give width 900/3 = 300 and height
            // 200*300/400 = 150, so widthScale is 3 and heightScale is about 10.67.
            int height = integerHeight * width / integerWidth;
            data.widthScale = (float) watermarkContainerWidth / width;
            data.heightScale = (float) watermarkContainerHeight / height;
        }

        // Negative margin scales mark an unplaced watermark. With the example, margin_left is 300
        // and leftMarginScale is 900/600 = 1.5, so setupWatermark puts the left margin at 600 and
        // the right edge on the container's right edge. The top is derived the same way, give or
        // take float rounding.
        if (data.leftMarginScale < 0 && data.topMarginScale < 0) {
            //place new watermark at the bottom-right corner of the parent
            int margin_left = (int) (watermarkContainerWidth / data.widthScale);
            int margin_top = (int) (watermarkContainerHeight / data.heightScale);
            data.leftMarginScale = (float) watermarkContainerWidth / (watermarkContainerWidth - margin_left);
            data.topMarginScale = (float) watermarkContainerHeight / (watermarkContainerHeight - margin_top);
        }
    }

}
