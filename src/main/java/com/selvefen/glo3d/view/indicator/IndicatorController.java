/*
 * Builds a horizontal row of dot ImageViews and tints one of them as selected. newInstance must
 * run first: it stores the context and creates the layout that initialize fills. initialize adds
 * slideCount dots, each with a normal-tinted spot drawable, then selects index 0. selectPosition
 * clamps the index, gives that dot a selected-tint drawable, and resets the previous dot and the
 * in-range neighbours to the normal tint.
 */
package com.selvefen.glo3d.view.indicator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvefen.glo3d.R;

import java.util.ArrayList;
import java.util.List;

/*
 * ImageView를 Drawable으로 제작해 표시하는 인디케이터를 구현한 클래스
 * initialize함수로 개수를 지정하여 초기화한다음, selectPosition함수로 포커싱된부분의 인덱스를 지정하면된다.
 */
public class IndicatorController {

    /**
     * Colours are ARGB, and the normal colour is mostly transparent black.
     */
    private final int SELECTED_COLOR = 0xff796eff;
    private final int NORMAL_COLOR = 0x1a000000;
    private LinearLayout mDotLayout;
    private List<ImageView> mDots;
    private Context mContext;
    private int mSlideCount;
    /**
     * Starts at 0, which is the previous position the first selectPosition call resets.
     */
    int mCurrentPosition;

    public View newInstance(Context context) {
        mContext = context;
        mDotLayout = new LinearLayout(context);
        mDotLayout.setOrientation(LinearLayout.HORIZONTAL);
        mDotLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return mDotLayout;
    }

    public void initialize(int slideCount) {
        // A zero or negative count adds no dots and leaves mDots and mSlideCount unchanged.
        if (slideCount <= 0) return;

        mDots = new ArrayList<>();
        mSlideCount = slideCount;

        // This one dimension sets both the dot size and the left margin, so the gap before each
        // dot equals its width.
        int dotSize = mContext.getResources()
                .getDimensionPixelSize(R.dimen.indicator_spot_size);

        for (int i = 0; i < slideCount; i++) {
            ImageView dot = new ImageView(mContext);
            dot.setImageDrawable(genSpot());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    dotSize, dotSize);
            params.leftMargin = dotSize;
            mDotLayout.addView(dot, params);

            mDots.add(dot);
        }
        selectPosition(0);
    }

    public void selectPosition(int position) {
        int previousPosition = mCurrentPosition;
        // With 5 dots, position 7 becomes 4 and position -2 becomes 0.
        if (position < 0)
            mCurrentPosition = 0;
        else if (position >= mDots.size())
            mCurrentPosition = mDots.size() - 1;
        else
            mCurrentPosition = position;


        // Starts from a normal-tinted spot and re-tints it with the selected colour.
        Drawable shapeDrawable = genSpot();
        DrawableCompat.setTint(shapeDrawable, SELECTED_COLOR);


        mDots.get(mCurrentPosition).setImageDrawable(shapeDrawable);

        // The previously selected dot and the two neighbours are reset to the normal tint.
        if (previousPosition != mCurrentPosition) {
            mDots.get(previousPosition).setImageDrawable(genSpot());
        }

        // Neighbours are never the selected dot, so the new selection keeps its tint. For example,
        // moving from 2 to 3 resets dot 2 twice and also resets dot 4.
        if(mCurrentPosition > 0) {
            mDots.get(mCurrentPosition-1).setImageDrawable(genSpot());
        }

        if(mCurrentPosition < mDots.size() - 1) {
            mDots.get(mCurrentPosition+1).setImageDrawable(genSpot());
        }
    }

    private Drawable genSpot() {
        Drawable shapeDrawable =
                ContextCompat.getDrawable(mContext, R.drawable.indicator_spot);
        // Wrapping gives a drawable that DrawableCompat.setTint can tint on every supported API
        // level.
        shapeDrawable = DrawableCompat.wrap(shapeDrawable);
        DrawableCompat.setTint(shapeDrawable, NORMAL_COLOR);
        return shapeDrawable;
    }


}
