/*
 * A range selector whose thumbs 0 and 1 mark the start and end of a selection, reported as 0–100
 * values to the registered listeners. On a touch down, the thumb under the finger is picked and
 * onSeekStart fires. Each move shifts that thumb's pixel position, bounded by the view and by the
 * other thumb, then converts it to a value with pixelToScale and fires onSeek. Up or cancel fires
 * onSeekStop. onDraw shades the timeline outside the range and draws the thumb bitmaps below it.
 * setModelPack must be called before measuring.
 */
package com.selvefen.glo3d.view.frametrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selvefen.glo3d.datapack.ModelPack;

import java.util.ArrayList;
import java.util.List;

public class TrimRangeSeekBar extends View {

    private final Paint mShadow = new Paint();
    private final Paint mLine = new Paint();
    /**
     * Widths and mHeightTimeLine come from onMeasure; currentThumb is the thumb being dragged, or
     * -1 after a touch down that missed every thumb.
     */
    private int mHeightTimeLine, mViewWidth, mFrameWidth, mWidthFrame, currentThumb = 0;
    private float mMaxWidth;
    /**
     * mPixelRangeMin and mPixelRangeMax bound a thumb's left x; mScaleRangeMax is the value given
     * to the right end.
     */
    private float mPixelRangeMin, mPixelRangeMax, mScaleRangeMax, mThumbWidth, mThumbHeight;
    private List<ITrimRangeSeekBarListener> mListeners;
    private List<Thumb> mThumbs;
    /**
     * Stays true until the first onMeasure places the thumbs and fires onCreate.
     */
    private boolean mFirstRun;
    private static final String TAG = "TrimRangeSeekBar";
    private ModelPack mModelPack;

    public TrimRangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TrimRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // The thumb bitmap size feeds the measured size, the drag bounds and the hit test.
        mThumbs = Thumb.initThumbs(getResources());
        mThumbWidth = Thumb.getWidthBitmap(mThumbs);
        mThumbHeight = Thumb.getHeightBitmap(mThumbs);
        mHeightTimeLine = 0;
        mScaleRangeMax = 100;

        setFocusable(true);
        setFocusableInTouchMode(true);
        mFirstRun = true;

