// Stands in for the ZoomLayout library's pinch/double-tap zoom container (members ZD and ZoomOnDoubleTapListener use).
package com.selvefen.glo3d.view.imageview.zoomlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Zooms and pans its first child. The child starts where set() puts it (the on-screen spot of the
 * view it stands for) and scales about its centre; pinch zooms about the fingers, one finger pans,
 * double tap goes through a ZoomOnDoubleTapListener(2).
 */
public class ZoomLayout extends FrameLayout {

    /**
     * onZoomBegin and onZoomEnd come only from pinch gestures. onZoom comes on every zoomAbout
     * call and every frame of an animated return home.
     */
    public interface OnZoomListener {
        void onZoomBegin(ZoomLayout zoomLayout, float initialScale);

        void onZoom(ZoomLayout zoomLayout, float zoom);

        void onZoomEnd(ZoomLayout zoomLayout, float zoom);
    }

    /**
     * The return value becomes the gesture detector's answer for the double tap.
     */
    public interface OnDoubleTapListener {
        boolean onDoubleTap(ZoomLayout view, TapInfo info);
    }

    /** Run once after the next layout pass, then cleared. */
    public interface OnGlobalLayout {
        void onGlobalLayout();
    }

    /**
     * Coordinates of a double tap, taken from the event this layout received.
     */
    public static class TapInfo {
        private final float mX, mY;

        TapInfo(float x, float y) {
            mX = x;
            mY = y;
        }

        public float getX() {
            return mX;
        }

        public float getY() {
            return mY;
        }
    }

    /**
     * Length in ms of every animated setScale.
     */
    private static final int ZOOM_DURATION = 250;

    /**
     * Set by the caller; the layout listener below takes it, clears it and runs it on the next
     * layout pass.
     */
    public OnGlobalLayout mOnGlobalLayout;
    /** When set, an animated zoom back to the minimum also returns the child to its start spot. */
    public boolean moveToPos = false;

    /**
     * Iterated over a copy each time, so a listener may add or remove listeners during its
     * callback.
     */
    private final List<OnZoomListener> mZoomListeners = new ArrayList<>();
    /**
     * Every double tap goes to this one fixed instance; there is no setter for it.
     */
    private final OnDoubleTapListener mDoubleTap = new ZoomOnDoubleTapListener(2);
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Current scale of the child, kept within mMinScale..mMaxScale (1 to 8) by the clamps in
     * setScale and zoomAbout.
     */
    private float mScale = 1f;
    private final float mMinScale = 1f;
    private final float mMaxScale = 8f;
    /** Child centre on screen at scale 1 (start spot) and now. */
    private final PointF mHome = new PointF(Float.NaN, Float.NaN);
    /**
     * NaN until set() or the first zoomAbout; while it is NaN, apply leaves the child untouched.
     */
    private final PointF mCenter = new PointF(Float.NaN, Float.NaN);
    private ValueAnimator mAnimator;

