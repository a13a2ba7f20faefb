// Stands in for the PhotoView library's zoomable ImageView (members MultiLevelZoomDlg uses).
package com.selvefen.glo3d.view.imageview.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that fits its drawable (centre) and lets the user pinch-zoom, pan and double-tap.
 * The display matrix is the fit matrix followed by the user's zoom/pan matrix.
 */
public class PhotoView extends ImageView {

    private static final int ZOOM_DURATION = 200;
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    /**
     * mBase is the fit-centre matrix set by fit(), mSupp holds the user's zoom and pan on top of
     * it, and mDraw is their product, rebuilt by applyMatrix and handed to setImageMatrix.
     */
    private final Matrix mBase = new Matrix();
    private final Matrix mSupp = new Matrix();
    private final Matrix mDraw = new Matrix();
    /**
     * Scratch array for reading mSupp's entries in getScale, so each call avoids allocating.
     */
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnScaleChangedListener mScaleListener;
    private OnPhotoDoubleTapListener mDoubleTapListener;
    private ValueAnimator mAnimator;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix scale type makes setImageMatrix take effect; super is called directly because
        // the constructor runs before any override could.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The detector reports the change since its last event, so the factor is
                // multiplied onto the current scale about the fingers' midpoint.
                scaleBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Pans are ignored while a pinch is under way, so two-finger moves only zoom.
                if (mScaleDetector.isInProgress()) return false;
                // dx and dy are the previous position minus the current one, so they are negated
                // to move the picture with the finger; applyMatrix then pulls it back inside its
                // limits.
                mSupp.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapListener != null) {
                    mDoubleTapListener.onPhotoDoubleTap(PhotoView.this, e.getX(), e.getY());
                } else {
                    // With no listener a double tap toggles: any scale above 1 goes back to 1, and
                    // 1 goes to 3 (for example, 1.5 becomes 1).
                    float target = getScale() > MIN_SCALE ? MIN_SCALE : MAX_SCALE;
                    animateScale(target, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    /** Feeds a touch event (also one taken from another view) to the zoom/pan gestures. */
    public boolean performOnTouch(View v, MotionEvent event) {
        // Without a drawable the event is not consumed. The scale detector is fed first so that
        // isInProgress is current when onScroll runs.
        if (getDrawable() == null) return false;
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return performOnTouch(this, event);
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mScaleListener = listener;
    }

    public void setOnPhotoDoubleTapListener(OnPhotoDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    /** Resizes the view; the picture is fitted again once the new size is laid out. */
    public void updateSize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without layout params the view has no parent yet, so nothing changes. Otherwise
        // setLayoutParams causes a new layout, and onSizeChanged refits the picture to the new
        // size.
        if (lp == null) return;
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
    }

    public float getMinimumScale() {
        return MIN_SCALE;
    }

    public int getZoomTransitionDuration() {
        return ZOOM_DURATION;
    }

    /** Zooms about the view's centre. */
    public void setScale(float scale, boolean animate) {
        if (animate) {
            animateScale(scale, getWidth() / 2f, getHeight() / 2f);
        } else {
            // Turns the absolute scale into a factor on the current one: asking for 2 at 1.5 gives
            // a factor of about 1.33, which scaleBy still clamps.
            scaleBy(scale / getScale(), getWidth() / 2f, getHeight() / 2f);
        }
    }

    public float getScale() {
        // MSCALE_X is the zoom relative to the fit, because mSupp only ever gets uniform scales
        // and translations.
        mSupp.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before this class's fields exist.
        if (mSupp == null) return;
        // A new picture drops any zoom and pan and is fitted afresh.
        mSupp.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void animateScale(final float target, final float fx, final float fy) {
        // Cancelling first stops two animators from scaling at the same time.
        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(getScale(), target);
        mAnimator.setDuration(ZOOM_DURATION);
        // Each frame's absolute value is divided by the current scale. This way any clamping or
        // gesture between frames is not added up: going from 1 to 3, the value 2 at mid-animation
        // gives a factor of 2/1.
        mAnimator.addUpdateListener(a -> scaleBy((float) a.getAnimatedValue() / getScale(), fx, fy));
        mAnimator.start();
    }

    private void scaleBy(float factor, float fx, float fy) {
        float scale = getScale();
        // Clamps the resulting scale to 1..3, then recomputes the factor actually applied. For
        // example, 2.5 × 1.5 = 3.75 is cut to 3, so the factor becomes 1.2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        factor = target / scale;
        // At a limit nothing changes, and the listener is not called.
        if (factor == 1f) return;
        mSupp.postScale(factor, factor, fx, fy);
        applyMatrix();
        if (mScaleListener != null) mScaleListener.onScaleChange(factor, fx, fy);
    }

    /** Fit-centre base matrix for the current drawable and size. */
    private void fit() {
        Drawable d = getDrawable();
        // Skips until there is a drawable with a positive intrinsic width and the view has a size,
        // since fit needs all of them.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) return;
        // CENTER scales uniformly to fit inside and then centres. A 2000×1000 picture in a
        // 1000×1000 view becomes 1000×500, placed 250 px from the top.
        mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    /** Keeps the zoomed picture covering the view (no panning past its edges), then shows it. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            mDraw.set(mBase);
            mDraw.postConcat(mSupp);
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDraw.mapRect(r);
            // If the picture is no wider than the view it is centred. Otherwise a gap at either
            // edge is closed: with width 1000, a 1500-wide picture whose left edge is at 100 moves
            // by −100.
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2f - r.left
                    : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2f - r.top
                    : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            // The correction goes into mSupp, so later gestures start from the corrected position.
            mSupp.postTranslate(dx, dy);
        }
        // mDraw is rebuilt after the correction; with no drawable it is simply base times user
        // matrix.
        mDraw.set(mBase);
        mDraw.postConcat(mSupp);
        setImageMatrix(mDraw);
    }
}