        mShadow.setAntiAlias(true);
        mShadow.setColor(Color.BLACK);
        // Semi-transparent black for shading the timeline outside the selected range.
        mShadow.setAlpha(177);
        mLine.setAntiAlias(true);
        mLine.setColor(0xFF0DC143);
    }

    /**
     * Records the pixel gap between the thumbs and re-reports both values through onSeekStop so
     * listeners can set both edges; call it after the first measure has placed the thumbs.
     */
    public void initMaxWidth() {
        mMaxWidth = mThumbs.get(1).getPos() - mThumbs.get(0).getPos();

        onSeekStop(this, 0, mThumbs.get(0).getVal());
        onSeekStop(this, 1, mThumbs.get(1).getVal());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        // Only the part between two thumb widths is rounded to a multiple of frameRate, e.g. 1010
        // px with a 20 px thumb and frameRate 30 gives 970, then 960, then 1000.
        mViewWidth = mViewWidth - Math.round(mThumbWidth * 2);
        mViewWidth = mViewWidth - (mViewWidth % mModelPack.frameRate);
        mViewWidth = mViewWidth + Math.round(mThumbWidth * 2);
        // Per-frame width uses the full width including the thumbs, e.g. 1000 / 30 = 33; the
        // timeline height is then 33 / aspectRatio, truncated.
        mWidthFrame = mViewWidth / mModelPack.frameRate;
        mHeightTimeLine = (int) (mWidthFrame / mModelPack.aspectRatio);
        mFrameWidth = mViewWidth / mModelPack.frameRate;
        // The height stacks the timeline strip above the thumbs.
        final int height = resolveSizeAndState(getPaddingBottom() + getPaddingTop()
                + (int) mThumbHeight + +mHeightTimeLine, heightMeasureSpec, 1);
        setMeasuredDimension(mViewWidth, height);

        mPixelRangeMin = 0;
        // A thumb's left edge can go as far as the width minus one thumb, e.g. 1000 - 20 = 980.
        mPixelRangeMax = mViewWidth - mThumbWidth;

        // Only on the first measure, thumb i gets value 100 * i and position mPixelRangeMax * i,
        // so thumb 0 sits at 0 px (value 0) and thumb 1 at 980 px (value 100); later measures keep
        // the dragged positions.
        if (mFirstRun) {
            for (int i = 0; i < mThumbs.size(); i++) {
                final Thumb th = mThumbs.get(i);
                th.setVal(mScaleRangeMax * i);
                th.setPos(mPixelRangeMax * i);
            }

            // Fire listener callback
            onCreate(this, currentThumb, getThumbValue(currentThumb));
            mFirstRun = false;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        drawShadow(canvas);
        drawThumbs(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Returns -1 when the touch misses every thumb; returning false on a down makes
                // the view receive none of the rest of that gesture.
                currentThumb = getClosestThumb(x);
                if (currentThumb == -1) {
                    return false;
                }
                Thumb th = mThumbs.get(currentThumb);
                // This x becomes the reference for the move deltas that follow.
                th.setLastTouchX(x);
                onSeekStart(this, currentThumb, th.getVal());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final Thumb thumbCurrent = mThumbs.get(currentThumb);
                final Thumb thumbAnother = mThumbs.get(currentThumb == 0 ? 1 : 0);
                // lastTouchX advances only on an unclamped move, so after a clamp dX keeps
                // counting from the last free position.
                final float dX = x - thumbCurrent.getLastTouchX();
                final float posX = thumbCurrent.getPos() + dX;
                if (currentThumb == 0) {
                    // Thumb 0 stops one thumb width before thumb 1, e.g. with thumb 1 at 500 and a
                    // 20 px thumb it is capped at 480; it also cannot go below mPixelRangeMin.
                    if (posX + thumbCurrent.getWidthBitmap() >= thumbAnother.getPos()) {
                        thumbCurrent.setPos(thumbAnother.getPos()
                                - thumbCurrent.getWidthBitmap());
                    } else if (posX <= mPixelRangeMin) {
                        thumbCurrent.setPos(mPixelRangeMin);
                    } else {
                        thumbCurrent.setPos(thumbCurrent.getPos() + dX);
                        thumbCurrent.setLastTouchX(x);
                    }
                } else {
                    // If thumb 1 would reach thumb 0's right edge, it is placed one thumb width
                    // past thumb 0, e.g. thumb 0 at 200 puts it at 220; it is capped at
                    // mPixelRangeMax.
                    if (posX <= thumbAnother.getPos() + thumbAnother.getWidthBitmap()) {
                        thumbCurrent.setPos(thumbAnother.getPos() + thumbCurrent.getWidthBitmap());
                    } else if (posX >= mPixelRangeMax) {
                        thumbCurrent.setPos(mPixelRangeMax);
                    } else {
                        thumbCurrent.setPos(thumbCurrent.getPos() + dX);
                        thumbCurrent.setLastTouchX(x);
                    }
                }
                // Stores the position again, converts it to a value and fires onSeek.
                setThumbPos(currentThumb, thumbCurrent.getPos());
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Guards the case where no thumb was picked on the touch down.
                if (currentThumb == -1) {
                    return false;
                }

                final Thumb th = mThumbs.get(currentThumb);
                onSeekStop(this, currentThumb, th.getVal());
                break;
            }
            // Other actions are not consumed.
            default:
                return false;
        }
        return true;
    } // end of function onTouchEvent()

    /**
     * Find a thumb which is located in non-movable.
     *
     * @param index of current thumb
     * @return a thumb which is located in non-movable thumb
     */
    private int getUnstuckFrom(final int index) {
        // Walks left from index while the thumbs share its value and returns the first index of
        // that run, e.g. values [0, 50, 50] from index 2 give 1; if every value down to index 0
        // matches, it returns 0.
        final float firstValue = mThumbs.get(index).getVal();
        for (int i = index - 1; i >= 0; i--) {
            if (mThumbs.get(i).getVal() != firstValue) {
                return i + 1;
            }
        }
        return 0;
    } // end of function getUnstuckFrom()

    /**
     * Convert pixel to percent value
     *
     * @param index with the index of thumb
     * @param pixelToScale convert-able value
     * @return a percentage value
     */
    private float pixelToScale(final int index, final float pixelToScale) {
        // Raw percentage of the position over mPixelRangeMax, e.g. 490 of 980 gives 50.
        float ratio = (pixelToScale * 100) / mPixelRangeMax;
        // Thumb 0 adds a share of one thumb width in proportion to the ratio, and thumb 1
        // subtracts a share in proportion to 100 - ratio. With a 20 px thumb and a 980 px range at
        // 490, thumb 0 gives about 51.02 and thumb 1 about 48.98. Thumb 0 at 0 gives 0, and thumb
        // 1 at 980 gives 100.
        if (index == 0) {
            final float pxMinLocal = mThumbWidth * ratio / 100;
            final float pxMinInScale = pxMinLocal * 100 / mPixelRangeMax;
            ratio += pxMinInScale;
        } else {
            final float pxMinLocal = (100 - ratio) * mThumbWidth / 100;
            final float pxMinInScale = pxMinLocal * 100 / mPixelRangeMax;
            ratio -= pxMinInScale;
        }
        return ratio;
    } // end of function pixelToScale()

    /**
     * Convert percent value to pixel
     *
     * @param index with the index of thumb
     * @param scaleToPixel convert-able value
     * @return a position value of pixel
     */
    private float scaleToPixel(final int index, final float scaleToPixel) {
        // Thumb 0 subtracts value% of a thumb width and thumb 1 adds (100 - value)%, e.g. value
        // 50, range 980 and a 20 px thumb give 480 for thumb 0 and 500 for thumb 1.
        float pixel = mPixelRangeMax * scaleToPixel / 100;
        if (index == 0) {
            pixel -= scaleToPixel * mThumbWidth / 100;
        } else {
            pixel += (100 - scaleToPixel) * mThumbWidth / 100;
        }
        return pixel;
    } // end of function scaleToPixel()

    private void calculateThumbValue(final int index) {
        if ((index < mThumbs.size()) && !mThumbs.isEmpty()) {
            final Thumb th = mThumbs.get(index);
            // The value is recomputed from the pixel position, and listeners receive it through
            // onSeek.
            th.setVal(pixelToScale(index, th.getPos()));
            onSeek(this, index, th.getVal());
        }
    } // end of function calculateThumbValue()

    private void calculateThumbPos(final int index) {
        if ((index < mThumbs.size()) && !mThumbs.isEmpty()) {
            final Thumb th = mThumbs.get(index);
            // Only the position changes; no listener is told.
            th.setPos(scaleToPixel(index, th.getVal()));
        }
    } // end of function calculateThumbPos()

    private float getThumbValue(final int index) {
        return mThumbs.get(index).getVal();
    } // end of function getThumbValue()

    /**
     * Places a thumb from a 0–100 value via scaleToPixel and redraws; unlike a drag, it fires no
     * callback.
     */
    public void setThumbValue(final int index, final float value) {
        final Thumb th = mThumbs.get(index);
        th.setVal(value);
        calculateThumbPos(index);
        invalidate();
    } // end of function setThumbValue()

    /**
     * Used while dragging: stores the pixel position, then derives and reports the value through
     * calculateThumbValue.
     */
    private void setThumbPos(final int index, final float pos) {
        final Thumb th = mThumbs.get(index);
        th.setPos(pos);
        calculateThumbValue(index);
        invalidate();
    } // end of function setThumbPos()

    /**
     * Find closest thumb based on x coordinate.
     *
     * @param x coordinate at the current position
     * @return the closest thumb
     */
    private int getClosestThumb(float x) {
        // Tests x against each thumb's span from pos to pos + width; if spans overlap the later
        // thumb wins, and the result is the thumb's own index.
        int index = -1;
        if (!mThumbs.isEmpty()) {
            for (int i = 0; i < mThumbs.size(); i++) {
                float tcx = mThumbs.get(i).getPos() + mThumbWidth;
                if ((x >= mThumbs.get(i).getPos()) && (x <= tcx)) {
                    index = mThumbs.get(i).getIndex();
                }
            }
        }
        return index;
    } // end of function getClosestThumb()

    private void drawShadow(final Canvas canvas) {
        if (!mThumbs.isEmpty()) {
            for (final Thumb th : mThumbs) {
                if (th.getIndex() == 0) {
                    // The left shade runs from x = mThumbWidth to the thumb's position plus one
                    // width, and is drawn only while the position plus left padding exceeds
                    // mPixelRangeMin.
                    final float f = th.getPos() + getPaddingLeft();
                    if (f > mPixelRangeMin) {
                        final Rect rect = new Rect((int) mThumbWidth, 0, (int) (f + mThumbWidth),
                                mHeightTimeLine);
                        canvas.drawRect(rect, mShadow);
                    }
                } else {
                    // The right shade runs from the thumb's position minus the right padding to
                    // one thumb width short of the view's right edge, and is drawn only while that
                    // x is left of mPixelRangeMax.
                    final float l = th.getPos() - getPaddingRight();
                    if (l < mPixelRangeMax) {
                        canvas.drawRect(new Rect((int) l, 0, (int) (mViewWidth - mThumbWidth),
                                mHeightTimeLine), mShadow);
                    }
                }
            }
        }
    } // end of function drawShadow()

    private void drawThumbs(final Canvas canvas) {
        if (!mThumbs.isEmpty()) {
            for (final Thumb th : mThumbs) {
                // Thumb 0 shifts right by the left padding and the others shift left by it; thumbs
                // are drawn just below the timeline strip.
                final float tl =
                        (th.getIndex() == 0) ? th.getPos() + (getPaddingLeft())
                                : th.getPos() - (getPaddingLeft());
                canvas.drawBitmap(th.getBitmap(), tl, getPaddingTop() + mHeightTimeLine, null);
            }
        }
    } // end of function drawThumbs()

    /**
     * The list is created on the first add; adding the same listener twice makes it receive every
     * callback twice.
     */
    public void addOnRangeSeekBarListener(final ITrimRangeSeekBarListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    } // end of function addOnRangeSeekBarListener()

    /**
     * Each dispatcher returns early when no listener has been added, then calls the listeners in
     * the order they were added.
     */
    private void onCreate(final TrimRangeSeekBar rangeSeekBar,
                          final int index, final float value) {
        if (mListeners == null) {
            return;
        }

        for (final ITrimRangeSeekBarListener item : mListeners) {
            item.onCreate(rangeSeekBar, index, value);
        }
    } // end of function onCreate()

    private void onSeek(final TrimRangeSeekBar rangeSeekBar,
                        final int index, final float value) {
        if (mListeners == null) {
            return;
        }

        for (final ITrimRangeSeekBarListener item : mListeners) {
            item.onSeek(rangeSeekBar, index, value);
        }
    } // end of function onSeek()

    private void onSeekStart(final TrimRangeSeekBar rangeSeekBar,
                             final int index,
                             final float value) {
        if (mListeners == null) {
            return;
        }

        for (final ITrimRangeSeekBarListener item : mListeners) {
            item.onSeekStart(rangeSeekBar, index, value);
        }
    } // end of function onSeekStart()

    private void onSeekStop(final TrimRangeSeekBar rangeSeekBar,
                            final int index,
                            final float value) {
        if (mListeners == null) {
            return;
        }

        for (final ITrimRangeSeekBarListener item : mListeners) {
            item.onSeekStop(rangeSeekBar, index, value);
        }
    } // end of function onSeekStop()

    public List<Thumb> getThumbs() {
        return mThumbs;
    }

    public void setModelPack(final ModelPack modelPack) {
        mModelPack = modelPack;
    } // end of function setModelPack()
}
