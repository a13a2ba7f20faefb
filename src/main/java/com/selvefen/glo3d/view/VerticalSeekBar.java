package com.selvefen.glo3d.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Seek bar turned upright: the bottom is 0 and the top is max. It is laid out and drawn as a
 * horizontal bar rotated by -90 degrees, so its width and height are swapped.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                setPressed(true);
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                return true;
        }
        return false;
    }

    /**
     * Maps the touch height within the padded track to progress, e.g. the middle of the track
     * gives max / 2.
     */
    private void trackTouch(MotionEvent event) {
        int track = getHeight() - getPaddingLeft() - getPaddingRight();
        if (track <= 0) return;
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        float ratio = Math.max(0f, Math.min(1f, fromBottom / track));
        setProgress(Math.round(ratio * getMax()));
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed in onSizeChanged, so it is re-run with the current size.
        if (getWidth() > 0) onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Widens the touch area to the full width of the parent, so a touch beside the thin bar
     * still moves it. Runs once the parent is laid out.
     */
    public void incBounds() {
        final View parent = (View) getParent();
        if (parent == null) return;
        parent.post(() -> {
            Rect bounds = new Rect();
            getHitRect(bounds);
            bounds.left = 0;
            bounds.right = parent.getWidth();
            parent.setTouchDelegate(new TouchDelegate(bounds, this));
        });
    }
}
