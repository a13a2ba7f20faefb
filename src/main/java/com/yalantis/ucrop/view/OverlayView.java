// Stand-in for the copied uCrop fork's OverlayView: draws the crop frame, grid and dimmed surround; corners can be dragged.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.yalantis.ucrop.callback.OverlayViewChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame is the largest rect of the target ratio inside the view less a margin, centred. With
 * free-style crop on, dragging a corner resizes it (keeping the ratio when asked to); touches
 * elsewhere go on to the image below. Listeners hear of every new frame.
 */
public class OverlayView extends View {

    private final List<OverlayViewChangeListener> mListeners = new ArrayList<>();
    private final RectF mCropViewRect = new RectF();
    private final Paint mDimmedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mCirclePath = new Path();
    private final float mDensity;
    private float mTargetAspectRatio;
    private boolean mFreestyleCropEnabled;
    private boolean mKeepAspectRatioCrop = true;
    private boolean mCircleDimmedLayer;
    private boolean mShowCropFrame = true;
    private boolean mShowCropGrid = true;
    private int mGridRowCount = 2;
    private int mGridColumnCount = 2;
    // Index of the dragged corner (0 top-left, clockwise), or -1.
    private int mDraggedCorner = -1;

    public OverlayView(Context context) {
        this(context, null);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mDimmedPaint.setColor(0x8C000000);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(mDensity);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(0x80FFFFFF);
        mGridPaint.setStrokeWidth(mDensity);
        mCornerPaint.setStyle(Paint.Style.STROKE);
        mCornerPaint.setColor(Color.WHITE);
        mCornerPaint.setStrokeWidth(3 * mDensity);
    }

    public void addOverlayViewChangeListener(OverlayViewChangeListener listener) {
        mListeners.add(listener);
    }

    public void setFreestyleCropEnabled(boolean enabled) {
        mFreestyleCropEnabled = enabled;
    }

    public void setKeepAspectRatioCropEnabled(boolean enabled) {
        mKeepAspectRatioCrop = enabled;
    }

    public void setDimmedColor(int color) {
        mDimmedPaint.setColor(color);
        invalidate();
    }

    public void setCircleDimmedLayer(boolean circle) {
        mCircleDimmedLayer = circle;
        invalidate();
    }

    public void setShowCropFrame(boolean show) {
        mShowCropFrame = show;
        invalidate();
    }

    public void setCropFrameColor(int color) {
        mFramePaint.setColor(color);
        invalidate();
    }

