/*
 * Shows a full-screen zoomable copy of a possibly rotated ImageView and swaps in higher-resolution
 * images as the zoom grows. Touch events arrive through onDispatchTouchEvent. A two-pointer or
 * double-tap event opens the dialog, and later events are forwarded to the ZoomLayout. Opening
 * copies the target's drawing cache, places the ZoomLayout over the target's unrotated screen
 * position and fades the backdrop to black. The dialog listens to its own zoom: onZoom picks an
 * image size for each zoom band and downloads it, while a zoom of 1 or less dismisses it with an
 * animated return to scale 1.
 */
package com.selvefen.glo3d.view.imageview;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.DownloadBitmapListener;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.imageview.zoomlayout.ZoomLayout;

public class ZD
        extends Dialog
        implements
        ZoomLayout.OnZoomListener {

    private final ImageView mTarget;
    private final FrameLayout mContainer;
    private final ZoomLayout mZoomLayout;
    private final ImageView mImageView;
    private final View mLoadingView;
    /**
     * Set when the zoom drops to 1 or below, so the same gesture cannot reopen the dialog; it is
     * cleared only by the next ACTION_DOWN.
     */
    private boolean forceDismiss = false;
    /**
     * When set, this listener receives each downloaded bitmap instead of the dialog displaying it
     * directly.
     */
    public MultiLevelZoomListener mListener;
    private RectF mScreen = null;
    private float mRotation = 0f;
    private int mFrameNo = 0;
    private final AppCompatActivity context;
    private final SaveManager mSaveMgr;
    /**
     * The last image size requested; starting at 700 means the base band triggers no download
     * until another size is chosen.
     */
    private int mPrevZoomSize = 700;
    private final ModelPack mModelPack;

    public ZD(
            final AppCompatActivity context,
            ModelPack modelPack,
            ImageView imageView,
            int frameNo) {
        super(context, R.style.AppTheme);

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen bounds in pixels, taken from the default display and passed to ZoomLayout.set.
        mScreen = new RectF(0, 0, metrics.widthPixels, metrics.heightPixels);

        this.context = context;
        mModelPack = modelPack;
        mFrameNo = frameNo;

        mSaveMgr = new SaveManager(context);
        mTarget = imageView;

        setContentView(R.layout.dialog_full_screem_zoom2);
        // A transparent window leaves the container's animated colour as the only backdrop.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mContainer = findViewById(R.id.container);
        mZoomLayout = findViewById(R.id.zoom_layout);
        mImageView = findViewById(R.id.image_view);
        mLoadingView = findViewById(R.id.loading_view);
        mLoadingView.setVisibility(View.INVISIBLE);

        findViewById(R.id.ib_zoom_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Returns false only when a zoom-out has set forceDismiss and the dialog is closed;
     * single-pointer events that are not a double tap are consumed without effect.
     */
    public boolean onDispatchTouchEvent(MotionEvent event, boolean doubleTap) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            forceDismiss = false;
        if (event.getPointerCount() == 2 || doubleTap) {
            if (!isShowing()) {
                if (!forceDismiss)
                    show(event, doubleTap);
                return !forceDismiss;
            } else {
                mZoomLayout.dispatchTouchEvent(event);
                return true;
            }
        }
        return true;
    }

    private void show(MotionEvent event, boolean doubleTap) {

        mRotation = mTarget.getRotation();

        forceDismiss = false;
        // The dialog is shown first, then the target's drawing cache is enabled just long enough
        // to take a bitmap from it.
        show();

        mTarget.setDrawingCacheEnabled(true);
        Bitmap bmpImage = Bitmap.createBitmap(mTarget.getDrawingCache());
        mImageView.setImageBitmap(bmpImage);
        mTarget.setDrawingCacheEnabled(false);

        mZoomLayout.addOnZoomListener(this);

        // Measure the on-screen position of the target without its rotation
        mTarget.setRotation(0);
        int[] location = new int[2];
        mTarget.getLocationOnScreen(location);
        mTarget.setRotation(mRotation);

        PointF offset = new PointF(location[0], location[1]);

        mZoomLayout.set(offset, mScreen, mRotation, mTarget);
        // The copy starts at the target's own width and height, so it lines up with it before
        // zooming.
        mImageView.getLayoutParams().width = mTarget.getWidth();
        mImageView.getLayoutParams().height = mTarget.getHeight();
        mLoadingView.setRotation(mRotation);

        // Fades the backdrop from fully transparent (0) to opaque black (0xFF000000) over 750 ms.
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0xFF000000);
        colorAnim.setDuration(750);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mContainer.setBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnim.start();
        if (doubleTap)
            workaroundDoubleTap(event);
        else
            mZoomLayout.setScale(1.01f, false);
    }

    /**
     * Animates to scale 2, then centres on the tap point once the ZoomLayout reports its next
     * global layout; the final event is captured for that later callback.
     */
    private void workaroundDoubleTap(final MotionEvent event) {
        mZoomLayout.setScale(2f, true);
        mZoomLayout.mOnGlobalLayout = new ZoomLayout.OnGlobalLayout() {
            @Override
            public void onGlobalLayout() {
                mZoomLayout.moveTo(event.getX(), event.getY());
            }
        };
    }

    @Override
    public void dismiss() {

        // The listener is removed before scaling back, so the return animation does not feed
        // further onZoom calls into this dialog.
        mZoomLayout.moveToPos = true;
        mZoomLayout.removeOnZoomListener(this);

        mZoomLayout.setScale(1f, true);
        // The real dismissal waits for the zoom duration so the scale-back animation can play
        // before the target is shown again.
        mTarget.postDelayed(new Runnable() {
            @Override
            public void run() {
                ZD.super.dismiss();
                mTarget.setVisibility(View.VISIBLE);
            }
        }, mZoomLayout.getZoomDuration());
    }

    @Override
    public void onZoomBegin(ZoomLayout zoomLayout, float initialScale) {
    }

    @Override
    public void onZoom(ZoomLayout zoomLayout, float zoom) {
        if (zoom <= 1) {
            forceDismiss = true;
            dismiss();
        }
        int size = 700;
        boolean hasSmall = mModelPack.getImageInfo(1080) != null;
        boolean hasMed = mModelPack.getImageInfo(2160) != null;

        // Pick the image resolution matching the current zoom level
        int newSize;
        if (zoom > 1 && zoom <= 2 && hasSmall)
            newSize = 1080;
        else if (zoom > 2 && zoom <= 4 && hasMed)
            newSize = 2160;
        else if (zoom > 4)
            newSize = getLargestSize();
        else
            newSize = size;

        if (newSize == mPrevZoomSize)
            return;
        mLoadingView.setVisibility(View.VISIBLE);

        mPrevZoomSize = newSize;
        StorageRef.getInstance().downloadBitmapBySize(
                mSaveMgr,
                mModelPack,
                mFrameNo,
                newSize,
                new DownloadBitmapListener() {
                    @Override
                    public void onBitmapDownload(final String filename, final Bitmap bitmap) {
                        if (ZD.this != null)
                            mImageView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A set listener takes over both showing the bitmap and hiding
                                    // the loading view.
                                    if (mListener != null)
                                        mListener.onImageLoaded(bitmap, ZD.this, mLoadingView, mFrameNo, filename, mSaveMgr);
                                    else {
                                        mImageView.setImageBitmap(bitmap);
                                        mLoadingView.setVisibility(View.INVISIBLE);

                                    }
                                }
                            }, getDelay());
                    }
                });
    }

    public int getLargestSize() {
        // The largest image's prefix is parsed as its pixel size.
        return Utility.parsInt(mModelPack.getLargestImageInfo().prefix);
    }

    @Override
    public void onZoomEnd(ZoomLayout zoomLayout, float zoom) {
    }

    private int getDelay() {
        // For example, a 300 ms zoom duration gives a 500 ms delay.
        return mZoomLayout.getZoomDuration() + 200;
    }
}
