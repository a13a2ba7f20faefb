/*
 * Draws a stroked square with a short tick pointing inward from the middle of each side, filling
 * the view's bounds. It starts hidden. showStart shows it in white. success and fail show it in
 * green or red and post one shared hide runnable to run after HIDE_DELAY_MS. Every show first
 * cancels a pending hide.
 */
package com.selvefen.glo3d.activity.scan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Focus square shown where the user tapped: white while focusing, then green on success or red on
 * failure, and hidden a second after the result.
 */
public class AutoFocusCrossHair extends View {

    private static final long HIDE_DELAY_MS = 1000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single shared instance, so removeCallbacks in show can cancel whatever hide success or
     * fail posted earlier.
     */
    private final Runnable mHide = () -> setVisibility(INVISIBLE);

    public AutoFocusCrossHair(Context context) {
        this(context, null);
    }

    public AutoFocusCrossHair(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFocusCrossHair(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels turned into real pixels. For example, density 3 gives a 6
        // px stroke.
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setVisibility(INVISIBLE);
    }

    public void showStart() {
        show(Color.WHITE);
    }

    public void success() {
        show(Color.GREEN);
        postDelayed(mHide, HIDE_DELAY_MS);
    }

    public void fail() {
        show(Color.RED);
        postDelayed(mHide, HIDE_DELAY_MS);
    }

    private void show(int color) {
        // Without this, a hide posted for an earlier result could fire during a new focus attempt
        // and hide the fresh white square.
        removeCallbacks(mHide);
        mPaint.setColor(color);
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the square is pulled in by half the stroke to keep
        // its outer half inside the view. For example, a 6 px stroke gives an inset of 3.
        float inset = mPaint.getStrokeWidth() / 2f;
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(inset, inset, w - inset, h - inset, mPaint);
        // Short ticks from the middle of each side point at the focus point.
        float tick = Math.min(w, h) / 6f;
        // For a 120x120 view the tick length is 20, so the top tick runs from y=3 down to y=20 at
        // x=60.
        canvas.drawLine(w / 2f, inset, w / 2f, tick, mPaint);
        canvas.drawLine(w / 2f, h - tick, w / 2f, h - inset, mPaint);
        canvas.drawLine(inset, h / 2f, tick, h / 2f, mPaint);
        canvas.drawLine(w - tick, h / 2f, w - inset, h / 2f, mPaint);
    }
}