    public ZoomLayout(Context context) {
        this(context, null);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch takes over from any running animation, starting at the current mScale.
                cancelAnimation();
                for (OnZoomListener l : new ArrayList<>(mZoomListeners)) l.onZoomBegin(ZoomLayout.this, mScale);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The incremental factor is multiplied onto mScale, anchored at the fingers'
                // focus.
                zoomAbout(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (OnZoomListener l : new ArrayList<>(mZoomListeners)) l.onZoomEnd(ZoomLayout.this, mScale);
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // One finger pans only when zoomed past the minimum and no pinch is running; at
                // scale 1 the scroll is not consumed.
                if (mScaleDetector.isInProgress() || mScale <= mMinScale) return false;
                // dx and dy are the previous position minus the current one, so negating them
                // moves the child with the finger.
                mCenter.offset(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return mDoubleTap.onDoubleTap(ZoomLayout.this, new TapInfo(e.getX(), e.getY()));
            }
        });
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            OnGlobalLayout pending = mOnGlobalLayout;
            // The field is cleared before the callback runs, so a callback that sets a new one has
            // it run on a later pass instead of losing it.
            mOnGlobalLayout = null;
            if (pending != null) pending.onGlobalLayout();
        });
    }

    public void addOnZoomListener(OnZoomListener listener) {
        // The same listener is never added twice.
        if (!mZoomListeners.contains(listener)) mZoomListeners.add(listener);
    }

    public void removeOnZoomListener(OnZoomListener listener) {
        mZoomListeners.remove(listener);
    }

    /**
     * Places the child over target: offset is target's on-screen top-left, screen the visible
     * area (its centre is the zoom anchor for plain setScale), rotation the target's rotation.
     */
    public void set(PointF offset, RectF screen, float rotation, ImageView target) {
        // A running animation is stopped so that it cannot overwrite the new start spot.
        cancelAnimation();
        // The home is the target's centre: offset (100, 200) with a 400×300 target gives (300,
        // 350).
        mHome.set(offset.x + target.getWidth() / 2f, offset.y + target.getHeight() / 2f);
        mCenter.set(mHome.x, mHome.y);
        mScale = 1f;
        View child = getChildAt(0);
        // The rotation is set on the child only; apply puts its pivot at the centre.
        if (child != null) child.setRotation(rotation);
        apply();
    }

    public float getScale() {
        return mScale;
    }

    public float getMinScale() {
        return mMinScale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public int getZoomDuration() {
        return ZOOM_DURATION;
    }

    /** Zoom about the middle of this layout. */
    public void setScale(float scale, boolean animate) {
        setScale(scale, getWidth() / 2f, getHeight() / 2f, animate);
    }

    public void setScale(float scale, float focusX, float focusY, boolean animate) {
        cancelAnimation();
        // Out-of-range requests are clamped: 10 becomes 8 and 0.5 becomes 1.
        final float target = NumberUtils.clamp(mMinScale, scale, mMaxScale);
        // Decided once per call: the child returns home only if moveToPos is on, the target is the
        // minimum, and set() has given a home.
        final boolean home = moveToPos && NumberUtils.isEqual(target, mMinScale) && !Float.isNaN(mHome.x);
        if (!animate) {
            zoomAbout(target, focusX, focusY);
            // zoomAbout has already notified listeners. The centre is then replaced by home and
            // applied again.
            if (home) mCenter.set(mHome.x, mHome.y);
            apply();
            return;
        }
        final float fromScale = mScale;
        // The start values are captured once, so each frame interpolates linearly from fixed ends:
        // at t = 0.5, going from scale 4 to 1 gives 2.5.
        final PointF fromCenter = new PointF(mCenter.x, mCenter.y);
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ZOOM_DURATION);
        mAnimator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            float s = fromScale + (target - fromScale) * t;
            // Going home, scale and centre slide together toward home instead of anchoring at the
            // focus. Because zoomAbout is bypassed, listeners are notified here.
            if (home) {
                mScale = s;
                mCenter.set(fromCenter.x + (mHome.x - fromCenter.x) * t, fromCenter.y + (mHome.y - fromCenter.y) * t);
                apply();
                notifyZoom();
            } else {
                // zoomAbout works from the ratio to the current mScale, so the per-frame steps
                // compose to the right absolute scale about the fixed focus.
                zoomAbout(s, focusX, focusY);
            }
        });
        mAnimator.start();
    }

    /** Pans so that the point (x, y) of this layout comes to its middle. */
    public void moveTo(float x, float y) {
        // Shifts the centre by the gap between the point and the middle: in a 1000×800 layout, the
        // point (700, 400) shifts it by (−200, 0).
        mCenter.offset(getWidth() / 2f - x, getHeight() / 2f - y);
        apply();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so children never receive touches; all events reach
        // onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first so that isInProgress is current when onScroll checks it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /** Scales to scale keeping the screen point (fx, fy) still. */
    private void zoomAbout(float scale, float fx, float fy) {
        scale = NumberUtils.clamp(mMinScale, scale, mMaxScale);
        // A zoom before any set() starts from the layout's middle.
        if (Float.isNaN(mCenter.x)) mCenter.set(getWidth() / 2f, getHeight() / 2f);
        float k = scale / mScale;
        // The focus stays put because its distance to the centre scales by k. For focus (0, 0) and
        // centre (100, 100), going from scale 1 to 2 gives the centre (200, 200).
        mCenter.set(fx + (mCenter.x - fx) * k, fy + (mCenter.y - fy) * k);
        mScale = scale;
        apply();
        notifyZoom();
    }

    private void notifyZoom() {
        for (OnZoomListener l : new ArrayList<>(mZoomListeners)) l.onZoom(this, mScale);
    }

    private void apply() {
        View child = getChildAt(0);
        if (child == null || Float.isNaN(mCenter.x)) return;
        // A positive layout-params size is preferred, since MATCH_PARENT and WRAP_CONTENT are
        // negative; otherwise the laid-out size is used.
        int w = child.getLayoutParams() != null && child.getLayoutParams().width > 0 ? child.getLayoutParams().width : child.getWidth();
        int h = child.getLayoutParams() != null && child.getLayoutParams().height > 0 ? child.getLayoutParams().height : child.getHeight();
        // With the pivot at the child's centre, scaling leaves that centre in place, so only
        // translation moves it.
        child.setPivotX(w / 2f);
        child.setPivotY(h / 2f);
        child.setScaleX(mScale);
        child.setScaleY(mScale);
        // Moves the child's laid-out centre (left + w/2) onto mCenter.
        child.setTranslationX(mCenter.x - w / 2f - child.getLeft());
        child.setTranslationY(mCenter.y - h / 2f - child.getTop());
    }

    private void cancelAnimation() {
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplied after every layout because the translation depends on the child's left, top
        // and size.
        apply();
    }
}
