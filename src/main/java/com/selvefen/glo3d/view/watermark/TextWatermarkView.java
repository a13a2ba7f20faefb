/*
 * Shows the pack's text, in the pack's color, as a single-line watermark whose font size fits the
 * box the user sizes. setupWatermark fills in unset scales through initNewWatermark, converts the
 * scales into pixel layout params and reports size, position, content and color to the listener.
 * The scales are ratios of container to watermark size and are written back into the pack, so
 * reusing a pack keeps its layout.
 */
package com.selvefen.glo3d.view.watermark;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import com.selvefen.glo3d.datapack.WatermarkPack;

public class TextWatermarkView extends WatermarkView<AppCompatTextView> {


    public TextWatermarkView(Context context) {
        super(context);
    }

    public TextWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextWatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextWatermarkView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void addWatermarkView() {
        vWatermark = new AppCompatTextView(mContext);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vWatermark.setGravity(Gravity.CENTER);

        vWatermark.setLayoutParams(param);
        // Index 0 keeps the text beneath the overlay buttons inflated by the base constructor.
        addView(vWatermark, 0);
        vWatermark.setMaxLines(1);

        // The second call sets the range: uniform auto-size picks 12 to 200 sp in 2 sp steps to
        // fit the box. With one line allowed, resizing the box changes the font size instead of
        // wrapping the text.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(vWatermark, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(vWatermark,
                12, 200, 2, TypedValue.COMPLEX_UNIT_SP);
    }

    @Override
    public void setupWatermark(WatermarkPack data, int viewWidth, int viewHeight) {
        setVisibility(View.VISIBLE);
        containerWidth = viewWidth;
        containerHeight = viewHeight;

        vWatermark.setText(data.content);

        vWatermark.setTextColor(data.color);

        //use the minimum size as default size of a new text watermark
        initNewWatermark(data, MIN_WIDTH, MIN_HEIGHT, viewWidth, viewHeight);

        int width = (int) (viewWidth / data.widthScale);
        int height = (int) (viewHeight / data.heightScale);
        // A margin scale of 0, which initNewWatermark sets for new text, means a zero margin; the
        // guard keeps the division from giving an infinite value.
        int leftMargin = data.leftMarginScale > 0 ? (int) (viewWidth / data.leftMarginScale) : 0;
        int topMargin = data.topMarginScale > 0 ? (int) (viewHeight / data.topMarginScale) : 0;

        layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        layGroup.setLayoutParams(layoutParams);
        layGroup.invalidate();

        if (mListener != null) {
            mListener.onWatermarkSizeChange(layoutParams.width, layoutParams.height, viewWidth, viewHeight);
            mListener.onWatermarkPositionChange(layoutParams.leftMargin, layoutParams.topMargin, viewWidth, viewHeight);
            mListener.onWatermarkMetadataChange(data.content, data.color);
        }
    }

    /**
     * Call at first used, no watermark on screen.
     * Initialize new watermark using properties or some default values.
     */
    private void initNewWatermark(WatermarkPack data, int widthRef, int heightRef, int containerWidth, int containerHeight) {
        // Unsized packs get exactly the reference size: a 900x1600 container gives widthScale 7.5
        // and heightScale about 13.33, which setupWatermark turns back into 120x120.
        if (data.widthScale == 0 && data.heightScale == 0) {
            data.widthScale = (float) containerWidth / widthRef;
            data.heightScale = (float) containerHeight / heightRef;
        }

        if (data.leftMarginScale < 0 && data.topMarginScale < 0) {
            //new text watermark sticks to the left and bottom edges of the container
            data.leftMarginScale = 0;
            // Uses heightRef rather than the pack's height scale, so the bottom edge meets the
            // container bottom only when the height equals the reference. For 1600, the scale is
            // 1600/1480, about 1.081, giving a top margin near 1480.
            data.topMarginScale = (float) containerHeight / (containerHeight - heightRef);
        }
    }

}