    public void setCropFrameStrokeWidth(int width) {
        mFramePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setShowCropGrid(boolean show) {
        mShowCropGrid = show;
        invalidate();
    }

    public void setCropGridRowCount(int count) {
        mGridRowCount = count;
        invalidate();
    }

    public void setCropGridColumnCount(int count) {
        mGridColumnCount = count;
        invalidate();
    }

    public void setCropGridColor(int color) {
        mGridPaint.setColor(color);
        invalidate();
    }

    /**
     * Colour of the corner marks drawn on the frame.
     */
    public void setCropGridFrameColor(int color) {
        mCornerPaint.setColor(color);
        invalidate();
    }

    public void setCropGridStrokeWidth(int width) {
        mGridPaint.setStrokeWidth(width);
        invalidate();
    }

    /**
     * A copy of the frame, in this view's pixels.
     */
    public RectF getCropViewRect() {
        return new RectF(mCropViewRect);
    }

    public void setCropViewRect(RectF cropViewRect) {
        mCropViewRect.set(cropViewRect);
        if (cropViewRect.height() > 0) mTargetAspectRatio = cropViewRect.width() / cropViewRect.height();
        notifyCropRect();
    }

    void setTargetAspectRatio(float ratio) {
        mTargetAspectRatio = ratio;
        if (getWidth() > 0 && getHeight() > 0) {
            fitFrame();
            notifyCropRect();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mTargetAspectRatio > 0) {
            fitFrame();
            notifyCropRect();
        }
    }

    private float margin() {
        return 16 * mDensity;
    }

    private void fitFrame() {
        float m = margin();
        float w = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * m;
        float h = getHeight() - getPaddingTop() - getPaddingBottom() - 2 * m;
        float frameW = w;
        float frameH = w / mTargetAspectRatio;
        if (frameH > h) {
            frameH = h;
            frameW = h * mTargetAspectRatio;
        }
        float cx = getPaddingLeft() + m + w / 2f;
        float cy = getPaddingTop() + m + h / 2f;
        mCropViewRect.set(cx - frameW / 2f, cy - frameH / 2f, cx + frameW / 2f, cy + frameH / 2f);
    }

    private void notifyCropRect() {
        invalidate();
        for (OverlayViewChangeListener listener : mListeners) listener.onCropRectUpdated(new RectF(mCropViewRect));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = mCropViewRect;
        canvas.save();
        if (mCircleDimmedLayer) {
            mCirclePath.reset();
            mCirclePath.addCircle(r.centerX(), r.centerY(), Math.min(r.width(), r.height()) / 2f, Path.Direction.CW);
            canvas.clipPath(mCirclePath, Region.Op.DIFFERENCE);
        } else {
            canvas.clipRect(r, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(mDimmedPaint.getColor());
        canvas.restore();

        if (mShowCropGrid) {
            for (int i = 1; i < mGridRowCount; i++) {
                float y = r.top + r.height() * i / mGridRowCount;
                canvas.drawLine(r.left, y, r.right, y, mGridPaint);
            }
            for (int i = 1; i < mGridColumnCount; i++) {
                float x = r.left + r.width() * i / mGridColumnCount;
                canvas.drawLine(x, r.top, x, r.bottom, mGridPaint);
            }
        }
        if (mShowCropFrame) canvas.drawRect(r, mFramePaint);
        if (mFreestyleCropEnabled) {
            float len = 12 * mDensity;
            float[] xs = {r.left, r.right, r.right, r.left};
            float[] ys = {r.top, r.top, r.bottom, r.bottom};
            for (int i = 0; i < 4; i++) {
                float sx = i == 0 || i == 3 ? 1 : -1;
                float sy = i < 2 ? 1 : -1;
                canvas.drawLine(xs[i], ys[i], xs[i] + sx * len, ys[i], mCornerPaint);
                canvas.drawLine(xs[i], ys[i], xs[i], ys[i] + sy * len, mCornerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mFreestyleCropEnabled || mCropViewRect.isEmpty()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDraggedCorner = cornerAt(event.getX(), event.getY());
                return mDraggedCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mDraggedCorner < 0) return false;
                dragCorner(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDraggedCorner < 0) return false;
                mDraggedCorner = -1;
                notifyCropRect();
                return true;
        }
        return false;
    }

    private int cornerAt(float x, float y) {
        RectF r = mCropViewRect;
        float[] xs = {r.left, r.right, r.right, r.left};
        float[] ys = {r.top, r.top, r.bottom, r.bottom};
        float radius = 24 * mDensity;
        for (int i = 0; i < 4; i++) {
            if (Math.hypot(x - xs[i], y - ys[i]) <= radius) return i;
        }
        return -1;
    }

    /**
     * Moves the dragged corner, the opposite corner staying put, within the view margin and not
     * below a minimum size.
     */
    private void dragCorner(float x, float y) {
        RectF r = mCropViewRect;
        float m = margin();
        float minSize = 48 * mDensity;
        x = Math.max(getPaddingLeft() + m, Math.min(getWidth() - getPaddingRight() - m, x));
        y = Math.max(getPaddingTop() + m, Math.min(getHeight() - getPaddingBottom() - m, y));
        boolean left = mDraggedCorner == 0 || mDraggedCorner == 3;
        boolean top = mDraggedCorner < 2;
        float fixedX = left ? r.right : r.left;
        float fixedY = top ? r.bottom : r.top;
        float w = Math.max(minSize, Math.abs(x - fixedX));
        float h = Math.max(minSize, Math.abs(y - fixedY));
        if (mKeepAspectRatioCrop && mTargetAspectRatio > 0) {
            // The side that moved less gives way to the ratio, and both shrink if that leaves the
            // view.
            if (w / h > mTargetAspectRatio) h = w / mTargetAspectRatio;
            else w = h * mTargetAspectRatio;
            float maxW = left ? fixedX - getPaddingLeft() - m : getWidth() - getPaddingRight() - m - fixedX;
            float maxH = top ? fixedY - getPaddingTop() - m : getHeight() - getPaddingBottom() - m - fixedY;
            float fit = Math.min(1f, Math.min(maxW / w, maxH / h));
            w *= fit;
            h *= fit;
        }
        r.set(left ? fixedX - w : fixedX, top ? fixedY - h : fixedY,
                left ? fixedX : fixedX + w, top ? fixedY : fixedY + h);
        if (!mKeepAspectRatioCrop && r.height() > 0) mTargetAspectRatio = r.width() / r.height();
    }
}
