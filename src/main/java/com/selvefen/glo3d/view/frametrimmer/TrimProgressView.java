/*
 * Draws a horizontal bar that marks the selected trim range, driven by TrimRangeSeekBar callbacks.
 * Every callback moves one edge of the background rectangle to the thumb's percentage of the view
 * width. Index 0 moves the left edge, and any other index moves the right edge. updateProgress
 * then rebuilds a zero-width progress rectangle on the same rows and requests a redraw.
 * setModelPack must be called before measuring, because onMeasure reads frameRate.
 */
package com.selvefen.glo3d.view.frametrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelPack;

public class TrimProgressView extends View implements ITrimRangeSeekBarListener {

    private final Paint mBackgroundColor = new Paint();
    private final Paint mProgressColor = new Paint();
    private Rect mBackgroundRect;
    private Rect mProgressRect;
    /**
     * mViewWidth is set in onMeasure and turns percentages into pixels; until then it is 0, so any
     * edge computed earlier lands at 0.
     */
    private int mProgressHeight, mViewWidth;
    private ModelPack mModelPack;

    public TrimProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TrimProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // Bar height in pixels, read from a dimension resource; it sets both the measured height
        // and the height of the rectangles.
        mProgressHeight = getContext().getResources().getDimensionPixelOffset(
                R.dimen.progress_trimmer_line_height);

        mBackgroundColor.setAntiAlias(true);
        mBackgroundColor.setColor(0xFF0DC143);
        mProgressColor.setAntiAlias(true);
        mProgressColor.setColor(0xFF0DC143);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = resolveSizeAndState(getPaddingLeft()
                + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        // Rounded down to a multiple of frameRate, e.g. 1000 px with frameRate 30 gives 990.
        mViewWidth = mViewWidth - (mViewWidth % mModelPack.frameRate);
        final int height = resolveSizeAndState(getPaddingBottom()
                + getPaddingTop() + mProgressHeight, heightMeasureSpec, 1);
        setMeasuredDimension(mViewWidth, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLineBackground(canvas);
        drawLineProgress(canvas);
    }

    private void drawLineBackground(final Canvas canvas) {
        // Nothing is drawn until the first seek bar callback has created the rectangle.
        if (mBackgroundRect != null) {
            canvas.drawRect(mBackgroundRect, mBackgroundColor);
        }
    } // end of function drawLineBackground()

    private void drawLineProgress(final Canvas canvas) {
        if (mProgressRect != null) {
            canvas.drawRect(mProgressRect, mProgressColor);
        }
    } // end of function drawLineProgress()

    @Override
    public void onCreate(final TrimRangeSeekBar trimRangeSeekBar,
                         final int index, final float value) {
        updateBackgroundRect(index, value);
    } // end of function onCreate()

    @Override
    public void onSeek(final TrimRangeSeekBar trimRangeSeekBar,
                       final int index, final float value) {
        updateBackgroundRect(index, value);
    } // end of function onSeek()

    @Override
    public void onSeekStart(final TrimRangeSeekBar trimRangeSeekBar,
                            final int index, final float value) {
        updateBackgroundRect(index, value);
    } // end of function onSeekStart()

    @Override
    public void onSeekStop(final TrimRangeSeekBar trimRangeSeekBar,
                           final int index, final float value) {
        updateBackgroundRect(index, value);
    } // end of function onSeekStop()

    private void updateBackgroundRect(final int index, final float value) {
        // Created lazily at full width on the first callback, so the edge that has not been
        // reported yet starts at 0 or at mViewWidth.
        if (mBackgroundRect == null) {
            mBackgroundRect = new Rect(0, 0, mViewWidth, mProgressHeight);
        }
        // value is on the 0–100 scale, e.g. 25 on a 990 px view gives 247.5, truncated to 247.
        int pixel = (int) (mViewWidth * value / 100);
        // A new Rect is built each time, copying the edge that is not moving from the previous
        // rectangle.
        if (index == 0) {
            mBackgroundRect = new Rect(pixel, mBackgroundRect.top,
                    mBackgroundRect.right, mBackgroundRect.bottom);
        } else {
            mBackgroundRect = new Rect(mBackgroundRect.left, mBackgroundRect.top,
                    pixel, mBackgroundRect.bottom);
        }
        updateProgress();
    } // end of function updateBackgroundRect()

    public void updateProgress() {
        // Left and right are both 0, so this rectangle has zero width. It reads mBackgroundRect's
        // rows, so that rectangle must already exist; call this only after a seek bar callback.
        mProgressRect = new Rect(0, mBackgroundRect.top, 0, mBackgroundRect.bottom);
        invalidate();
    } // end of function updateProgress()

    public void setModelPack(final ModelPack modelPack) {
        mModelPack = modelPack;
    } // end of function setModelPack()
}
