// Stand-in for the panorama renderer's PLView activity: shows the panorama flat in an ImageView, no GL.
package com.tortelio;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.tortelio.hotspots.PLIHotspot;
import com.tortelio.ios.UITouch;
import com.tortelio.ios.structs.CGPoint;
import com.tortelio.transitions.PLITransition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The panorama image is shown linearly: fov degrees of the 360° width across the view, centred on
 * the camera's yaw and pitch, wrapped around horizontally. Hotspot textures are drawn at their
 * pitch/yaw. A drag turns the camera, a pinch changes fov, a tap reports the hotspot under it (if
 * any) and then the tap itself to the listener.
 */
public class PLView extends AppCompatActivity implements PLIView {

    /**
     * Image view the panorama is drawn in; it is null until onCreate.
     */
    private PanoramaSurface mSurface;
    /**
     * Only a PLSpherical2Panorama is attached to this view and reports later changes to it.
     */
    private PLIPanorama mPanorama;
    private PLViewListener mListener;
    /**
     * The transition being faded in, or null; its end action compares against it by identity.
     */
    private PLITransition mTransition;
    private boolean mLocked;
    // Kept for the app to read back; this view has no inertia or scrolling modes.
    private boolean mInertiaEnabled = true;
    private boolean mScrollingEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The surface must exist before setPanorama, since onPanoramaChanged does nothing while it
        // is null; the hook then decides what becomes the content.
        super.onCreate(savedInstanceState);
        mSurface = new PanoramaSurface(this);
        setPanorama(new PLSpherical2Panorama());
        setContentView(onContentViewCreated(mSurface));
    }

    /**
     * Gets the panorama view before it is set as content; returns the view to set (the given one
     * or a layout holding it).
     */
    protected View onContentViewCreated(View contentView) {
        return contentView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hotspot textures may have been swapped while a dialog was on top.
        if (mSurface != null) mSurface.invalidate();
    }

    public void setListener(PLViewListener listener) {
        mListener = listener;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public View getGLSurfaceView() {
        return mSurface;
    }

    @Override
    public View getGLContext() {
        return mSurface;
    }

    @Override
    public PLIPanorama getPanorama() {
        return mPanorama;
    }

    public PLICamera getCamera() {
        return mPanorama.getCamera();
    }

    public void setPanorama(PLIPanorama panorama) {
        // Detaching the old panorama stops its camera and hotspot changes from redrawing this
        // view.
        if (mPanorama instanceof PLSpherical2Panorama) ((PLSpherical2Panorama) mPanorama).attach(null);
        mPanorama = panorama;
        if (panorama instanceof PLSpherical2Panorama) ((PLSpherical2Panorama) panorama).attach(this);
        onPanoramaChanged();
    }

    /**
     * A locked view ignores touches.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public void setInertiaEnabled(boolean enabled) {
        mInertiaEnabled = enabled;
    }

    public boolean getInertiaEnabled() {
        return mInertiaEnabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    public boolean getScrollingEnabled() {
        return mScrollingEnabled;
    }

    /**
     * Drops a touch in progress and puts the shown panorama's camera back to pitch 0, yaw 0 and
     * the widest fov.
     */
    public void reset() {
        // With tracking off, moves are ignored and the coming ACTION_UP is not a tap until the
        // next ACTION_DOWN.
        if (mSurface != null) mSurface.mTracking = false;
        PLICamera camera = getCamera();
        if (camera instanceof PLCamera) ((PLCamera) camera).reset();
    }

    /**
     * Shows the panorama at once and fades it in over the transition's duration. A transition
     * still running is stopped first and reported with its progress.
     */
    public void startTransition(final PLITransition transition, PLIPanorama panorama) {
        if (mTransition != null) {
            PLITransition running = mTransition;
            // Cleared before cancelling, so the old end action, were it to run, finds a different
            // transition and stays silent.
            mTransition = null;
            mSurface.animate().cancel();
            if (mListener != null) {
                // Progress is the alpha reached, as a percentage, e.g. alpha 0.37 gives 37.
                mListener.onDidStopTransition(this, running, Math.round(mSurface.getAlpha() * 100));
            }
        }
        mTransition = transition;
        if (mListener != null) mListener.onDidBeginTransition(this, transition);
        setPanorama(panorama);
        // The new panorama starts invisible; the duration is given in seconds, e.g. 0.5 gives a
        // 500 ms fade.
        mSurface.setAlpha(0f);
        mSurface.animate().alpha(1f)
                .setDuration((long) (transition.getDuration() * 1000))
                .withEndAction(() -> {
                    // An older fade that finishes after a newer transition began must not end or
                    // report the newer one.
                    if (mTransition != transition) return;
                    mTransition = null;
                    if (mListener != null) mListener.onDidEndTransition(this, transition);
                });
    }

    /**
     * Called for any panorama change, including hotspot changes, so the redraw in updateMatrix
     * runs even when the image is the same.
     */
    void onPanoramaChanged() {
        if (mSurface == null || mPanorama == null) return;
        PLIImage image = mPanorama.getImage();
        Bitmap bitmap = image != null ? image.getBitmap() : null;
        // Compares by identity, so the drawable is rebuilt only when a different bitmap is shown.
        if (mSurface.mShownBitmap != bitmap) {
            mSurface.mShownBitmap = bitmap;
            mSurface.setImageBitmap(bitmap);
        }
        mSurface.updateMatrix();
    }

    void onCameraChanged() {
        if (mSurface != null) mSurface.updateMatrix();
    }

    /**
     * The same camera object is passed for both camera parameters, with its already clamped pitch
     * and wrapped yaw.
     */
    void onCameraLookedAt(PLCamera camera, boolean animated) {
        if (mListener != null) {
            mListener.onDidLookAtCamera(this, camera, camera, camera.getPitch(), camera.getYaw(), animated);
        }
    }

    private class PanoramaSurface extends AppCompatImageView {

        private final Matrix mMatrix = new Matrix();
        private final ScaleGestureDetector mScaleDetector;
        /**
         * Distance in pixels a finger must move before a touch counts as a drag.
         */
        private final int mTouchSlop;
        /**
         * 24dp in pixels, e.g. 72 at density 3; the smallest hit radius a hotspot gets.
         */
        private final float mMinHitRadius;
        private Bitmap mShownBitmap;
        // Drawable pixels to view pixels.
        private float mScale = 1f;
        /**
         * Point where the camera was last turned, not the last event; it moves only once the slop
         * is passed.
         */
        private float mLastX;
        private float mLastY;
        private boolean mTracking;
        /**
         * Set once the touch has passed the slop; such a touch never counts as a tap.
         */
        private boolean mMoved;
        /**
         * Set by a second finger and kept until the next ACTION_DOWN, so the rest of the gesture
         * neither drags nor taps.
         */
        private boolean mMultiTouch;

        PanoramaSurface(Context context) {
            super(context);
            setScaleType(ScaleType.MATRIX);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mMinHitRadius = 24 * getResources().getDisplayMetrics().density;
            mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getCurrentSpan() - detector.getPreviousSpan());
                    return true;
                }
            });
        }

        private float pixelsPerDegree() {
            return getWidth() / getCamera().getFov();
        }

        void updateMatrix() {
            // Without a drawable, or before the first layout, there is nothing to fit; the view is
            // still invalidated so hotspots redraw.
            Drawable d = getDrawable();
            if (d != null && getWidth() > 0) {
                PLICamera camera = getCamera();
                float bw = d.getIntrinsicWidth();
                float bh = d.getIntrinsicHeight();
                // Scale so that fov degrees of the 360° bitmap width fill the view, e.g. a 4000px
                // bitmap at fov 90 shows 1000px across a 1080px view, giving scale 1.08.
                mScale = getWidth() / (bw * camera.getFov() / 360f);
                // Bitmap point under the camera: yaw -180 is the left edge, 0 the middle and 180
                // the right; pitch 90 is the top row and -90 the bottom.
                float cx = (camera.getYaw() + 180f) / 360f * bw;
                float cy = (90f - camera.getPitch()) / 180f * bh;
                mMatrix.setScale(mScale, mScale);
                mMatrix.postTranslate(getWidth() / 2f - cx * mScale, getHeight() / 2f - cy * mScale);
                setImageMatrix(mMatrix);
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Width is 0 before the first layout, so the matrix is fitted again once the size is
            // known.
            updateMatrix();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable d = getDrawable();
            if (d != null) {
                // The image once more on each side, so the seam at ±180° never shows a gap.
                float span = d.getIntrinsicWidth() * mScale;
                for (int k = -1; k <= 1; k++) {
                    canvas.save();
                    canvas.translate(k * span, 0);
                    super.onDraw(canvas);
                    canvas.restore();
                }
            }
            // Hotspots are drawn after the image so they sit on top, each texture centred on its
            // screen point.
            for (PLIHotspot hotspot : hotspots()) {
                PLIImage image = hotspot.getImage();
                Bitmap b = image != null ? image.getBitmap() : null;
                if (b == null) continue;
                float[] p = toScreen(hotspot);
                canvas.drawBitmap(b, p[0] - b.getWidth() / 2f, p[1] - b.getHeight() / 2f, null);
            }
        }

        /**
         * getHotspots adds into the list it is given, so a new list is made for each pass.
         */
        private List<PLIHotspot> hotspots() {
            if (mPanorama == null) return Collections.emptyList();
            List<PLIHotspot> list = new ArrayList<>();
            mPanorama.getHotspots(list);
            return list;
        }

        private float[] toScreen(PLIHotspot hotspot) {
            PLICamera camera = getCamera();
            float ppd = pixelsPerDegree();
            // The yaw difference is wrapped so a hotspot across the seam is placed on the near
            // side, e.g. ath 170 with yaw -170 gives 340, wrapped to -20, left of centre.
            float dx = PLCamera.wrapYaw(hotspot.getAth() - camera.getYaw());
            return new float[]{getWidth() / 2f + dx * ppd,
                    getHeight() / 2f - (hotspot.getAtv() - camera.getPitch()) * ppd};
        }

        /**
         * The nearest hotspot whose texture (at least 24dp around its centre) covers the point.
         */
        private PLIHotspot hotspotAt(float x, float y) {
            PLIHotspot best = null;
            double bestDist = Double.MAX_VALUE;
            for (PLIHotspot hotspot : hotspots()) {
                float[] p = toScreen(hotspot);
                double dist = Math.hypot(p[0] - x, p[1] - y);
                PLIImage image = hotspot.getImage();
                Bitmap b = image != null ? image.getBitmap() : null;
                // E.g. a 100x60 texture gives radius 50, unless 24dp is larger.
                float radius = b != null ? Math.max(mMinHitRadius, Math.max(b.getWidth(), b.getHeight()) / 2f) : mMinHitRadius;
                if (dist <= radius && dist < bestDist) {
                    best = hotspot;
                    bestDist = dist;
                }
            }
            return best;
        }

        private void zoomBy(float factor, float distance) {
            PLICamera camera = getCamera();
            // fov is divided by the factor raised to the sensitivity, e.g. spreading to factor 1.2
            // at fov 90 asks for 75; a PLCamera clamps the result to 30..90.
            camera.setFov(camera.getFov() / (float) Math.pow(factor, camera.getFovSensitivity()));
            if (mListener != null) {
                // The two flags are true for a factor above 1 (fingers apart, fov narrowing) and
                // below 1 respectively.
                mListener.onDidRunZooming(PLView.this, Math.abs(distance), factor > 1f, factor < 1f);
            }
        }

        private List<UITouch> touches(MotionEvent event) {
            List<UITouch> touches = new ArrayList<>();
            for (int i = 0; i < event.getPointerCount(); i++) {
                touches.add(new UITouch(this, new CGPoint(event.getX(i), event.getY(i))));
            }
            return touches;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A locked view still consumes touches, so they do not pass on to the parent.
            if (mLocked) return true;
            // Fed every event first, so a pinch is seen before the move is handled.
            mScaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mLastX = event.getX();
                    mLastY = event.getY();
                    mTracking = true;
                    mMoved = false;
                    mMultiTouch = false;
                    if (mListener != null) mListener.onTouchesBegan(PLView.this, touches(event), event);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mMultiTouch = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A second finger or a running pinch stops dragging, so a pinch never also
                    // turns the camera.
                    if (!mTracking || mMultiTouch || mScaleDetector.isInProgress()) break;
                    float dx = event.getX() - mLastX;
                    float dy = event.getY() - mLastY;
                    // Until the finger leaves the slop circle around the ACTION_DOWN point,
                    // nothing turns.
                    if (!mMoved && Math.hypot(dx, dy) < mTouchSlop) break;
                    mMoved = true;
                    // The last point moves only from here on, so the first turn includes the whole
                    // slop distance.
                    mLastX = event.getX();
                    mLastY = event.getY();
                    // Degrees are pixels divided by pixels per degree, e.g. at 12 px/° a 120px
                    // drag to the right lowers yaw by 10°, and a drag down raises pitch.
                    PLICamera camera = getCamera();
                    if (camera instanceof PLCamera) {
                        // The image follows the finger.
                        float ppd = pixelsPerDegree();
                        ((PLCamera) camera).rotateTo(camera.getPitch() + dy / ppd, camera.getYaw() - dx / ppd);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap is a single-finger touch that never passed the slop.
                    if (mTracking && !mMoved && !mMultiTouch) onTap(event);
                    mTracking = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mTracking = false;
                    break;
            }
            return true;
        }

        private void onTap(MotionEvent event) {
            if (mListener == null) return;
            PLIHotspot hotspot = hotspotAt(event.getX(), event.getY());
            if (hotspot != null) {
                CGPoint point = new CGPoint(event.getX(), event.getY());
                mListener.onDidClickHotspot(PLView.this, hotspot, point,
                        mPanorama.convertPointTo3DPoint(this, point, 1f));
            }
            mListener.onSingleTouche(PLView.this, touches(event), event);
        }
    }
}
