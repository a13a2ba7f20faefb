/*
 * Draws one text label under each progress stop of a standard seek bar. init adds one line of
 * label height to the bottom padding, so the base bar draws above the space the labels use.
 * setIntervals replaces the labels and sets max to one less than their count, so each label
 * matches one progress step. onDraw lets the base bar draw first, then spreads the labels evenly
 * across the padded track width.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek bar with one stop per label, the labels written under the stops. With labels "L1".."L6"
 * the progress runs 0..5, and progress 2 sits under "L3".
 */
public class SeekbarWithIntervals extends AppCompatSeekBar {

    /**
     * Centred label paint; init uses its font spacing as the extra bottom padding, so it must be
     * set up before that padding is added.
     */
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Filled only by copying in setIntervals, so later changes to the caller's list do not reach
     * the drawing.
     */
    private final List<String> mIntervals = new ArrayList<>();

    public SeekbarWithIntervals(Context context) {
        super(context);
        init(context);
    }

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekbarWithIntervals(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Multiplying by scaledDensity makes the size follow the user's font scale, as a 12sp size
        // would.
        mLabelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mLabelPaint.setColor(secondaryTextColor(context));
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        int labelHeight = Math.round(mLabelPaint.getFontSpacing());
        // The labels are drawn in extra bottom padding, below the track.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + labelHeight);
    }

    private static int secondaryTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = a.getColor(0, 0xFF757575);
        a.recycle();
        return color;
    }

    public void setIntervals(List<String> intervals) {
        mIntervals.clear();
        mIntervals.addAll(intervals);
        // With n labels the progress runs 0..n-1; an empty list would give -1, so the max is held
        // at 0.
        setMax(Math.max(0, mIntervals.size() - 1));
        requestLayout();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = mIntervals.size();
        // With no labels only the base bar is drawn.
        if (n == 0) return;
        float track = getWidth() - getPaddingLeft() - getPaddingRight();
        // Places the baseline so descenders end at the bottom edge, inside the extra padding.
        float y = getHeight() - mLabelPaint.descent();
        for (int i = 0; i < n; i++) {
            String label = mIntervals.get(i);
            // A single label is centred, which avoids dividing by zero. Example: width 300,
            // padding 20 each side: track 260; with n=6 and i=2, x = 20 + 260*2/5 = 124.
            float x = getPaddingLeft() + (n == 1 ? track / 2f : track * i / (n - 1));
            // Labels at the ends are pulled in so they are not cut off.
            float half = mLabelPaint.measureText(label) / 2f;
            // Keeps the whole label inside the view, not inside the padding. A 40px-wide label is
            // never centred left of x=20.
            x = Math.max(half, Math.min(getWidth() - half, x));
            canvas.drawText(label, x, y, mLabelPaint);
        }
    }
}
