// Stand-in for the app's copied double-sided seek bar: a value between min and max, filled from zero.
package com.selvefen.glo3d.view.doubleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bar is filled from 0 (or from the nearer end when 0 is outside min..max) to the thumb, so a
 * -100..100 range fills to either side of the middle. Only touches reach the listener; setProgress
 * does not, so a listener may set the progress itself.
 */
public class DoubleSideSeekBar extends View {

    /**
     * Called only from onTouchEvent: start on down, a value change on down and on each move, stop
     * on up or cancel.
     */
    public interface OnSeekBarChangeListener {
        void onStartTracking(DoubleSideSeekBar seekBar);

        /**
         * Gets the progress after setProgress has clamped it, not the raw touch value.
         */
        void onOnSeekBarValueChange(DoubleSideSeekBar seekBar, double value);

        void onStopTracking(DoubleSideSeekBar seekBar);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float mThumbRadius;
    private double mMin = -100;
    private double mMax = 100;
    /**
     * Starts at 0, which lies inside the default -100..100 range.
     */
    private double mProgress;
    private OnSeekBarChangeListener mListener;
    // Set by CircleBubbleView.addBubble.
    CircleBubbleView mBubble;

    public DoubleSideSeekBar(Context context) {
        this(context, null);
    }

    public DoubleSideSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // The track is inset by this radius at both ends, so the thumb circle stays inside the
        // padding.
        mThumbRadius = 9 * mDensity;
        TypedValue accent = new TypedValue();
        // The theme's colorAccent is used only when it resolves to a colour int. A reference or a
        // missing attribute falls back to the fixed colour.
        int fillColor = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : 0xFF1976D2;
        mTrackPaint.setColor(Color.LTGRAY);
        mTrackPaint.setStrokeWidth(2 * mDensity);
        mFillPaint.setColor(fillColor);
        mFillPaint.setStrokeWidth(3 * mDensity);
        mThumbPaint.setColor(fillColor);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * A max not above min leaves a one-value range: the thumb stays at the start.
     */
    public void setAbsoluteMinMaxValue(double min, double max) {
        mMin = min;
        // A max below min is raised to min. For example, (10, 5) gives the range 10..10.
        mMax = Math.max(min, max);
        // Clamps the current progress into the new range and moves the bubble to match.
        setProgress(mProgress);
    }

    public void setProgress(double value) {
        // Clamped to the range: in -100..100, setting 150 gives 100.
        mProgress = Math.max(mMin, Math.min(mMax, value));
        // The bubble follows every change, including changes made from code, but the listener is
        // not called here.
        if (mBubble != null) mBubble.follow(this);
        invalidate();
    }

    public double getProgress() {
        return mProgress;
    }

    private float trackStart() {
        return getPaddingLeft() + mThumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - mThumbRadius;
    }

    private float valueToX(double value) {
        // A one-value range would divide by zero, so the thumb is placed at the track start.
        if (mMax <= mMin) return trackStart();
        // Linear mapping from value to x. With width 218, no padding and density 1: start 9, end
        // 209, so value 0 in -100..100 gives 9 + 0.5*200 = 109.
        return (float) (trackStart() + (value - mMin) / (mMax - mMin) * (trackEnd() - trackStart()));
    }

    /**
     * X of the thumb centre in this view.
     */
    float thumbX() {
        return valueToX(mProgress);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the thumb diameter plus 12dp, plus the vertical padding. resolveSize keeps this
        // within the parent's limit.
        int wanted = Math.round(2 * mThumbRadius + 12 * mDensity) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, mTrackPaint);
        // The fill starts at zero, clamped into the range. In 20..80 it starts at 20; in -100..100
        // it starts at the middle.
        float zeroX = valueToX(Math.max(mMin, Math.min(mMax, 0)));
        float x = thumbX();
        canvas.drawLine(zeroX, cy, x, cy, mFillPaint);
        canvas.drawCircle(x, cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once it starts here.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mBubble != null) mBubble.setVisibility(VISIBLE);
                if (mListener != null) mListener.onStartTracking(this);
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel do not move the thumb, so the last value comes from the final down
                // or move.
                if (mBubble != null) mBubble.setVisibility(INVISIBLE);
                if (mListener != null) mListener.onStopTracking(this);
                return true;
        }
        return false;
    }

    private void trackTo(float x) {
        float span = trackEnd() - trackStart();
        // The reverse of valueToX. A touch past either end is clamped by setProgress. A track with
        // no width gives min.
        double value = span <= 0 ? mMin : mMin + (x - trackStart()) / span * (mMax - mMin);
        setProgress(value);
        // Reports mProgress after the clamp, so the listener sees the value the thumb shows.
        if (mListener != null) mListener.onOnSeekBarValueChange(this, mProgress);
    }
}
