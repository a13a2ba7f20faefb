/*
 * Draws a centred row of small circles below a horizontal RecyclerView, one per two items, and
 * fills one with the active colour to mark the current page. getItemOffsets reserves a bottom
 * strip of indicator height under every item so the dots sit below the content. onDrawOver works
 * out the dot count and start x, draws every dot in the inactive colour, then asks the
 * LinearLayoutManager for the last visible item to pick which dot to repaint. Both draw passes
 * share one Paint and set its colour before drawing.
 */
package com.selvefen.glo3d.view.indicator;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/*
 * recyclerView에서 페이지를 쉽게 시각화 시키기 위한 인디케이터를 동그라미 형태로서 지원하는 클래스
 */
public class CirclePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Density comes from the system resources rather than the RecyclerView's context.
     */
    private static final float DP = Resources.getSystem().getDisplayMetrics().density;

    //활성 원 색
    private final int colorActive = 0xFF796EFF;
    //비활성 원 색
    private final int colorInactive = 0x1A000000;

    /**
     * Serves three roles: items per dot, the halving that centres the row, and the multiplier on
     * item width when computing progress.
     */
    private final int mMeasureValue = 2;

    /**
     * Height of the strip reserved under each item; dots are drawn at half this height above the
     * parent's bottom edge.
     */
    private final int mIndicatorHeight = (int) (DP * 16);
    // 원 선두께
    private final float mIndicatorStrokeWidth = DP * 8;
    /**
     * Each dot occupies a 16dp slot plus 4dp padding, i.e. 20dp per step.
     */
    private final float mIndicatorItemLength = DP * 16;
    private final float mIndicatorItemPadding = DP * 4;

    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private final Paint mPaint = new Paint();
    /**
     * Extra pixels added to the parent width before centring, which moves the row right by half of
     * this value.
     */
    private final float mExtendedWidth;

    public CirclePagerIndicatorDecoration(float extendWidthDp) {
        mExtendedWidth = extendWidthDp * DP;
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(mIndicatorStrokeWidth);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Seven items give (7 - 1) / 2 = 3 dots; three or fewer items give at most 1, and the
        // method returns without drawing.
        int totalLength = (parent.getAdapter().getItemCount() - 1) / mMeasureValue;
        if (totalLength <= 1) return;
        // At density 1 with 3 dots: 16 * 3 + 4 * 2 = 56 pixels.
        float indicatorTotalWidth = mIndicatorItemLength * totalLength + mIndicatorItemPadding * Math.max(0, totalLength - 1);

        // With a 400px parent and no extension: (400 - 56) / 2 = 172.
        final float indicatorStartX = (mExtendedWidth + parent.getWidth() - indicatorTotalWidth) / mMeasureValue;
        final float indicatorPosY = parent.getHeight() - mIndicatorHeight / 2f;

        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, totalLength);
        // This cast requires a LinearLayoutManager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        // findLastVisibleItemPosition returns -1 when no item is visible, and then only the
        // inactive dots are drawn.
        if (lastVisibleItem > -1) {

            final View lastItem = layoutManager.findViewByPosition(lastVisibleItem);
            final int itemLeft = lastItem.getLeft();
            final int itemWidth = lastItem.getWidth() * mMeasureValue;
            // A left edge at -100 with a 200px item gives 100 / 400 = 0.25 before the ease-in-out
            // curve is applied.
            float progress = mInterpolator.getInterpolation((float) (itemLeft * -1) / (itemWidth));

            // The last visible item 5 maps to dot 5 / 2 - 1 = 1; items 0 and 1 give -1, which
            // drawHighlights raises to 0.
            drawHighlights(c, indicatorStartX, indicatorPosY, lastVisibleItem / mMeasureValue - 1, progress, totalLength);

        }
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int totalLength) {
        mPaint.setColor(colorInactive);
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;

        for (int i = 0; i < totalLength; i++) {

            // The centre sits 16dp into each slot, with a radius of one sixth of the 20dp slot,
            // about 3.3dp.
            c.drawCircle(indicatorStartX + mIndicatorItemLength, indicatorPosY, itemWidth / 6, mPaint);

            indicatorStartX += itemWidth;
        }
    }

    private void drawHighlights(Canvas c, float indicatorStartX, float indicatorPosY, int highlightPosition, float progress, int totalLength) {
        mPaint.setColor(colorActive);
        final float itemWidth = mIndicatorItemLength + mIndicatorItemPadding;
        // A negative index is clamped to the first dot.
        float start = indicatorStartX + Math.max(0, highlightPosition) * itemWidth;

        c.drawCircle(start + mIndicatorItemLength, indicatorPosY, itemWidth / 6, mPaint);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item gets the same bottom inset, so the strip runs beneath the whole list.
        outRect.bottom = mIndicatorHeight;
    }

}
