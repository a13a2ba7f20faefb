/*
 * Draws a progress ring. Each setter stores its value in a field or a Paint and calls invalidate.
 * onDraw then reads that state to fit a square oval, centred in the padded area, and draws the
 * back ring, the progress arc and, if enabled, the text. setStrokeWidth gives both paints the same
 * width, so the inset taken from the back paint also fits the progress arc.
 */
package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that fills clockwise from twelve o'clock as progress goes from 0 to 100, over a full ring
 * in the back colour. When showProgressText is on, the text is drawn in the centre.
 */
public class CircularProgressBar extends View {

    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on every draw so onDraw allocates nothing; its bounds are recomputed each time from
     * the current size, padding and stroke.
     */
    private final RectF mOval = new RectF();
    /**
     * Kept within 0..100 by setProgress, so the sweep in onDraw never goes past a full turn.
     */
    private int mProgress = 0;
    /**
     * Never null, because setText maps null to an empty string, so the isEmpty check in onDraw
     * cannot throw.
     */
    private String mText = "";
    private boolean mShowText = false;
    private boolean mRoundedCorner = false;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackPaint.setStyle(Paint.Style.STROKE);
        mBackPaint.setColor(0x33FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(0xFFF6402C);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        // scaledDensity turns 14 sp into pixels, so the text follows the user's font-size setting.
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        // Gives both rings the default width; onDraw needs the stroke width to compute the inset.
        setStrokeWidth(8);
    }

    /**
     * Width of both rings, in dp.
     */
    public void setStrokeWidth(int dp) {
        // Converts dp to pixels; at density 2, the default 8 dp gives 16 px for both paints.
        float px = dp * getResources().getDisplayMetrics().density;
        mBackPaint.setStrokeWidth(px);
        mProgressPaint.setStrokeWidth(px);
        invalidate();
    }

    public boolean getRoundedCorner() {
        return mRoundedCorner;
    }

    /**
     * true gives the progress arc round ends, false flat ones.
     */
    public void setRoundedCorner(boolean rounded) {
        mRoundedCorner = rounded;
        // Only the progress paint gets the cap, since the back ring is a closed oval and has no
        // ends.
        mProgressPaint.setStrokeCap(rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    public void setBackProgressColor(int color) {
        mBackPaint.setColor(color);
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // Clamps, so 150 becomes 100 and -5 becomes 0.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void showProgressText(boolean show) {
        mShowText = show;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rings sit inside the view, inset by half the stroke so they are not clipped.
        float inset = mBackPaint.getStrokeWidth() / 2f;
        // Taking the smaller padded side keeps the oval a circle; a 200x100 view with no padding
        // gives size 100, left 50, top 0.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // With a 16 px stroke the inset is 8, so that 200x100 view gets an oval from (58, 8) to
        // (142, 92).
        mOval.set(left + inset, top + inset, left + size - inset, top + size - inset);

        // The full back ring is drawn first so the progress arc, drawn with useCenter false as a
        // plain stroke, lies on top of it.
        canvas.drawOval(mOval, mBackPaint);
        // 270 degrees is twelve o'clock; 50 sweeps 180 degrees.
        canvas.drawArc(mOval, 270, 360f * mProgress / 100f, false, mProgressPaint);

        // Text is drawn only when it is enabled and there is something to show.
        if (mShowText && !mText.isEmpty()) {
            // Moves the baseline so the glyphs are centred vertically: ascent is negative, so with
            // ascent -20 and descent 5 the baseline falls 7.5 px below the centre.
            float y = mOval.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            // The x is the centre because the constructor set the text align to CENTER.
            canvas.drawText(mText, mOval.centerX(), y, mTextPaint);
        }
    }
}
