// Stand-in for the copied uCrop fork's HorizontalProgressWheelView: a tick wheel dragged sideways, reporting the distance.
package com.yalantis.ucrop.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HorizontalProgressWheelView extends View {

    public interface ScrollingListener {
        void onScrollStart();

        /**
         * delta: pixels dragged since the last report, positive to the right; totalDistance: sum
         * of all deltas so far.
         */
        void onScroll(float delta, float totalDistance);

        void onScrollEnd();
    }

    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMiddlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance between ticks, 8 dp.
     */
    private final float mTickGap;
    private ScrollingListener mListener;
    /**
     * Sum of all horizontal drag deltas. It is never reset, so each drag continues from where the
     * last one left the wheel.
     */
    private float mTotalDistance;
    private float mLastX;

    public HorizontalProgressWheelView(Context context) {
        this(context, null);
    }

    public HorizontalProgressWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mTickGap = 8 * density;
        mTickPaint.setColor(Color.LTGRAY);
        mTickPaint.setStrokeWidth(2 * density);
        mMiddlePaint.setColor(0xFF1976D2);
        mMiddlePaint.setStrokeWidth(3 * density);
    }

    public void setScrollingListener(ScrollingListener listener) {
        mListener = listener;
    }

    public void setMiddleLineColor(int color) {
        mMiddlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float tickTop = h / 4f;
        // Ticks move with the drag and fade towards both ends.
        float offset = mTotalDistance % mTickGap;
        if (offset < 0) offset += mTickGap;
        for (float x = offset; x < w; x += mTickGap) {
            // The fade is 1 at the centre and 0 at both edges, and is clamped at 0: a tick at a
            // quarter of the width gets alpha 128.
            float fade = 1f - Math.abs(x - w / 2f) / (w / 2f);
            mTickPaint.setAlpha(Math.round(255 * Math.max(0f, fade)));
            canvas.drawLine(x, tickTop, x, h - tickTop, mTickPaint);
        }
        // The middle line spans from h/8 to 7h/8, taller than the ticks, which run from h/4 to
        // 3h/4.
        canvas.drawLine(w / 2f, h / 8f, w / 2f, h - h / 8f, mMiddlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                // Keeps a scrolling parent from taking over the drag once it has started.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onScrollStart();
                // Returning true on down is what makes the view receive the move events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = event.getX() - mLastX;
                // mLastX moves only when a delta is reported, so each delta is measured from the
                // last reported position and zero deltas are never sent.
                if (delta != 0f) {
                    mLastX = event.getX();
                    mTotalDistance += delta;
                    invalidate();
                    if (mListener != null) mListener.onScroll(delta, mTotalDistance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the scroll the same way as a lifted finger does.
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onScrollEnd();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
